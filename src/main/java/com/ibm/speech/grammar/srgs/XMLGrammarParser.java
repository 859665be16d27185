package com.ibm.speech.grammar.srgs;

import com.ibm.speech.grammar.util.DocumentMedia;
import com.ibm.speech.grammar.util.MessageLogger;
import com.ibm.speech.grammar.util.MetaData;
import com.ibm.speech.grammar.util.ParseException;
import com.ibm.speech.grammar.util.XMLNameValidator;
import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;

import java.io.IOException;
import java.io.Reader;

/**
 * A specialized grammar handler for XML grammars
 */
public class XMLGrammarParser implements GrammarParser {
    private static final String THIS_CLASS = "srgs.XMLGrammarParser.class";

    final static ITracer tracer = Grammar.tracer;
    final static ILogger logger = Grammar.logger;
    private static String tagFormat= "semantics/1.0";
    static String mediaType = "application/srgs+xml";
    static String lexiconMediaType = "application/x-ibm-lexicon+xml";

    /**
     * Check if the given media type is supported for this format
     * @param mType the checked media type; may be null
     * @return true if the media type can be handled, false otherwise
     */
    public static boolean isMediaTypeSupported(String mType) {
        if (null != mType) {
            // Case-insensitive match against two accepted types; null gives false.
            return (0 == mType.compareToIgnoreCase(mediaType)
                    || 0 == mType.compareToIgnoreCase("application/grammar+xml"));
        }
        return false;
    }

    /**
     * Get the default media type supported for the grammar
     * @return grammar default media type string
     */
    public String getDefaultMediaType() {
        return mediaType;
    }

    /**
     * Get the default XML tag format supported for the grammar
     * @return grammar default tag format string
     */
    public String getDefaultTagFormat() {
        return tagFormat;
    }

    /**
     * Get the media type and encoding from a grammar or modules source. Checks
     * for special characters in the header to identify type.
     * @param reader a reader containing the grammar or modules data
     * @return the pair (mediatype, encoding) or null if cannot be defined
     */
    public static DocumentMedia readMediaInfo(Reader reader) {
        if (tracer.isLevel3())
            tracer.trace(null, 16L, THIS_CLASS, "readMediaInfo",
            "Reading Media Info for XML");
        DocumentMedia mi = null;
        try {
            LineParser lp= new LineParser(reader, 100);
            // a XML grammar
            if (lp.next("<?xml")) {
                lp.skip();
                mi= new DocumentMedia();
                mi.mediaType = mediaType;
                if (lp.next("version")) {
                    lp.skip();
                    if (lp.next("=")) {
                        lp.skip();
                        // Either quote is accepted; if neither is present, a single quote is
                        // assumed as the delimiter.
                        String delimiter = (lp.peek("\"")) ? "\"" : "'";
                        mi.version = lp.getDelimited(delimiter, delimiter, false);
                        lp.skip();
                    }
                }
                if (lp.next("encoding")) {
                    lp.skip();
                    if (lp.next("=")) {
                        lp.skip();
                        // An unquoted encoding value leaves charEncoding unset.
                        if(lp.peek("\"")) {
                            mi.charEncoding = lp.getDelimited("\"", "\"", false);
                        } else if(lp.peek("'")) {
                            mi.charEncoding = lp.getDelimited("'", "'", false);
                        }
                        lp.skip();
                    }
                }
            }
        } catch (IOException e) {
        }
        if (tracer.isLevel3())
            tracer.trace(null, 16L, THIS_CLASS, "readMediaInfo",
            "Done with Media Info");
        return mi;
    }

