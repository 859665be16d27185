/*
 * Packs each grammar-format token into one 32-bit word. The top four bits hold the type, and the
 * next four hold a sub type, which for symbol tokens doubles as the repeat kind plus a weight
 * flag. The low 24 bits hold an integer such as a symbol id or a number. Nested subclasses fix the
 * type and sub type. RepeatableSymbolToken and TerminalToken also own follow-on tokens (weight,
 * minimum repeat, maximum repeat, annotation), which write emits right after the main word in that
 * order and which getLength and getTokenValues count. A TokenDataOutputStream subclass picks the
 * byte order of each word, and comments and print give readable dumps.
 */
package com.ibm.speech.grammar.bgf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Simple superclass (Parent Class) for Binary Grammar Format Token like classes
 * e.g. Nonterminals, Weight etc. 
 * Each Token is 32 bits that represents all kinds of stuff ranging from 
 * terminals, non-terminals, annotation, repeat specifications etc. 
 * 
 * Anatomy of a Token
 * <pre>
 *
 * 31|30|29|28 27|26|25|24 23|22|21|20|19|18|17|16|15|14|13|12|11|10|09|08|07|06|05|04|03|02|01|00
 *   |  type       | sub type                          | integer value                            |
 *
 * </pre>
 */
abstract public class Token {

/*-------------------------------------------------------------
 |  Token Types (only four bits allocated)
 +------------------------------------------------------------*/
public static final int typeEnd                 = (0x0 << 28);  // 0
/**
 * Shifting a type into the top nibble makes types 0x8 and above negative ints; typeWeight, for
 * example, is 0x80000000. The masks and == tests below are unaffected by the sign.
 */
public static final int typeInternNonTerminal   = (0x1 << 28);  // 1
public static final int typeTempNonTerminal     = (0x2 << 28);  // 2
public static final int typeExternNonTerminal   = (0x3 << 28);  // 3
public static final int typeTerminal            = (0x4 << 28);  // 4
public static final int typeAnnotation          = (0x5 << 28);  // 5
public static final int typeTranslation         = (0x6 << 28);  // 6
public static final int typeInteger             = (0x7 << 28);  // 7
public static final int typeWeight              = (0x8 << 28);  // 8
public static final int typeRuleName            = (0x9 << 28);  // 9
/**
 * typeRuleId shares its top nibble with typeRuleName, so getTokenType cannot tell the two apart;
 * only type | subType can, as getTypeString checks.
 */
public static final int typeRuleId              = (0x9 << 28) | (0x1 << 24);  // 9, sub type 1
public static final int typeSpecial             = (0xa << 28);  // 10
public static final int typeLexWord             = (0xb << 28);  // 11
/**
 * The lexicon types follow the same pattern: BSF and sounds-like differ from a plain lex word only
 * in the sub type nibble.
 */
public static final int typeLexBSF              = (0xb << 28) | (0x1 << 24);  // 11, sub type 1
public static final int typeLexSoundslike       = (0xb << 28) | (0x2 << 24);  // 11, sub type 2

public static final int typeMask                = (0xf << 28);  // 15

/*-------------------------------------------------------------
 |  Sub Token Types (only four bits allocated)
 +------------------------------------------------------------*/
public static final int subTypeMask             = (0xf << 24);

public static final int subTypeNone             = (0x0 << 24); 


/*-------------------------------------------------------------
 |  Repeat Types (again only four bits)
 +------------------------------------------------------------*/
public static final int repeatNone              = (0x0 << 24);
/**
 * The repeat kinds live in the same bits as the sub type. Values 0 to 4 give the kind, and
 * repeatWithWeight is a separate flag bit that can be ORed in; for example, repeatStar |
 * repeatWithWeight is 0xA << 24.
 */
public static final int repeatOptional          = (0x1 << 24);
public static final int repeatStar              = (0x2 << 24);
public static final int repeatPlus              = (0x3 << 24);
public static final int repeatTimes             = (0x4 << 24);
public static final int repeatWithWeight        = (0x8 << 24);

public static final int repeatMask              = (0xf << 24);

/*-------------------------------------------------------------
 |  Integer Value (note it will be a 24 bit value)
 +------------------------------------------------------------*/
public static final int intMask                = (0xff << 24) ^ 0xffffffff;

/*-------------------------------------------------------------
 |  common Tokens
 +------------------------------------------------------------*/
public static Token endToken = new EndToken();

/**
 * The whole packed word; every getter and setter below reads or rewrites it through the masks.
 */
int _data = 0;
/*-------------------------------------------------------------
 |  Token type helper routines 
 +------------------------------------------------------------*/
public int getTokenType() { return getValue() & typeMask; }
public int getTokenSubType() { return getValue() & subTypeMask; }

protected String getTypeString() {
  return getTypeString( getTokenType(), getTokenSubType() );
}

/**
 * Types 0xC to 0xF have no case and give null. The rule and lex types also look at the sub type to
 * pick their name.
 */
public static String getTypeString( int type, int subType ) {
  String typeStr = null;
  switch ( type ) {
    case typeEnd:             typeStr = "END"; break;

    case typeInternNonTerminal:         typeStr = "NONTERMINAL"; break;
    case typeTempNonTerminal:           typeStr = "TEMP NONTERMINAL"; break;
    case typeExternNonTerminal:         typeStr = "EXTERN NONTERMINAL"; break;

    case typeTerminal:        typeStr = "TERMINAL"; break;    
    case typeAnnotation:      typeStr = "ANNOTATION"; break;    
    case typeTranslation:     typeStr = "TRANSLATION"; break;        
    case typeInteger:         typeStr = "INTEGER"; break;            
    case typeWeight:          typeStr = "WEIGHT"; break;            
    case typeRuleName:        
      if ( (type | subType) == typeRuleId ) 
        typeStr = "RULE ID";
      else  
        typeStr = "RULE NAME"; 
      break;  

    case typeSpecial:         typeStr = "SPECIAL"; break;  

    case typeLexWord:         
      // Sub type 2 reads as sounds-like, 1 as BSF, and any other value as a plain word.
      // LexBSFToken passes repeatOptional, whose bits equal sub type 1.
      if ( (type | subType) == typeLexSoundslike )
        typeStr = "LEX SOUNDSLIKE"; 
      else if ( (type | subType) == typeLexBSF )
        typeStr = "LEX BSF"; 
      else typeStr = "LEX WORD"; 
      break;              
  }
  return typeStr;
}

/**
 * Only the top four bits are compared, so a constant that carries sub type bits, such as
 * typeRuleId or typeLexBSF, never matches.
 */
public boolean isType( int type ) { 
  return ( getTokenType() == type ); 
  } 

public boolean sameType( Token t ) { return ( getTokenType() == t.getTokenType() ); } 

public int getRepeatType() { return getValue() & repeatMask; }
public boolean isRepeated() { return ( repeatNone != getRepeatType() ); } 
/**
 * Replaces the whole nibble, weight flag included. Callers that only want to add or drop one bit
 * pass getRepeatType() combined with that bit, as setWeight, setRepeats and removeRepeats do.
 */
public void setRepeatType( int type ) { 
  setValue( (getValue() & ~repeatMask) | (type & repeatMask) ); 
} 

/*-------------------------------------------------------------
 |  Integer Value Helper Routines 
 +------------------------------------------------------------*/
public int getIntValue() { return getValue() & intMask; }
/**
 * The top eight bits are kept and only the low 24 bits of val are used; for example, 0x1234567
 * stores 0x234567.
 */
protected void setIntValue( int val ) { 
  setValue( (getValue() & ~intMask) | (val& intMask) ); 
} 
public int getValue() { return _data; }
/**
 * Returns one word here; the token types that carry follow-on words override this.
 */
public int[] getTokenValues() { 
  int[] vals = new int[1]; 
  vals[0] = _data;
  return vals; 
}
protected void setValue( int val ) { _data = val; }

protected Token() {
  _data = 0;  
}
protected Token( int type, int subType, int val ) {
  this( createRaw( type, subType, val ) );
}
/**
 * Each part is masked into its own field, so stray bits in one argument cannot spill into another;
 * for example, (typeTerminal, subTypeNone, 7) gives 0x40000007.
 */
public static int createRaw( int type, int subType, int val ) {
  int data = (type & typeMask) | (subType & subTypeMask) | (val & intMask);
  return data;
}
protected Token( int data ) {
  _data = data;
}

/**
 * Length is counted in 32-bit words; getByteLength gives the four bytes each word takes.
 */
public int getLength() { return 1; }
public static int getByteLength() { return 4; }
/**
 * Returns the number of words written, and subclasses add their follow-on tokens to this count.
 */
public int write( TokenDataOutputStream dos ) throws IOException { 
  dos.writeToken(this);
  return 1;
}

/**
 * Gives the decimal value; symbol tokens append the values of their follow-on tokens.
 */
protected Vector printContents() {
  Vector v = new Vector();
  v.addElement(Integer.toString(getIntValue()));
  return v; 
}

public String toString() {
  String hexStr = toHexString( getValue() ); 
  return hexStr;  
}

/**
 * Pads to eight upper-case hex digits; for example, 255 gives 000000FF. Negative words already
 * have eight digits.
 */
public static String toHexString( int val ) {
  String hexStr = Integer.toHexString( val ).toUpperCase(); 
  while ( hexStr.length() < 8 ) {
    hexStr = "0" + hexStr;
  }
  return hexStr;  
}

/**
 * Builds "TYPE:repeat:value". Lex and rule types skip the repeat part because their sub type bits
 * name a variant rather than a repeat. For example, a starred, weighted terminal with id 12 gives
 * "TERMINAL:* with weight:12". The weight flag with no repeat kind adds nothing, and neither does
 * a nibble of 5 to 7.
 */
public String comments() {
  String comm =  getTypeString() + ":";
  /*-----------------------------------------------------------
   |  Get type
  +----------------------------------------------------------*/
   int type = getTokenType();
   if ( ( typeLexWord == type ) || ( typeRuleName == type ) ) { 
   }  
   else {
     /*-----------------------------------------------------------
      |  Append any possible repeat information
     +----------------------------------------------------------*/
     String repeatStr = null;
     int rtype = getRepeatType();
     switch (rtype & ~repeatWithWeight) {
       case repeatNone:
         break;  

       case repeatOptional:
         repeatStr = "?";
         break;  
       case repeatStar:
         repeatStr = "*";
         break;  
       case repeatPlus:
         repeatStr = "+";
         break;  
       case repeatTimes:
         repeatStr = "<m-n>";
         break;  
       default:
         // do nothing
         break;
     } 
     if ( null != repeatStr ) {
       if ( 0 != (rtype & repeatWithWeight) ) {
         repeatStr += " with weight";
       }
       comm += repeatStr;
     }
   }
  /*-----------------------------------------------------------
   |  Print plain
  +----------------------------------------------------------*/  
  comm += ":" + getIntValue(); 
  return comm;
}  

/**
 * Produces the same text as comments() but decodes it from a raw word, so a value can be described
 * without building a Token. subTypeMask and repeatMask cover the same bits.
 */
public static String comments(int val) {
  int type = val & typeMask;
  String comm =  getTypeString(type, val & subTypeMask) + ":";
  /*-----------------------------------------------------------
   |  Get type
  +----------------------------------------------------------*/
   if ( ( typeLexWord == type ) || ( typeRuleName == type ) ) { 
   }  
   else {
     /*-----------------------------------------------------------
      |  Append any possible repeat information
     +----------------------------------------------------------*/
     String repeatStr = null;
     int rtype = val & subTypeMask;
     switch (rtype & ~repeatWithWeight) {
       case repeatNone:
         break;  

       case repeatOptional:
         repeatStr = "?";
         break;  
       case repeatStar:
         repeatStr = "*";
         break;  
       case repeatPlus:
         repeatStr = "+";
         break;  
       case repeatTimes:
         repeatStr = "<m-n>";
         break;  
       default:
         // do nothing
         break;
     } 
     if ( null != repeatStr ) {
       if ( 0 != (rtype & repeatWithWeight) ) {
         repeatStr += " with weight";
       }
       comm += repeatStr;
     }
   }
  /*-----------------------------------------------------------
   |  Print plain
  +----------------------------------------------------------*/  
  comm += ":" + ( val & intMask ); 
  return comm;
}  
  


/**
 * Builds one XML-like element. Only lex types skip the repeat attributes. A rule id's sub type 1
 * would read as "?", so that case is kept out of the repeat attribute. The weighted attribute is
 * printed even when no repeat kind is set. For example, an optional terminal with id 7 gives
 * <token type="TERMINAL" repeat="?" value="00000007">41000007</token>.
 */
public Vector print() {
  Vector v = new Vector();
  String str = "<token";  
  str = str.concat(" type=\"" + getTypeString() + "\"");
  if ( typeLexWord != getTokenType() ) {
    /*-----------------------------------------------------------
     |  Append any possible repeat information
    +----------------------------------------------------------*/
    String repeatStr = null;
    int rtype = getRepeatType();
    switch (rtype & ~repeatWithWeight) {
      case repeatNone:
        break;  

      case repeatOptional:
        repeatStr = "?";
        break;  
      case repeatStar:
        repeatStr = "*";
        break;  
      case repeatPlus:
        repeatStr = "+";
        break;  
      case repeatTimes:
        repeatStr = "<m-n>";
        break;  
      default:
        // do nothing
        break;
    } 
    if ( null != repeatStr && (( getTokenType() | getTokenSubType()) != typeRuleId) ) {
       str = str.concat(" repeat=\"" + repeatStr + "\"");
     }    
     if ( 0 != (rtype & repeatWithWeight) ) {
       str = str.concat(" weighted=\"true\"");
     }
  } 
  /*-----------------------------------------------------------
   |  Print plain
  +----------------------------------------------------------*/  
  str = str.concat(" value=\"" + toHexString(getIntValue()) + "\"");
  str = str.concat(">" + toString() + "</token>");
  v.addElement(str); 
  return v;
}  


/*-------------------------------------------------------------
 |  Inner classes
 +------------------------------------------------------------*/
abstract static class TokenDataOutputStream extends DataOutputStream {
  public TokenDataOutputStream( OutputStream os ) {
    super(os);
  }
  public abstract void writeToken( Token t ) throws IOException;
  public abstract void writeInteger( int val ) throws IOException;
}

static class BigEndianTokenDataOutputStream extends TokenDataOutputStream {
  public BigEndianTokenDataOutputStream( OutputStream os ) {
    super(os);
  }
  /**
   * writeInt already puts the high byte first, so each word goes out unchanged.
   */
  public void writeToken( Token t) throws IOException {
    writeInteger( t.getValue() );
  }
  public void writeInteger( int val ) throws IOException {
    writeInt(val);
  }
}

static class LittleEndianTokenDataOutputStream extends TokenDataOutputStream {
  public LittleEndianTokenDataOutputStream( OutputStream os ) {
    super(os);
  }
  public void writeToken( Token t) throws IOException {
    writeInteger( t.getValue() );
  }
  public void writeInteger( int val ) throws IOException {
    // Reverses the four bytes before writeInt so the low byte goes out first; 0x40000007 becomes
    // 0x07000040 and is written as 07 00 00 40. The mask after each right shift drops the bits
    // that sign extension brings in from negative words.
    writeInt( ((val << 24) | ((val & 0x0000ff00) << 8) |
            ((val >> 8) & 0x0000ff00) | ((val >> 24) & 0x000000ff) ) );
  }
}

/*-------------------------------------------------------------
 |  EndToken
 +------------------------------------------------------------*/
static class EndToken extends Token {
  protected EndToken() {
    super(typeEnd, subTypeNone, 0);
  }
  public static int createRaw() { return Token.createRaw( typeEnd, subTypeNone, 0); }
}

/*-------------------------------------------------------------
 |  SymbolToken
 +------------------------------------------------------------*/
abstract static class SymbolToken extends Token {
  /**
   * The 24-bit value is the symbol id, so ids above 0xFFFFFF are cut by intMask.
   */
  protected SymbolToken( int type, int subType, int val ) {
    super(type, subType, val);
  }
  public static int createRaw( int type, int subType, int val ) {
    return Token.createRaw(type, subType, val ); 
  }  
  public int getSymbolId() { return getIntValue(); }
  public void setSymbolId( int symId ) { setIntValue( symId ); }
}

/*-------------------------------------------------------------
 |  NumberToken
 +------------------------------------------------------------*/
abstract static class NumberToken extends Token {
  /**
   * Numbers have no sub type and only 24 bits, so a negative number loses its sign: setNumber(-1)
   * reads back as 16777215.
   */
  protected NumberToken( int type, int val ) {
    super(type, subTypeNone, val);
  }
  public static int createRaw( int type, int val ) {
    return Token.createRaw(type, subTypeNone, val ); 
  }  
  public int getNumber() { return getIntValue(); }
  public void setNumber( int n ) { setIntValue( n ); }
}

/**
 * Three shared instances cover the special values and are told apart by the value field; VOID's
 * word is 0xA0000001.
 */
static class SpecialToken extends Token {
  public static final int typeNULL = 0;
  public static final int typeVOID = 1;
  public static final int typeGARBAGE = 2;
  
