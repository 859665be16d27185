/*
 * Base of the grammar object model: subclasses supply the ordering, the string form and the
 * printed lines, and equality is derived from the ordering.
 */
package com.ibm.speech.grammar.srgs;

import com.ibm.speech.grammar.util.MessageLogger;
import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;

import java.util.Vector;

/**
 *
 * <code>&lt;SRGSObject&gt;</code>
 * base nonterminal for all SRGS elements
 */
public abstract class SRGSObject implements java.lang.Comparable
{
	private static final String THIS$CLASS = "srgs.SRGSObject.class";

	static final ITracer tracer = MessageLogger.tracer;

	static final ILogger logger = MessageLogger.logger;

	public SRGSObject()
	{
	}

	public boolean equals(Object obj)
	{
		if(this == obj)
			return true;
		try
		{
			// Objects are equal when the comparison gives 0, and a type the comparison cannot cast
			// counts as unequal instead of an error.
			return 0 == compareTo(obj);
		} catch(ClassCastException cce)
		{
		}
		return false;
	}

	public int compareTo(Object obj)
	{
		return compareTo((SRGSObject)obj);
	}

	public abstract int compareTo(SRGSObject obj);

	protected static int compareStrings(String sThis, String sOther)
	{
		// The comparison is null-safe: null sorts before any string and two nulls are equal, so
		// (null, "a") gives -1 and ("a", null) gives 1.
		if(null != sThis && null != sOther)
			return sThis.compareTo(sOther);
		if(null == sThis)
			return null == sOther ? 0 : -1;
		return 1;
	}

	public abstract String toString();

	public abstract Vector print();
}
