/*
 * Reads an XML pronunciation lexicon through SAX and fills a Lexicon and a MetaData object. parse
 * stores both targets in fields that every inner handler shares, optionally wraps the reader for
 * DTD validation, then hands the reader to the inherited parse. createElementHandler builds one
 * handler per element name, and each handler checks its nesting and attributes. Text elements
 * gather character data between start and end and push their values to the enclosing lexeme
 * handler. When a lexeme ends, it checks that it is complete and passes itself to the lexicon
 * handler, which stores it in the shared Lexicon.
 */
package com.ibm.speech.grammar.lexicon;

import com.ibm.speech.grammar.srgs.Token;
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

import org.xml.sax.Attributes;

public class XMLLexiconSAXParser extends XMLSAXParser {

    /**
     * Class label passed to the tracer, so trace output names this parser.
     */
    private static final String THIS_CLASS = "lexicon.XMLLexiconSAXParser.class";
    
    static final ITracer tracer = MessageLogger.tracer;
    static final ILogger logger = MessageLogger.logger;

    /**
     * Shared targets, set by parse before any handler runs; when either is null, the handlers
     * still validate but skip storing into it.
     */
    Lexicon  _lexicon  = null;
    MetaData _metaData = null;

    protected static final String SYSTEMID_LEXICON_DTD = "ibmlexiconml.dtd";
    /**
     * Its system id ends with SYSTEMID_LEXICON_DTD, so loadEntity matches it and serves the
     * bundled DTD instead of an external fetch.
     */
    protected static final String LEXICON_DOCTYPE = "<!DOCTYPE lexicon PUBLIC \"-//com/ibm/speech/grammar/lexicon//DTD LEXICON 1.0//EN\" \"" + SYSTEMID_LEXICON_DTD + "\">";
    protected static final String RESOURCE_LEXICON_DTD = "com/ibm/speech/grammar/lexicon/resources/" + SYSTEMID_LEXICON_DTD;
    /**
     * A prefix, not an exact name: an alphabet such as "x-ibmasr-us" also passes the startsWith
     * check in lexicon.start.
     */
    protected static final String supportedAlphabet = "x-ibmasr";
	 
    public void parse(Lexicon lexicon, Reader reader, MetaData metaData, MessageLogger assist) throws IOException, ParseException
    {
        // Assigned before parsing starts because the inner handlers read these fields during the
        // inherited parse.
        _lexicon = lexicon;
        _metaData = metaData;

        // bit 1 of the validation mode requests DTD validation
        int mask = readValidationMode();
        if(0 != (mask & VALIDATE_DTD))
            reader = new DTDReader(reader, LEXICON_DOCTYPE, "lexicon");

        parse(reader, assist);
        
    	   if (tracer.isLevel3())
       {
           tracer.trace(null, 16L,
			THIS_CLASS, "parse",
			"Done Lexicon XML Parsing");
       }
        
    }

    protected InputStream loadEntity(String publicId, String systemId)
    {
        // Any other system id returns null; the only entity resolved here is the lexicon DTD.
        if (systemId.endsWith(SYSTEMID_LEXICON_DTD)) {
            return loadResource(RESOURCE_LEXICON_DTD);
        }
        else
            return null;
    }

    protected ElementHandler createElementHandler(String qName, ElementHandler parent)
    {
        // Unrecognised element names get no handler and return null.
        if (0 == qName.compareTo("lexicon")) {
            return new lexicon();
        }
        else if (0 == qName.compareTo("meta")) {
            return new meta();
        }
        else if (0 == qName.compareTo("import")) {
            return new import_();
        }
        else if (0 == qName.compareTo("lexeme")) {
            return new lexeme();
        }
        else if (0 == qName.compareTo("spelling")) {
            return new spelling();
        }
        else if (0 == qName.compareTo("phoneme")) {
            return new phoneme();
        }
        else if (0 == qName.compareTo("sounds-like")) {
            return new soundsLike();
        }
        else
            return null;
    }