  public static final SpecialToken NULL = new SpecialToken(typeNULL);
  public static final SpecialToken VOID = new SpecialToken(typeVOID);
  public static final SpecialToken GARBAGE = new SpecialToken(typeGARBAGE);
  
  protected SpecialToken( int val ) {
    super(typeSpecial, subTypeNone, val);
  }
  public static int createRaw( int val ) {
    return Token.createRaw(typeSpecial, subTypeNone, val ); 
  }  
}

/*-------------------------------------------------------------
 |  RepeatableSymbolToken
 +------------------------------------------------------------*/
abstract static class RepeatableSymbolToken extends SymbolToken {
  /**
   * Follow-on tokens. Null means absent, and each non-null one adds a word after the main token.
   */
  protected Token.IntegerToken _minRepeat = null;
  protected Token.IntegerToken _maxRepeat = null;
  protected Token.WeightToken _wt = null;
  
  protected RepeatableSymbolToken( int type, int subType, int val ) {
    super(type, subType, val);
  }  
  public static int createRaw( int type, int subType, int val ) {
    return Token.SymbolToken.createRaw(type, subType, val ); 
  }  
  /**
   * Only the repeatWithWeight bit changes, and the repeat kind stays. For example, a star nibble
   * of 0x2 with a weight becomes 0xA, and passing null turns it back to 0x2.
   */
  public void setWeight( Token.WeightToken wt ) {
    _wt = wt;
    int rtype = getRepeatType();
    if ( null == _wt ) {
      rtype &= ~ repeatWithWeight;
    }
    else {
      rtype |= repeatWithWeight;
    }
    setRepeatType( rtype );
  }
  public Token.WeightToken getWeight() { return _wt; }
  /**
   * A null argument throws NullPointerException at getNumber. After the checks, both tokens are
   * stored and repeatTimes is ORed into the current nibble rather than replacing it.
   */
  public void setRepeats( Token.IntegerToken minR, Token.IntegerToken maxR ) throws IllegalArgumentException {
    if ((minR.getNumber() < 0) || (maxR.getNumber() < 0)) throw new IllegalArgumentException("Negative repeats are not allowed");
    if (maxR.getNumber() < minR.getNumber()) throw new IllegalArgumentException("Minimum repeat should be less than or equal to the maximum repeat");
    _minRepeat = minR;
    _maxRepeat = maxR;
    setRepeatType(getRepeatType() | repeatTimes);
  }  
  /**
   * Only the repeatTimes bit is cleared; an optional, star or plus kind stays, and so does the
   * weight flag.
   */
  public void removeRepeats() {
    _minRepeat = null;
    _maxRepeat = null;
    setRepeatType(getRepeatType() & ~repeatTimes);
  }  
  public Token.IntegerToken getMinRepeat() { return _minRepeat; }
  public Token.IntegerToken getMaxRepeat() { return _maxRepeat; }
  
