package com.ibm.speech.grammar;

import com.ibm.speech.grammar.bgf.Alt;
import com.ibm.speech.grammar.bgf.Grammar;
import com.ibm.speech.grammar.bgf.InternNonTerminal;
import com.ibm.speech.grammar.bgf.Rule;
import com.ibm.speech.grammar.bgf.RuleIdentifier;
import com.ibm.speech.grammar.bgf.RuleName;
import com.ibm.speech.grammar.bgf.SpecialSymbol;
import com.ibm.speech.grammar.bgf.Symbol;
import com.ibm.speech.grammar.bgf.TempNonTerminal;
import com.ibm.speech.grammar.bgf.Terminal;
import com.ibm.speech.grammar.srgs.InvalidRuleException;
import com.ibm.speech.grammar.srgs.Item;
import com.ibm.speech.grammar.srgs.OneOf;
import com.ibm.speech.grammar.srgs.RuleExpansion;
import com.ibm.speech.grammar.srgs.RuleRef;
import com.ibm.speech.grammar.srgs.RuleResolver;
import com.ibm.speech.grammar.srgs.SRGSObjectCollection;
import com.ibm.speech.grammar.srgs.SpecialRuleRef;
import com.ibm.speech.grammar.srgs.Tag;
import com.ibm.speech.grammar.srgs.Token;
import com.ibm.speech.grammar.srgs.URIRuleRef;
import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;

import java.util.Locale;

/**
 * <code>SRGS2BGF</code> class converts an SRGS grammar to BGF.
 * 
 */
class SRGS2BGF {

	private static final String CLASS_NAME = "SRGS2BGF.class";
	static final ITracer tracer = IBMCompilerService.tracer;
    static final ILogger logger = IBMCompilerService.logger;
    
    RuleResolver _resolver = null;
    Grammar _bgf = null;
    
    public SRGS2BGF(RuleResolver resolver)
    {
        // A null resolver is replaced by a default one, so _resolver is never null.
        if (null == resolver)
            this._resolver = new RuleResolver();
        else
            this._resolver = resolver;
    }

    /**
     * Create a BGF grammar given an SRGS grammar and a root rule for resolving rule reference.
     * 
     * @param g SRGS grammar
     * @param rootRule SRGS root rule
     * @param resolver rule resolver
     * @return the BGF grammar
     * @throws InvalidRuleException if the SRGS rules are not valid
     */
    public static Grammar toBGF(com.ibm.speech.grammar.srgs.Grammar g, String rootRule, RuleResolver resolver)
    throws InvalidRuleException
    {
        // A new converter is made for each call because the BGF grammar being built is kept in
        // instance state.
        return (new SRGS2BGF(resolver)).toBGF(g, rootRule);
    }

    /**
     * Create a BGF grammar given an SRGS grammar and a root rule for resolving rule reference.
     * 
     * @param g SRGS grammar
     * @param rootRule SRGS root rule
     * @return the BGF grammar
     * @throws InvalidRuleException if the SRGS rules are not valid
     */
    public Grammar toBGF(com.ibm.speech.grammar.srgs.Grammar g, String rootRule)
    throws InvalidRuleException
    {
        RuleExpansion rule = null;

        // create the grammar and root rule reference
        if (null != rootRule) {
            rule = g.getRuleExpansion(rootRule);
            if (tracer.isLevel3())
                tracer.trace(null, 16L, CLASS_NAME, "toBGF", "Creating BGF for rule: ["+rootRule+"]");
            _bgf = new Grammar(new RuleName(rootRule));
        }
        else {
            // With no root rule, a single listed rule is used directly; several become a synthetic
            // one-of of references; none give an empty one-of.
            String[] rules = g.listRules(true);
            if (1 == rules.length)
                rule = g.getRuleExpansion(rules[0]);
            else {
                OneOf oneOf = new OneOf();
                for (int i=0; i<rules.length; ++i) {
                    Item item = new Item();
                    item.append(new RuleRef(rules[i]));
                    oneOf.append(item);
                }
                rule = oneOf;
            }
            if (tracer.isLevel3())
                tracer.trace(null, 16L, CLASS_NAME, "toBGF", "Creating BGF for all public rules");
            _bgf = new Grammar();
        }

        // Also reached when rootRule names no rule in the grammar.
        if (null == rule) return null;

        // setup locale
        String locale = g.getLangId();
        if (null != locale) {
            String lang = locale, country = "";
            // Only the first hyphen splits: "en-US" gives en and US; "zh-Hant-TW" gives zh and
            // Hant-TW; "fr" gives fr and an empty country.
            int ix = locale.indexOf("-");
            if (ix >= 0) {
                lang = locale.substring(0, ix);
                country = locale.substring(ix+1);
            }
            _bgf.setLocale(new Locale(lang, country));
        }

        // setup tag format
        _bgf.setTagFormat(g.getTagFormat());

        // create tag symbols in the grammar
        Tag[] tags = g.getSITags();
        for (int i=0; i<tags.length; ++i)
            _bgf.addTag(tags[i].getTag());

        // walk the SRGS rules to create the BGF rules
        addRule(g, null, _bgf.getRootRuleIdentifier(), rule);

        // finished
        if (tracer.isLevel3())
            tracer.trace(null, 16L, CLASS_NAME, "toBGF", "Finished SRGS2BGF conversion");

        return _bgf;
    }

