package com.ibm.speech.grammar.srgs;

import com.ibm.speech.grammar.util.DocumentMedia;
import com.ibm.speech.grammar.util.MessageLogger;
import com.ibm.speech.grammar.util.MetaData;
import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;

import java.io.IOException;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Parse a JSGF grammar from a Java character stream. Rule references of the form<br>
 <code>
 &lt;grammarName.ruleName&gt;
 </code><br>
 are turned into URI rule references. The <code>resolveImports</code> method must be called to resolve
 the plain rule references against the imported rules after loading the dependent grammars.<br>
 &lt;NULL&gt;, &lt;VOID&gt; and &lt;GARBAGE&gt; are mapped to the special rule references.<br>
 */

public class JSGFGrammarParser extends ABNFGrammarParser implements GrammarParser.SupportsImports {
    private static final String THIS$CLASS = "srgs.JSGFGrammarParser.class";
    static final ITracer tracer = Grammar.tracer;
    static final ILogger logger = Grammar.logger;

    private static String tagFormat = "ECMAScript-ActionTags/1.0";
    static String mediaType = "application/x-jsgf";

    public static boolean isMediaTypeSupported(String med) {
        return (null != med) ? (0 == med.compareToIgnoreCase(mediaType)) : false;
    }

    public String getDefaultMediaType() {
        return mediaType;
    }

    public String getDefaultTagFormat() {
        return tagFormat;
    }

    /**
     *  Read the media info from a JSGF grammar
     *
     *@param  in                    java character stream
     *@return                       the media info, or null if there is no JSGF header
     */

    public static DocumentMedia readMediaInfo(Reader in) {
        final String METHOD$NAME = "readMediaInfo";
        DocumentMedia docMedia = null;
        if (tracer.isLevel3()) tracer.trace(null, 16L, THIS$CLASS, METHOD$NAME, "Reading Media Info for JSGF");

        try {
            JSGFGrammarParser p = new JSGFGrammarParser();
            // The 100-character buffer bounds how far the parser can look ahead and reset while
            // reading the header.
            p.parserInit(in, 100);
            docMedia = new DocumentMedia();
            try {
                boolean ok = p.getHeader(docMedia);
                // Without a "#JSGF" prefix the result is null. On a parse or I/O error the fields
                // read so far are returned instead.
                if (!ok)
                    docMedia = null;
            } catch (GrammarParseException x) {
                // keep whatever header info was read so far
            }
        } catch (IOException x) {
            // keep whatever header info was read so far
        }

        if (tracer.isLevel3()) tracer.trace(null, 16L, THIS$CLASS, METHOD$NAME, "Done with Media Info");
        return docMedia;
    }

    Hashtable _tImports = new Hashtable();
    Hashtable _tRuleRefs = new Hashtable();

    public void parse(Grammar grammar, Reader in, MetaData meta, MessageLogger log)
            throws IOException, GrammarParseException {
        // Fresh tables on each call let one parser instance parse several grammars without
        // carrying over imports or references.
        _tImports = new Hashtable();
        _tRuleRefs = new Hashtable();
        super.parse(grammar, in, meta, log);

        // When the grammar sets no mode, it defaults to "voice".
        if (null == _grammar.getMode())
            _grammar.setMode("voice");
    }