  /**
   * For example, a weighted <2-5> symbol takes 1 + 1 + 1 + 1 = 4 words.
   */
  public int getLength() { 
    int len = super.getLength();
    if ( null != _wt ) { len += _wt.getLength(); }
    if ( null != _minRepeat ) { len += _minRepeat.getLength(); }
    if ( null != _maxRepeat ) { len += _maxRepeat.getLength(); }
    return len; 
  } 

  /**
   * The array is sized by the virtual getLength, so an override that adds words, such as
   * TerminalToken's, gets spare slots at the end to fill.
   */
  public int[] getTokenValues() { 
    int[] vals = new int[getLength()]; 
    int i = 0;
    vals[i++] = getValue();
    if ( null != _wt ) { vals[i++] = _wt.getValue(); }
    if ( null != _minRepeat ) { vals[i++] = _minRepeat.getValue(); }
    if ( null != _maxRepeat ) { vals[i++] = _maxRepeat.getValue(); }
    return vals; 
  }

  /**
   * The follow-on order (weight, minimum, maximum) is the same as in getTokenValues and
   * printContents.
   */
  public int write( TokenDataOutputStream dos ) throws IOException { 
    int len = super.write(dos);
    if ( null != _wt ) { len += _wt.write(dos); }
    if ( null != _minRepeat ) { len += _minRepeat.write(dos); }
    if ( null != _maxRepeat ) { len += _maxRepeat.write(dos); }
    return len;
  }
  
