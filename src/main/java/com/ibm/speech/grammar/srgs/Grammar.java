/*
 * Holds an in-memory speech grammar: header fields (language, mode, root, base URI, tag format),
 * free-form properties, semantic-interpretation tags, lexicon references, URI resolutions and rule
 * definitions keyed by rule name. Rules enter through setRule and leave through removeRule. They
 * are looked up by name and either walked by validate or parsed by parse; both hand this grammar
 * to a helper object. The same state is rendered as ABNF text by toString or as a vector of XML
 * lines by print. compareTo orders two grammars field by field.
 */
package com.ibm.speech.grammar.srgs;

import java.nio.ByteOrder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public abstract class Grammar extends SRGSObject implements SRGSObjectCollection {

  /**
   * The five header strings stay null until set; a null value means the matching header line or
   * XML attribute is left out of both toString and print.
   */
  private String             _baseURI      =   null;
  private String             _langId       =   null;
  private String             _mode         =   null;
  private String             _root         =   null;
  private String             _tagFormat    =   null;

  /**
   * Semantic-interpretation tags kept in the order addSITag received them; compareTo and both
   * printers rely on that order.
   */
  private Vector             _vSITags      =   new Vector();
  /**
   * Lexicon references keyed by a caller-chosen name; toString and print emit one lexicon
   * declaration per entry, in Hashtable enumeration order, which is not insertion order.
   */
  private Hashtable          _tLexicon     =   new Hashtable();
  /**
   * Maps a reference string to a resolved filename; filled by setURIResolve and read back only
   * through getResolvedURI.
   */
  private Hashtable          _tURIResolves =   new Hashtable();

  private Properties         _prop         =   new Properties();
  /**
   * Rule definitions keyed by rule name; listing, validation, printing, comparison and the
   * SRGSObjectCollection views all read from this table, and size() reports its count.
   */
  private Hashtable          _tRuleDefs    =   new Hashtable();
  private String             _URI          =   null;

  public String getURI() {
    return _URI;
  }

  public String getBaseURI() {
    return _baseURI;
  }

  public String getLangId() {
    return _langId;
  }

  public String getMode() {
    return _mode;
  }

  /**
   * Case-insensitive match against the stored mode; when no mode is stored, only a null argument
   * matches. Example: stored "Voice" matches "voice", stored null matches null but not "voice",
   * and stored "voice" never matches null.
   */
  public boolean isMode(String mode) {
    if(null != _mode)
      return _mode.equalsIgnoreCase(mode);
    return (null == mode);
  }

  public String getProperty(String key) {
    return _prop.getProperty(key);
  }

  public String getRoot() {
    return _root;
  }

  public String getTagFormat() {
    return _tagFormat;
  }

  /**
   * Returns a fresh array, so callers can reorder it without touching the grammar's list; the Tag
   * objects themselves are shared.
   */
  public Tag[] getSITags() {
    Tag[] tags = new Tag[_vSITags.size()];
    _vSITags.copyInto(tags);
    return tags;
  }

  /**
   * Wraps the raw text in a Tag and appends it, so duplicate tags are kept.
   */
  public void addSITag(String tag) {
    _vSITags.addElement(new Tag(tag));
  }

  public Enumeration getLexiconReferences() {
    return _tLexicon.elements();
  }

  public URIRuleRef getLexiconReference(String name) {
    return (URIRuleRef) _tLexicon.get(name);
  }

  public void addLexiconReference(String name, URIRuleRef ruleref) {
    _tLexicon.put(name, ruleref);
  }

  public String getResolvedURI(String ref) {
    return (String) _tURIResolves.get(ref);
  }

  public void setURIResolve(String ref, String filename) {
    _tURIResolves.put(ref, filename);
  }

  public RuleDef getRuleDef(String ruleName) {
    // Guard needed because Hashtable.get throws NullPointerException on a null key; here a null
    // name simply means no such rule.
    if(null == ruleName)
      return null;
    return (RuleDef) _tRuleDefs.get(ruleName);
  }

  /**
   * Returns null both for an unknown rule and for a null name, so callers cannot tell the two
   * apart from the result.
   */
  public RuleExpansion getRuleExpansion(String ruleName) {
    RuleDef ruleDef = getRuleDef(ruleName);
    if(null != ruleDef)
      return ruleDef.getRuleExpansion();
    return null;
  }

  public String[] listRules(boolean isPublic) {
    if(isPublic)
      return listPublicRules();
    return listRules();
  }

  /**
   * Scans every definition and keeps the names whose definition is public; the order follows
   * Hashtable enumeration, not the order rules were added.
   */
  protected String[] listPublicRules() {
    Vector v = new Vector(_tRuleDefs.size());
    Enumeration eRuleDefs = _tRuleDefs.elements();
    while(eRuleDefs.hasMoreElements()) {
      RuleDef rd = (RuleDef) eRuleDefs.nextElement();
      if(rd.isPublic())
        v.addElement(rd.getRuleName());
    }
    String[] rule_names = new String[v.size()];
    v.copyInto(rule_names);
    return rule_names;
  }

  /**
   * Returns every rule name, public or not; the array is sized from the table before enumerating,
   * so the table must not change while this runs.
   */
  protected String[] listRules() {
    String[] rule_names = new String[_tRuleDefs.size()];
    int i = 0;
    Enumeration eRuleDefs = _tRuleDefs.keys();
    while(eRuleDefs.hasMoreElements()) {
      String ruleName = (String) eRuleDefs.nextElement();
      rule_names[i] = ruleName;
      i++;
    }
    return rule_names;
  }

  /**
   * Wraps the input tokens in a new RuleParser and lets it parse against this grammar from the
   * given root rule, passing ruleResolver through unchanged.
   */
  public LogicalParseStructure parse(String[] textArray, String root, RuleResolver ruleResolver)
    throws InvalidRuleException {

    RuleParser parser  = new RuleParser(textArray);
    return parser.parse(this, root, ruleResolver);
  }

  public void removeRule(String ruleName) throws IllegalArgumentException {
    // A null name makes Hashtable.containsKey throw NullPointerException before this check can
    // raise IllegalArgumentException.
    if(false == _tRuleDefs.containsKey(ruleName))
      throw new IllegalArgumentException("rule definition with the name '" + ruleName + "' cannot be found in the grammar");
    _tRuleDefs.remove(ruleName);
  }

  /**
   * Walks each public rule with the given walker, or with a new default RuleWalker when null; no
   * walk is started from a non-public rule here. The first GrammarException ends the loop, so the
   * remaining rules are not walked.
   */
  public void validate(RuleWalker walker) throws GrammarException {
    if(null == walker)
      walker = new RuleWalker();
    Enumeration eRuleDefs = _tRuleDefs.elements();
    while(eRuleDefs.hasMoreElements()) {
      RuleDef rd = (RuleDef) eRuleDefs.nextElement();
      if(rd.isPublic()){
        walker.walk(this, rd.getRuleName(), null);
      }
    }
  }

  /**
   * Validates a single rule, public or not; an unknown or null name raises
   * IllegalArgumentException before any walker is created.
   */
  public void validate(String ruleName, RuleWalker walker) throws GrammarException, IllegalArgumentException {
    RuleDef rd = getRuleDef(ruleName);
    if(null == rd)
      throw new IllegalArgumentException("the specified rule name '" + ruleName + "' cannot be found");
    if(null == walker)
      walker = new RuleWalker();
    walker.walk(this, rd.getRuleName(), null);
  }

  public void setBaseURI(String baseURI) {
    _baseURI = baseURI;
  }

  public void setLangId(String langId) {
    _langId = langId;
  }

  public void setMode(String mode) {
    _mode = mode;
  }

  public void setProperty(String key, String value) {
    _prop.setProperty(key, value);
  }

  public void setRoot(String root) {
    _root = root;
  }

  public void setTagFormat(String tagFormat) {
    _tagFormat = tagFormat;
  }

  /**
   * Adds new definitions only: a name already present raises IllegalArgumentException, so
   * replacing a rule needs removeRule first or the three-argument setRule.
   */
  public void setRule(RuleDef ruledef) throws IllegalArgumentException, NullPointerException {
    if(null == ruledef)
      throw new NullPointerException("Cannot set null rule definition in grammar");
    String ruleName = ruledef.getRuleName();
    if(_tRuleDefs.containsKey(ruleName))
      throw new IllegalArgumentException("rule definition with the name '" + ruleName + "' already exists in the grammar");
    _tRuleDefs.put(ruleName, ruledef);
  }

  /**
   * Creates the rule when absent. When present, only its expansion is swapped and the existing
   * definition keeps its original public flag, so isPublic takes effect only on creation.
   */
  public void setRule(String rulename, RuleExpansion ruleExpansion, boolean isPublic)
    throws IllegalArgumentException, NullPointerException {

    if(null == rulename)
      throw new IllegalArgumentException("Rulename cannot be null");
    if(null == ruleExpansion)
      throw new IllegalArgumentException("RuleExpansion cannot be null");

    RuleDef ruleDef = (RuleDef) _tRuleDefs.get(rulename);
    if(null == ruleDef)
      ruleDef = new RuleDef(rulename, ruleExpansion, isPublic);
    else
      ruleDef.setRuleExpansion(ruleExpansion);

    // For an existing rule this stores the same object again under the same key; for a new rule it
    // is the insertion.
    _tRuleDefs.put(rulename, ruleDef);
  }

  /**
   * Throws ClassCastException when other is not a Grammar.
   */
  public int compareTo(SRGSObject other) {
    return compareTo((Grammar) other);
  }

  /**
   * Orders by language, mode, root and base URI in that order, then by tag count and each tag
   * pairwise, then by rule count and each of this grammar's rules against the other grammar's rule
   * of the same name; the first non-zero step decides.
   */
  public int compareTo(Grammar other) {
    int result = 0;
    
    // language
    if(0 != (result = compareStrings(getLangId(), other.getLangId()))){
      return result;
    }
    
    // mode
    if(0 != (result = compareStrings(getMode(), other.getMode()))){
      return result;
    }
    
    // root
    if(0 != (result = compareStrings(getRoot(), other.getRoot()))){
      return result;
    }
    
    // baseURI
    if(0 != (result = compareStrings(getBaseURI(), other.getBaseURI()))){
      return result;
    }

    // tags
    int i;
    int sz_tags = _vSITags.size();
    // Count difference first: with sizes 3 and 5 the result is -2 and the loop below never runs,
    // so the pairwise loop only ever sees lists of equal length.
    result = sz_tags - other._vSITags.size();
    for(i = 0; i < sz_tags && 0 == result; i++) {
      result = ((Tag) _vSITags.elementAt(i)).compareTo((Tag)other._vSITags.elementAt(i));
    }

    if(0 == result){
        // rule definitions
        result = _tRuleDefs.size() - other._tRuleDefs.size();
	Enumeration e = _tRuleDefs.elements();
	RuleDef ruleDef;
	while (e.hasMoreElements() && 0 == result){
	    ruleDef = (RuleDef)e.nextElement();
	    result = ruleDef.compareTo(other.getRuleDef(ruleDef.getRuleName()));
	}
    }

    return result;
  }

  /**
   * Builds the ABNF text form: a fixed version line and comment header, then one declaration per
   * non-null header field, lexicon and tag blocks each followed by a blank line only when
   * non-empty, then each rule's own toString.
   */
  public String toString() {
    StringBuffer buf = new StringBuffer();

    // version
    buf.append("#ABNF 1.0;\n");

    // doc header
    buf.append("/**\n");
    buf.append(" *  Generated by \"com.ibm.speech.grammar.srgs.Grammar\".\n");
    buf.append(" *  Copyright 2002-2003 Sample Vendor Inc, All Rights Reserved.\n");
    buf.append(" */\n\n");

    // language
    if(null != _langId)
      buf.append("language " + _langId + ";\n");

    // mode
    if(null != _mode)
      buf.append("mode " + _mode + ";\n");

    // root
    if(null != _root)
      buf.append("root $" + _root + ";\n");

    // base
    if(null != _baseURI)
      buf.append("base <" + _baseURI + ">;\n");

    // tag-format
    if(null != _tagFormat)
      buf.append("tag-format <" + _tagFormat + ">;\n\n");

    // lexicon references
    Enumeration e = _tLexicon.elements();
    while(e.hasMoreElements()){
        URIRuleRef ruleRef = (URIRuleRef) e.nextElement();
	// Lexicon entries render through toURIString here, whereas print builds the uri attribute from
	// getName.
	buf.append("lexicon " + ruleRef.toURIString() + ";\n");
    }
    if(_tLexicon.size() > 0)
      buf.append("\n");

    // Semantic Interpretation Tags
    e = _vSITags.elements();
    while(e.hasMoreElements()){
        buf.append(e.nextElement().toString() + ";\n");
    }
    if(_vSITags.size() > 0)
        buf.append("\n");

    // Rule Definitions
    e = _tRuleDefs.elements();
    while(e.hasMoreElements())	{
        RuleDef ruleDef = (RuleDef) e.nextElement();
	buf.append(ruleDef.toString() + "\n");
    }

    return buf.toString();
  }

  /**
   * The indent value is always equal to 2 unless it is overwritten by
   * the system property "com.ibm.speech.grammar.srgs.output.indent"
   */

  static int getIndentValue(){
    String stdValue = System.getProperty("com.ibm.speech.grammar.srgs.output.indent");
    int iValue = 2;

    if (stdValue != null){
	try{
            iValue = Integer.parseInt(stdValue);
        }
	catch(NumberFormatException nfe){
            iValue = 2;
        }
    }
    return iValue;
  }

  /**
   * Add a number of space characters equal to indent at the begining
   * of each line in the vector.
   */

  static void addIndents(Vector s, int indent){
    
    String indents = "";
    for(int i = 0; i < indent; i++){	
        indents = indents.concat(" ");
    }
    
    String tmp;
    int size = s.size();
    for(int i = 0; i < size; i++){
        tmp = (String)s.elementAt(i);
	s.setElementAt(indents + tmp, i);
    }
  }

  /**
   * Builds the XML form as a vector of lines rather than one string: a fixed prolog, the grammar
   * start tag with its optional attributes, lexicon elements, indented tag and rule blocks each
   * followed by a newline element, then the closing tag.
   */
  public Vector print() {
    Vector buf = new Vector();

    // xml header
    buf.addElement("<?xml version=\"1.0\"?>");

    // doc header
    buf.addElement("<!--");
    buf.addElement("    Generated by \"com.ibm.speech.grammar.srgs.Grammar\".");
    buf.addElement("    Copyright 2002-2003 Sample Vendor Inc, All Rights Reserved.");
    buf.addElement("-->");

    buf.addElement("<!DOCTYPE grammar PUBLIC \"-//W3C//DTD GRAMMAR 1.0//EN\"");
    buf.addElement("        \"http://www.w3.org/TR/speech-grammar/grammar.dtd\">");

    // grammar element
    buf.addElement("<grammar version=\"1.0\"");
    buf.addElement("         xmlns=\"http://www.w3.org/2001/06/grammar\"");
    buf.addElement("         xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");
    buf.addElement("         xsi:schemaLocation=\"http://www.w3.org/2001/06/grammar");
    buf.addElement("                             http://www.w3.org/TR/speech-grammar/grammar.xsd\"");

    // Attributes are appended only for non-null fields, each with its own leading space. When any
    // exist, the line gets eight more spaces, so root "main" alone yields nine spaces then
    // root="main". With none, the line is just the closing bracket.
    String attributes = "";
    
    // Base URI
    String baseURI = getBaseURI();
    if(null != baseURI)
      attributes = attributes.concat(" xml:base=\"" + baseURI + "\""); 
    
    // Language
    String language = getLangId();
    if(null != language)
      attributes = attributes.concat(" xml:lang=\"" + language + "\"");

    // Root
    String root = getRoot();
    if(null != root)
      attributes = attributes.concat(" root=\"" + root + "\"");

    // Mode
    String mode = getMode();
    if(null != mode)
      attributes = attributes.concat(" mode=\"" + mode+ "\"");

    if(attributes.length() > 0)
      attributes = "        " + attributes;

    buf.addElement(attributes + ">\n");

    // Lexicon Declarations
    Enumeration eLexicon = _tLexicon.elements();
    while(eLexicon.hasMoreElements()) {
      URIRuleRef ruleRef = (URIRuleRef) eLexicon.nextElement();
      // Here the uri attribute comes from getName, and type is added only when a media type is
      // present.
      String lexicon = "<lexicon uri=\"" + ruleRef.getName() + "\"";

      String mediatype = ruleRef.getMediaType();
      if(null != mediatype)
        lexicon = lexicon.concat(" type=\"" + mediatype + "\"");

      lexicon = lexicon.concat("/>\n");

      buf.addElement(lexicon);

    }

    // Semantic Interpretation Tags
    Enumeration e = _vSITags.elements();
    while(e.hasMoreElements()){
      Vector v = ((Tag) e.nextElement()).print();
      
      // Each tag's lines are indented by the current indent value before being merged, so they sit
      // one level inside the grammar element.
      addIndents(v, getIndentValue());
      
      buf.addAll(v);
      buf.addElement("\n");
    }

    // Rule Definitions
    buf.addElement("  <!-- rule declarations -->\n");
    e = _tRuleDefs.elements();
    while(e.hasMoreElements()){
      Vector ruleDef = ((RuleDef) e.nextElement()).print();
      
      addIndents(ruleDef, getIndentValue());
      
      buf.addAll(ruleDef);
      buf.addElement("\n");
    }
    buf.addElement("</grammar>");

    return buf;
  }

  public int size() {
    return _tRuleDefs.size();
  }

  /**
   * Returns each rule's expansion, not its RuleDef, in table order; the array length equals the
   * rule count.
   */
  public SRGSObject[] getSRGSObjectsArray(){
    SRGSObject sroArray[] = new SRGSObject[_tRuleDefs.size()];
    int i = 0;
    Enumeration e = _tRuleDefs.elements();
    while(e.hasMoreElements()) {
      RuleExpansion re = ((RuleDef) e.nextElement()).getRuleExpansion();
      sroArray[i] = re;
      i++;
    }
    return sroArray;
  }

  /**
   * Lazy view over the same table: each nextElement unwraps the next RuleDef to its expansion,
   * matching getSRGSObjectsArray without copying.
   */
  public Enumeration getSRGSObjects(){
    /**
     *  Enumeration wrapper returning the expansion of each rule definition
     */
    class RuleDefEnumeration implements Enumeration {
      Enumeration _rde = null;

      RuleDefEnumeration(Enumeration rde){
        _rde = rde;
      }

      public boolean hasMoreElements() {
        return _rde.hasMoreElements();
      }

      public Object nextElement() {
        return ((RuleDef)_rde.nextElement()).getRuleExpansion();
      }
    }
    RuleDefEnumeration rde = new RuleDefEnumeration(_tRuleDefs.elements());
    return rde;
  }
  
  /**
   * Defaults to the platform's native byte order; only setOrderId and getOrderId touch it in this
   * class.
   */
  private ByteOrder _order = ByteOrder.nativeOrder();
  public void setOrderId(ByteOrder order){
      _order = order;
  }
  public ByteOrder getOrderId(){
      return _order;
  }
  
}