    boolean getHeader(DocumentMedia docMedia) throws IOException, GrammarParseException {
        if (!next("#JSGF"))
            return false;

        // Once "#JSGF" has matched, the media type is set even if the later fields are missing.
        docMedia.mediaType = getDefaultMediaType();
        if (isSpaceChar(peek())) {
            next();
            // read version string
            char c = peek();
            // The version ends at whitespace, ';' or end of input; "#JSGF V1.0;" gives "V1.0".
            while (c != 0 && !isSpaceChar(c) && c != ';') {
                keep();
                c = peek();
            }
            if (haveKept()) {
                docMedia.version = getKept();
            }
        }
        // Encoding and locale are each read only when one whitespace character precedes them. Each
        // stops at whitespace, end of input or a special character such as ';'.
        if (isSpaceChar(peek())) {
            next();
            // read encoding string
            while (!peekSpecial()) {
                keep();
            }
            // if encoding specified
            if (haveKept()) {
                docMedia.charEncoding = getKept();
            }
        }
        if (isSpaceChar(peek())) {
            next();
            // read locale string
            while (!peekSpecial()) {
                keep();
            }
            if (haveKept()) {
                String locale = getKept();
                if (null != locale) {
                    // Underscores become hyphens, so "en_US" is stored as "en-US".
                    locale = locale.replace('_', '-');
                }
                docMedia.locale = locale;
            }
        }
        char c;
        // Everything up to the ';' on the header line is ignored. Reaching a newline first is
        // reported as a missing semicolon. A header that got this far still counts as present, so
        // the method returns true.
        for (c = next(); c != 0 && c != ';'; c = next()) {
            if (c == '\n') {
                gpError("JSGF header must be terminated by ; followed by a newline (missing semicolon)");
                return true;
            }
        }
        // only whitespace may follow the semicolon on the header line
        for (c = next(); c != 0 && c != '\n'; c = next()) {
            // A non-space character after the ';' is reported once, and the rest of that line is
            // discarded.
            if (!isSpaceChar(c)) {
                gpError("JSGF header must be terminated by ; followed by a newline (missing newline)");
                do {
                    c = next();
                } while (c != 0 && c != '\n');
                return true;
            }
        }
        return true;
    }

    boolean getHeader() throws IOException, GrammarParseException {
        final String METHOD$NAME = "getHeader";
        if (tracer.isLevel3()) tracer.trace(null, 16L, THIS$CLASS, METHOD$NAME, "Reading Headers");

        DocumentMedia docMedia = new DocumentMedia();

        if (!getHeader(docMedia)) {
            // The offending line is read only to build the message, and reset returns the stream
            // to where the header was expected.
            reader.mark(bufLen);
            String line = reader.readLine();
            String text = "expecting JSGF header statement instead of '" + line + "'";
            int len = null == line ? 0 : line.length();
            // A line containing control characters is not quoted in the message.
            for (int i = 0; i < len; i++)
                if (Character.getType(line.charAt(i)) == Character.CONTROL) {
                    text = "Invalid JSGF header statement";
                    break;
                }
            reader.reset();
            gpFatalError(text);
            return true;
        }
        if (docMedia.version == null) {
            gpError("Version number required in JSGF header");
        } else if (0 != docMedia.version.compareTo("V1.0")) {
            gpError("grammar version " + docMedia.version + " not supported, only version V1.0 is supported.");
        }
        // A locale from the header becomes the grammar's language id.
        if (docMedia.locale != null)
            _grammar.setLangId(docMedia.locale);

        skip();
        getGrammarStatement();
        return true;
    }

    boolean getGrammarStatement() throws IOException, GrammarParseException {
        final String METHOD$NAME = "getGrammarStatement";
        if (tracer.isLevel3()) tracer.trace(null, 16L, THIS$CLASS, METHOD$NAME, "Reading Grammar statement");

        if (!getKeyword("grammar")) {
            // The offending line is read only to build the message, and reset puts the stream back
            // before the fatal error is raised.
            reader.mark(bufLen);
            String line = reader.readLine();
            String text = "first statement must be grammar statement instead of '" + line + "'";
            int len = null == line ? 0 : line.length();
            for (int i = 0; i < len; i++)
                if (Character.getType(line.charAt(i)) == Character.CONTROL) {
                    text = "first statement must be grammar statement";
                    break;
                }
            reader.reset();
            gpFatalError(text);
            return false;
        }

        String grammarName = getTerminal();
        if (null == grammarName) {
            gpError("grammar name is missing in the grammar statement");
            recover(";");
            return true;
        }
        // A missing ';' is reported, but the grammar name is still recorded.
        if (!getLiteral(";")) {
            gpError("grammar statement must be terminated by ;");
        }
        _grammar.setProperty("name", grammarName);

        return true;
    }

