/*
 * Holds a grammar symbol's repeat bounds, optional weight and list of tags, and renders them in
 * two ways: as BNF-style text through toString(String) and getRepeatString, or as binary tokens.
 * writeSymbol attaches the repeats and weight to a RepeatableSymbolToken, writes it, and then
 * writes one AnnotationToken per tag. tokenCount follows the same branches to predict how many
 * words that writes. Subclasses supply writeTokens. poolText hands each tag's Text to a
 * StringPool, and writeTags writes each Text's id.
 */
package com.ibm.speech.grammar.bgf;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Simple superclass (Parent Class) for Symbol like classes
 * e.g. Nonterminal, Terminal etc. 
 * This gives the low level implementation for a single symbol
 */

abstract public class Symbol {

/*-------------------------------------------------------------
 |  Variables
 +------------------------------------------------------------*/
protected Vector _vTags = new Vector();
/**
 * DEFAULT_WEIGHT (-1) means "no weight"; isSimpleSymbol, tokenCount and attachRepeats all test for
 * it.
 */
protected int _weight = DEFAULT_WEIGHT;
/**
 * Converts a float weight to a fixed-point integer. Negatives give 0, values above 1 are cut to 1,
 * and the rest are scaled by 1024*1024, with any result below 1 raised to 1. So 0.5 gives 524288,
 * 2.0 gives 1048576, and 0 gives 1, not 0.
 */
public static int W2I( float w ) {
   if ( w < 0 ) { return 0; }
   if ( w > 1 ) { w = 1; }
   int ww = (int) ( _weightFactor * w );
   if ( ww < 1 ) { ww = 1; }
   return ww;
}
public static final int DEFAULT_WEIGHT = -1;
/**
 * This equals _maxWeight as a float, so W2I(1) lands exactly on the top of the range that
 * setWeight(int) allows.
 */
private static final float _weightFactor = 1024.0f * 1024.0f;
private static final int _minWeight = 0;
private static final int _maxWeight = (1024*1024);

/*-------------------------------------------------------------
 |  Repeat 
 +------------------------------------------------------------*/
protected int _minRepeat = 1;
protected int _maxRepeat = 1;
public int getMinRepeat() { return _minRepeat; }
public int getMaxRepeat() { return _maxRepeat; }
public static final int INFINITE_REPEAT = Integer.MAX_VALUE;
/**
 * Both bounds must be non-negative, and min must not be above max; equal bounds, including 0 and
 * 0, pass. Nothing is changed when either check throws.
 */
public void setRepeats( int minR, int maxR ) throws IllegalArgumentException {
  if ((minR < 0) || (maxR <0)) throw new IllegalArgumentException("Negative repeats are not allowed");
  if (maxR < minR) throw new IllegalArgumentException("Minimum repeat should be less than or equal to the maximum repeat");
  _minRepeat = minR;
  _maxRepeat = maxR;
}
public boolean isSingleRepeat() { return ( 1 == _minRepeat) && ( 1 == _maxRepeat); }
public boolean isSimpleSymbol() { 
  return isSingleRepeat() && ( DEFAULT_WEIGHT == _weight ); }
public boolean isOptional() { return ( 0 == _minRepeat) && ( 1 == _maxRepeat); }
/**
 * Maps the bounds to BNF suffixes: (1,1) gives "", (0,1) "?", (0,INFINITE) "*", (1,INFINITE) "+",
 * (3,INFINITE) "<3->" and (2,5) "<2-5>". The pair (0,0) falls to the last branch and gives
 * "<0-0>".
 */
public String getRepeatString() {
  int minR = getMinRepeat();
  int maxR = getMaxRepeat();
  if ( (1==minR) && (1==maxR) ) return "";
  String str;
  if ( (0==minR) && (1==maxR) ) {
    str = "?";
  }
  else if ( INFINITE_REPEAT == maxR ) {
    if ( 0 == minR ) str = "*";
    else if ( 1 == minR ) str = "+";
    else str = "<" + minR + "->";
  }
  else {
    str = "<" + minR + "-" + maxR + ">";
  }  
  return str;
}

/*-------------------------------------------------------------
 |  Weight 
 +------------------------------------------------------------*/
public int getWeight() { return _weight; }
/**
 * DEFAULT_WEIGHT is stored as is, so a weight can be cleared. Any other value is clamped into
 * 0..1048576; for example, -5 becomes 0 and 2000000 becomes 1048576.
 */
public void setWeight( int weight ) {
  if ( DEFAULT_WEIGHT == weight ) { /* ignore these weights */ }
  else if ( weight < _minWeight ) { weight = _minWeight; }
  else if ( weight > _maxWeight ) { weight = _maxWeight; }
  _weight = weight;
}
/**
 * Because it goes through W2I, the result is always in 0..1048576, so this overload can never
 * clear the weight.
 */
public void setWeight( float w ) {
   _weight = W2I( w );   
}

/*-------------------------------------------------------------
 |  Tags
 +------------------------------------------------------------*/
public String[] getTags() {
  Enumeration e;  
  Text text;
  int i;
  
  String[] tags = new String[_vTags.size()];
  i = 0;
  e  = _vTags.elements();
  while ( e.hasMoreElements() ) {
    text = (Text)e.nextElement();
    tags[i++] = text.getString();
  }
  return tags;
}

public void addTag( String tag ) {
  _vTags.addElement(new Text(tag));
}

public String[] getTagStrings() {
  Enumeration e;  
  Text text;
  String tagStr;
  int i;
  
  String[] tags = new String[_vTags.size()];
  i = 0;
  e  = _vTags.elements();
  while ( e.hasMoreElements() ) {
    text = (Text)e.nextElement();
    
    // tags that have spaces in them are enclosed in quotes

    tagStr = text.getString();
    // A null string passes through unquoted. Only the space character triggers quoting, so "big
    // town" becomes "\"big town\"", while a tag separated by a tab is left as is.
    if ( null != tagStr && -1 != tagStr.indexOf(' ') ) {
      tagStr = "\"" + tagStr + "\"";    
    }
    tags[i++] = tagStr;
    
  }
  return tags;
}

/**
 * Must follow the same branches as attachRepeats. It counts one word for the symbol, two
 * IntegerTokens unless the bounds are 1/1, 0/1, 0/infinite or 1/infinite, one WeightToken when a
 * weight is set, and one annotation per tag. For example, <2-5>, weighted, with two tags gives
 * 1+2+1+2 = 6.
 */
public int tokenCount() {
  int count = 1;
  
  /*-----------------------------------------------------------
   |   Repeats
  +----------------------------------------------------------*/
  int minR = getMinRepeat();
  int maxR = getMaxRepeat();
  if ( (1==minR) && (1==maxR) ) {
  }
  else if ( (0==minR) && (1==maxR) ) {
  }
  else if ( INFINITE_REPEAT == maxR ) {
    if ( 0 == minR ) { }
    else if ( 1 == minR ) { }
    else count += 2;
  }
  else {
    count += 2;
  }
  
  /*-----------------------------------------------------------
   |   Weight
  +----------------------------------------------------------*/
  if ( DEFAULT_WEIGHT != getWeight() ) ++count;
  
  /*-----------------------------------------------------------
   |   Tags
  +----------------------------------------------------------*/
  return count+_vTags.size();
}

/**
 * An exception from any tag ends the loop, so later tags are not pooled.
 */
public void poolText( StringPool sp ) throws StringPoolException {
  Enumeration e;  
  Text text;
  
  e  = _vTags.elements();
  while ( e.hasMoreElements() ) {
    text = (Text)e.nextElement();
    text.poolText(sp);
  }  
}

public abstract void writeTokens( Token.TokenDataOutputStream os ) throws IOException;

/**
 * Repeats are handled before the weight because setRepeatType replaces the whole repeat nibble,
 * including the repeatWithWeight bit. setWeight then sets or clears that bit without touching the
 * repeat kind.
 */
protected void attachRepeats( Token.RepeatableSymbolToken st ) {
  /*-----------------------------------------------------------
   |   Repeats
  +----------------------------------------------------------*/
  int minR = getMinRepeat();
  int maxR = getMaxRepeat();
  if ( (1==minR) && (1==maxR) ) {
    st.removeRepeats();
  }
  else if ( (0==minR) && (1==maxR) ) {
    st.setRepeatType(Token.repeatOptional);
  }
  else if ( INFINITE_REPEAT == maxR ) {
    if ( 0 == minR ) st.setRepeatType(Token.repeatStar);
    else if ( 1 == minR ) st.setRepeatType(Token.repeatPlus);
    else st.setRepeats( 
           new Token.IntegerToken(minR),
           new Token.IntegerToken(maxR) );
  }
  else {
    st.setRepeats( 
           new Token.IntegerToken(minR),
           new Token.IntegerToken(maxR) );
  }
  /*-----------------------------------------------------------
   |   Weight
  +----------------------------------------------------------*/
  if ( DEFAULT_WEIGHT == getWeight() ) st.setWeight( (Token.WeightToken)null );
  else st.setWeight( new Token.WeightToken(getWeight()) );  
}

/**
 * Tags are written in the order they were added, each as one AnnotationToken holding the Text's
 * id.
 */
protected void writeTags( Token.TokenDataOutputStream dos ) throws IOException {
  Enumeration e;  
  Text text;
  
  e  = _vTags.elements();
  while ( e.hasMoreElements() ) {
    text = (Text)e.nextElement();
    Token at = new Token.AnnotationToken(text.getId());
    at.write(dos);
  }
}

/**
 * Writes the symbol's token with its repeats and weight attached, then its tags, as tokenCount
 * counts them.
 */
protected void writeSymbol( Token.RepeatableSymbolToken st, Token.TokenDataOutputStream dos ) throws IOException {
  // The repeats and weight must be attached first, because the token's write emits its weight and
  // repeat IntegerTokens right after its own word.
  attachRepeats(st);
  st.write(dos);
  writeTags(dos);
}

/**
 * BNF form of the symbol: the given text, the repeat and the tags, e.g. "yes? :tag".
 */
protected String toString( String text ) {
  StringBuffer sb = new StringBuffer(text).append(getRepeatString());
  String[] tags = getTagStrings();
  // For example, text "city" with bounds (0,INFINITE) and tags "us" and "big town" gives city* :us
  // :"big town".
  for ( int i = 0; i < tags.length; i++ ) {
    sb.append(" :").append(tags[i]);
  }
  return sb.toString();
}

}
