/*
 * Builds a Grammar object from an SRGS XML document by handing each SAX element to a handler
 * object. createElementHandler maps each element name to one of the inner handler classes. Each
 * handler's start checks its parent element and reads its attributes, and its characters method
 * gathers text. Its end builds a RuleExpansion and appends it to the handler of the enclosing
 * rule, item or one-of. A finished rule is then registered on the Grammar through the grammar
 * handler. All handlers read the _grammar and _metaData fields, so the four-argument parse must
 * set them before any callback runs.
 */
package com.ibm.speech.grammar.srgs;

import com.ibm.speech.grammar.util.DTDReader;
import com.ibm.speech.grammar.util.MessageLogger;
import com.ibm.speech.grammar.util.MetaData;
import com.ibm.speech.grammar.util.ParseException;
import com.ibm.speech.grammar.util.XMLSAXParser;
import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.StringTokenizer;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.helpers.LocatorImpl;

/**
 * XMLGrammarSAXParser is a SAX parser for SRGS XML grammar definitions
 * 
 */

class XMLGrammarSAXParser extends XMLSAXParser 
    {    
    /**
     * Class identifier passed to the tracer when parsing finishes.
     */
    private static final String CLASS_NAME = "srgs.XMLGrammarSAXParser.class";
    /**
     * Tracer and logger are shared with Grammar rather than created per parser.
     */
    static final ITracer tracer = Grammar.tracer;
    static final ILogger logger = Grammar.logger;
    
    // Grammar Object
    Grammar _grammar = null;
    // Meta-Data
    MetaData _metaData = null;
    
    // Default Grammar Schema
    protected static final String GRAMMAR_DOCTYPE = "<!DOCTYPE grammar PUBLIC \"-//W3C//DTD GRAMMAR 1.0//EN\" \"http://www.w3.org/TR/speech-grammar/grammar.dtd\">";
    /**
     * loadEntity compares a requested system identifier with this value and answers with the
     * classpath resource on the next line.
     */
    protected static final String SYSTEMID_GRAMMAR_DTD = "http://www.w3.org/TR/speech-grammar/grammar.dtd";
    protected static final String RESOURCE_GRAMMAR_DTD = "com/ibm/speech/grammar/srgs/resources/grammar.dtd";
    /**
     * Each SYSTEMID_ constant is paired with the RESOURCE_ constant that follows it, naming a
     * bundled copy of the same schema file.
     */
    protected static final String SYSTEMID_GRAMMAR_XSD = "http://www.w3.org/TR/speech-grammar/grammar.xsd";
    protected static final String RESOURCE_GRAMMAR_XSD = "com/ibm/speech/grammar/srgs/resources/grammar.xsd";
    protected static final String SYSTEMID_GRAMMARCORE_XSD = "http://www.w3.org/TR/speech-grammar/grammar-core.xsd";
    protected static final String RESOURCE_GRAMMARCORE_XSD = "com/ibm/speech/grammar/srgs/resources/grammar-core.xsd";
    
    //-----------------------------------------------------------------------------------------------------------
    // Grammar Parser
    /**
     * Parse a Grammar in a SAX Parser
     * @param grammar
     * @param reader
     * @param metaData
     * @param log
     * @throws IOException
     * @throws ParseException
     */
    public void parse(Grammar grammar, Reader reader, MetaData metaData, MessageLogger log) throws IOException, ParseException {
        // Both fields must be assigned before the inner parse below, because every element handler
        // reads them during the SAX callbacks.
        _grammar = grammar;
        _metaData = metaData;
        // add the grammar DOCTYPE when the validation mode asks for it
        if (0 != (readValidationMode() & VALIDATE_DTD))
            reader = new DTDReader(reader, GRAMMAR_DOCTYPE, "grammar");
        // The inherited two-argument parse runs over the reader, which may now be wrapped so that
        // the grammar DOCTYPE is added.
        parse(reader, log);
        
        // The completion trace is written only when the tracer is at level 3.
        if (tracer.isLevel3())
            tracer.trace(null,16L,CLASS_NAME,"parse","Done Grammar XML Parsing");
    }
    
    /**
     * For the grammar DTD system identifier, returns a stream of the bundled DTD resource; for any
     * other identifier it returns null.
     */
    protected InputStream loadEntity(String publicId, String systemId) 
        {
        if (systemId.equals(SYSTEMID_GRAMMAR_DTD))
            return loadResource(RESOURCE_GRAMMAR_DTD);
        return null;
        }
    
    /**
     * Chooses a handler by element local name; names with no match get null. Both meta and
     * metadata share the header handler.
     */
    protected ElementHandler createElementHandler(String localName, ElementHandler parent)
        {
        if (localName.equals("grammar"))
            return new grammar();
        if (localName.equals("meta") || localName.equals("metadata"))
            return new header();
        if (localName.equals("lexicon"))
            return new lexicon();
        if (localName.equals("rule"))
            return new rule();
        if (localName.equals("token"))
            return new token();
        if (localName.equals("ruleref"))
            return new ruleref();
        if (localName.equals("item"))
            return new item();
        if (localName.equals("one-of"))
            return new oneof();
        if (localName.equals("tag"))
        {
            // Check if Parent is Grammar, then create SI tag
            if (parent instanceof grammar)
                return new headerTag();
            else
                return new tag();
        }
        // An example element gets the plain base handler, so nothing is built from its content.
        if (localName.equals("example"))
            return new ElementHandler();
        
        return null;
        }    
    
    /**
     * Handler for the root grammar element; it copies the root's attributes onto _grammar, and
     * rule handlers call its setRule when they end.
     */
    class grammar extends ElementHandler 
       {
       /**
        * Registers a finished rule; a second rule with an id already defined is reported as an
        * error and the first definition is kept. Does nothing when no Grammar was supplied.
        */
       void setRule(String name, RuleExpansion ruleExp, boolean isPublic)
           {
           if (null != _grammar)
              {
              if (null != _grammar.getRuleDef(name))
                 ehError("The rule \""+name+"\" already exists.");
              else
                 _grammar.setRule(name,ruleExp,isPublic);
              }
           }

       @Override protected void start(String name, Attributes attrs, ElementHandler parent) throws EHException 
           {
           super.start(name, attrs, parent);
           
           // Grammar must be the root element
           if (null != parent)
               ehException("Grammar should be a parent");
               
           // check grammar-element attributes
           String version = attrs.getValue("version");
           // A missing version and any version other than exactly "1.0" are reported separately.
           if (null == version)
               ehError("The version attribute is required for the grammar");
           else if (!version.equals("1.0"))
               ehError("grammar version "+version+" not supported, only version 1.0 is supported.");
           
           if (_grammar != null)
              {
              // The mode is set before xml:lang is examined, because the language checks below ask
              // isMode("dtmf"). With no mode attribute the grammar becomes "voice".
              String mode = attrs.getValue("mode");
              if (null != mode)
                 _grammar.setMode(mode);
              else
                // Voice mode is the default
                 _grammar.setMode("voice");
              
              String lang = attrs.getValue("xml:lang");
              // In DTMF mode the language is still stored but a warning is issued; in voice mode a
              // missing language only gives a warning.
              if (null != lang)
                 {
                 if (_grammar.isMode("dtmf"))
                     ehWarning("The language declaration in DTMF grammar is ignored.");
                     
                 _grammar.setLangId(lang);
                 }
              else
                 if (!_grammar.isMode("dtmf"))
                   ehWarning("The language declaration is required for all speech (voice) recognition grammars.");
              
              String root = attrs.getValue("root");
              if (null != root && !XMLGrammarParser.validConstrainedName(root))
                  ehError("Invalid Characters in Root Rule Name - '"+root+"'");
              // An existing root on the Grammar takes precedence over the root attribute, which is
              // applied only when none is set.
              if (_grammar.getRoot() == null && root != null)
                  _grammar.setRoot(root);
              
              String base = attrs.getValue("xml:base");
              if (null != base)
                 _grammar.setBaseURI(base);
    
              // tag-format must equal the default tag format from a new XMLGrammarParser; a
              // mismatch is reported through both ehError and ehException.
              String tagFormat = attrs.getValue("tag-format");
              if (null != tagFormat)
                 {
                 if (!(new XMLGrammarParser().getDefaultTagFormat().equals(tagFormat)))
                    {
                    ehError("Invalid tag-format - '"+tagFormat+"'");
                    ehException("Invalid tag-format - '"+tagFormat+"'");
                    }
                    
                 _grammar.setTagFormat(tagFormat);
                 }
              }
           }
       }
    
    // meta and metadata elements
    class header extends ElementHandler
    {
    /**
     * meta reads name or http-equiv plus content; metadata passes only the parent check and stores
     * nothing.
     */
    @Override protected void start(String name, Attributes attrs, ElementHandler parent) throws EHException 
       {
       super.start(name, attrs, parent);

       // Grammar must be parent of Meta or Metadata Elements
       if (!(parent instanceof grammar))
          HierarchyError("grammar");
    
       if (name.compareTo("meta") == 0)
          {  
          String m = attrs.getValue("name");
          String v = attrs.getValue("content");
          
          // Without a name attribute, http-equiv supplies the key and the category changes from
          // "meta" to "http-equiv". Example: http-equiv="Expires" content="0" leads to
          // setMetaValue("http-equiv", "Expires", "0").
          if (null == m)
             {
             m = attrs.getValue("http-equiv");
             if (null != m)
                name = "http-equiv";
             }
          
          // If base value defined and the base URI isn't defined, in
          // the meta element, then use as base URI
          else
             if ((m.compareTo("base") == 0) && (null != v) && (null != _grammar) && (null == _grammar.getBaseURI()))
                _grammar.setBaseURI(v);
         
          // A value is stored only when a key and content both exist and a MetaData was supplied.
          // A "base" meta applies only while the grammar has no base URI yet; since the root's
          // start runs before its children, an xml:base on the grammar element wins.
          if ((null != m) && (null != v) && (null != _metaData))
             _metaData.setMetaValue(name, m, v);
          }
       }
    }

    // lexicon element
    class lexicon extends ElementHandler 
    {
    @Override protected void start(String name, Attributes attrs, ElementHandler parent) throws EHException 
       {
       super.start(name, attrs, parent);

       // Grammar must be parent of Lexicon Element
       if (!(parent instanceof grammar))
          HierarchyError("grammar");
    
       String lexUri = attrs.getValue("uri");
       String lexType = attrs.getValue("type");
       
       // The type attribute is optional; if present, it must exactly match
       // XMLGrammarParser.lexiconMediaType, otherwise the reference is not added.
       if (null != lexType && 0 != lexType.compareTo(XMLGrammarParser.lexiconMediaType))
          {
          ehError("The lexicon type \"" + lexType +"\" is not recognized. Only Lexicon documents of type \"" + XMLGrammarParser.lexiconMediaType +"\" are recognized.");
          return;
          }
       
       
       // The reference is stored with its uri as the key.
       if (null != _grammar)
          _grammar.addLexiconReference(lexUri, new URIRuleRef(lexUri,lexType,_grammar));
       }
    }
    
    // header Tag
    class headerTag extends ElementHandler {
    /**
     * Text of a tag placed directly under grammar, gathered across characters calls.
     */
    String t;
    
    @Override protected void start(String name, Attributes attrs, ElementHandler parent) throws EHException 
        {
        super.start(name, attrs, parent);
    
        // Grammar must be parent of tag Element
        if (!(parent instanceof grammar))
            HierarchyError("grammar");
        
        t = "";
        }
    
    /**
     * SAX may deliver text in several chunks, so each chunk is appended.
     */
    @Override protected void characters(String text) throws EHException
        {
        t = t.concat(text);
        }
    
    @Override protected void end() throws EHException
        {
        super.end();
        
        // Text is not trimmed, so a tag holding only whitespace is still added.
        if (t.length() > 0)
            {
            _grammar.addSITag(t);
            }    
        }
    }
    
    // Rule Expansion (including attributes tag and xml:lang)
    abstract class ruleExpansion extends ElementHandler 
    {
    /**
     * Subclasses must assign _re before calling super.end(), or the xml:lang and tag attributes
     * are not applied to it.
     */
    RuleExpansion _re = null;
    String _langId = null;
    
    protected String _siLiteral = null;
    
    @Override protected void start(String name, Attributes attrs, ElementHandler parent) throws EHException 
       {
       super.start(name, attrs, parent);
       
       // In DTMF mode xml:lang is dropped after the warning, so end never applies it.
       _langId = attrs.getValue("xml:lang");
       if ((null != _langId) && (_grammar.isMode("dtmf")))
           {
           ehWarning("The language declaration in DTMF grammar is ignored.");
           // remove the invalid language attribute
           _langId = null;
           }
       
       // Set Tag on expansions on the RuleExpansion
       _siLiteral = attrs.getValue("tag");
       }
    
    @Override protected void end() throws EHException
        {
        // Copies the element's language and tag attribute onto the built expansion.
        if (null != _re)
           {
           if (null != _langId)
              _re.setLangId(_langId);
           if (null != _siLiteral)
               _re.setSILiteral(_siLiteral);
           }
        super.end();
        }
    }
    
    /**
     * Base for elements whose text turns into tokens. text stays null until start runs, which is
     * why characters checks it.
     */
    class tokenContent extends ruleExpansion
    {
    
    protected String text = null;
    
    @Override protected void start(String name, Attributes attrs, ElementHandler parent) throws EHException 
       {
       super.start(name, attrs, parent);
       
       text = "";
       }
    
    @Override protected void characters(String inStr) throws EHException 
       {
       if (null != text)
          text = text.concat(inStr);
       }
    
    /**
     * When the base handler calls detour, the text gathered so far becomes tokens right away; end
     * handles whatever remains.
     */
    @Override protected void detour() throws EHException
        {
        tokenize();
        }
    
    @Override protected void end() throws EHException
        {
        tokenize();
        super.end();
        }
    
    /**
     * Splits text into tokens: a double-quoted stretch becomes one token, and the rest is split on
     * whitespace. Example: text ` say "New York" now` yields "say", "New York", "now". An empty
     * pair of quotes gives no token, and text after an unclosed quote is treated as quoted.
     */
    protected void tokenize() throws EHException
        {
        // Returning the delimiters lets each quote mark arrive as its own token, which toggles
        // betweenQuotes.
        StringTokenizer tok = new StringTokenizer(text.trim(),"\"", true);
        String token;
        
        boolean betweenQuotes = false;
        
        while(tok.hasMoreTokens())
           {
           token = tok.nextToken();
           if (token.startsWith("\""))
              betweenQuotes = !betweenQuotes;    
           else if (betweenQuotes)
              addToken(Token.normalizeToken(token));
           else
              {
              StringTokenizer wsTok = new StringTokenizer(token);
              while (wsTok.hasMoreTokens())
                  addToken(Token.normalizeToken(wsTok.nextToken()));
              }    
           }
        // Clears the buffer so the same text is not tokenized again on the next detour or at end.
        text = "";
        }
    
    /**
     * Discards tokens by default. item and rule override it to append tokens; token and one-of
     * keep this version, so loose text directly in a one-of yields nothing.
     */
    protected void addToken(String str)
        {
        }
    
    /**
     * In DTMF mode a token must be "star", "pound" (any case) or a single character accepted by
     * isDTMFTone. "12" is rejected with a hint to separate digits by spaces. A Token is still
     * returned after an error.
     */
    protected Token createToken(String str) 
        { 
        if (_grammar.isMode("dtmf"))
           {
           if (str.equalsIgnoreCase("star") || str.equalsIgnoreCase("pound"))
              {
              // star and pound are accepted as they are
              }
           else if (str.length() != 1)
               ehError("\"" + str + "\" is not a valid DTMF token. Sequence of DTMF symbols should be space-separated.");
           else if (!ABNFGrammarParser.isDTMFTone(str))
               ehError("\"" + str + "\" is not a valid DTMF tone");
           }
 
        return (new Token(str)); 
        }
    }
    
    // token 
    class token extends tokenContent 
    {
    @Override protected void start(String name, Attributes attrs, ElementHandler parent) throws EHException
        {
        super.start(name, attrs, parent);
       
        // Rule or Item must be parent of token
        if ((!(parent instanceof rule)) && (!(parent instanceof item)))
            HierarchyError("rule or item");
        }
    
    /**
     * Empty detour keeps token text from being split by tokenize; end reads the whole text as one
     * token.
     */
    @Override protected void detour() throws EHException {}
    
    @Override protected void end() throws EHException
       {
       // The whole text is normalized as one token with no quote or whitespace splitting. If the
       // result is empty, an error is reported and nothing is appended.
       String tk = Token.normalizeToken(text);
       text = "";
 
       if (tk.length() <= 0)
          {  
          ehError("An empty token element or a token element containing only whitespace is not legal");
          super.end();
          return;
          }
       
       // _re is set before super.end() so language and tag attributes land on this Token.
       _re = createToken(tk);
   
       super.end();
       
       // The finished token is appended to the enclosing rule or item.
       if (parent instanceof rule)
          ((rule) parent).append(_re);
       else if (parent instanceof item)
          ((item) parent).append(_re);
       }
    }
    
    // ruleref
    class ruleref extends ruleExpansion 
        {
        @Override protected void start(String name, Attributes attrs, ElementHandler parent) throws EHException 
           {
           super.start(name, attrs, parent);
           
           // Rule or Item must be parent of ruleref
           if ((!(parent instanceof rule)) && (!(parent instanceof item)))
               HierarchyError("rule or item");
    
           String uri = attrs.getValue("uri");
           String special = attrs.getValue("special");
           
           // A ruleref needs exactly one of uri or special. A special name selects one of the
           // shared SpecialRuleRef constants; an unknown name leaves _re null.
           if (uri == null)
              {
              if (special == null)
                 ehError("ruleref should have a 'uri' or a 'special' attribute");
              else
                 {
                 if (special.equals(SpecialRuleRef.NULL.getName()))
                    _re = SpecialRuleRef.NULL;
                 else if (special.equals(SpecialRuleRef.VOID.getName()))
                    _re = SpecialRuleRef.VOID;
                 else if (special.equals(SpecialRuleRef.GARBAGE.getName()))
                    _re = SpecialRuleRef.GARBAGE;
                 else 
                    ehError("Unknown special Rule: " + special);
                 }
              }
           else
              {
              if (special != null)
                 ehError("ruleref should have either a 'uri' or a 'special' attribute, but not both");
              else if (uri.startsWith("#"))
                 _re = new RuleRef(uri.substring(1));
              else
                 {
                 String type = attrs.getValue("type");
                 _re = new URIRuleRef(uri,type,_grammar);
                 }
              }
           }
    
        @Override protected void end() throws EHException
           {
           // super.end() runs first so language and tag are applied before appending. When errors
           // left _re null, nothing is appended.
           super.end();
           
           if (null != _re)
              {
              if (parent instanceof rule)
                 ((rule) parent).append(_re);
              else if (parent instanceof item)
                 ((item) parent).append(_re);
              }
           }
        }
    
    // item
    class item extends tokenContent 
        {
        /**
         * Each item handler builds its own Item, which receives tokens and child expansions as
         * they finish.
         */
        Item _item = new Item();

        /**
         * Attribute values are kept as raw strings and are only checked in end, after the content
         * is complete.
         */
        String repeat = null;
        String sProb = null;
        String weight = null;
        /**
         * A copy of the locator, because the live locator moves on as parsing continues.
         */
        Locator loc = null;
        
        @Override protected void start(String name, Attributes attrs, ElementHandler parent) throws EHException 
           {
           super.start(name, attrs, parent);
           
           // Rule or Item or one-of must be parent of item
           if ((!(parent instanceof rule)) && (!(parent instanceof item)) && (!(parent instanceof oneof)))
               HierarchyError("one-of, rule or item");
    
           // check repeat attribute
           repeat = attrs.getValue("repeat");
 
           // check repeat-prob attribute
           sProb = attrs.getValue("repeat-prob");
 
           // check weight attribute
           weight = attrs.getValue("weight");
           
           // Save current location so attribute errors point at the item start
           loc = new LocatorImpl(locator);  
           }
    
        @Override protected void end() throws EHException
           {
           // Use the item's start location for messages
           Locator locSaved = locator;    
           // The locator is swapped for the saved start position while attributes are checked, and
           // is restored after the weight check.
           locator = loc;  
           
           // Repeat forms: "3" gives m=-1, n=3; "2-5" gives m=2, n=5; "2-" gives m=2, n=-1. "-5"
           // fails because parsing the empty text before the dash throws, so it is reported as an
           // invalid <m-> value.
           if (repeat != null)
              {    
              // Process repeat
              boolean abort = false;    
              int m = -1;
              int n = -1;
              repeat = repeat.trim();
    
              int index = repeat.indexOf("-");
              if (-1 == index)
                 {
                 try
                    { n = Integer.parseInt(repeat); }
                 catch (NumberFormatException nfe)
                    { ehError("Invalid repeat value <n>:" + repeat); abort = true; n=-1;  }
                 }
              else
                {
                try
                   { m = Integer.parseInt(repeat.substring(0, index)); }
                catch (NumberFormatException nfe)
                   { ehError("Invalid repeat value <m->:" + repeat); abort = true; m=-1;  }
                catch (IndexOutOfBoundsException nfe)
                   { m = -1; }
   
                // The upper bound is parsed only when the lower bound was parsed; an empty part
                // after the dash leaves n at -1.
                if (m != -1)
                    {
                    try
                       {
                       String numStr = repeat.substring(index + 1);
                       if (numStr.length() > 0)
                          n = Integer.parseInt(numStr);
                       }
                    catch (NumberFormatException nfe)
                       { ehError("Invalid repeat value <m-n>:" + repeat); abort = true; n=-1;  }
                    catch (IndexOutOfBoundsException nfe)
                       { n = -1; }
                    }
                }
 
              // Test for repeatProb value
              float repeatProb = Float.NaN;
              // repeat-prob stays NaN when absent; a value that is not a number sets abort, so no
              // repeat is set.
              if (null != sProb)
                 {
                 try
                    {
                    repeatProb = new Float(sProb);
                    } 
                 catch (NumberFormatException nfe)
                    {
                    ehError("Invalid repeat-prob value:" + sProb);
                    abort = true;
                    }
                 }
    
              // set the repeats on the item
              if (!abort)
                 {
                 // setRuleRepeat applies m, n and the probability to the Item; any
                 // IllegalArgumentException it throws is reported as an error.
                 try
                    { XMLGrammarParser.setRuleRepeat(_item, m, n, repeatProb); }
                 catch (IllegalArgumentException iae)
                    { ehError(iae.getMessage()); }
                 }
              }
           else if (null != sProb)
               ehWarning("The repeat-prob attribute of the item without a repeat attribute is ignored.");
            
           if (weight != null)
              {
              try {
                 // A weight made only of zeros and dots, such as "0.00", is accepted as 0. A
                 // weight with other digits that still parses to 0, such as "1e-50", is reported
                 // as an error instead.
                 float weightValue = new Float(weight);
                 // reject a weight with nonzero digits that still parses to 0
                 String noZeroWeight = weight.replaceAll("[0.]","");
                 // Worked cases: "0.00" strips to empty and is accepted as 0; "1e-50" parses to 0
                 // but strips to "1e-5", so it is rejected.
                 if (weightValue == 0 && !noZeroWeight.trim().equals(""))
                     throw new IllegalArgumentException("Too small weight for system to accept.: " + weight);
                 // A weight of exactly 1 is not stored on the Item.
                 if (weightValue != 1)
                    _item.setWeight(weightValue);
                 }
              catch (NumberFormatException iae)
                 { ehError("Invalid weight value:" + weight); }
              catch (IllegalArgumentException iae)
                 { ehError(iae.getMessage()); }
              
              // Outside a one-of the weight is still set on the Item, but a warning says it is
              // ignored.
              if (!(parent instanceof oneof))
                 ehWarning("The weight attribute of the item is ignored as the item is not an alternative.");
              }
    
           // Restore the Locator value
           locator = locSaved;
           
           // _re must point at the Item before super.end() so language and tag attributes are
           // applied to it.
           _re = _item; 
           
           super.end();
           
           // The finished Item is appended to whichever of rule, item or one-of encloses it.
           if (parent instanceof rule)
              ((rule) parent).append(_item);
           else if (parent instanceof item)
              ((item) parent).append(_item);
           else if (parent instanceof oneof)
              ((oneof) parent).append(_item);
           }
    
        /**
         * Tokens from the item's text are appended in document order alongside child expansions.
         */
        @Override protected void addToken(String str)
           {
           append(createToken(str));
           }
        
        void append(RuleExpansion ruleExp)
           {
           _item.append(ruleExp);
           }
        }
    
    // one-of
    class oneof extends tokenContent 
        {
        /**
         * _re is set at start because a one-of's content comes entirely from child item handlers
         * that call append.
         */
        OneOf _oneOf = new OneOf();
        
        @Override protected void start(String name, Attributes attrs, ElementHandler parent) throws EHException {
            super.start(name, attrs, parent);
            
            // Rule or Item must be parent of one-of
            if ((!(parent instanceof rule)) && (!(parent instanceof item)))
                HierarchyError("rule or item");
    
            _re = _oneOf;
            }
    
        @Override protected void end() throws EHException {
           // super.end() runs before appending, so language and tag attributes are already on the
           // OneOf.
           super.end();
    
           if (parent instanceof rule)
              ((rule) parent).append(_oneOf);
           else if (parent instanceof item)
              ((item) parent).append(_oneOf);
           }
    
        /**
         * Only Items are accepted; item handlers under a one-of call this when they end.
         */
        void append(Item item)
           {
           _oneOf.append(item);
           }
        }
    
    // tag element 
    class tag extends ruleExpansion 
        {
        /**
         * Raw tag text, not trimmed, gathered across characters calls.
         */
        String t;
        
        @Override protected void start(String name, Attributes attrs, ElementHandler parent) throws EHException {
            super.start(name, attrs, parent);
            
            // Rule or Item must be parent of tag
            if ((!(parent instanceof rule)) && (!(parent instanceof item)))
                HierarchyError("rule or item");
            
            t = "";
            }
        
        @Override protected void characters(String text) throws EHException
            {
            t = t.concat(text);
            }
        
        @Override protected void end() throws EHException
            {
            // An empty tag still runs super.end() but appends nothing, because _re stays null.
            if (t.length() <= 0)
                {
                super.end();
                return;
                }
            
            // _re is assigned before super.end() so the element's own language and tag attributes
            // reach the Tag.
            _re = new Tag(t);
    
            super.end();
            
            if (parent instanceof rule)
                ((rule) parent).append(_re);
            else if (parent instanceof item)
                ((item) parent).append(_re);
            }
        }
    
    // rule
    class rule extends tokenContent 
        {
        /**
         * Rule id and scope are read in start and used when end registers the rule.
         */
        String rulename;
        boolean pub;
        
        Vector _vRuleExpansions = new Vector();
    
        @Override protected void start(String name, Attributes attrs, ElementHandler parent) throws EHException 
           {
           super.start(name, attrs, parent);
           
           // Grammar must be parent of Rule Element
           if (!(parent instanceof grammar))
              HierarchyError("grammar");
    
           rulename = attrs.getValue("id");
           String scope = attrs.getValue("scope");
           // Only scope "public" in any case makes the rule public; a missing or other value makes
           // it private.
           pub = ("public".equalsIgnoreCase(scope));

           // check that there is id attribute and that it is a proper name
           if (null == rulename)
              ehError("A Rule Name is required");  
           else
              {
              // The names of the special rules and "xml" in any letter case are rejected as rule
              // ids.
              if (rulename.equals(SpecialRuleRef.NULL.getName())  ||
                  rulename.equals(SpecialRuleRef.VOID.getName())  ||  
                  rulename.equals(SpecialRuleRef.GARBAGE.getName()))
                 {
                 ehError("Special Rule Name '" + rulename + "' cannot be used as a Rule Name");
                 }
              else if (rulename.toLowerCase().equals("xml"))
                 ehError("The Rule Name can't be (('X'|'x') ('M'|'m') ('L'|'l'))");
              else if (!XMLGrammarParser.validConstrainedName(rulename))
                 ehError("Invalid Characters in Rule Name");
              }
    
           // The list is replaced at start so each rule gathers only its own expansions.
           _vRuleExpansions = new Vector();
           }
    
        @Override protected void end() throws EHException
           {
           super.end();
           
           RuleExpansion re = null;
           // With zero expansions the rule is an error; one expansion is used directly; more are
           // wrapped in a new Item built from the array. A rule holding a word and a ruleref
           // therefore becomes an Item with two entries.
           RuleExpansion [] rel = new RuleExpansion[_vRuleExpansions.size()];
           _vRuleExpansions.copyInto(rel);

           if (rel.length == 0)
              ehError("An empty rule definition is illegal");
           else if (rel.length == 1)
              re = rel[0];
           else
              re = new Item(rel);
    
           // A rule with no id, or whose content produced nothing, is not registered; otherwise
           // the grammar handler's setRule checks for duplicates.
           if ((null != re) && (null != rulename))
              ((grammar) parent).setRule(rulename,re,pub);
           }
    
         /**
          * Text directly inside a rule becomes tokens appended to the rule's expansion list.
          */
         @Override protected void addToken(String str)
            {
            append(createToken(str));
            }  
    
        void append(RuleExpansion ruleExp)
           {
           _vRuleExpansions.addElement(ruleExp);
           }
        }

}