    /**
     *  Read an import statement or a rule definition from the currently loaded grammar.
     *
     * @exception  IOException            stream IO error
     * @exception  GrammarParseException  bad syntax somewhere
     */

    boolean getStatement() throws IOException, GrammarParseException {
        boolean isPublic = false;

        if (getKeyword("import")) {
            String ruleName = getNonterminal();
            if (null == ruleName || 0 == ruleName.length()) {
                gpError("rule name is missing in the import statement");
                recover(";");
                return true;
            }
            if (!getLiteral(";")) {
                gpError("import statement must be terminated by ;");
            }
            // Imports are kept as keys only, so a repeated import collapses into one entry.
            _tImports.put(ruleName, "");
        } else {
            // public rule statement or a simple rule statement
            if (getKeyword("public")) {
                isPublic = true;
            }
            String name = getNonterminal();
            if (null == name) {
                gpError("Invalid Characters in Rule Name");
                recover(";");
                return true;
            } else if (0 == name.length()) {
                gpError("Empty rule name in rule definition");
                recover(";");
                return true;
            } else if (!getLiteral("=")) {
                gpError("equals sign '=' is missing in the rule definition: " + name);
                recover(";");
                return true;
            } else if (name.equals(SpecialRuleRef.NULL.getName())
                    || name.equals(SpecialRuleRef.VOID.getName())
                    || name.equals(SpecialRuleRef.GARBAGE.getName())) {
                gpError("Special Rule Name '" + name + "' cannot be used as a Rule Name");
                recover(";");
                return true;
            }
            RuleExpansion rhs = null;
            try {
                rhs = getAlternatives();
            } catch (GrammarParseException e) {
                // The rule name is attached to an error raised inside the expansion, unless a
                // deeper level already set one. The error is then rethrown.
                if (null == e.ruleName) {
                    e.ruleName = name;
                }
                throw e;
            }
            if (rhs == null) {
                gpError("missing or invalid rule expansion in the rule definition: " + name);
                recover(";");
                return true;
            } else {
                // A duplicate definition is reported and the first one is kept; the terminating
                // ';' is still read.
                if (null != _grammar.getRuleDef(name)) {
                    gpError("The rule \"" + name + "\" already exists.");
                } else
                    _grammar.setRule(name, rhs, isPublic);
            }
            if (!getLiteral(";")) {
                gpError("rule definitions must be terminated by ;");
                recover(";");
                return true;
            }
        }
        return true;
    }

    /**
     *  Get a rule expansion on the right hand side of a rule definition,
     * allowing alternatives.
     *
     * @return                         the alternatives
     * @exception  IOException         i/O error reading from stream
     * @exception  GrammarParseException    bad grammar syntax encountered
     */


    RuleExpansion getAlternatives() throws IOException, GrammarParseException {
        return getAlternatives(true);
    }

