/*
 * Uniform access to a container's children, as a count, an array or an enumeration.
 */
package com.ibm.speech.grammar.srgs;

import java.util.Enumeration;

/**
 * An SRGS object that holds other SRGS objects: a grammar's rules, an item's expansions, a
 * one-of's items.
 */
public interface SRGSObjectCollection
{
    public int size();

    public SRGSObject[] getSRGSObjectsArray();

    public Enumeration getSRGSObjects();
}