    class lexicon extends ElementHandler
    {
        protected void start(String qName, Attributes attrs, ElementHandler parent) throws EHException
        {
            super.start(qName, attrs, parent);

            // The root lexicon element must have no parent handler.
            if (null != parent) {
                ehError("Lexicon should be a parent");
            }

            String version = attrs.getValue("version");
            if (null == version) {
                ehError("The version attribute is required for the lexicon");
            }
            else if (!version.equals("1.0")) {
                ehError("lexicon version " + version + " not supported, only version 1.0 is supported.");
            }

            // Attributes are only checked and stored when a target lexicon exists; the version
            // check above runs either way.
            if (null != _lexicon) {
                String xmlLang = attrs.getValue("xml:lang");
                if (null != xmlLang)
                    _lexicon.setLangId(xmlLang);

                String alphabet = attrs.getValue("alphabet");
                if (null == alphabet) {
                    ehError("lexicon requires an alphabet set.");
                }
                else if (alphabet.startsWith(supportedAlphabet)) {
                    _lexicon.setAlphabet(alphabet);
                }
                else {
                    ehError("lexicon alphabet '" + alphabet + "' not supported, only alphabet '" + supportedAlphabet + "' is supported.");
                }

                String xmlBase = attrs.getValue("xml:base");
                if (null != xmlBase)
                    _lexicon.setBaseURI(xmlBase);

                String caseSensitive = attrs.getValue("case-sensitive");
                if (null != caseSensitive)
                    _lexicon.setCaseSensitive(Boolean.valueOf(caseSensitive));
            }

        }

        void add(Lexeme lex)
        {
            if (null != _lexicon) {
                // Lexemes without an id are added with no duplicate check; an id already in the
                // lexicon only causes a warning before the add.
                String id = lex.getId();
                if (null != id) {
                    if (null != _lexicon.getLexeme(id))
                        ehWarning("lexeme with id=\"" + id + "\" already exists and is replaced with the new one");
                }
                _lexicon.addLexeme(lex);
            }
        }
    }

    class meta extends ElementHandler
    {
        protected void start(String qName, Attributes attrs, ElementHandler parent) throws EHException
        {
            super.start(qName, attrs, parent);

            if (!(parent instanceof lexicon))
                HierarchyError("lexicon");

            String attr  = attrs.getValue("name");
            String value = attrs.getValue("content");
            if (null == attr) {
                // A meta element without name falls back to http-equiv, and qName is renamed so
                // the value is stored under the key "http-equiv" instead of "meta".
                attr = attrs.getValue("http-equiv");
                if (null != attr)
                    qName = "http-equiv";
            }
            else if (attr.compareTo("base") == 0 && null != value) {
                // xml:base on the lexicon element is read first in lexicon.start, so a meta base
                // only applies when no base URI is set yet.
                if (null != _lexicon && null == _lexicon.getBaseURI())
                    _lexicon.setBaseURI(value);
            }

            if (null != attr && null != value && null != _metaData) {
                // For example, name="author" content="x" stores ("meta", "author", "x"); a missing
                // content stores nothing.
                _metaData.setMetaValue(qName, attr, value);
            }
        }
    }

    class import_ extends ElementHandler
    {
        protected void start(String qName, Attributes attrs, ElementHandler parent) throws EHException
        {
            super.start(qName, attrs, parent);

            if (!(parent instanceof lexicon))
                HierarchyError("lexicon");

            String uri = attrs.getValue("uri");
            if (null != uri && null != _lexicon)
                _lexicon.addImport(uri);
        }
    }

    class _cdata extends ElementHandler
    {
        /**
         * Null means not collecting: characters are dropped until start resets this to an empty
         * string.
         */
        protected String text = null;

        protected void start(String qName, Attributes attrs, ElementHandler parent) throws EHException
        {
            super.start(qName, attrs, parent);
            text = "";
        }
    
        protected void characters(String chars) throws EHException
        {
            if (null != text)
                text = text.concat(chars);
        }

        protected void end() throws EHException
        {
            // Clearing here stops later character events from being appended after the element
            // closes.
            text = null;
        }
    }

    class lexeme extends _cdata
    {
        Lexeme lex = null;

        protected void start(String qName, Attributes attrs, ElementHandler parent) throws EHException
        {
            super.start(qName, attrs, parent);

            if (!(parent instanceof lexicon))
                HierarchyError("lexicon");

            // A fresh Lexeme per element; spellings, phonemes and sounds-likes from child handlers
            // are added to it until end.
            lex = new Lexeme(null);
            
            String id = attrs.getValue("id");
            if (null != id)
                lex.setId(id);

            String info = attrs.getValue("info");
            if (null != info)
                lex.setInfo(info);

            String xmlLang = attrs.getValue("xml:lang");
            if (null != xmlLang)
                lex.setLangId(xmlLang);

            String posStr = attrs.getValue("pos");
            if (null != posStr) {
                // An unknown part-of-speech string is reported, and the lexeme keeps no POS.
                POS pos = POS.getPOS(posStr);
                if (null == pos) { // error
                    ehError("Unknown pos attribute \"" + posStr + "\".");
                }
                else { // record pos
                    lex.setPOS(pos);
                }
            }
        }

