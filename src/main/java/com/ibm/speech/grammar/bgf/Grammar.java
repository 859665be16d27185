package com.ibm.speech.grammar.bgf;

import com.ibm.speech.grammar.util.MessageLogger;
import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

/**
 * GrammarObject
 * Top level class of a <code>Grammar</code> object.
 */
public class Grammar implements TokenWritable
{
  private static final String THIS$CLASS = "bgf.Grammar.class";


  static final ITracer tracer = MessageLogger.tracer;
  static final ILogger logger = MessageLogger.logger;

  // this table allow constant time access to the ruleset used in the grammar
  Hashtable 	_tRules = new Hashtable();

  // <code>RuleIdentifier</code> identifying the root rule of the grammar
  protected RuleIdentifier _root = null;

  /**
   * Retrieve the tag format.
   * @return the value of the tag format.
   */
  public String getTagFormat()
  {
    return _tagFormat;
  }

  /**
   * Set the tag format.
   * @param tagFormat The tag format to set.
   */
  public void setTagFormat(String tagFormat)
  {
    this._tagFormat = tagFormat;
  }

  // private string representing the tag format for this grammar
  private String _tagFormat = null;

  /**
   * Retrieve the locale.
   * @return the value of the locale.
   */
  public Locale getLocale()
  {
    return _locale;
  }

  /**
   * Set the locale.
   * @param locale The locale to set.
   */
  public void setLocale(Locale locale)
  {
    this._locale = locale;
  }

  // private Locale representing the locale for this grammar
  private Locale _locale = null;

  /**
   * Return the tags as an string array.
   * @return an array of string.
   */
  public String[] getTags()
  {
    String strTags[] = new String[_vTags.size()];
    int i = 0;
    Enumeration e = _vTags.elements();
    while(e.hasMoreElements())
    {
      Text t = (Text)e.nextElement();
      strTags[i] = t.getString();
      i++;
    }
    return strTags;
  }

  /**
   * Add a tag to this grammar. This tag is not checked for any field value.
   * @param strTag the tag string.
   */
  public void addTag(String strTag)
  {
    _vTags.addElement(new Text(strTag));
  }

  // Vector of global tags
  protected Vector _vTags = new Vector();

  /**
   * Retrieve the Rule associated to a RuleIdentifier. This method is faster that
   * iterating over the <code>Rule<code> objects since it provides a direct access.
   * @param ruleIdentifier associated to the <code>Rule</code> object.
   * @return the <code>Rule<code> instance associated to this identifier
   */
  public Rule getRule(RuleIdentifier ruleIdentifier)
  {
    if(null == ruleIdentifier)
    {
      return null;
    }
    return (Rule)_tRules.get(ruleIdentifier);
  }

  /**
   * Retrieve the root rule of the grammar
   * @return the <code>Rule<code> instance associated to this identifier
   */
  public Rule getRootRule()
  {
    return getRule(getRootRuleIdentifier());
  }

  /**
   * Retrieve the root RuleIdentifier associated to this grammar.
   * @return a RuleIdentifier instance
   */
  public RuleIdentifier getRootRuleIdentifier()
  {
    return _root;
  }

  /**
   * Removes the given RuleIdentifier from this grammar. This operation may not be
   * properly call if the given RuleIdentifier is used in the grammar (as Rule term
   * or as root of the grammar)
   * @param ruleIdentifier the Rulenumber to remove
   * @throws IllegalArgumentException in case of bad arguments
   */
  public void removeRule(RuleIdentifier ruleIdentifier) throws IllegalArgumentException
  {
    // A null identifier makes Hashtable.containsKey throw NullPointerException, not
    // IllegalArgumentException.
    if(!_tRules.containsKey(ruleIdentifier))
    {
      throw new IllegalArgumentException("rule '"+ruleIdentifier.toString()+"' cannot be found in the grammar");
    }
    _tRules.remove(ruleIdentifier);
  }

  /**
   * Adds a new rule to this grammar. This method does not check the existence of the rule. In
   * case of duplicate rule, the older value is automatically overwritten.
   * @param newRule the rule to add in the grammar
   */
  public void add(Rule newRule)
  {
    if(null ==  newRule)
    {
      throw new NullPointerException("Cannot add a null Rule");
    }
    RuleIdentifier ruleIdentifier = newRule.getRuleIdentifier();
    // An existing rule with an equal RuleIdentifier is replaced. Lookups rely on RuleIdentifier
    // equals and hashCode.
    _tRules.put(ruleIdentifier,newRule);
  }

