/*
 * One rule definition that can be ordered against other definitions and rendered either as ABNF
 * text or as XML lines; its expansion can be replaced after construction.
 */
package com.ibm.speech.grammar.srgs;

import java.util.Vector;

/**
 * A rule definition of a grammar: its name, its expansion and whether it is public.
 */
public class RuleDef extends SRGSObject
{
	private String _ruleName;
	private RuleExpansion _ruleExpansion;
	private boolean _isPublic;

	public RuleDef(String ruleName, RuleExpansion ruleExpansion, boolean isPublic)
	{
		_ruleName = ruleName;
		_ruleExpansion = ruleExpansion;
		_isPublic = isPublic;
	}

	public String getRuleName()
	{
		return _ruleName;
	}

	public RuleExpansion getRuleExpansion()
	{
		return _ruleExpansion;
	}

	public void setRuleExpansion(RuleExpansion ruleExpansion)
	{
		_ruleExpansion = ruleExpansion;
	}

	public boolean isPublic()
	{
		return _isPublic;
	}

	public int compareTo(SRGSObject other)
	{
		// The cast requires the other object to be a RuleDef or null; any other SRGSObject causes
		// a ClassCastException.
		return compareTo((RuleDef)other);
	}

	/**
	 * Orders by name, then scope, then expansion. A missing definition sorts first.
	 */
	public int compareTo(RuleDef other)
	{
		if(null == other)
			return 1;
		int result = compareStrings(_ruleName, other._ruleName);
		if(0 == result)
			result = (_isPublic == other._isPublic) ? 0 : (_isPublic ? 1 : -1);
		if(0 == result)
			result = _ruleExpansion.compareTo(other._ruleExpansion);
		return result;
	}

	/**
	 * ABNF form, e.g. public $digit = (1 | 2);
	 */
	public String toString()
	{
		return (_isPublic ? "public " : "") + "$" + _ruleName + " = " + _ruleExpansion + ";";
	}

	/**
	 * XML form as a vector of lines, the expansion indented inside the rule element.
	 */
	public Vector print()
	{
		Vector v = new Vector();
		v.addElement("<rule id=\"" + _ruleName + "\"" + (_isPublic ? " scope=\"public\"" : "") + ">");
		Vector expansion = _ruleExpansion.print();
		// The expansion's lines are indented one grammar indent deeper than the rule element that
		// encloses them.
		Grammar.addIndents(expansion, Grammar.getIndentValue());
		v.addAll(expansion);
		v.addElement("</rule>");
		return v;
	}
}
