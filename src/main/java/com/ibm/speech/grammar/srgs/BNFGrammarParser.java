/*
 * Turns BNF-style grammar text into a Grammar, using the token helpers inherited from
 * ABNFGrammarParser. parse clears the per-parse tables, hands the text to the parent, then fills
 * in a default root and mode. getStatement handles one extern, include or rule definition, each
 * ended by '.'. A rule body is read by getAlternatives and getSequence, which call each other for
 * bracketed groups. skip, getBalanced and getTranslation handle comments, nested brackets and '->'
 * translation text, and getIncludes reports the include names collected along the way.
 */
package com.ibm.speech.grammar.srgs;

import com.ibm.speech.grammar.util.MessageLogger;
import com.ibm.speech.grammar.util.MetaData;
import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;

import java.io.IOException;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Grammar parser for the BNF media type; it also reports the files named by include statements.
 */
public class BNFGrammarParser extends ABNFGrammarParser implements
        GrammarParser.SupportsIncludes {
    static final ITracer tracer = Grammar.tracer;
    static final ILogger logger = Grammar.logger;
    static final private String THIS$CLASS = "srgs.BNFGrammarParser.class";
    static private String tagFormat = "IBM-Translations/1.0";
    static String mediaType = "application/x-ibmbnf";

    /**
     * Compares without regard to case, so "APPLICATION/X-IBMBNF" matches; a null type gives false.
     */
    public static boolean isMediaTypeSupported(String mt) {
        if (null != mt) {
            return 0 == mt.compareToIgnoreCase(mediaType);
        }
        return false;
    }

    public String getDefaultMediaType() {
        return mediaType;
    }

    public String getDefaultTagFormat() {
        return tagFormat;
    }

    /**
     * Names seen while parsing are kept as keys, with "" as the value; repeats collapse into one
     * entry.
     */
    Hashtable _tExterns = new Hashtable();
    Hashtable _tIncludes = new Hashtable();
    /**
     * Maps each referenced rule name to the last RuleRef built for it.
     */
    Hashtable _tRuleRefs = new Hashtable();
    String _firstRule = null;

    public void parse(Grammar grammar, Reader source, MetaData metadata,
            MessageLogger logger) throws IOException, GrammarParseException {
        // Cleared on every parse so a reused parser does not carry over names from an earlier
        // grammar.
        _tExterns = new Hashtable();
        _tIncludes = new Hashtable();
        _tRuleRefs = new Hashtable();
        _firstRule = null;

        super.parse(grammar, source, metadata, logger);

        // With no <<name>> rule, the first rule defined becomes the root; for "<a> = x. <b> = y."
        // the root is a.
        if (this._grammar.getRoot() == null && _firstRule != null)
            this._grammar.setRoot(_firstRule);
        if (null == this._grammar.getMode()) {
            this._grammar.setMode("voice"); // default mode
        }

    }

    boolean getHeader() throws IOException, GrammarParseException {
        return true;
    }

    boolean getStatement() throws IOException, GrammarParseException {
        // Only the all-lowercase and all-uppercase spellings are tried. The names are a
        // comma-separated list, and a bad name reports an error and skips to '.'.
        if (getKeyword("extern") || getKeyword("EXTERN")) {
            String nt;
            do {
                nt = getNonterminal();
                if (null == nt) {
                    gpError("Improper extern statement");
                    recover(".");
                } else {
                    _tExterns.put(nt, "");
                }
            } while (getLiteral(","));
            getLiteral(".");
            return true;
        }
        if (getKeyword("include") || getKeyword("INCLUDE")) {
            // The include target is read as a terminal; repeating the same target records it once.
            String fl = getTerminal();
            if (null == fl) {
                gpError("Improper include statement");
                recover(".");
            } else {
                _tIncludes.put(fl, "");
            }
            getLiteral(".");
            return true;
        }

        boolean isPublic = false;
        // A name in doubled brackets marks the root, but only the first such rule sets it; later
        // ones are ordinary rules.
        String tRuleName = getRootNonterminal();
        if (tRuleName != null) {
            if (this._grammar.getRoot() == null) {
                this._grammar.setRoot(tRuleName);
                if (tracer.isLevel3())
                    tracer.trace(null, 16L,
                            THIS$CLASS,
                            "getStatement", "Setting root to : " + tRuleName);
            }
        } else {
            tRuleName = getNonterminal();
        }

        // null means the name could not be read at all, while a zero-length name means empty
        // brackets.
        if (null == tRuleName) {
            gpError("Invalid Characters in Rule Name");
            recover(".");
            return true;
        }
        if (0 == tRuleName.length()) {
            gpError("Empty rule name in rule definition");
            recover(".");
            return true;
        }

        if (!getLiteral("=")) {
            gpError("equals sign '=' is missing in the rule definition: "
                    + tRuleName);
            recover(".");
            return true;
        }

        if ((tRuleName.equals(SpecialRuleRef.NULL.getName()))
                || (tRuleName.equals(SpecialRuleRef.VOID.getName()))
                || (tRuleName.equals(SpecialRuleRef.GARBAGE.getName()))) {
            gpError("Special Rule Name '" + tRuleName
                    + "' cannot be used as a Rule Name");
            recover(".");
            return true;
        }
        RuleExpansion alternatives = null;
        // Errors thrown from inside the body are tagged with this rule's name unless a deeper
        // level has already named one.
        try {
            alternatives = getAlternatives();
        } catch (GrammarParseException gpe) {
            if (null == gpe.ruleName)
                gpe.ruleName = tRuleName; // attach the rule being defined
            throw gpe;
        }

        if (alternatives == null) {
            gpError("missing or invalid rule expansion in the rule definition: "
                    + tRuleName);
            recover(".");
            return true;
        }

        // A duplicate definition reports an error and keeps the first body, but parsing continues.
        if (null != this._grammar.getRuleDef(tRuleName)) {
            gpError("The rule \"" + tRuleName + "\" already exists.");
        } else {
            this._grammar.setRule(tRuleName, alternatives, isPublic);
        }
        if (null == _firstRule) {
            _firstRule = tRuleName;
        }

        if (!getLiteral(".")) {
            gpError("rule definitions must be terminated by .");
            recover(".");
        }

        return true;
    }

    boolean gotRoot = false;

    /**
     * Alternatives are split by '|', and each may start with "+weight". For "+0.3 <a> | <b>" the
     * result is a OneOf of two Items, the first weighted 0.3. If any alternative is empty, null is
     * returned and the alternatives read so far are dropped.
     */
    RuleExpansion getAlternatives() throws IOException,
            GrammarParseException {
        Item s;
        OneOf vi = new OneOf();
        for (;;) {
            Float weight = null;
            // A leading '+' is a weight; a '+' after an element is a repeat suffix, handled in
            // getSequence.
            if (getLiteral("+")) {
                weight = getFloat();
                if (null == weight) {
                    gpError("missing/invalid weight value");
                }
            }
            s = getSequence();
            if (s == null)
                return null;
            if (null != weight) {
                s.setWeight(weight); // set weight for the sequence
            }
            vi.append(s);
            if (!(getLiteral("|")))
                break;
        }
        if (vi.size() == 1)
            return vi.getItems()[0]; // a single alternative is returned as is
        return vi;
    }

    /**
     * Appends elements until none can be read. Stopping at '|', '.', '}' or ')' returns the
     * sequence, or null if it is empty. Any other unreadable token also returns null, so the
     * caller reports the error.
     */
    Item getSequence() throws IOException, GrammarParseException {
        Item item = new Item();
        RuleExpansion ri = null;
        for (;;) {
            ri = null;
            String tagToAdd = null;
            String tagContent;
            // A '->' translation is checked before any other element.
            if ((tagContent = getTranslation()) != null) {
                ri = new Tag(tagContent);
            } else if (getLiteral("{")) {
                ri = getAlternatives();
                if (!getLiteral("}"))
                    gpError("missing end curly braces '}'");
                if (ri == null)
                    gpError("Empty curly braces '{}' are not legal");
            } else if (getLiteral("(")) {
                ri = getAlternatives();
                if (!getLiteral(")"))
                    gpError("missing end parentheses ')'");
                if (ri == null)
                    gpError("Empty parentheses '()' are not legal");
            } else {
                String tok;
                if ((tok = getTerminal()) != null) {
                    tok = Token.normalizeToken(tok);
                    ri = new Token(tok);
                    // A ":terminal" annotation after a word becomes a Tag placed right after it,
                    // so it also follows any repeat wrapper.
                    tagToAdd = getAnnotation();
                } else {
                    tok = getNonterminal();
                    if (tok == null) {
                        if (peekRuleTerminator()) {
                            if (item.size() == 0)
                                return null;
                            return item;
                        }
                        return null;
                    }

                    if (tok.equals(SpecialRuleRef.NULL.getName()))
                        ri = SpecialRuleRef.NULL;
                    else if (tok.equals(SpecialRuleRef.VOID.getName()))
                        ri = SpecialRuleRef.VOID;
                    else if (tok.equals(SpecialRuleRef.GARBAGE.getName()))
                        ri = SpecialRuleRef.GARBAGE;
                    else {
                        ri = new RuleRef(tok);
                        _tRuleRefs.put(tok, ri);
                    }
                }
            }
            if (null != ri) {
                // A value of -1 means unset. '?' gives 0..1, '+' gives 1..unlimited and '*' gives
                // 0..unlimited, and no suffix leaves the element unwrapped.
                int repeatMin = -1;
                int repeatMax = -1;
                if (getLiteral("?")) {
                    repeatMin = 0;
                    repeatMax = 1;
                } else if (getLiteral("+")) {
                    repeatMin = 1; // repeat-max defaults to unlimited (-1)
                } else if (getLiteral("*")) {
                    repeatMin = 0; // repeat-max defaults to unlimited (-1)
                }
                if (repeatMin >= 0) {
                    // The element is wrapped in its own Item to carry the repeat; a range rejected
                    // by setRuleRepeat becomes a parse error.
                    Item rpi = itemize(ri);
                    try {
                        XMLGrammarParser.setRuleRepeat(rpi, repeatMin,
                                repeatMax, Float.NaN);
                    } catch (IllegalArgumentException iae) {
                        gpError(iae.getMessage());
                    }
                    ri = rpi;
                }
            }
            if (ri != null) {
                item.append(ri);
                if (tagToAdd != null)
                    item.append(new Tag(tagToAdd));
            }
        }
    }

    /**
     * True when the next character can end a sequence: an alternative bar, a rule end, or a
     * closing brace or parenthesis.
     */
    boolean peekRuleTerminator() throws IOException {
        return (in(peek(), "|.})"));
    }

    String getNonterminal() throws IOException, GrammarParseException {
        // The root form is tried first, and single angle brackets are the fallback.
        String nt = getRootNonterminal();
        if (null == nt)
            nt = getDelimited("<", ">", false);
        return nt;
    }

    String getRootNonterminal() throws IOException, GrammarParseException {
        return getDelimited("<<", ">>", false);
    }

    /**
     * Reads characters up to the next special character; empty or non-numeric text gives null.
     */
    Integer getInteger() throws IOException {
        skip();
        while (!peekSpecial())
            keep();
        Integer i = null;
        if (haveKept()) {
            String istr = getKept();
            if (null != istr) {
                try {
                    i = new Integer(istr);
                } catch (NumberFormatException nfe) {
                    i = null;
                }
            }
        }
        return i;
    }

    /**
     * Stops only at whitespace, not at special characters, because '.' is special and would cut
     * "0.5" short. "+0.5 <a>" yields 0.5 and "+abc" yields null.
     */
    Float getFloat() throws IOException {
        skip();
        while (!isSpaceChar(peek()))
            keep();
        Float f = null;
        if (haveKept()) {
            String fstr = getKept();
            if (null != fstr) {
                try {
                    f = new Float(fstr);
                } catch (NumberFormatException nfe) {
                    f = null;
                }
            }
        }
        return f;
    }

    /**
     * Repeats until neither whitespace nor a comment follows, so blank lines and stacked comments
     * are all skipped. Comments start with "//" or ";" and run to the end of the line, and a 0
     * character stops the scan at end of input.
     */
    void skip() throws IOException {
        for (;;) {
            while (isSpaceChar(peek()))
                next();
            if (next("//") || next(";")) {
                for (char ch = next(); (ch != 0) && (ch != '\n'); ch = next())
                    ;
                continue;
            }

            break;
        }
    }

    boolean peekSpecial() throws IOException {
        // "->" counts as special so that a word stops before a translation arrow.
        return super.peekSpecial() || (peek("->"));
    }

    boolean isSpecialChar(char c) {
        return in(c, ":<|.*+?=(){}\"");
    }

    /**
     * Copies characters into the kept buffer until the closing text. Quotes toggle a mode in which
     * brackets are ignored, and nested '(' and '{' recurse. done decides whether the closing text
     * is kept or dropped; on "a (b) c)" with ")" and false, "a (b) c" is kept. The result is false
     * if the input ends first.
     */
    boolean getBalanced(String end, boolean done) throws IOException {
        boolean inQuote = false;
        while (!ended) {
            if (keep("\"")) {
                inQuote = !inQuote;
            } else if (!inQuote) {
                if (keep("(")) {
                    getBalanced(")", true);
                } else if (keep("{")) {
                    getBalanced("}", true);
                } else if ((done) ? keep(end) : next(end)) {
                    return true;
                } else {
                    keep();
                }
            } else
                keep();
        }
        return false;
    }

    String getTranslation() throws IOException, GrammarParseException {
        skip();
        if (getLiteral("->")) {
            skip();
            // A leading '(' and its matching ')' are both dropped, but their contents are kept.
            if (next("("))
                getBalanced(")", false);
            while (!peekRuleTerminator()) {
                if (keep("{")) {
                    getBalanced("}", true);
                    continue;
                }
                if (keep("(")) {
                    getBalanced(")", true);
                    continue;
                }
                // A backslash is dropped and the next character kept, so "\." puts a literal '.'
                // in the translation instead of ending the rule.
                if (peek() == '\\')
                    next();

                // keep returns 0 once the input is used up.
                if (keep() == 0) {
                    gpError("end of file in Translation");
                    break;
                }
            }
            String result = getKept();
            if (null != result)
                result = result.trim();
            return result;
        }
        return null;
    }

    /**
     * An annotation is a ':' followed by a terminal; with no ':', nothing is consumed after the
     * skip.
     */
    String getAnnotation() throws IOException, GrammarParseException {
        skip();
        if (peek(":")) {
            next();
            return getTerminal();
        }
        return null;
    }

    /**
     * Names come back in the hash table's order, not the order they appeared in the source.
     */
    public String[] getIncludes() {
        String[] includes = new String[_tIncludes.size()];
        int i = 0;
        for (Enumeration e = _tIncludes.keys(); e.hasMoreElements();) {
            includes[i] = (String) e.nextElement();
            i++;
        }
        return includes;
    }
}