  /**
   * Returns the number of rules associated with this grammar
   * @return the number of rule in this grammar
   */
  public int size()
  {
    return _tRules.size();
  }

  /**
   * Return an array of Rules object contained in this grammar.
   * @return the array of Rules object
   */
  public Rule[] getRules()
  {
    Rule[] result = new Rule[size()];
    int i = 0;
    // The array order follows Hashtable enumeration and is not insertion order.
    Enumeration e = rules();
    while(e.hasMoreElements())
    {
      Rule rule = (Rule)e.nextElement();
      result[i] = rule;
      i++;
    }
    return result;
  }

  /**
   * Returns the enumeration of all rules in this grammar
   * @return the enumeration of <code>Rule</code> instance
   */
  public Enumeration rules()
  {
    return _tRules.elements();
  }

  /**
   * Constructs a GrammarObject using the supplied grammar-specific start
   * rule identifier.
   * @param initialrule the identifier that defines the SRGS start rule of this grammar
   * @throws IllegalArgumentException if the initialrule is null
   */
  public Grammar(RuleName initialrule) throws IllegalArgumentException
  {
    if(null == initialrule)
    {
      throw new IllegalArgumentException("Cannot create a null root grammar");
    }
    _root = initialrule;
  }

  /**
   * Builds a new GrammarObject
   */
  public Grammar()
  {
    // Each call to createTempNonTerminal consumes one number. The root of a grammar built this way
    // therefore takes number 0.
    _root = createTempNonTerminal().getRuleIdentifier();
  }

  private int _tntCount = 0;
  public TempNonTerminal createTempNonTerminal()
  {
    TempNonTerminal tmpRule = new TempNonTerminal(_tntCount);
    _tntCount++;
    return tmpRule;
  }

  /**
   * Returns the number of Tokens that this grammar generates.
   * @ return the number of tokens to be generated by this grammar.
   */
  public int tokenCount()
  {
    // This count must match writeTokens exactly: one annotation token per tag, plus each rule's
    // tokens plus its end token. Header.lData is derived from it.
    int nTK = 0;

    nTK += _vTags.size();
    Enumeration e = rules();
    while(e.hasMoreElements())
    {
      Rule r = (Rule)e.nextElement();
      nTK += r.tokenCount();
      nTK++;
    }
    return nTK;
  }

  public void poolText(StringPool tPool) throws StringPoolException
  {
    Enumeration e = _vTags.elements();
    while(e.hasMoreElements())
    {
      Text sTag = (Text)e.nextElement();
      sTag.poolText(tPool);
    }

    e = rules();
    while(e.hasMoreElements())
    {
      Rule r = (Rule)e.nextElement();
      r.poolText(tPool);
    }
  }

  public void writeTokens(Token.TokenDataOutputStream  out) throws IOException
  {
    Enumeration e = _vTags.elements();
    while(e.hasMoreElements())
    {
      Text sTag = (Text)e.nextElement();
      Token.AnnotationToken tkAT = new Token.AnnotationToken(sTag.getId());
      tkAT.write(out);
    }

    // Rules come out in Hashtable enumeration order, not insertion order. Only the tags keep the
    // order in which they were added.
    e=rules();
    while(e.hasMoreElements())
    {
      Rule r = (Rule)e.nextElement();
      r.writeTokens(out);
      Token.endToken.write(out);
    }
  }

  class Header
  {
    private static final String THIS$CLASS = "bgf.Grammar.Header.class";

    int lData;
    int lHead;
    String version = "HBG0"; //4 bytes
    int nTokens;
    int nRules;
    int lWords;
    int nWords;
    int root;
    int output;
    int codepage;
    int compilingFlags;
    int decodingFlags;
    int tagFormat;
    int pad;

    /**
     * The version tag records the byte order and must match the stream used in write(): "LBG0" for
     * little endian, "HBG0" for big endian.
     */
    public Header(boolean littleEndian)
    {
      if (littleEndian)
      {
        version = "LBG0";
      }
      else
      {
        version = "HBG0";
      }
      if (tracer.isLevel3())
      {
        tracer.trace(null, 16L, THIS$CLASS, "Header", "Setting Header Version to: '"+version+"'");
      }
    }