        protected void detour() throws EHException
        {
            // Direct text gathered so far becomes a spelling; text is then null, so character data
            // that follows in this lexeme is no longer collected.
            addSpelling(text);
            text = null;
        }

        protected void end() throws EHException
        {
            // Trailing direct text also counts as a spelling; addSpelling ignores the null left by
            // a detour.
            addSpelling(text);

            // Completeness rules: at least one spelling and at least one phoneme or sounds-like.
            if (!lex.spellings().hasNext())
                ehError("lexeme should have atleast one spelling.");

            if (!lex.phonemes().hasNext() && !lex.soundsLikes().hasNext())
                ehError("lexeme should have atleast one phoneme or sounds-like.");

            ((lexicon)parent).add(lex);
            // Cleared so that late calls from child handlers find no lexeme and do nothing.
            lex = null;

            super.end();
        }

        void addSpelling(String spelling)
        {
            if (null != lex && null != spelling) {
                spelling = Token.normalizeToken(spelling);
                // Text that normalizes to an empty string, such as pure whitespace between
                // children, is not added as a spelling.
                if (0 != spelling.length())
                    lex.addSpelling(spelling);
            }
        }

        void addPhoneme(Phoneme p)
        {
            if (null != lex) {
                // Duplicates are found by pronunciation string; a match only raises a warning
                // before the new phoneme is added.
                Phoneme q = lex.getPhoneme(p.getPronunciation());
                if (null != q)
                    ehWarning("phoneme \"" + q.getPronunciation() + "\" already exists and is replaced with the new one." );
                lex.addPhoneme(p);
            }
        }

        void addSoundsLike(String soundsLike)
        {
            if (null != lex)
                lex.addSoundsLike(soundsLike);
        }
    }

    class spelling extends _cdata
    {
        protected void start(String qName, Attributes attrs, ElementHandler parent) throws EHException
        {
            super.start(qName, attrs, parent);

            if (!(parent instanceof lexeme))
                HierarchyError("lexeme");
        }

        protected void end() throws EHException
        {
            // text is at least an empty string here, because start set it and end has not cleared
            // it yet.
            String spelling = Token.normalizeToken(text);
            if (spelling.length() <= 0) {
                ehError("An empty spelling declaration is illegal");
            }
            else {
                ((lexeme)parent).addSpelling(spelling);
            }

            super.end();
        }
    }

    class phoneme extends _cdata
    {
        Phoneme p = null;

        protected void start(String qName, Attributes attrs, ElementHandler parent) throws EHException
        {
            super.start(qName, attrs, parent);

            if (!(parent instanceof lexeme))
                HierarchyError("lexeme");

            p = new Phoneme();

            String alphabet = attrs.getValue("alphabet");
            if (null != alphabet)
                p.setAlphabet(alphabet);

            String priority = attrs.getValue("priority");
            if (null != priority) {
                try {
                    int i = Integer.parseInt(priority);
                    // The value is stored even when it is not positive: "0" is set and then warned
                    // about. A non-number such as "high" leaves the priority unset and only warns.
                    p.setPriority(i);
                    if (i <= 0)
                        ehWarning("priority should be a positive integer.");
                }
                catch (NumberFormatException e) {
                    ehWarning("Invalid priority value \"" + priority + "\". Priority should be a positive integer.");
                }
            }
        }

        protected void end() throws EHException
        {
            // p is null only after a successful end, so a phoneme is added at most once.
            if (null != p) {
                // Only surrounding whitespace is trimmed; unlike spellings, inner spacing of the
                // pronunciation is kept as written.
                String value = text.trim();
                if (value.length() <= 0) {
                    ehError("An empty phoneme declaration is illegal");
                }
                else {
                    p.setPronunciation(value);
                    ((lexeme)parent).addPhoneme(p);
                    // On an empty pronunciation p is neither added nor cleared; the lexeme then
                    // fails its phoneme or sounds-like check if nothing else was supplied.
                    p = null;
                }
            }

            super.end();
        }
    }

    class soundsLike extends _cdata
    {
        protected void start(String qName, Attributes attrs, ElementHandler parent) throws EHException
        {
            super.start(qName, attrs, parent);

            if (!(parent instanceof lexeme))
                HierarchyError("lexeme");
        }

        protected void end() throws EHException
        {
            // Normalized the same way as spellings, so whitespace-only content is rejected as
            // empty.
            String soundsLike = Token.normalizeToken(text);
            if (soundsLike.length() <= 0) {
                ehError("An empty sounds-like declaration is illegal");
            }
            else {
                ((lexeme)parent).addSoundsLike(soundsLike);
            }

            super.end();
        }
    }
}
