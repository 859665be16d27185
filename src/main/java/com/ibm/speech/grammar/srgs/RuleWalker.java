/*
 * Walks a grammar from its root or from one named rule, following rule references across grammars
 * through a RuleResolver, and returns the depth of the deepest chain of expansions it visits. Each
 * walk starts a new visited set, and an expansion equal to one already seen counts 0, which stops
 * recursion through rules that refer to themselves. A reference that cannot be resolved throws
 * InvalidRuleException.
 */
package com.ibm.speech.grammar.srgs;

import com.ibm.speech.grammar.util.DocumentMedia;

import java.util.Enumeration;
import java.util.HashSet;

public class RuleWalker
{
	private HashSet _rules = new HashSet();

	private RuleResolver _resolver;

	public RuleWalker()
	{
	}

	public void reset()
	{
		_rules = new HashSet();
	}

	public int walk(Grammar g, RuleResolver resolver) throws InvalidRuleException
	{
		_resolver = resolver;
		init();
		return step(g, g);
	}

	public int walk(Grammar g, String rule, RuleResolver resolver) throws InvalidRuleException
	{
		_resolver = resolver;
		init();
		// The walk fails early when the starting rule is absent from this grammar.
		if(null == g.getRuleExpansion(rule))
		{
			throw new InvalidRuleException("rule '" + rule + "' cannot be resolved", rule);
		}
		return step(g, (RuleExpansion)new RuleRef(rule));
	}

	protected void init()
	{
		if(null == _resolver)
			_resolver = new RuleResolver();
		reset();
	}

	protected int step(Grammar g, RuleRef ruleRef) throws InvalidRuleException
	{
		// Special references and references to precompiled URI media count 1 and are neither
		// resolved nor followed.
		Grammar refGrammar;
		RuleExpansion rex;
		// no need to visit for special rule ref
		if(ruleRef instanceof SpecialRuleRef)
			return 1;
		if((ruleRef instanceof URIRuleRef)
				&& DocumentMedia.isPreCompiled(((URIRuleRef)ruleRef).getMediaType()))
			return 1;
		refGrammar = _resolver.resolveGrammar(g, ruleRef);
		String rn = ruleRef.getName();
		if(null != refGrammar)
		{
			rex = _resolver.resolveRule(refGrammar, ruleRef);
			if(null != rex)
				return step(refGrammar, rex);
			// exception is expected from resolveRule; create one if there is none
			InvalidRuleException ire = _resolver.getException();
			// The resolver's own exception is preferred, and a generic one is built only when it
			// has none.
			if(null == ire)
			{
				ire = new InvalidRuleException("rule '" + rn + "' cannot be resolved in the grammar", rn);
			}
			throw ire;
		}
		InvalidRuleException ire = _resolver.getException();
		if(null == ire)
			ire = new InvalidRuleException("rule '" + rn + "' cannot be resolved", rn);
		throw ire;
	}

	protected int step(Grammar g, RuleExpansion rex) throws InvalidRuleException
	{
		if(isVisited(rex))
			return 0;
		_rules.add(rex);
		if(rex instanceof RuleRef)
		{
			// A reference adds 1 to the depth of its target, so $a whose rule is a single token
			// gives 1 + 1 = 2.
			return 1 + step(g, (RuleRef)rex);
		}
		if(rex instanceof SRGSObjectCollection)
		{
			return 1 + step(g, (SRGSObjectCollection)rex);
		}
		return 1;
	}

	private int step(Grammar g, SRGSObjectCollection soc) throws InvalidRuleException
	{
		// A collection is as deep as its deepest child, and children that are not expansions are
		// ignored.
		int max = 0;
		Object o;
		for(Enumeration e = soc.getSRGSObjects(); e.hasMoreElements();)
		{
			o = e.nextElement();
			if(o instanceof RuleExpansion)
			{
				int step = step(g, (RuleExpansion)o);
				if(step > max)
					max = step;
			}
		}
		return max;
	}

	protected boolean isVisited(RuleExpansion rex)
	{
		return _rules.contains(rex);
	}
}