    Item getSequence() throws IOException, GrammarParseException {
        Item items = new Item();
        RuleExpansion expansion = null;

        // Keep getting items to right until no more are found
        for (; ; ) {

            expansion = null;
            String tag;

            // Tag
            if ((tag = getTag()) != null) {
                expansion = new Tag(tag);
            }

            // [item]
            else if (getLiteral("[")) {
                expansion = getAlternatives();

                if (!getLiteral("]")) {
                    gpError("missing end square brackets ']'");
                }

                if (expansion == null) {
                    gpError("Empty brackets '[]' are not legal");
                }
                // Optional item
                else {
                    // Square brackets mean optional, so the group is wrapped and given 0..1
                    // repeats. Empty brackets are reported and nothing is appended.
                    Item optExpansion = itemize(expansion);
                    optExpansion.setRepeats(0, 1);  // optional repetition for [ ]
                    expansion = optExpansion;
                }
            }

            // (item)
            else if (getLiteral("(")) {
                // Parentheses only group; unlike brackets they add no repeat.
                expansion = getAlternatives();

                if (!getLiteral(")")) {
                    gpError("missing end parentheses ')'");
                }

                if (expansion == null) {
                    gpError("Empty parentheses '()' are not legal");
                }
            }

            // Terminal
            else {
                String terminal;

                // Terminals are tried before rule names. This works because '<' is a special
                // character, so in front of a rule reference getTerminal keeps nothing and returns
                // null.
                if ((terminal = getTerminal()) != null) {
                    terminal = Token.normalizeToken(terminal);
                    expansion = new Token(terminal);
                }

                // Rule name
                else {
                    String name;

                    if ((name = getNonterminal()) != null) {
                        if (0 == name.length()) {
                            gpError("Empty rule name in rule reference");
                        }
                        if (name.equals(SpecialRuleRef.NULL.getName())) {
                            expansion = SpecialRuleRef.NULL;
                        } else if (name.equals(SpecialRuleRef.VOID.getName())) {
                            expansion = SpecialRuleRef.VOID;
                        } else if (name.equals(SpecialRuleRef.GARBAGE.getName())) {
                            expansion = SpecialRuleRef.GARBAGE;
                        } else {
                            // A dotted name is qualified. <a.b.digits> becomes a URI reference to
                            // "a.b#digits" with the JSGF media type and is not recorded for import
                            // resolution.
                            String gname = getGrammarName(name);
                            if (null != gname) {
                                String rname = getRuleName(name);
                                String uri = gname + "#" + rname;
                                expansion = new URIRuleRef(uri, getDefaultMediaType(), _grammar);
                            } else {
                                // Unqualified references are kept by name for resolveImports. When
                                // the same name is referenced several times, only the last RuleRef
                                // stays in the table.
                                expansion = new RuleRef(name);
                                _tRuleRefs.put(name, expansion);
                            }
                        }
                    }

                    // Exit at end of sequence
                    else {
                        // Anything that is not a tag, group, terminal or rule reference ends the
                        // sequence. At | ; ) or ] the items read so far are returned, or null if
                        // there were none. Any other character yields null, which the caller
                        // reports as a missing or invalid expansion.
                        if (peekRuleTerminator()) {
                            return items.size() == 0 ? null : items;
                        }
                        return null;
                    }
                }
            }

            if (null != expansion) {
                // If repeater tag
                int repeatMin = -1;
                int repeatMax = -1;
                // A trailing + means one or more and * means zero or more; the upper bound stays
                // -1 in both cases.
                if (getLiteral("+")) {
                    repeatMin = 1;
                } else if (getLiteral("*")) {
                    repeatMin = 0;
                }

                // Item is repeated, either set properties to existing
                // item (if is item), or wrap it in new one (rule ref).
                if (repeatMin >= 0) {
                    Item repeated = itemize(expansion);
                    try {
                        XMLGrammarParser.setRuleRepeat(repeated, repeatMin, repeatMax, Float.NaN);
                    } catch (IllegalArgumentException ia) {
                        gpError(ia.getMessage());
                    }
                    expansion = repeated;
                }
            }

            if (expansion != null) {
                items.append(expansion);
            }
        }
    }

    /**
     *  Peek to see if we're at end of rule reference.
     *
     * @return                        true if the next character ends a sequence
     * @exception  IOException        i/O error reading from stream
     */

    boolean peekRuleTerminator() throws IOException {
        // These characters end a sequence: an alternative bar, the statement end, or the close of
        // a group or optional.
        return in(peek(), "|;)]");
    }

    /**
     *  Read a rule name between angle brackets.
     *
     * @return                        the name, or null if no name
     * @exception  IOException        i/O error reading from stream
     * @exception  GrammarParseException   bad grammar syntax encountered while
     * reading rule name
     */

    String getNonterminal() throws IOException, GrammarParseException {
        // Newlines are not allowed inside <...>, so a newline before '>' gives null.
        return getDelimited("<", ">", false);
    }