    public int write(Token.TokenDataOutputStream out) throws IOException
    {
      // lHead = 2*4 + 4 + 11*4 = 56: the lData and lHead ints, the 4-char version tag, then 11
      // ints. If each token were 8 bytes, 3 tokens and a 20-byte pool would give lData = 56 + 24 +
      // 20 = 100.
      int size = 0;
      //calc lHead
      lHead = 2*4 + 4 + 11*4;
      //calc lData
      lData = lHead + nTokens*Token.getByteLength()+ lWords;
      // This field order is the file layout and must not change. The version tag is 4 ASCII chars,
      // so its UTF-8 length equals version.length().
      size += writeInt(out, lData, "lData");
      size += writeInt(out, lHead, "lHead");
      out.write(version.getBytes("UTF-8"));
      size += version.length();

      size += writeInt(out, nTokens, "nTokens");
      size += writeInt(out, nRules, "nRules");
      size += writeInt(out, lWords, "lWords");
      size += writeInt(out, nWords, "nWords");
      size += writeInt(out, root, "root");
      size += writeInt(out, output, "output");
      size += writeInt(out, codepage, "codepage");
      size += writeInt(out, compilingFlags, "compilingFlags");
      size += writeInt(out, decodingFlags, "decodingFlags");
      size += writeInt(out, tagFormat, "tagFormat");
      size += writeInt(out, pad, "pad");
      return size;
    }

    public int writeInt(Token.TokenDataOutputStream out, int i, String sName) throws IOException
    {
      out.writeInteger(i);
      return 4;
    }
  }//end Header

