/*
 * References to the special rules NULL, VOID and GARBAGE. The private constructor limits them to
 * the three constants, which print as XML ruleref elements.
 */
package com.ibm.speech.grammar.srgs;

import java.util.Vector;

/**
 * A reference to one of the special rules NULL, VOID and GARBAGE. There is one shared instance
 * of each, compared by identity.
 */
public class SpecialRuleRef extends RuleRef
{
	public static final SpecialRuleRef NULL = new SpecialRuleRef("NULL");
	public static final SpecialRuleRef VOID = new SpecialRuleRef("VOID");
	public static final SpecialRuleRef GARBAGE = new SpecialRuleRef("GARBAGE");

	private SpecialRuleRef(String name)
	{
		super(name);
	}

	/**
	 * A copy is the shared instance itself, so identity checks still hold after copying.
	 */
	public RuleExpansion copy()
	{
		return this;
	}

	public Vector print()
	{
		Vector vOut = new Vector();
		// Written with the special attribute, e.g. <ruleref special="GARBAGE"/>.
		vOut.addElement("<ruleref special=\"" + getName() + "\"/>");
		return vOut;
	}
}