    /**
     * Parse a XML SRGS grammar, generate internal parse tree.
     * @param g the target grammar data structure
     * @param reader a reader providing the unread source data
     * @param doc a meta data structure containing mediatype, version and character encoding;
     * this structure is filled in with the read values
     * @param logger an object to log error, warning and informational messages; may be null
     * @throws IOException may be generated in the underlying SAX parser
     */
    public void parse(Grammar g, Reader reader, MetaData doc, MessageLogger logger)
    throws IOException, GrammarParseException {
        // Set before parsing, so the property is present even if parsing throws.
        g.setProperty("media-type", getDefaultMediaType());
        // load the parser
        XMLGrammarSAXParser parser;
        try {
            parser = new XMLGrammarSAXParser();
        }
        catch (LinkageError e) {
            String phrase = "Error loading SAX Parser with";
            try {
                // getClassLoader may throw SecurityException, in which case the loader is left out
                // of the trace message.
                ClassLoader cl = this.getClass().getClassLoader();
                phrase += " ClassLoader:" + cl + " and";
            } catch (SecurityException se) {
            }
            if (tracer.isLevel3())
                tracer.trace(null, 16L, THIS_CLASS, "parse", 
                        phrase + " classpath:" + System.getProperty("java.class.path") + ": " + e.getClass().getName() + " - " + e.getMessage());
            GrammarParseException grammarParseException = new GrammarParseException("Error loading SAX Parser:"
                    + e.getClass().getName() + " - " + e.getMessage());
            if(logger != null)
                logger.logFatalError(grammarParseException.getMessage(), 0, 0);
            throw grammarParseException;
        }
        try {
            parser.parse(g, reader, doc, logger);
        } catch (ParseException pe) {
            // Keeps the name and line/char position from the SAX parse error.
            throw new GrammarParseException(pe.name, pe.lineNumber, pe.charNumber, pe.getMessage());
        }
        // set the known tag format if any
        if(null == g.getTagFormat()) {
            g.setTagFormat(getDefaultTagFormat());
        }
    }


    /**
     * Utility to determine if the given name is a valid constrained name for ruledef, ruleref etc in the
     * scope of a grammar
     */
    public static boolean validConstrainedName(String n) {
        if (!XMLNameValidator.isValidName(n)) return false;
        // Names that are valid XML but contain '.', ':' or '-' are rejected, so "my.rule" and
        // "a-b" fail.
        if (in('.', n) || in(':', n) || in('-', n)) return false;
        return true;
    }

    static boolean in(char c, String s) {
        return (s.indexOf(c) >= 0);
    }


    /**
     * Set repetition info about a Item having the proper count semantics.
     * More precisely, all repetitions are changed into min X or {X, infinite}.
     */
    static void setRuleRepeat(Item oi, int min, int max, float probability) throws IllegalArgumentException {
        // A negative count means unspecified, and at least one bound must be given. (2,-1) becomes
        // {2, unbounded} and (-1,3) becomes {3,3}.
        if (max < 0 && min < 0)
            throw new IllegalArgumentException("Negative repeats are not allowed");
        // Want to avoid negative repeats
        // we may accept only min or only max
        if (max < 0) {
            max = Item.INFINITE_REPEAT;
        }
        else if (min < 0) {
            min = max;
        }
        // we always set at least one of the min max!!!

        // [0.0] is just meaningless.
        if (!Float.isNaN(probability)) {
            // A zero probability pins max to min and drops the probability. (0,5,0.0) therefore
            // becomes {0,0}, which is then replaced by $NULL below.
            if (probability == 0.0f) {
                max = min;
                probability = Float.NaN;
            }
            else if (probability == 1.0f) {
                // [] is the same as [0,N]
                if (max != Item.INFINITE_REPEAT)
                    min = max; // so this is [N,N]
                else {
                    max = 1;
                    min = 1;
                    RuleExpansion re[] = new RuleExpansion[1];
                    // we force the rule with [1.0] to be either $VOID or <rulename>, so that inline scripts can run
                    re[0] = SpecialRuleRef.VOID;
                    oi.setRuleExpansions(re);
                }
                probability = Float.NaN;
            }
        }

        // Read after the possible $VOID replacement above, so inner reflects it.
        RuleExpansion inner[] = oi.getRuleExpansions();

        // short circuit the zero repetition, as it is $NULL
        if (0 == min && 0 == max) {
            if (tracer.isLevel3())
                tracer.trace(null, 16L, THIS_CLASS, "setRuleRepeat",
                "Zero repetition item = '" + oi + "' set to $NULL");
            RuleExpansion re[] = new RuleExpansion[1];
            // we force the zero rule to be either $NULL or <rulename>
            re[0] = SpecialRuleRef.NULL;
            oi.setRuleExpansions(re);
            min = 1;
            max = 1;
        } else {
            // && binds tighter than ||, so a lone Tag, a lone $VOID with min > 0, or a lone $NULL
            // at any min is forced to exactly one repetition.
            if (oi.size() == 1
                    && (inner[0] instanceof Tag || min > 0 && inner[0] == SpecialRuleRef.VOID || inner[0] == SpecialRuleRef.NULL)) {
                min = 1;
                max = 1;
            }
        }

        // standard repetitions
        oi.setRepeats(min, max);

        // NaN means no probability was given or it was consumed above.
        if (Float.isNaN(probability)) {
            oi.setNoRepeatProbability();
        } else {
            oi.setRepeatProbability(probability);
        }
    }


}
