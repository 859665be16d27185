package com.ibm.speech.grammar.lexicon;

import java.util.Hashtable;

/**
 * Lexicon part-of-speech objects. Defines the set of names
 * for the enumerated POSs in the SPEECH Lexicon.
 * 
 * <P>
 * 
 * These objects are predefined in the definitions section and are not
 * constructed by users. Use this class's "getPOS" function to retrieve the
 * POS definitions by name.
 * 
 * @see Lexicon
 */

public class POS implements Comparable
{
	///////////////////////////////////////
	// The list of predefined POSs

	public static final POS noun         = new POS("noun");       
	public static final POS verb         = new POS("verb"); 
	public static final POS adjective            = new POS("adjective"); 
	public static final POS pronoun              = new POS("pronoun"); 
	public static final POS determiner           = new POS("determiner"); 
	public static final POS article              = new POS("article"); 
	public static final POS adverb               = new POS("adverb"); 
	public static final POS apposition           = new POS("apposition"); 
	public static final POS conjunction          = new POS("conjunction");         
	public static final POS interjection         = new POS("interjection"); 
	public static final POS numeral              = new POS("numeral"); 
	public static final POS unique               = new POS("unique");         
	public static final POS residual             = new POS("residual"); 
	public static final POS punctuation          = new POS("punctuation");     
	
	/**
	 * Get a predefined POS by name.
    * 
    * @param pos The POS name
    * @return The POS instance or <TT>null</TT> if the name is
    *         not a predefined POS.
	 */
	
	public static POS getPOS( String pos ) 
	{ 
		// This is an exact, case-sensitive name match. A null name throws, since Hashtable rejects
		// null keys.
		return (POS)_definedPOS.get( pos ); 
	}

	///////////////////////////////////////
	// Hidden support ...

	protected static Hashtable _definedPOS = new Hashtable();
	/**
	 * This block must stay below the declaration of _definedPOS, because static initializers run
	 * in text order and the table is still null above it. The constants are already built since
	 * they come first.
	 */
	static 
	{
	   _definedPOS.put("noun",noun);
	   _definedPOS.put("verb",verb);
	   _definedPOS.put("adjective",adjective);
	   _definedPOS.put("pronoun",pronoun);
	   _definedPOS.put("determiner",determiner);
	   _definedPOS.put("article",article);
	   _definedPOS.put("adverb",adverb);
	   _definedPOS.put("apposition",apposition);
	   _definedPOS.put("conjunction",conjunction);
	   _definedPOS.put("interjection",interjection);
	   _definedPOS.put("numeral",numeral);
	   _definedPOS.put("unique",unique);
	   _definedPOS.put("residual",residual);
	   _definedPOS.put("punctuation",punctuation);
	}
	
	protected String _pos;
	
	/**
	 * There is no equals override, so two POS objects with the same name compare as 0 but are not
	 * equal.
	 */
	protected POS( String name )
	{
		_pos = name;
	}	
	
	/**
	 * POS implements Comparable.
	 * @see Comparable
	 */
	
	public int compareTo( Object pos )
	{
	   // Throws ClassCastException for anything but a POS.
	   return compareTo((POS)pos);
	}


   public int compareTo( POS pos ) { return _pos.compareTo(pos._pos); }
   /**
    * The name is what Lexeme writes as the POS attribute.
    */
   public String toString() { return _pos; }
}