  protected Vector printContents() {
    Vector v = super.printContents();
    if ( null != _wt ) { v.addAll(_wt.printContents()); }
    if ( null != _minRepeat ) { v.addAll(_minRepeat.printContents()); }
    if ( null != _maxRepeat ) { v.addAll(_maxRepeat.printContents()); }
    return v;
  }  
}

/*-------------------------------------------------------------
 |  NonTerminalToken
 +------------------------------------------------------------*/
abstract static class NonTerminalToken extends RepeatableSymbolToken {
  protected NonTerminalToken( int type, int subType, int val ) {
    super(type, subType, val);
  }
  public static int createRaw( int type, int subType, int val ) {
    return Token.RepeatableSymbolToken.createRaw(type, subType, val ); 
  }  
}

/**
 * The one-argument forms use subTypeNone, which is also repeatNone, so the token starts unrepeated
 * and unweighted.
 */
static class InternNonTerminalToken extends NonTerminalToken {
  public InternNonTerminalToken( int subType, int val ) {
    super(typeInternNonTerminal, subType, val);
  }
  public static int createRaw( int subType, int val ) {
    return Token.NonTerminalToken.createRaw(typeInternNonTerminal, subType, val ); 
  }  
  public InternNonTerminalToken( int val ) {
    this( subTypeNone, val );
  }
  public static int createRaw( int val ) {
    return createRaw( subTypeNone, val );
  }  
}

static class TempNonTerminalToken extends NonTerminalToken {
  public TempNonTerminalToken( int subType, int val ) {
    super(typeTempNonTerminal, subType, val);
  }  
  public static int createRaw( int subType, int val ) {
    return Token.NonTerminalToken.createRaw(typeTempNonTerminal, subType, val ); 
  }  
  public TempNonTerminalToken( int val ) {
    this( subTypeNone, val );
  }
  public static int createRaw( int val ) {
    return createRaw( subTypeNone, val );
  }  
}


static class ExternNonTerminalToken extends NonTerminalToken {
  public ExternNonTerminalToken( int subType, int val ) {
    super(typeExternNonTerminal, subType, val);
  }
  public static int createRaw( int subType, int val ) {
    return Token.NonTerminalToken.createRaw(typeExternNonTerminal, subType, val ); 
  }  
  public ExternNonTerminalToken( int val ) {
    this( subTypeNone, val );
  }
  public static int createRaw( int val ) {
    return createRaw( subTypeNone, val );
  }  
}

/*-------------------------------------------------------------
 |  TerminalToken
 +------------------------------------------------------------*/
static class TerminalToken extends RepeatableSymbolToken {
  /**
   * The annotation word goes after the weight and repeat words in the length, the values, the
   * written stream and the printout.
   */
  private Token.AnnotationToken _at = null;
  