    /**
     *  True if character is special. See getTerminal().
     *
     * @param  c  the character
     * @return    true if the character is special
     */

    boolean isSpecialChar(char c) {
        // These characters end an unquoted terminal in getTerminal; the base LineParser treats no
        // character as special.
        return in(c, "/<|*+?=(){}[]\";");
    }

    /**
     *  Get the tag at the current position in the stream, that is the text
     * between matched {}'s. For example,<pre>
     * {foo}
     * {foo bar}
     * </pre>are both tags.
     *
     * @return                        the tag text, or null if none
     * @exception  IOException        i/O error reading from stream
     * @exception  GrammarParseException   bad grammar syntax encountered
     */

    String getTag() throws IOException, GrammarParseException {
        // Tags may span lines.
        return getDelimited("{", "}", true);
    }


    public void resolveImports(URIRuleResolver resolver) {
        final String METHOD$NAME = "resolveImports";

        if (tracer.isLevel3())
            tracer.trace(null, 16L, THIS$CLASS, METHOD$NAME, "resolving JSGF rules for grammar: <" + _grammar.getProperty("name") + ">");

        // Only unqualified references collected by getSequence are visited; qualified ones already
        // became URI references while parsing.
        for (Enumeration e = _tRuleRefs.elements(); e.hasMoreElements();) {
            RuleRef ruleRef = (RuleRef) e.nextElement();
            String ruleName = ruleRef.getName();

            // A rule defined in this grammar takes precedence over every import, so it is left
            // alone.
            if (null != _grammar.getRuleExpansion(ruleName)) {
                continue;
            }
            if (tracer.isLevel3())
                tracer.trace(null, 16L, THIS$CLASS, METHOD$NAME, "resolving rule: <" + ruleName + ">");
            boolean imported = false;
            // top priority for resolving an rule is the imported URI rule reference
            for (Enumeration f = _tImports.keys(); f.hasMoreElements();) {
                String importName = (String) f.nextElement();
                String grammarName = getGrammarName(importName);
                String importedRule = getRuleName(importName);
                if (importedRule.compareTo(ruleName) == 0) {
                    String uri = grammarName + "#" + importedRule;
                    URIRuleRef ref = new URIRuleRef(uri, getDefaultMediaType(), _grammar);
                    _grammar.setRule(ruleName, ref, false);
                    imported = true;
                    break;
                }
            }
            if (imported || null == resolver) {
                continue;
            }
            // next priority for resolving an rule is to import all rules
            for (Enumeration f = _tImports.keys(); f.hasMoreElements();) {
                String importName = (String) f.nextElement();
                String grammarName = getGrammarName(importName);
                String importedRule = getRuleName(importName);
                if (importedRule.compareTo("*") != 0) {
                    continue;
                }
                String uri = grammarName + "#" + ruleName;
                URIRuleRef ref = new URIRuleRef(uri, getDefaultMediaType(), _grammar);

                // resolve the referenced grammar
                Grammar resolvedGrammar = resolver.resolveGrammar(_grammar, ref);
                if (null != resolvedGrammar) {
                    RuleExpansion rhs = resolver.resolveRule(resolvedGrammar, ref);
                    if (null != rhs) {
                        _grammar.setRule(ruleName, ref, false);
                        imported = true;
                        break;
                    }
                }
            }
        }
    }


    static String getGrammarName(String uriRef) {
        // Splits at the last dot: "a.b.digits" gives grammar "a.b". A name with no dot gives null.
        int dotIndex = uriRef.lastIndexOf('.');
        if (dotIndex < 0) {
            return null;
        } else {
            return uriRef.substring(0, dotIndex);
        }
    }

    static String getRuleName(String uriRef) {
        // Same split: "a.b.digits" gives "digits" and "a.b.*" gives "*". A name with no dot is
        // returned whole.
        int dotIndex = uriRef.lastIndexOf('.');
        if (dotIndex < 0) {
            return uriRef;
        } else {
            return uriRef.substring(dotIndex + 1);
        }
    }
}
