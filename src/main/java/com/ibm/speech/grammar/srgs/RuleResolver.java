/*
 * Default resolver: every reference stays in the context grammar and is looked up there by its
 * rule name.
 */
package com.ibm.speech.grammar.srgs;

/**
 * Resolves rule references within a grammar: a plain reference names a rule of the grammar that
 * holds it. Subclasses resolve references to other grammars. When a reference cannot be
 * resolved, null is returned and the reason is kept for getException.
 */
public class RuleResolver
{
	protected InvalidRuleException _exception = null;

	public RuleResolver()
	{
	}

	/**
	 * The reason the last reference failed to resolve, or null.
	 */
	public InvalidRuleException getException()
	{
		return _exception;
	}

	public Grammar resolveGrammar(Grammar context, RuleRef r)
	{
		return context;
	}

	public RuleExpansion resolveRule(Grammar context, RuleRef r)
	{
		// Cleared on every call so that getException reports only this lookup and not an earlier
		// failure.
		_exception = null;
		RuleExpansion re = context.getRuleExpansion(r.getName());
		if(null == re)
			_exception = new InvalidRuleException("rule '" + r.getName() + "' not found in the grammar", r.getName());
		return re;
	}
}