    Rule addRule(com.ibm.speech.grammar.srgs.Grammar g, String grammarId, RuleIdentifier r,
            RuleExpansion rule)
    throws InvalidRuleException
    {
        // The rule is looked up first and added to the grammar before its alternatives are built.
        // A recursive or repeated reference then finds the existing rule and stops instead of
        // expanding again.
        Rule ret = _bgf.getRule(r);
        if (null != ret) return ret;

        ret = new Rule(r);
        _bgf.add(ret);
        addAlts(g, grammarId, rule, ret);
        return ret;
    }

    void addAlts(com.ibm.speech.grammar.srgs.Grammar g, String grammarId,
            RuleExpansion rule, Rule r)
    throws InvalidRuleException
    {
        String tag = rule.getSITag();
        // oneOf ==> multiple alternatives (unless it is parameterized)
        if (rule instanceof OneOf && null == tag) {
            Item[] items = ((OneOf)rule).getItems();
            boolean hasProbs = false;
            float sumProbs = 0;
            for (int i=0; i<items.length; ++i) {
                float prob = items[i].getWeight();
                // Weights are set only if some item weight differs from 1.0, and then normalised.
                // Weights 1 and 3 give 0.25 and 0.75.
                if (prob != Item.DEFAULT_WEIGHT) hasProbs = true;
                sumProbs += prob;
            }
            for (int i=0; i<items.length; ++i) {
                Alt a = new Alt();
                if (hasProbs)
                    a.setWeight(items[i].getWeight()/sumProbs);
                r.append(a);
                addSymbols(g, grammarId, items[i], r, a);
            }
        }
        // single repeat wrapping a single oneOf ==> multiple alternatives
        else if (rule instanceof Item &&
                ((Item)rule).isSingleRepeat() &&
                null == tag) {
            RuleExpansion[] rules = ((Item)rule).getRuleExpansions();
            // A single-repeat item that wraps exactly one one-of is flattened into alternatives of
            // this rule. Otherwise its children go in sequence into one alternative.
            if (rules.length == 1 && rules[0] instanceof OneOf) {
                addAlts(g, grammarId, rules[0], r);
            }
            else {
                Alt a = new Alt();
                r.append(a);
                for (int i=0; i<rules.length; ++i)
                    addSymbols(g, grammarId, rules[i], r, a);
            }
        }
        // default is single alternative
        else {
            Alt a = new Alt();
            r.append(a);
            addSymbols(g, grammarId, rule, r, a);
        }
    }