  public TerminalToken( int subType, int val ) {
    super(typeTerminal, subType, val);
  }
  public static int createRaw( int subType, int val ) {
    return Token.RepeatableSymbolToken.createRaw(typeTerminal, subType, val ); 
  }
  public TerminalToken( int val ) {
    this( subTypeNone, val );
  }  
  public static int createRaw( int val ) {
    return createRaw( subTypeNone, val );
  }
  /**
   * Passing null removes the annotation word again.
   */
  public void setAnnotation( Token.AnnotationToken at ) {
    _at = at;    
  }
  public Token.AnnotationToken getAnnotation() { return _at; }
  
  public int getLength() { 
    int len = super.getLength();
    if ( null != _at ) len += _at.getLength(); 
    return len; 
  } 

  public int[] getTokenValues() { 
    // super sizes its array by this getLength(), so the last slot is left for the annotation.
    int[] vals = super.getTokenValues(); 
    if ( null != _at ) { vals[vals.length - 1] = _at.getValue(); }
    return vals; 
  }

  /**
   * Writes the annotation last, in the same place as getTokenValues puts it.
   */
  public int write( TokenDataOutputStream dos ) throws IOException { 
    int len = super.write(dos);
    if ( null != _at ) { len += _at.write(dos); }
    return len;
  }
  
