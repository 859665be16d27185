/*
 * Represents a reference to a grammar rule by its name, adding that name to the copying, ordering,
 * printing and equality of the base RuleExpansion.
 */
package com.ibm.speech.grammar.srgs;

import java.util.Vector;

/**
 *
 * <code>&lt;RuleRef&gt;</code> class used to represent a grammar rule reference
 */
public class RuleRef extends RuleExpansion
{
	private String _name;

	void setName(String name)
	{
		_name = name;
	}
	
	public String getName()
	{
		return _name;
	}

	public RuleRef()
	{
		super();
		_name = null;
	}

	public RuleRef(String name)
	{
		super();
		_name = name;
	}

	public RuleRef(String name, String lang)
	{
		super(lang);
		_name = name;
	}

	public RuleRef(RuleRef rulef)
	{
		super(rulef);
		_name = rulef._name;
	}

	public RuleExpansion copy()
	{
		return new RuleRef(this);
	}

	/**
	 * Used to sort RuleExpansions. Compare based on name.
	 */
	public int compareTo(RuleExpansion rulex)
	{
		// The argument is cast to RuleRef, so comparing with another expansion type throws
		// ClassCastException.
		return compareTo((RuleRef)rulex);
	}

	public int compareTo(RuleRef rulef)
	{
		int i = super.compareTo(rulef);
		if(0 != i)
			return i;
		// Names are compared null-safely, so a null name sorts before any other.
		return compareStrings(getName(), rulef.getName());
	}

	public String toString()
	{
		return "$" + getName() + reString();
	}

	public Vector print()
	{
		Vector vOut = new Vector();
		// Builds one line, a ruleref whose uri is the name as a local fragment, with xml:lang and
		// tag attributes only when those values are set.
		String l = "<ruleref uri=\"#" + getName() + "\"";
		if(getLangId() != null)
		{
			l = l.concat(" xml:lang=\"" + getLangId() + "\"");
		}
		if(getSILiteral() != null)
		{
			l = l.concat(" tag=" + getQuotedSILiteral());
		}

		l = l.concat("/>");

		vOut.addElement(l);
		return vOut;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode()
	{
		final int PRIME = 31;
		int result = super.hashCode();
		// The name is mixed into the base hash with the usual multiplier of 31, matching equals,
		// which also requires the same class and name.
		result = PRIME * result + ((_name == null) ? 0 : _name.hashCode());
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj)
	{
		if(this == obj)
			return true;
		if(!super.equals(obj))
			return false;
		if(getClass() != obj.getClass())
			return false;
		final RuleRef other = (RuleRef) obj; 
		if(_name == null)
		{					
			if(other._name != null)
				return false;
		}
		else if(!_name.equals(other._name))
			return false;
		return true;
	}
}
