package com.ibm.speech.grammar.lexicon;

import com.ibm.speech.grammar.util.XMLWriter;

import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeSet;

/**
 *  Lexeme class, results from the definition of a Lexicon rule element in SPEECH.
 */

public class Lexeme
{
   ///////////////////////////////////////////
   // Attributes ...

   private String _id          = null; // represents "id" attribute
   private String _info        = null; // represents "info" attribute
   private String _langId      = null; // represents "xml:lang" attribute
   private POS    _pos         = null; // represents "POS" attribute
   private String _primarySpelling = null; // Primary property
   
   /**
    * A HashSet: duplicate spellings collapse, and iteration is not in insertion order, so the
    * primary spelling need not be written first.
    */
   protected HashSet _spellings        = new HashSet(); // Set: spell
   /**
    * Ordered by Phoneme.compareTo: larger priority values iterate first. addPhoneme keeps one
    * entry per pronunciation.
    */
   protected TreeSet _phonemes         = new TreeSet(); // SortedSet: pronn
   protected HashSet _soundsLikes      = new HashSet(); // Set: soundsLike

   public Lexeme(String primarySpelling )
   {
      _primarySpelling = primarySpelling;
      // A null primary spelling is kept out of the set. The first spelling added later then
      // becomes primary.
      if( null != _primarySpelling )
         _spellings.add( _primarySpelling );
   }
   
   ///////////////////////////////////////////
   // "ro" inlined get functions.

   public String getId()  { return _id; }
   public String getInfo()   { return _info; }
   public String getLangId() { return _langId; }
   public POS    getPOS()    { return _pos; }
   
   public String getPrimarySpelling() { return _primarySpelling; }

   /**
    * These iterate the live sets, so remove() on them changes the lexeme.
    */
   public Iterator spellings() { return _spellings.iterator(); }
   public Iterator phonemes()  { return _phonemes.iterator(); }
   public Iterator soundsLikes() { return _soundsLikes.iterator(); }

   /**
    * Checks to see if a particular spelling is associated with
    * this lexeme. 
    * 
    * @param spelling spelling
    * @return <code>true</code> if defined.
    */
   public boolean hasSpelling( String spelling )  { return _spellings.contains( spelling ); }

   /**
    * Retrieves the phoneme previously associated with a given pronunciation.
    * 
    * @return The Phoneme object or <CODE>null</CODE>, if not defined.
    */
   
   public Phoneme getPhoneme( String pronunciation )
   {
      // A linear scan is needed because the set is ordered by priority before pronunciation. It
      // cannot be searched by pronunciation alone.
      for( Iterator iPhonemes = phonemes(); iPhonemes.hasNext(); )
      {
         Phoneme phoneme = (Phoneme) iPhonemes.next();
         // Matches on pronunciation only; alphabet and priority are ignored.
         if( 0 == phoneme.compareTo(pronunciation) ) return phoneme;
      }
      return null;
   }
   
   public boolean hasPhoneme( String phoneme )   { return null != getPhoneme( phoneme ); }
   public boolean hasSoundsLike( String word )      { return _soundsLikes.contains( word ); }

   ///////////////////////////////////////////
   // "rw" aggregation set functions.
   
   public void setId(String id) { _id = id;  }
   public void setInfo(String info)       { _info = info; }
   public void setLangId(String lang)    { _langId = lang; }
   public void setPOS(POS pos)          { _pos = pos; }
   
   public void addSpelling( String spelling )
   {
      // Null and empty spellings are ignored. The first accepted one becomes primary if none was
      // set.
      if( null == spelling || 0 == spelling.length() ) return;
      if( null == _primarySpelling ) _primarySpelling = spelling;
      _spellings.add( spelling ); 
   }
 
   /** 
    * Adds a phoneme to the lexeme, replacing any phoneme that already has
    * the same pronunciation.
    * 
    * @param pronunciation the pronunciation
    * @param alphabet the alphabet of the pronunciation
    * @param priority the priority
    */
   
   public void addPhoneme( String pronunciation, String alphabet, int priority )
   {
      // A null pronunciation would make later comparisons in the set throw.
      if( null == pronunciation ) return;
      Phoneme phoneme = new Phoneme(pronunciation, priority);
      phoneme.setAlphabet( alphabet );
      addPhoneme( phoneme );
   }
 
   /** 
    * Adds a phoneme to the lexeme, replacing any phoneme that already has
    * the same pronunciation.
    * 
    * @param phoneme phoneme to add
    */
   
   public void addPhoneme( Phoneme phoneme )
   {
      if( null == phoneme ) return;
      // The set orders by priority first, so the old phoneme is found by pronunciation and
      // removed by hand.
      Phoneme currentPhoneme = getPhoneme( phoneme.getPronunciation() );
      if( null != currentPhoneme )
         _phonemes.remove( currentPhoneme );
      _phonemes.add(phoneme);
   }
   
   public void addSoundsLike( String soundsLikeSpelling )
   {
      if( null == soundsLikeSpelling ) return;
      _soundsLikes.add(soundsLikeSpelling);
   }

   /** Returns the definition of this object in SPEECH format: the id in brackets, the quoted
    * spellings, then after '=' the phonemes between slashes, each with its priority in angle
    * brackets, and the quoted sounds-likes, e.g. <code>[t1] 'tomato' = /T AX M EY T OW/&lt;2&gt; "tomahto";</code>
    * 
    * @return The String version of the object in SPEECH format.
    */
   
   public String toString()
   {
      StringBuffer sb = new StringBuffer();
      if( null != _id ) sb.append( "[" + _id + "] " );
      for( Iterator iSpellings = spellings(); iSpellings.hasNext(); )
         sb.append( "'" + iSpellings.next() + "' " );
      sb.append( "=" );
      for( Iterator iPhonemes = phonemes(); iPhonemes.hasNext(); )
      {
         Phoneme phoneme = (Phoneme) iPhonemes.next();
         sb.append( " /" + phoneme.getPronunciation() + "/" );
         if( phoneme.isPrioritized() ) sb.append( "<" + phoneme.getPriority() + ">" );
      }
      for( Iterator iSoundsLikes = soundsLikes(); iSoundsLikes.hasNext(); )
         sb.append( " \"" + iSoundsLikes.next() + "\"" );
      return sb.append( ";" ).toString();
   }

   /** Prints the definition of this object with an XMLWriter instance.
    * 
    * @param out The XMLWriter instance.
    */
   
   public void toXML( XMLWriter out )
   {
      out.startElement("lexeme");
      
      if( null != _id ) out.attribute("id", _id );
      if( null != _info )out.attribute("info",_info );
      if( null != _langId ) out.attribute("xml:lang",_langId );
      if( null != _pos ) out.attribute("POS",_pos.toString() );

      for( Iterator iSpellings = spellings(); iSpellings.hasNext(); )
      {
         out.startElement("spelling");
         
         String spelling = iSpellings.next().toString();
         out.characters( spelling );
         
         out.endElement();
      }
      
      // Set order puts unprioritized phonemes first, then larger priority values before smaller.
      for( Iterator iPhonemes = phonemes(); iPhonemes.hasNext(); )
      {
         Phoneme phoneme = (Phoneme) iPhonemes.next();
         phoneme.toXML( out );
      }
      
      for( Iterator iSoundsLikes = soundsLikes(); iSoundsLikes.hasNext(); )
      {
         out.startElement("sounds-like");
         
         String soundslike = iSoundsLikes.next().toString();
         out.characters( soundslike );
         
         out.endElement();
      }
      
      out.endElement();
   }
}