    Symbol addSymbols(com.ibm.speech.grammar.srgs.Grammar g, String grammarId,
            RuleExpansion rule, Rule r, Alt a)
    throws InvalidRuleException
    {
        Symbol symbol = null;

        // process tag
        String tag = rule.getSITag();

        // process token
        if (rule instanceof Token) {
            symbol = new Terminal(((Token)rule).getText());
            if (null!=tag)
                symbol.addTag(tag);
            a.append(symbol);
        }
        // process tag: tag applies to prior symbol or a <null> symbol is added
        // for the tag
        else if (rule instanceof Tag) {
            Symbol[] symbols = a.getSymbols();
            Symbol s = null;
            // A tag at the start of an alternative has no symbol to attach to, so a NULL symbol is
            // inserted to carry it.
            if (symbols.length==0) {
                s = addSymbols(g, grammarId, SpecialRuleRef.NULL, r, a); 
            }
            else {
                s = symbols[symbols.length-1];
            }
            
            s.addTag(((Tag)rule).getTag());
        }
        // process special rule refs
        else if (rule instanceof SpecialRuleRef) {
            // create the symbol
            SpecialRuleRef ref = (SpecialRuleRef)rule;
            SpecialSymbol special = null;
            if (ref == SpecialRuleRef.NULL)
                special = SpecialSymbol.NULL;
            else if (ref == SpecialRuleRef.VOID)
                special = SpecialSymbol.VOID;
            else if (ref == SpecialRuleRef.GARBAGE)
                special = SpecialSymbol.GARBAGE;

            // add the special symbol
            if (null != special) {
                symbol = special.create();
                if (null != tag) symbol.addTag(tag);
                a.append(symbol);
            }
        }
        // process references to other rules
        else if (rule instanceof RuleRef) {
            RuleRef ref = (RuleRef)rule;
            String name = ref.getName();
            com.ibm.speech.grammar.srgs.Grammar refGrammar =
                _resolver.resolveGrammar(g, ref);
            // A reference whose grammar cannot be resolved stops the whole conversion.
            if (null == refGrammar)
                throw new InvalidRuleException("Cannot resolve rule: "+name,
                        name);
            RuleExpansion refRule = _resolver.resolveRule(refGrammar, ref);
            String refGrammarId = null;
            // A URI reference takes its grammar id from the URI fragment and its rule name from
            // the name fragment. With no name fragment it takes the referenced grammar's root.
            // Local references keep the current grammar id.
            if (ref instanceof URIRuleRef) {
                refGrammarId = ((URIRuleRef)ref).getURIFragment();
                name = ((URIRuleRef)ref).getNameFragment();
                if (null == name) name = refGrammar.getRoot();
            }
            else {
                refGrammarId = grammarId;
            }
            symbol = new InternNonTerminal(refGrammarId, name);
            if (null != tag)
                symbol.addTag(tag);
            a.append(symbol);

            // Repeated references to the same rule reuse the first generated rule because addRule
            // returns it.
            addRule(refGrammar, refGrammarId, new RuleName(refGrammarId, name), refRule);
        }
        // process oneOf rules
        else if (rule instanceof OneOf) {
            // Each one-of occurrence gets its own temporary nonterminal; equal one-ofs are not
            // shared.
            TempNonTerminal nt = _bgf.createTempNonTerminal();
            symbol = nt;
            if (null != tag)
                symbol.addTag(tag);
            a.append(nt);
            // The literal is cleared on a copy, so the source grammar's one-of keeps it.
            OneOf oneOf = (OneOf)rule.copy();
            oneOf.setSILiteral(null);

            addRule(g, grammarId, nt.getRuleIdentifier(), oneOf);
        }
        // process item rules
        else if (rule instanceof Item) {
            Item item = (Item)rule;
            RuleExpansion[] rules = item.getRuleExpansions();
            if (item.isSingleRepeat()) {
                // An empty single-repeat item becomes a NULL symbol. Otherwise the children are
                // inlined, and symbol ends as the last child's symbol.
                if (0 == rules.length) {
                    symbol = addSymbols(g, grammarId, SpecialRuleRef.NULL, r, a); 
                }
                else {
                    for (int i=0; i<rules.length; ++i)
                        symbol = addSymbols(g, grammarId, rules[i], r, a);
                }
            }
            else {
                // A repeated item with one plain child puts the repetition on that child's symbol.
                // Anything else is wrapped in a temporary nonterminal.
                if (rules.length == 1 &&
                        ! (rules[0] instanceof SRGSObjectCollection)) {
                    symbol = addSymbols(g, grammarId, rules[0], r, a);
                }
                else {
                    TempNonTerminal nt = _bgf.createTempNonTerminal();
                    symbol = nt;
                    a.append(nt);
                    Item wrapped = (Item)item.copy();
                    // The wrapped rule must match exactly once with no repeat probability, weight
                    // or tag, because the repeat range, probability and tag go on the nonterminal
                    // symbol below. This keeps them from being applied twice.
                    wrapped.setRepeats(1,1); // reset repetition count
                    wrapped.setNoRepeatProbability();
                    wrapped.setWeight(Item.DEFAULT_WEIGHT);
                    wrapped.setSILiteral(null);
                    addRule(g, grammarId, nt.getRuleIdentifier(), wrapped);
                }
                // parameterize symbol
                if (null != symbol) {
                    symbol.setRepeats(item.getMinRepeat(), item.getMaxRepeat());
                    if (item.hasRepeatProbability())
                        symbol.setWeight(item.getRepeatProbability());
                }
            }
            // apply the item's tag to its last symbol
            if (null != tag && null != symbol)
                symbol.addTag(tag);
        }

        return symbol;
    }
}
