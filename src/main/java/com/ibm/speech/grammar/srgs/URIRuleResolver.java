package com.ibm.speech.grammar.srgs;

/**
 * Extends RuleResolver to dereferences a URIRuleRef to a RuleExpansion
 */
public class URIRuleResolver extends RuleResolver
{
    protected GrammarCollection _gc;
    
    public URIRuleResolver(GrammarCollection gc) {
    	_gc = gc;
    }

    public Grammar resolveGrammar(Grammar context, RuleRef r)
    {
    	// Only URIRuleRef is handled here; all other reference kinds go to the base resolver.
    	if (r instanceof URIRuleRef)
    		return resolveGrammar(context, (URIRuleRef)r);
        else
        	return super.resolveGrammar(context, r);
    }
    
    public RuleExpansion resolveRule(Grammar context, RuleRef r)
    {
    	if (r instanceof URIRuleRef)
    		return resolveRule(context, (URIRuleRef)r);
        else
        	return super.resolveRule(context, r);
    }
    
    protected Grammar resolveGrammar(Grammar context,
            URIRuleRef r) {
        // Can have either a URI or a just a fragment.
        String uri = context.getResolvedURI(r.getURIFragment());
        if (null == uri)
        		uri = r.getURIFragment();
        return _gc.getGrammar(uri);
    }
    
 
    /**
     * Resolves references to the given rule by searching the grammars in the
     * collection.
     * <p>
     * Note that a URIRuleRef will fail to resolve if its uriFragment maps to
     * a URI that is not contained in the GrammarCollection provided at
     * construction time.
     * <p>
     * See super.resolveRule for more information on the resolution.
     * 
     * @param context
     *            the containing grammar for this reference
     * @param r
     *            the rule reference
     * @return the dereferenced rule
     */
    protected RuleExpansion resolveRule(Grammar context,
            URIRuleRef r) {

    	// Cleared on every call, so after a null return _exception describes only this lookup.
    	_exception = null;
    	String uri = r.getURIFragment();
    	String id = r.getNameFragment();
    	boolean isRoot = false;
        
        if (null == id) {
        		// Empty reference means use the Root rule
        		id = context.getRoot();
            if (null == id) {
                _exception = new InvalidRuleException(
                        "No root rule in grammar defined by URI <" + uri + ">",
                        r.getName());
                return null;
            }
        		// Its really pointing to something public
            isRoot = true;
        }
        RuleDef rule = context.getRuleDef(id);
        if (null == rule){
            _exception = new InvalidRuleException(
                    "rule '" + r.toString() + "' not found in the grammar <" + 
                    uri + ">",
                    id);
            return null;
        }

        // The root rule is reachable even if private; a rule named in the fragment must be public.
        if (!isRoot && !rule.isPublic()){
        		_exception = new InvalidRuleException(
                        "rule '" + r.toString() + "' is not a public rule in grammar <" + 
                        uri + ">",
                        id);
            return null;
        }

        return rule.getRuleExpansion();
    }

}
