package com.ibm.speech.grammar.lexicon;

import com.ibm.speech.grammar.util.XMLWriter;

/**
 * Holds a Lexicon phoneme representation of a lexeme.
 * 
 * Phonemes of a lexeme can be retrieved with the
 * Lexeme.getPhoneme() method.
 * 
 * @see Lexeme
 * @see Lexicon
 */

public class Phoneme implements Comparable
{
	private String _pronunciation = null;
	private String _alphabet = null;
	private int    _priority = Integer.MAX_VALUE;
	
	public static final int NO_PRIORITY= Integer.MAX_VALUE; 
	
	public String getPronunciation()	{ return _pronunciation; }
	public String getAlphabet()					{ return _alphabet; }
	
	public int    getPriority()         { return _priority; }
	public boolean isPrioritized()      { return _priority!=Phoneme.NO_PRIORITY; }
	
	Phoneme()
	{
	   _pronunciation = null; 
	   setPriority( Phoneme.NO_PRIORITY );
	}
	
	public Phoneme( String pronunciation )
	{
	   this( pronunciation, Phoneme.NO_PRIORITY );
	}
	
	/**
	 * @param pronunciation the pronunciation; ignored if <CODE>null</CODE>
	 * @param priority the priority; values below 1 mean no priority
	 */
	
	public Phoneme( String   pronunciation,  int priority )
	{
	   setPronunciation(pronunciation);
	   setPriority(priority);
	}
	
	
	/**
	 * A null argument is ignored and the earlier value is kept. A phoneme built with null keeps a
	 * null pronunciation and throws when compared.
	 */
	public void setPronunciation( String pron )	{ if( null != pron  ) _pronunciation = pron; }
	public void setAlphabet( String alpha )							 { _alphabet = alpha; }
	/**
	 * Zero and negatives become NO_PRIORITY, so setPriority(0) makes isPrioritized() false.
	 * Priorities thus always lie in 1..MAX_VALUE.
	 */
	public void setPriority( int prio )                          { _priority = prio > 0 ? prio : Phoneme.NO_PRIORITY; }
	
	public int compareTo( Object that )
	{
	   // A String is compared by pronunciation only, which Lexeme.getPhoneme relies on.
	   if( that instanceof String ) return this.compareTo( (String)that );
	   return this.compareTo( (Phoneme)that );
	}
	
	/**
	 * <CODE>this.compareTo(that)</CODE>
	 * 
	 * @return the priority difference, or the pronunciation comparison if the
    *         priorities are equal
	 */
	
	public int compareTo( Phoneme p )
	{
	   // The larger priority value sorts first: 5 against 2 gives 2 - 5 = -3. Both priorities are
	   // positive, so the difference cannot overflow. Lexeme.addPhoneme keeps one phoneme per
	   // pronunciation.
	   int result = _pronunciation.compareTo(p._pronunciation);
	   
	   int priorityResult = p._priority - _priority;
	   if( 0 == priorityResult ) return result;
	   return priorityResult;
	}
	
   public int compareTo( String that )
   {      
      return _pronunciation.compareTo( that );
   }
	
	public void toXML( XMLWriter out )
	{
	   out.startElement("phoneme");
	   if( null != _alphabet ) out.attribute("alphabet",_alphabet);
	   // Priority is written only when one was set.
	   if( isPrioritized() ) out.attribute("priority", _priority );
	   out.characters( getPronunciation() );
	   out.endElement();
	}   
}