  /**
   * Writes the grammar to the stream passed as argument.
   * It also populates the string pool. If the <code>java.lang.String</code> string table is null,
   * a new one is instantiated.
   *
   * @param out the output stream.
   * @param stringPool the stringpool that will be populated for this grammar.
   */
  public int write(OutputStream out, StringPool stringPool, boolean littleEndian) throws IOException, StringPoolException
  {
    return write(out, stringPool, 0x00000000, 0x00000000, littleEndian);
  }
  /**
   * Writes the grammar to the stream passed as argument.
   * It also populates the string pool. If the <code>java.lang.String</code> string table is null,
   * a new one is instantiated.
   *
   * @param out the output stream.
   * @param stringPool the stringpool that will be populated for this grammar.
   * @param compilingFlag the compiling flag
   * @param decodingFlag the decoding flag
   */
  public int write(OutputStream out, StringPool stringPool, int compilingFlag, int decodingFlag, boolean littleEndian) throws IOException, StringPoolException
  {
    // The locale and the root rule must both be set before writing, because getLocale() and
    // getRootRule() are dereferenced below without a null check.
    if(tracer.isLevel3())
    {
      tracer.trace(null, 16L, THIS$CLASS, "write", "Start BGF Write");
    }
    Header hdr = new Header(littleEndian);

    if(null == stringPool)
    {
      stringPool = new MemoryStringPool();
    }
    hdr.compilingFlags = compilingFlag;
    hdr.decodingFlags = decodingFlag;

    if(tracer.isLevel3())
    {
      tracer.trace(null, 16L, THIS$CLASS, "write", "Counting Tokens");
    }
    hdr.nTokens = tokenCount();
    if(tracer.isLevel3())
    {
      tracer.trace(null, 16L, THIS$CLASS, "write", "Counting Rules");
    }
    hdr.nRules = size();

    if(tracer.isLevel3())
    {
      tracer.trace(null, 16L, THIS$CLASS, "write", "Pooling Strings");
    }
    // Strings are pooled here, before any token is written: the tag format first, then the tags
    // and the rules. writeTokens reads the ids from getId(), and the encoded pool must already
    // hold every string.
    if(null != getTagFormat())
    {
      Text tmpTF = new Text(getTagFormat());
      tmpTF.poolText(stringPool);
      hdr.tagFormat = tmpTF.getId();
    }

    //populate the string pool
    poolText(stringPool);

    //set the root rule token value
    hdr.root = getRootRule().getRuleToken().getValue();
    if(tracer.isLevel3())
    {
      tracer.trace(null, 16L, THIS$CLASS, "write", "Getting Codepage & Encoding info.");
    }
    //get the locals codepage
    int codepage = GrammarCodepages.getCodepage(getLocale().toString());
    // A value of -1 means the locale has no entry in the codepage table, or its codepage did not
    // parse. In that case codepage 1 is used.
    if(-1 == codepage)
    {
      codepage = 0x00000001;
    }
    hdr.codepage = codepage;
    String sCodePage = GrammarCodepages.getEncoding(getLocale().toString());
    // Without an explicit encoding, the name is derived from the codepage. For example, codepage
    // 1252 gives "Cp1252". Codepage 1 falls back to UTF-8.
    if(null == sCodePage)
    {
      if(0x00000001 != hdr.codepage)
      {
        sCodePage = "Cp"+hdr.codepage;
      }
      else
      {
        sCodePage = GrammarCodepages.defaultLocaleEncoding;
      }
    }

    byte[] tmpPool = null;
    if(tracer.isLevel3())
    {
      tracer.trace(null, 16L, THIS$CLASS, "write", "Getting Pool bytes");
    }
    try
    {
      tmpPool = stringPool.getBytes(sCodePage);
    }
    catch (UnsupportedEncodingException uee)
    {
      String sErrMsg = "The system does not support encoding '"+sCodePage+"'";
      Locale lcl = getLocale();
      if(null != lcl)
      {
        sErrMsg = sErrMsg.concat(" used for Locale '"+lcl.toString()+"'");
      }
      throw new IOException(sErrMsg);
    }

    // lWords is the length of the pool in encoded bytes, not in chars. A multi-byte charset makes
    // it larger than stringPool.getLength().
    hdr.lWords = tmpPool.length;
    if(tracer.isLevel3())
    {
      tracer.trace(null, 16L, THIS$CLASS, "write", "Counting Pool Strings");
    }
    // The count includes the reserved empty string at id 0.
    hdr.nWords = stringPool.getCount();

    // create the final filter to the stream
    // that will take care of the endianess
    Token.TokenDataOutputStream tk_out = null;
    // The same flag selects the "LBG0" or "HBG0" tag in Header. The stream byte order and the
    // version tag therefore always agree.
    if(littleEndian)
    {
      tk_out = new Token.LittleEndianTokenDataOutputStream(out);
    }
    else
    {
      tk_out = new Token.BigEndianTokenDataOutputStream(out);
    }

    // write header
    if(tracer.isLevel3())
    {
      tracer.trace(null, 16L, THIS$CLASS, "write", "Writing header");
    }
    // The header, the tokens and the pool must be written in this order. lData in the header
    // already counts the tokens and the pool bytes that follow.
    hdr.write(tk_out);
    //write the tokens
    if(tracer.isLevel3())
    {
      tracer.trace(null, 16L, THIS$CLASS, "write", "Writing Tokens");
    }
    writeTokens(tk_out);
    if(tracer.isLevel3())
    {
      tracer.trace(null, 16L, THIS$CLASS, "write", "Writing pool");
    }
    tk_out.write(tmpPool);
    if(tracer.isLevel3())
    {
      tracer.trace(null, 16L, THIS$CLASS, "write", "End BGF Write");
    }
    // The value is the computed total size. It matches the bytes written only while tokenCount()
    // agrees with writeTokens().
    return hdr.lData;
  }

  /**
   * Returns a string representation of this grammar: a header block,
   * the global tags and every rule, the root rule being marked as such.
   * @return a string describing the structure of this Grammar object.
   */
  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    sb.append("\n/**\n");
    sb.append( " *  Generated by \"com.ibm.speech.grammar.bgf.Grammar\".\n");
    sb.append( " *  Copyright 2002-2003 Example Corporation, All Rights Reserved.\n");
    sb.append( " */\n\n");
    sb.append("/** Header *\n");
    if(null != _tagFormat)
    {
      sb.append("    tag-format <"+_tagFormat+">.\n");
    }
    if(null != _locale)
    {
      sb.append("    locale "+_locale.toString()+".\n");
    }
    sb.append(" */\n\n");
    sb.append("/** Global Tags *\n");
    Enumeration eT = _vTags.elements();
    while(eT.hasMoreElements())
    {
      Text t = (Text)eT.nextElement();
      sb.append("    {"+t.getString()+"}\n");
    }
    sb.append(" */\n\n");
    Enumeration e = rules();
    while(e.hasMoreElements())
    {
      Rule r = (Rule)e.nextElement();
      // A rule is marked as root when its identifier equals the root identifier.
      sb.append(r.toString(r.getRuleIdentifier().equals(getRootRuleIdentifier()))+"\n");
    }
    return sb.toString();
  }
}