  protected Vector printContents() {
    Vector v = super.printContents();
    if ( null != _at ) { v.addAll(_at.printContents()); }
    return v;
  }  
}

/*-------------------------------------------------------------
 |  AnnotationToken
 +------------------------------------------------------------*/
static class AnnotationToken extends SymbolToken {
  /**
   * The value is an id; Symbol.writeTags passes each tag Text's id.
   */
  protected AnnotationToken( int val ) {
    super(typeAnnotation, subTypeNone, val);
  }  
  public static int createRaw( int val ) {
    return Token.SymbolToken.createRaw(typeAnnotation, subTypeNone, val ); 
  }
}

/*-------------------------------------------------------------
 |  TranslationToken
 +------------------------------------------------------------*/
static class TranslationToken extends SymbolToken {
  protected TranslationToken( int val ) {
    super(typeTranslation, subTypeNone, val);
  }  
  public static int createRaw( int val ) {
    return Token.SymbolToken.createRaw(typeTranslation, subTypeNone, val ); 
  }
}


/*-------------------------------------------------------------
 |  RuleNameToken
 +------------------------------------------------------------*/
static class RuleNameToken extends SymbolToken {
  public RuleNameToken( int val ) {
    super(typeRuleName, subTypeNone, val);
  }  
  public static int createRaw( int val ) {
    return Token.SymbolToken.createRaw(typeRuleName, subTypeNone, val ); 
  }
}

/*-------------------------------------------------------------
 |  RuleIdToken
 +------------------------------------------------------------*/
static class RuleIdToken extends SymbolToken {
  /**
   * createRaw masks off typeRuleId's sub type bits, and repeatOptional supplies the same 1 back,
   * so the word is 0x91000000 | val.
   */
  public RuleIdToken( int val ) {
    super(typeRuleId, repeatOptional, val);
  }  
  public static int createRaw( int val ) {
    return Token.SymbolToken.createRaw(typeRuleId, repeatOptional, val ); 
  }
}

/*-------------------------------------------------------------
 |  LexWordToken
 +------------------------------------------------------------*/
static class LexWordToken extends SymbolToken {
  public LexWordToken( int val ) {
    super(typeLexWord, subTypeNone, val);
  }
  public static int createRaw( int val ) {
    return Token.SymbolToken.createRaw(typeLexWord, subTypeNone, val ); 
  }
}

/*-------------------------------------------------------------
 |  LexBSFToken
 +------------------------------------------------------------*/
static class LexBSFToken extends SymbolToken {
  public LexBSFToken( int val ) {
    // repeatOptional gives sub type 1, which matches typeLexBSF, so the word is 0xB1000000 | val.
    super(typeLexBSF, repeatOptional, val);
  }
  public static int createRaw( int val ) {
    return Token.SymbolToken.createRaw(typeLexBSF, repeatOptional, val ); 
  }
}

/*-------------------------------------------------------------
 |  LexSoundslikeToken
 +------------------------------------------------------------*/
static class LexSoundslikeToken extends SymbolToken {
  public LexSoundslikeToken( int val ) {
    // repeatStar gives sub type 2, which matches typeLexSoundslike.
    super(typeLexSoundslike, repeatStar, val);
  }
  public static int createRaw( int val ) {
    return Token.SymbolToken.createRaw(typeLexSoundslike, repeatStar, val ); 
  }
}


/*-------------------------------------------------------------
 |  IntegerToken
 +------------------------------------------------------------*/
static class IntegerToken extends NumberToken {
  /**
   * Symbol.attachRepeats uses these tokens for repeat bounds.
   */
  protected IntegerToken( int val ) {
    super(typeInteger, val);
  }  
  public static int createRaw( int val ) {
    return Token.NumberToken.createRaw(typeInteger, val ); 
  }
}

/*-------------------------------------------------------------
 |  WeightToken
 +------------------------------------------------------------*/
static class WeightToken extends NumberToken {
  /**
   * Symbol weights top out at 1048576, well inside the 24-bit value.
   */
  protected WeightToken( int val ) {
    super(typeWeight, val);
  }  
  public static int createRaw( int val ) {
    return Token.NumberToken.createRaw(typeWeight, val ); 
  }
}


}
