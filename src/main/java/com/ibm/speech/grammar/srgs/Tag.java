package com.ibm.speech.grammar.srgs;

import com.ibm.speech.grammar.util.XMLWriter;

import java.util.Vector;

/**
 *
 * <code>&lt;Tag&gt;</code> class used to represent a tag by SRGS document model
 */

public class Tag extends RuleExpansion
{
	private String _tag;

	/**
	 * Rejects null, so a Tag whose text is set here always has text.
	 */
	public void setTag(String tag) throws NullPointerException
	{
		if(null == tag)
			throw new NullPointerException("Tag cannot be null");
		_tag = tag;
	}

	public String getTag()
	{
		return _tag;
	}

	public Tag(String tag) throws NullPointerException
	{
		super();
		setTag(tag);
	}

	public Tag(Tag tag)
	{
		super(tag);
		_tag = tag._tag;
	}

	public RuleExpansion copy()
	{
		return new Tag(this);
	}

	/**
	 * Used to sort RuleExpansions. Compare based on tag text.
	 */
	public int compareTo(RuleExpansion rulex)
	{
		return compareTo((Tag)rulex);
	}

	/**
	 * Orders by the base comparison first, then by tag text.
	 */
	public int compareTo(Tag tag)
	{
		int i = super.compareTo(tag);
		if(0 != i)
			return i;
		return compareStrings(getTag(), tag.getTag());
	}
	/** 
	 * Create string representation of Tag as "{tag}". If tag
	 * contains '}', encapsulate in "{!{tag}!}"
	 */
	
	public String toString()
	{
		// A '}' inside the text would end "{...}" early, so such text uses "{!{...}!}". For
		// example, a}b prints as {!{a}b}!}.
		if(-1 == _tag.indexOf('}'))
		{
			return "{" + _tag + "}";
		} else
		{
			return "{!{" + _tag + "}!}";
		}
	}

	public Vector print()
	{
		Vector v = new Vector();
		v.addElement("<tag>" + XMLWriter.escape(getTag()) + "</tag>");
		return v;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode()
	{
		final int PRIME = 31;
		int result = super.hashCode();
		// Includes the text so that tags equal by text hash alike.
		result = PRIME * result + ((_tag == null) ? 0 : _tag.hashCode());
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
		final Tag other = (Tag) obj; 
		if(_tag == null)
		{					
			if(other._tag != null)
				return false;
		}
		else if(!_tag.equals(other._tag))
			return false;
		return true;
	}
}
