package com.ibm.speech.grammar;

import com.ibm.speech.grammar.lexicon.Lexicon;
import com.ibm.speech.grammar.lexicon.XMLLexiconSAXParser;
import com.ibm.speech.grammar.srgs.Grammar;
import com.ibm.speech.grammar.srgs.GrammarCollection;
import com.ibm.speech.grammar.srgs.GrammarException;
import com.ibm.speech.grammar.srgs.GrammarParseException;
import com.ibm.speech.grammar.srgs.GrammarParser;
import com.ibm.speech.grammar.srgs.GrammarParserFactory;
import com.ibm.speech.grammar.srgs.InvalidRuleException;
import com.ibm.speech.grammar.srgs.JSGFGrammarParser;
import com.ibm.speech.grammar.srgs.RuleDef;
import com.ibm.speech.grammar.srgs.RuleRef;
import com.ibm.speech.grammar.srgs.RuleWalker;
import com.ibm.speech.grammar.srgs.URIRuleRef;
import com.ibm.speech.grammar.srgs.URIRuleResolver;
import com.ibm.speech.grammar.util.DocumentMedia;
import com.ibm.speech.grammar.util.MessageLogger;
import com.ibm.speech.grammar.util.MetaData;
import com.ibm.speech.grammar.util.ParseException;
import com.ibm.speech.pkg.PkgInfo;
import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.CharConversionException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.UTFDataFormatException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.ByteOrder;
import java.nio.charset.CharacterCodingException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

class IBMCompilerSession extends URIRuleResolver {
  static private final String CLASS_FILE_NAME = "IBMCompilerSession.class";

  static final ITracer tracer = IBMCompilerService.tracer;
  static final ILogger logger = IBMCompilerService.logger;

  /**
   * A pre-compiled grammar
   */
  class PrecompiledGrammar extends IBMGrammar {
    /** FSG grammar type */
    public final static int GRAMMAR_TYPE_FSG     = 0;
    /** PKG grammar type */
    public final static int GRAMMAR_TYPE_PKG     = 1;
    /** VITERBI grammar type */
    public final static int GRAMMAR_TYPE_VITERBI = 2;
    /** SLM grammar type */
    public final static int GRAMMAR_TYPE_SLM     = 4;
    
    private int type;

    public PrecompiledGrammar(String url) {
      super(url);
    }
  
    /**
     * Set the pre-compiled grammar type
     * @param     type      The grammar type
     */
    public void setPreCompiledGrammarType(int type) {
      this.type = type;
    }
  
    /**
     * Get the pre-compiled grammar type
     * @return    The grammar type
     */
    public int getPreCompiledGrammarType() {
      return type;
    }
  
    /**
     * get the pre-compiled grammar type as a string
     * @return String   The grammar type as a String
     */
    public String getPreCompiledGrammarTypeString() {
      // The type is a bit set. SLM and VITERBI are flags, and the PKG bit chooses between PKG and
      // FSG/FSM because GRAMMAR_TYPE_FSG is zero. For example, 7 (PKG|VITERBI|SLM) yields "SLM
      // LeafGraph PKG", 1 yields "Stack PKG" and 0 yields "Stack FSG".
      StringBuffer s = new StringBuffer();

      if ((type & GRAMMAR_TYPE_SLM) == GRAMMAR_TYPE_SLM)
        s.append("SLM ");

      if ((type & GRAMMAR_TYPE_VITERBI) == GRAMMAR_TYPE_VITERBI) {
        s.append("LeafGraph ");
        if ((type & GRAMMAR_TYPE_PKG) == GRAMMAR_TYPE_PKG)
          s.append("PKG");
        else
          s.append("FSM");
      } else {
        s.append("Stack ");
        if ((type & GRAMMAR_TYPE_PKG) == GRAMMAR_TYPE_PKG)
          s.append("PKG");
        else
          s.append("FSG");
      }
      
      return s.toString();
    }

    /**
     * Get a descriptive string for the pre-compiled grammar
     * @return The string.
     */
    public String toString() {
      StringBuffer res = new StringBuffer(super.toString());
      res.append("pre-compiled ").append(getPreCompiledGrammarTypeString()).append(";\n");
      return res.toString();
    }
  }
  
  /**
   * Comma-separated accept lists sent to the document service when no media type is requested.
   */
  private static final String GRAMMAR_MEDIATYPES =
    "application/srgs," + "application/srgs+xml," 
    + "application/grammar," + "application/grammar+xml," 
    + "text/xml,"
    + "application/x-ibmpkg,"
    + "application/x-ibmfsg";
  private static final String LEXICON_MEDIATYPES =
    "application/x-ibm-lexicon+xml," + "text/xml";

  // Properties --------------------------------------------------

    /** The URI of the main grammar document */
    String      mainURI;
    /** The base URI of the main grammar */
    String      baseURI;
    /** The main grammar */
    IBMGrammar  mainGram;
    /** The default language */
    String      defLang = null;
    /** The grammar language */
    String      gramLang = null;
    /** The default rule name */
    String      defRule = null;
    /** Keep track of the resolved mediaType */
    String      mediaType = null;
    /** Keep track of Meta Data */
    MetaData    metaData = null;

    /** The grammar document service. */
    GrammarDocumentService gds;

    /** A list of includes parsed */
    Vector includes = new Vector();
    /** A list of imports parsed */
    Vector imports = new Vector();

    IBMCompilerConfig cfg;
    Hashtable lexRef = new Hashtable();
    Hashtable messages = null;





 // Constructor(s) ----------------------------------------------

    /**
     * Create a session
     */
    IBMCompilerSession(String baseURI, String mainURI, GrammarDocumentService gds, IBMCompilerConfig cfg) {
        // The main grammar is registered under the requested URI at construction, so the
        // collection holds an entry before start() or startPrecompiled() replaces it.
        super(new GrammarCollection());
        this.mainURI = mainURI;
        this.baseURI = baseURI;
        mainGram = new IBMGrammar(this.mainURI);
        _gc.addGrammar(this.mainURI, mainGram);
        this.gds = gds;
        this.cfg = cfg;

        // Per-document message loggers exist only when Save-Grammar-PKG is "all". With any other
        // value messages stays null, and addMessages() and writeMessages() do nothing.
        if (cfg.getString("IBMCompilerService.Save-Grammar-PKG", "standard").equals("all")) {
            messages = new Hashtable();
            messages.put(this.mainURI, new MessageLogger());
        }

        /* Establish a default language */
        defLang = cfg.getString("IBMCompilerService.Speech-Language");
        // An empty configured language counts as no default, so validateLanguage() ignores it.
        if (null != defLang && 0 == defLang.length())
            defLang = null;
    }

    /**
     * Start the session.
     * The main grammar gets loaded/parsed and included/imported grammars get resolved.
     *
     * @throws CompilerServiceException  If there are problems during the loading/parsing.
     */
    void start(Reader gram, String mediaType)
    throws CompilerServiceException
    {
        // With top=true and cf=this, parseGrammar() does not add the grammar to the collection,
        // but it does update this session's media type, language and meta data. Registration is
        // done by the lines below.
        Grammar mg = parseGrammar(null, baseURI, mainURI, gram, mediaType, true, this);
        if (null == mg)
            return;

        if (mg instanceof PrecompiledGrammar)
          validatePreCompiledGrammarType((PrecompiledGrammar) mg);

        mainGram = (IBMGrammar)mg;

        // The grammar's URI can differ from mainURI once the document service resolves it to an
        // absolute URI. The placeholder under mainURI and any entry under the resolved URI are
        // dropped before the grammar is stored under the resolved URI.
        _gc.removeGrammar(mainURI);
        if (null != _gc.getGrammar(mainGram.getURI()))
          _gc.removeGrammar(mainGram.getURI());
        _gc.addGrammar(mainGram.getURI(), mainGram);
    }

    /**
     * Start the session with a pre-compiled grammar.
     * The main grammar gets loaded and parsed.
     *
     * @throws CompilerServiceException  If there are problems during the loading/parsing.
     */
    void startPrecompiled(BufferedInputStream is, String mediaType)
    throws CompilerServiceException
    {
        // Unlike start(), a pre-compiled main grammar stays keyed under mainURI, the name it is
        // created with.
        mainGram = parsePrecompiledGrammar(mainURI, is, mediaType);
        validatePreCompiledGrammarType((PrecompiledGrammar)mainGram);

        if (null != _gc.getGrammar(mainURI))
            _gc.removeGrammar(mainURI);

        _gc.addGrammar(mainURI, mainGram);
    }

    /**
     * Checks a pre-compiled grammar against the configured PKG mode. "leafgraph" requires the
     * VITERBI bit, "stack" forbids it, and any other mode value never conflicts. The comparison is
     * case-sensitive. A conflict fails the session only when checkPkgMode is true; otherwise it is
     * ignored without a trace.
     */
    private void validatePreCompiledGrammarType(PrecompiledGrammar mg)
    throws CompilerServiceException
    {
        String pkgMode = cfg.getString("IBMCompilerService.PKG-Mode", "stack");

        boolean conflictExists = false;

        int mgPreCompiledGrammarType = mg.getPreCompiledGrammarType();

        if (0 == pkgMode.compareTo("leafgraph")) {
          if ((mgPreCompiledGrammarType & PrecompiledGrammar.GRAMMAR_TYPE_VITERBI) != PrecompiledGrammar.GRAMMAR_TYPE_VITERBI)
            conflictExists = true;
        } else if (0 == pkgMode.compareTo("stack")) {
          if ((mgPreCompiledGrammarType & PrecompiledGrammar.GRAMMAR_TYPE_VITERBI) == PrecompiledGrammar.GRAMMAR_TYPE_VITERBI)
            conflictExists = true;
        }

        if (conflictExists && cfg.getBoolean("IBMCompilerService.checkPkgMode", false)) {
          String msg = "Pre-compiled Grammar conflicts with Settings: The compiler is set to compile in " + pkgMode +  " mode, whereas the pre-compile grammar is of type " + mg.getPreCompiledGrammarTypeString();
          if (tracer.isLevel1())
            tracer.trace(null, 8L, CLASS_FILE_NAME, "validatePreCompiledGrammarType", msg);
          throw new CompilerServiceException(null, msg);
        }
    }

    /**
     * The main grammar is replaced by a PrecompiledGrammar only through start() or
     * startPrecompiled().
     */
    boolean isPreCompiled() {
      return mainGram instanceof PrecompiledGrammar;
    }

// URIRuleResolver Interface ----------------------------------------
    
    /**
     * Resolves a grammar referenced by a URI rule reference, loading and
     * parsing it if it is not known yet.
     *
     * @param srcg The source grammar containing the reference.
     * @param ref The URI rule reference.
     * @return Grammar The referenced grammar, or null on failure.
     *   Because problems cannot be signalled back through the RuleWalker,
     *   a failure is saved in _exception and the caller is required to
     *   check for it.
     */
    protected Grammar resolveGrammar(Grammar srcg, URIRuleRef ref) {
        Grammar g = super.resolveGrammar(srcg, ref);
        if (null != g)
            return g;

        // Cleared first so that a failure from an earlier reference is not reported for this one.
        // The superclass lookup above already returned grammars present in the collection, so only
        // unknown ones get here.
        _exception = null;
        String refMediaType = ref.getMediaType();
        String grammarID = ref.getURIFragment();
        String rn = ref.getNameFragment();
        try {
            String base = srcg.getBaseURI();
            // A grammar without an explicit base URI is resolved relative to the name it is stored
            // under in the collection.
            if ( null == base)
                base = _gc.getName(srcg);

            // top=false lets parseGrammar() return a grammar already loaded under the resolved
            // URI. cf=null makes it register a newly parsed grammar in the collection.
            g = parseGrammar(null, base, grammarID, null, refMediaType, false, null);
            // A referenced grammar must have the same mode as the main grammar; for example, a
            // voice grammar cannot reference a dtmf one.
            if (!mainGram.getMode().equals(g.getMode())) {
                String msg = "The mode of reference grammar '" + grammarID + "' " +
                "(" + g.getMode() + ")" +  " is not the same as the main grammar " +
                 "(" + mainGram.getMode() + ").";
                if (tracer.isLevel1())
                    tracer.trace(null, 8L, CLASS_FILE_NAME, "resolveGrammar", msg);
                throw new CompilerServiceGrammarException(grammarID, rn, 0, 0, msg);
            }

            if (null != g)
                srcg.setURIResolve(grammarID, ((IBMGrammar)g).getURI());  // Cross-Ref NAME:URI  

            return g;

        } catch (CompilerServiceException e) {
            // Failures cannot propagate through the RuleWalker, so they are stored in _exception
            // together with the rule name, and null is returned. Callers must check _exception.
            _exception = new InvalidRuleException(e.getMessage(), rn, e);
        }
        return null;
    }

// Public Class Methods ---------------------------------------------

    /**
     * Specify the public rule which is to be compiled.
     * Also performs basic validation, such as making sure that the rulename
     * maps to a valid public rule.
     *
     * @return The rulename, if it is a valid public rule.
     *
     * @throws CompilerServiceGrammarException If the rulename is invalid.
     */
    String[] activateRule(String rulename)
    throws CompilerServiceGrammarException
    {
        // Only a public rule of the main grammar may be named; a missing or private rule throws.
        // On success, defRule is set and the rule is walked, so unresolvable references surface
        // here. The result always has one element.
        RuleDef rd = mainGram.getRuleDef(rulename);

        if (null == rd) {
            String msg = "The rule name '" + rulename + "' specified in the " +
                         "URI cannot be found.";
            if (tracer.isLevel1())
                tracer.trace(null, 8L, CLASS_FILE_NAME, "activateRule", msg);
            throw new CompilerServiceGrammarException(getURI(), rulename, 0, 0, msg);
        }
        else if (!rd.isPublic()) {
            String msg =
                "The rule name '" + rulename + "' specified in the URI " +
                "is not a public rule.";
            if (tracer.isLevel1())
                tracer.trace(null, 8L, CLASS_FILE_NAME, "activateRule", msg);
            throw new CompilerServiceGrammarException(getURI(), rulename, 0, 0, msg);
        }

        if (tracer.isLevel3())
            tracer.trace(null, 16L, CLASS_FILE_NAME, "activateRule",
              "Activating public rule name:[" + rulename + "] specified in the URI fragment");

        defRule = rulename;
        validateRule(defRule, false, null);

        String[] s = new String[1];
        s[0] = defRule;
        return s;
    }

    /**
     * Activate one or more public rules of the grammar for compilation.
     *
     * Activating one rule:
     *   o if the main grammar defines a root rule, it is activated; a
     *                private root rule is returned as an empty string.
     *   o if the main grammar is a JSGF grammar with only one public
     *                rule, that rule is activated.
     *   o It is an error to have a missing root rule in a voice grammar,
     *                unless includeAllRules is set.
     *
     * Otherwise null is returned as the rule name, so that a temporary rule
     * consisting of all the public rules is used.
     *
     * Issues warnings for unused rules during compilation.
     *
     * @param  includeAllRules  If true, return all public rules.
     * @return The rulename array.
     * @throws CompilerServiceGrammarException 
     */
    String[] activateDefaultRules(boolean includeAllRules)
    throws CompilerServiceGrammarException
    {
        String[] publicRuleNames = mainGram.listRules(true);
        // defRule ends in one of three states that callers rely on: a rule name, an empty string
        // for a private root rule, or null for a temporary rule made of all public rules.
        // getRuleName() maps the empty string back to the root.
        defRule = mainGram.getRoot();

        // A root rule takes precedence over the JSGF and includeAllRules branches below.
        if (null != defRule) {
            RuleDef rd = mainGram.getRuleDef(defRule);
            if (null != rd && rd.isPublic()) {
                if (tracer.isLevel3())
                    tracer.trace(null, 16L, CLASS_FILE_NAME, "activateDefaultRules",
                      "Activating the public root rule:[" + defRule + "]");
            } else {
                if (tracer.isLevel3())
                    tracer.trace(null, 16L, CLASS_FILE_NAME, "activateDefaultRules",
                      "Activating the private root rule:[" + defRule + "]");
                defRule = "";
            }
        } else if (JSGFGrammarParser.isMediaTypeSupported(mediaType)) {
            if (1 == publicRuleNames.length) {
                defRule = publicRuleNames[0];
                if (tracer.isLevel3())
                    tracer.trace(null, 16L, CLASS_FILE_NAME, "activateDefaultRules",
                      "Activating the only JSGF public rule:[" + defRule + "]");
            } else if (0 == publicRuleNames.length) {
                String msg =
                    "A JSGF public rule required for compilation cannot be found.";
                if (tracer.isLevel1())
                    tracer.trace(null, 8L, CLASS_FILE_NAME, "activateDefaultRules", msg);
                throw new CompilerServiceGrammarException(getURI(), null, 0, 0, msg);
            } else {
                if (tracer.isLevel3())
                    tracer.trace(null, 16L, CLASS_FILE_NAME, "activateDefaultRules",
                      "Activating a temp. rule consists of all " + publicRuleNames.length + " JSGF public rules");

                // Must set to null to create the temporary rule
                defRule = null;
            }
        } else if (includeAllRules || !mainGram.getMode().equals("voice")) {
            // Reached for non-JSGF grammars without a root when includeAllRules is set or the mode
            // is not voice. Having no public rules at all is an error here.
            if (0 == publicRuleNames.length) {
                String msg = "No root rule or public rules found for compilation.";
                if (tracer.isLevel1())
                    tracer.trace(null, 8L, CLASS_FILE_NAME, "activateDefaultRules", msg);
                throw new CompilerServiceGrammarException(getURI(), null, 0, 0, msg);
            }
            else
                defRule = null;  // Must set to null to create the temporary rule

            if (tracer.isLevel3())
                tracer.trace(null, 16L, CLASS_FILE_NAME, "activateDefaultRules",
                  "Activating all of the " + publicRuleNames.length + " public rules");
        } else {
            String msg = "A root rule required for compilation cannot be found.";
            if (tracer.isLevel1())
                tracer.trace(null, 8L, CLASS_FILE_NAME, "activateDefaultRules", msg);
            throw new CompilerServiceGrammarException(getURI(), null, 0, 0, msg);
        }

        /* Issue warnings for unused rules during compilation */
        String ruleName = defRule;
        // The empty marker is turned back into the root name, so the private root itself is walked
        // when looking for unused rules.
        if (null != defRule && 0 == defRule.length())
            ruleName = mainGram.getRoot();

        // Every rule starts out as unused; the walker removes each name it reaches through a plain
        // rule reference.
        String [] unusedArray = mainGram.listRules(false);
        Set unusedRules = new HashSet();
        for (int i = 0; i < unusedArray.length; i++)
            unusedRules.add(unusedArray[i]);
        class UnusedRulesWalker extends RuleWalker {
            Set unusedRefs;
            final String refClass = RuleRef.class.getName();

            UnusedRulesWalker(Set us) {
                unusedRefs = us;
            }
            protected int step(Grammar g, RuleRef ruleRef)
            throws InvalidRuleException
            {
                // Only references inside the main grammar count. The exact class-name comparison
                // excludes subclasses of RuleRef, so a rule reached only through such a subclass
                // stays in the unused set.
                if (g.hashCode() == mainGram.hashCode() && refClass.equals(ruleRef.getClass().getName()))
                    unusedRefs.remove(ruleRef.getName());

                return super.step(g, ruleRef);
            }
        }
        validateRule(ruleName, includeAllRules, new UnusedRulesWalker(unusedRules));

        // Warnings reach the main grammar's logger only when messages are kept; otherwise they
        // appear only in the trace.
        if (!unusedRules.isEmpty()) {
            MessageLogger ml = null;
            if (null != messages)
                ml = (MessageLogger)messages.get(getURI());
            for (Iterator iter = unusedRules.iterator(); iter.hasNext(); ) {
                String unused = (String)iter.next();
                String msg = "Rule:[" + unused + "] not used in the grammar";
                if (null != ml)
                    ml.logWarning(msg, 0, 0);
                if (tracer.isLevel3())
                    tracer.trace(null, 16L, CLASS_FILE_NAME, "activateDefaultRules", msg);
            }
        }

        // Create the return rule array
        int arrLen = 1;
        // Layout of the returned array: slot 0 always holds defRule, which may be null or empty.
        // With includeAllRules the public rules follow, and a named defRule is not repeated. For
        // public rules a, b, c and defRule b the result is [b, a, c]; with defRule null it is
        // [null, a, b, c]. Without includeAllRules it is just [defRule].
        if (includeAllRules) {
            arrLen += publicRuleNames.length;
            if (null != defRule && 0 != defRule.length())
                arrLen -= 1;
        }

        String[] s = new String[arrLen];

        s[0] = defRule;

        if (includeAllRules) {
            if (null != defRule && 0 != defRule.length()) {
                /* Need to merge main rule in */
                int sIdx = 1;
                for (int i = 0; i < publicRuleNames.length; i++)
                    if (!publicRuleNames[i].equals(defRule))
                        s[sIdx++] = publicRuleNames[i];
            } else {
                System.arraycopy(publicRuleNames, 0, s, 1, publicRuleNames.length);
            }
        }

        return s;
    }

    /**
     * Validate the grammar and its rules by walking them.
     * 
     * @param rulename            the rule to validate; if null, all public rules are validated.
     * @param includePublicRules  when true, also validate the public rules.
     * @param validationWalker    the walker to use; if null, a plain RuleWalker is used.
     * @throws CompilerServiceGrammarException 
     */
    void validateRule(String rulename, boolean includePublicRules, RuleWalker validationWalker) throws CompilerServiceGrammarException {
        // A null rulename walks all public rules. A named rule is walked on its own, after the
        // public rules when includePublicRules is set. The session is passed as the resolver, so
        // URI references are loaded through resolveGrammar(). GrammarExceptions are rethrown
        // against the main grammar's URI.
        if (null == validationWalker)
            validationWalker = new RuleWalker();

        try {
            if (null == rulename || includePublicRules) {
                if (tracer.isLevel3())
                    tracer.trace(null, 16L, CLASS_FILE_NAME, "validateRule",
                      "Validating all public rules");
                validationWalker.walk(mainGram, this);
            }

            if (null != rulename) {
                if (tracer.isLevel3())
                    tracer.trace(null, 16L, CLASS_FILE_NAME, "validateRule",
                      "Validating rule:[" + rulename + "]");
                validationWalker.walk(mainGram, rulename, this);
            }
            if (tracer.isLevel3())
                tracer.trace(null, 16L, CLASS_FILE_NAME, "validateRule",
                   "Validated grammar rules");
        }
        catch (GrammarException e) {
            if (tracer.isLevel3())
                tracer.trace(null, 16L, CLASS_FILE_NAME, "validateRule",
                  "Rule(s) validation failed");
            if (tracer.isLevel1()) 
                tracer.exception(null, CLASS_FILE_NAME, "validateRule", e);

            throw new CompilerServiceGrammarException(getURI(), e.ruleName, 0, 0, e.getMessage());
        }
    }

// Package Methods --------------------------------------------------

    /**
     * Loads and parses a grammar.
     *
     * @param srcg If present, the grammar to parse into; otherwise a new
     *   grammar is created.
     * @param base The base URI of the referring document.
     * @param grammardoc The grammar document reference.
     * @param grammarStream If present, the grammar to be parsed. If null,
     *   the document is fetched from the grammar document service.
     * @param mediaType If present, the content type. Otherwise the media
     *   type is detected.
     * @param top True for the main grammar; otherwise an already loaded
     *   grammar is reused.
     * @param cf The session to update with media type, language and meta
     *   data, or null.
     * @return Grammar The resulting grammar.
     *
     * @throws CompilerServiceException If the grammar cannot be loaded or parsed.
     */
    Grammar parseGrammar(Grammar srcg, 
                         String base, 
                         String grammardoc, 
                         Reader grammarStream, 
                         String mediaType,
                         boolean top,
                         IBMCompilerSession cf)
    throws CompilerServiceException
    {
        if (tracer.isLevel3())
            tracer.trace(null, 16L, CLASS_FILE_NAME, "parseGrammar",
              "started parsing grammar <" + grammardoc + ">");

        Grammar g = srcg;
        GrammarDocumentLocator locator = null;

        // By default we expect the grammar name to be the grammar document reference
        String grammar = grammardoc;

        // A supplied reader skips fetching, the cache lookup and pre-compiled detection.
        if (null == grammarStream) {
            if (null == gds) {
                String msg = "No GrammarDocumentService object available to get document <" + grammardoc + ">";
                if (null != base)
                  msg += " referred in document <" + base + ">";
                throw new CompilerServiceIOException(grammardoc,  msg);
            }

            try {
                // Documents are fetched with the session language, which stays null until a top
                // grammar sets it.
                String locale = getLanguage();
                String requestMediaTypes = mediaType;

                if (null == requestMediaTypes)
                  requestMediaTypes = GRAMMAR_MEDIATYPES;

                if (tracer.isLevel3())
                  tracer.trace(null, 16L, CLASS_FILE_NAME, "parseGrammar",
                    "fetching grammar (<" + base + ">, <" + grammardoc + ">~<" +  requestMediaTypes + ">, " +  locale);
                locator = gds.getDocument(base, IBMCompilerService.stripQuery(grammardoc), requestMediaTypes, locale);

                if (null == locator) {
                  if (tracer.isLevel1())
                    tracer.trace(null, 8L, CLASS_FILE_NAME, "parseGrammar",
                      "GrammarDocumentService.getDocument() returned NULL for <" + grammardoc + ">");
                  throw new CompilerServiceIOException(grammardoc, "Unable to get document locator <" + grammardoc + ">");
                }
                Properties charsetAttributes = new Properties();


                // Strips the parameters from the content type and captures its charset, which
                // later takes part in choosing the reader encoding.
                mediaType = parseContentType(mediaType,charsetAttributes);

                String charset = charsetAttributes.getProperty("charset");
                
                grammar = locator.getAbsoluteURI();
                if( grammar == null ) 
                    grammar = grammardoc;
                else {
                    if (tracer.isLevel3())
                  tracer.trace(null, 16L, CLASS_FILE_NAME, "parseGrammar",
                    "resolved grammar URI (<" + base + ">, <" + grammardoc + "> to <" +  grammar + ">");
                }


                // if not reloading and an instance already created, return that.
                if (!top) {
                  // Non-top grammars are looked up under the resolved URI, so one document reached
                  // through different relative references is parsed once. The locator is released
                  // before the cached grammar is returned.
                  g = _gc.getGrammar(grammar);
                  
                  if (null != g) {
                    if (tracer.isLevel3())
                      tracer.trace(null, 16L, CLASS_FILE_NAME, "parseGrammar",
                        "found previously loaded grammar <" + grammar + ">");
                    
                    gds.releaseDocument(locator);
                    return g;
                  }
                }
                
                InputStream istream = locator.getInputStream();
                if (null == istream) {
                  if (tracer.isLevel1())
                    tracer.trace(null, 8L, CLASS_FILE_NAME, "parseGrammar",
                      "GrammarDocumentLocator.getInputStream() returned NULL for <" + grammar + ">");
                  throw new CompilerServiceIOException(grammar, "Unable to get document stream <" + grammar + ">");
                }
                
                // Detection and the reader built below share this one buffered stream.
                BufferedInputStream bistream = new BufferedInputStream(istream);
                DocumentMedia media = DocumentMedia.detectStream(bistream, mediaType, GrammarParserFactory.gmd);

                /*
                 **  If we have no MediaType, try to determine it from the stream
                 */
                if (null == mediaType)
                    mediaType = media.mediaType;

                if (null == mediaType) {
                    if (tracer.isLevel1())
                      tracer.trace(null, 8L, CLASS_FILE_NAME, "parseGrammar",
                        "Failed to get the media type, DocumentMedia.detectStream() returned NULL for <" +  grammar + ">");
                    throw new CompilerServiceException(grammar, "Unable to get the document media type <" +  grammar + ">");
                }

                /*
                 **  If it is a PreCompiled Grammar, parse it as such and update the session
                 **  Otherwise pass the call on to the Parser
                 */
                media.charset = charset;

                // Pre-compiled documents bypass the text parser and return at once, once the
                // locator is released. The session receives the media type and the package language.
                if (media.isPrecompiled()) {
                    PrecompiledGrammar pg = parsePrecompiledGrammar(grammar, bistream, media.mediaType);
                    gds.releaseDocument(locator);
                    
                    if (null != cf) {
                        cf.setMediaType(mediaType);
                        cf.setLanguage(pg.getLangId());
                    }

                    return pg;
                }

                grammarStream = stream2Reader(bistream, media);

            } catch (GrammarDocumentServiceException e) {
                if (tracer.isLevel1())
                  tracer.exception(null, CLASS_FILE_NAME, "parseGrammar", e);
                throw new CompilerServiceIOException(grammar, e.getMessage());
            }
        } else {
            // For a supplied reader only the parameters are stripped; the charset is not needed
            // because the text is already decoded.
            mediaType = parseContentType(mediaType,null);
        }

        /*
         * Wrap stream in a BufferedReader in case it isn't already
         */
        BufferedReader grammarBR = new BufferedReader(grammarStream);

        /* Try to detect the media type if not present */
        if (null == mediaType) {
          DocumentMedia media = DocumentMedia.detectReader(grammarBR, null, GrammarParserFactory.gmd);
          if (null != media) {
              if (tracer.isLevel3())
                tracer.trace(null, 16L, CLASS_FILE_NAME, "parseGrammar", "Detected Reader Document Media: " + media.toString());
              if( media.mediaType != null )
                  mediaType = media.mediaType;
          }

          // When detection yields nothing, the service-wide default media type is used instead of
          // failing.
          if (null == mediaType) {
              mediaType = IBMCompilerService.getDefaultMediaType();
              if (tracer.isLevel3())
                tracer.trace(null, 16L, CLASS_FILE_NAME, "parseGrammar", "Using default mediatype:  [" + mediaType + "]");
          } else if (tracer.isLevel3()) {
              tracer.trace(null, 16L, CLASS_FILE_NAME, "parseGrammar", "Detected mediaType: [" + mediaType + "]");
          }
        }

        if (tracer.isLevel3())
          tracer.trace(null, 16L, CLASS_FILE_NAME, "parseGrammar",
            "Getting Parser for mediaType [" + mediaType + "]");

        GrammarParser parser = GrammarParserFactory.createParser(mediaType);

        if (null == parser) {
            String msg = "mediaType [" + mediaType + "] not supported.";
            if (tracer.isLevel1())
                tracer.trace(null, 8L, CLASS_FILE_NAME, "parseGrammar", msg);
            throw new CompilerServiceIOException(grammar, msg);
        }

        // The session's media type is updated only after a parser exists, so an unsupported type
        // never reaches the session.
        if( null != cf ) {
            cf.setMediaType( mediaType );
        }

        /* initialize data */
        if (null == g) {
            g = new IBMGrammar(grammar);

            if (null == cf)
                _gc.addGrammar(grammar, g);
        }

        MetaData md = new MetaData();

        MessageLogger messager = new MessageLogger();
        // There is one logger per document name, and a later parse under the same name replaces
        // the earlier logger.
        if (null != messages)
            messages.put(grammar, messager);

        // Parse the actual grammar
        try {
          parser.parse(g, grammarBR, md, messager);
          if (tracer.isLevel3()) {
            if (messager.isEmpty())
              tracer.trace(null, 16L, CLASS_FILE_NAME, "parseGrammar",
                "No Parse warnings/errors for <" + grammar + ">");
            else
              tracer.trace(null, 16L, CLASS_FILE_NAME, "parseGrammar",
                "Parse warnings/errors for <" + grammar + ">", messager.toString());
          }
        }
        catch (Exception e) {
            // Meta data gathered before the failure is still handed to the document service, and
            // the document is released.
            handleMetaData(locator, md, gds);
            if( null != locator && null != gds )
              gds.releaseDocument(locator);
            if( tracer.isLevel3() ) {
                if (messager.isEmpty())
                    tracer.trace(null, 16L, CLASS_FILE_NAME, "parseGrammar",
                                 "No Parse warnings/errors for <" + grammar + ">");
                else
                    tracer.trace(null, 16L, CLASS_FILE_NAME, "parseGrammar",
                                 "Parse warnings/errors for <" + grammar + ">", messager.toString());
            }
            if (e instanceof IOException) {
                IOException ioe = (IOException)e;
                String msg = ioe.getMessage();
                
                Class[] encExcep = {UnsupportedEncodingException.class, UTFDataFormatException.class,
                                    CharacterCodingException.class, CharConversionException.class };
                
                boolean isEncExcep = false;
                for (int i=0; i < encExcep.length && !isEncExcep; i++)
                    isEncExcep = encExcep[i].isInstance(e);
                
                // Encoding failures may carry no message, so a generic one is logged and thrown
                // instead.
                if (isEncExcep && (null == msg || 0 == msg.length()))
                    msg = "Invalid encoding reading grammar";
                
                messager.logFatalError(msg, 0, 0);
                
                if (tracer.isLevel1())
                    tracer.exception(null, CLASS_FILE_NAME, "parseGrammar", ioe);
                throw new CompilerServiceIOException(grammar, msg);
            }
            else if (e instanceof GrammarParseException) {
                GrammarParseException gpe = (GrammarParseException)e;
                if (tracer.isLevel1())
                    tracer.exception(null, CLASS_FILE_NAME, "parseGrammar", gpe);
                throw new CompilerServiceGrammarException(grammar, gpe);
            }
            else {
                messager.logFatalError(e.getMessage(), 0, 0);
                if (tracer.isLevel1())
                    tracer.exception(null, CLASS_FILE_NAME, "parseGrammar", e);
                throw new CompilerServiceGrammarException(grammar, null, 0, 0, e.getMessage());
            }
        }

        /* Apply the URI parameters to builtin grammars */
        if (grammardoc.startsWith("builtin:")) {
            if (tracer.isLevel3())
                tracer.trace(null, 16L, CLASS_FILE_NAME, "parseGrammar",
                  "handling builtin grammar for <" + grammardoc + ">");

            Hashtable parms = parseParameters(grammardoc);
            if (!parms.isEmpty() && g instanceof IBMGrammar) {
                try {
                    if (!((IBMGrammar)g).parameterize(parms)) {
                        if (tracer.isLevel1())
                            tracer.trace(null, 8L, CLASS_FILE_NAME, "parseGrammar",
                              "Failed to set parameters for builtin grammar <" + grammardoc + ">");
                        throw new CompilerServiceGrammarException(grammardoc, null, 0, 0,
                          "Unable to set parameters for builtin grammar");
                    }
                    if (tracer.isLevel3())
                        tracer.trace(null, 16L, CLASS_FILE_NAME, "parseGrammar",
                          "Parameterized builtin grammar <" + grammardoc + ">:", g.toString());
                }
                catch (GrammarException e) {
                    if (tracer.isLevel1())
                        tracer.exception(null, CLASS_FILE_NAME, "parseGrammar", e);
                    addMessages(MessageLogger.ML_FATALERROR, e);
                    throw new CompilerServiceGrammarException(grammardoc, e.ruleName, 0, 0, e.getMessage());
                }
            }
        }

        /*
         * For the top grammar: set the base URI if the grammar didn't set
         *    one, and set the session language.
         * Otherwise: check the language and set the base URI if the grammar
         *    didn't set one.
         */
        if (null != cf) {
            // For the top grammar, the referring base is used when the grammar sets none. The
            // grammar's language becomes the session language only for voice grammars, and a value
            // not in ll_CC form throws.
            if (null == g.getBaseURI() && null != base)
                g.setBaseURI(base);

            String baseLang = g.getLangId();

            if (g.getMode().equals("voice") && null != baseLang && isValidLanguageMode(baseLang, grammar))
                cf.setLanguage(baseLang);
        } else {
            // Non-top grammars must match the session language. The error names the grammar and is
            // also logged against the main grammar.
            try {
                validateLanguage(grammar, g.getLangId());

                if (null == g.getBaseURI() && null != base)
                    g.setBaseURI(getBaseURIFromSrcURI(grammar)); 
            }
            catch (CompilerServiceGrammarException e) {
                String lMessage = e.getMessage().concat(" in grammar <" + grammar + ">");
                addMessages(MessageLogger.ML_FATALERROR, lMessage);
                throw new CompilerServiceGrammarException(grammar, null, 0, 0, lMessage);
            }
        }
        
        // Go through the includes with the grammar listener
        if (parser instanceof GrammarParser.SupportsIncludes) {
          // Includes resolve against the grammar's base URI, or else against its own name.
          String f = g.getBaseURI();
          if ( null == f)
            f = grammar;
          
          /* Loop through include statements */
          if (tracer.isLevel3())
            tracer.trace(null, 16L, CLASS_FILE_NAME, "parseGrammar",
              "Getting includes for <" + grammar + ">");
          String[] incw = ((GrammarParser.SupportsIncludes)parser).getIncludes();
          for (int i = 0; i < incw.length; i++) {
            // includes is session-wide, so an include already processed for any grammar of the
            // session is not loaded again.
            if (includes.contains(incw[i]))
              continue;

            if (tracer.isLevel3())
              tracer.trace(null, 16L, CLASS_FILE_NAME, "parseGrammar",
                "Loading include: [" + incw[i] + "]");

            // The include is parsed into g itself, using the including grammar's media type.
            parseGrammar(g, f, incw[i], null, mediaType, false, null);
            
            /* mark as processed */
            includes.addElement(incw[i]);           
          }
        }

        /* Pass the metadata to the document service */
        handleMetaData(locator, md, gds);

        /* Load the lexicon references */
        String f = g.getBaseURI();
        // Lexicons resolve against the grammar's base URI; loadLexicon() skips any that are
        // already loaded.
        for (Enumeration e = g.getLexiconReferences(); e.hasMoreElements(); ) {
            URIRuleRef uriRef = (URIRuleRef)e.nextElement();

            if (null == gds) {
              String msg = "No GrammarDocumentService object available to get lexicon document <" + uriRef.getName() + ">";
              if (tracer.isLevel1())
                tracer.trace(null, 8L, CLASS_FILE_NAME, "parseGrammar", msg);
              throw new CompilerServiceIOException(grammar, msg);
            }
            loadLexicon(f, uriRef.getName(), null, uriRef.getMediaType());
        }

        // Only the top grammar's meta data is kept on the session.
        if (null != cf)
            cf.setMetaData(md);

        // Resolve the imports
        if (parser instanceof GrammarParser.SupportsImports) {
            // Imports are resolved with this session as the resolver, which reaches
            // resolveGrammar() for grammars not yet known.
            if (tracer.isLevel3())
                tracer.trace(null, 16L, CLASS_FILE_NAME, "parseGrammar",
                   "Resolving imports for <" + grammar + ">");
            ((GrammarParser.SupportsImports)parser).resolveImports(this);
        }

        if (tracer.isLevel3())
            tracer.trace(null, 16L, CLASS_FILE_NAME, "parseGrammar",
               "finished parsing grammar <" + grammar + ">:\n" + g);


        // The locator is null when a reader was supplied, so there is nothing to release.
        if( null != locator && null != gds )
          gds.releaseDocument(locator);

        return g;
    }

    /**
     * Validate the language and mode values.
     *
     * @param   lang   The language/mode
     * @param   grammar  The grammar we are getting this lang/mode on.
     * @return  True if valid.
     *
     * @throws CompilerServiceGrammarException 
     */
    boolean isValidLanguageMode(String lang, String grammar) throws CompilerServiceGrammarException {
        // Accepts only five characters: two letters, '_' or '-' at index 2, then two letters.
        // "en_US" and "en-US" pass; "eng_US" and "en" fail. Null is accepted. A failure is logged
        // as a fatal error before throwing.
        if (null != lang) {
            if ( !(lang.indexOf('_') == 2 || lang.indexOf('-') == 2) || (lang.length() != 5) ||
                !Character.isLetter(lang.charAt(0)) || !Character.isLetter(lang.charAt(1)) ||
                !Character.isLetter(lang.charAt(3))	|| !Character.isLetter(lang.charAt(4)) ) {

                String msg = "The lang '" + lang + "' is not supported! Please use the mode ll_CC.";

                addMessages(MessageLogger.ML_FATALERROR, msg);
                throw new CompilerServiceGrammarException(grammar, null, 0, 0, msg);
            }
        }
        return true;
    }

    /**
     * Validate the language of a grammar.
     *
     * @param   grammar  The name of the grammar
     * @param   lang   The language/mode of the grammar
     * @throws CompilerServiceGrammarException 
     */
    void validateLanguage(String grammar, String lang)
    throws CompilerServiceGrammarException
    {
        // The expected language is the session language, or else the configured default. With a
        // session language but no grammar language, the default must equal the session language.
        // With neither set, any language passes. For example, session "en_US" with grammar "de_DE"
        // is a mismatch.
        boolean mismatch = false;

        String expLang = null;
        /* Tests */
        if (null != gramLang) {
            expLang = gramLang;
            if (null != lang) {
                if (!gramLang.equals(lang))
                    mismatch = true;
            }
            else if (null != defLang) {
                if (!gramLang.equals(defLang))
                    mismatch = true;
            }
        }
        else if (null != defLang) {
            expLang = defLang;
            if (null != lang) {
                if (!defLang.equals(lang))
                    mismatch = true;
            }
        }

        if (mismatch) {
            String msg =
                "Grammar language mismatch. Expected '"
                + expLang
                + "' instead of '"
                + lang
                + "'";
            if (tracer.isLevel1())
                tracer.trace(null, 8L, CLASS_FILE_NAME, "validateLanguage", msg);
            throw new CompilerServiceGrammarException(grammar, null, 0, 0, msg);
        }
    }

    /**
     * Loads/parses a Lexicon and its imported lexicons, unless it was
     * already loaded.
     *
     * @param  base The base URI.
     * @param  grammar  The lexicon document reference.
     * @param grammarStream If present, the lexicon to be parsed. 
     * @param mediaType If present, the content type.
     * @return Lexicon The resulting Lexicon, or null if it was already loaded.
     *
     * @throws CompilerServiceException 
     */
    private Lexicon loadLexicon(String base,
                                String grammar,
                                Reader grammarStream,
                                String mediaType)
        throws CompilerServiceException
    {
        // Lexicons are keyed by their resolved URI, so one reached from several documents is
        // parsed once, and later calls return null.
        String lbURI = buildURI(base, grammar);
        Lexicon lexicon = null;

        if (!lexRef.containsKey(lbURI)) {
            Lexicon lcurr = new Lexicon(null);
            MessageLogger messager = new MessageLogger();
            // This logger is keyed by the reference as written, not by the resolved URI.
            if (null != messages)
                messages.put(grammar, messager);

            lexicon =
                parseLexicon(
                             lcurr,
                             base,
                             grammar,
                             grammarStream,
                             mediaType,
                             getLanguage(),  // Only use the session language for Lexicons
                             gds,
                             messager);

            try {
                validateLanguage(grammar, lexicon.getLangId());
            }
            catch (CompilerServiceGrammarException e) {
                String lMessage = e.getMessage().concat(" in lexicon <" + grammar + ">");
                throw new CompilerServiceGrammarException(grammar, null, 0, 0, lMessage);
            }

            // The lexicon is stored before its imports are loaded, so an import cycle stops at the
            // containsKey check.
            lexRef.put(lbURI, lexicon);

            String f = lexicon.getBaseURI();
            // Imports resolve against the lexicon's base URI, which parseLexicon() defaults to the
            // resolved document name.
            if (null == f)
                f = base;

            /* Load sub-lexicons */
            for (Iterator iter = lexicon.getImports(); iter.hasNext();) {
                grammar = (String)iter.next();
                if (null == grammar)
                    continue;

                if (tracer.isLevel3())
                    tracer.trace(null, 16L, CLASS_FILE_NAME, "loadLexicon",
                       "Loading Lexicon import <" + f + "><" + grammar + ">");

                loadLexicon(f, grammar, null, mediaType);
            }
        }

        return lexicon;
    }

    /**
     * Resolves a URI against a base URI
     * @param base the default base
     * @param local  the given URI
     * @return the resolved URI, based on the default URI, unless the URI is already absolute
     */
    static String buildURI(String base, String local)
    {
       // Only a relative local reference against a hierarchical base is resolved. An absolute
       // local, an opaque or unparsable base, or an unparsable local returns local unchanged. For
       // example, a base ending in /g/main.grxml with local lex.xml gives the same prefix ending
       // in /g/lex.xml.
       URI baseUri = null;
       URI uri = null;

       if (null != base) {
        try {
                baseUri = new URI(base);
            } catch (URISyntaxException e) {
                if (tracer.isLevel3())
                  tracer.trace(null, 16L, CLASS_FILE_NAME, "buildURI", "URISyntaxException :" + e.getMessage());
                baseUri = null;
            }
        }

       if (null != local) {
        try {
                uri = new URI(local);
            } catch (URISyntaxException e) {
                if (tracer.isLevel3())
                  tracer.trace(null, 16L, CLASS_FILE_NAME, "buildURI", "URISyntaxException :" + e.getMessage());
                uri = null;
            }
        }

       if (null != uri && !uri.isAbsolute() && null != baseUri && !baseUri.isOpaque()) {
            uri = baseUri.resolve(uri);
            local = uri.toString();
        }

       return local;
    }

    /**
     * Loads/parses a Lexicon into the given lexicon object.
     *
     * @param lexicon The lexicon to parse into.
     * @param base The base URI.
     * @param grammar The lexicon document reference.
     * @param grammarStream If present, the lexicon to be parsed.
     * @param mediaType If present, the content type.
     * @param locale The language used to fetch the document.
     * @param gds The grammar document service.
     * @param messager The logger for parse messages.
     * @return Lexicon The resulting Lexicon.
     *
     * @throws CompilerServiceException If the lexicon cannot be loaded or parsed.
     */
    static Lexicon parseLexicon(Lexicon lexicon,
                                String base,
                                String grammar,
                                Reader grammarStream,
                                String mediaType,
                                String locale,
                                GrammarDocumentService gds,
                                MessageLogger messager)
        throws CompilerServiceException
    {
        // Follows the same fetch steps as parseGrammar(), but without a cache lookup and always
        // with the XML lexicon parser.
        GrammarDocumentLocator locator = null;

        // By default the lexicon name is the document reference
        String lexiconName = grammar;

        if (null == grammarStream) {
          if (tracer.isLevel3())
            tracer.trace(null, 16L, CLASS_FILE_NAME, "parseLexicon",
              "Getting lexicon document: <" + base + "><" + grammar + ">");
          
          if (null == gds) {
            String msg = "No GrammarDocumentService object available to get lexicon document <" + grammar + ">";
            if (null != base)
              msg += " referred in document <" + base + ">";

            if (tracer.isLevel1())
              tracer.trace(null, 8L, CLASS_FILE_NAME, "parseLexicon", msg);
            throw new CompilerServiceIOException(grammar, msg);
          }


          try {
            String requestMediaTypes = mediaType;
            if (null == requestMediaTypes)
              requestMediaTypes = LEXICON_MEDIATYPES;
            
            if (tracer.isLevel3())
              tracer.trace(null, 16L, CLASS_FILE_NAME, "parseLexicon",
                "fetching lexicon (<" + base + ">, <" + grammar + ">~<" +  requestMediaTypes + ">, " +  locale);
            locator = gds.getDocument(base, grammar, requestMediaTypes, locale);

            if (null == locator) {
              if (tracer.isLevel1())
                tracer.trace(null, 8L, CLASS_FILE_NAME, "parseLexicon",
                  "GrammarDocumentService.getDocument() returned NULL for <" + grammar + ">");
              throw new CompilerServiceIOException(grammar, "Unable to get document locator <" + grammar + ">");
            }
            
            Properties charsetAttributes = new Properties();
            mediaType = parseContentType(mediaType,charsetAttributes);
            String charset = charsetAttributes.getProperty("charset");
            
            lexiconName = locator.getAbsoluteURI();
            if( lexiconName == null )
                lexiconName = grammar;
            else {
                if (tracer.isLevel3())
                tracer.trace(null, 16L, CLASS_FILE_NAME, "parseLexicon",
                  "resolved lexicon URI (<" + base + ">, <" + grammar + "> to <" +  lexiconName + ">");
            }


            InputStream istream = locator.getInputStream();
            if (null == istream) {
              if (tracer.isLevel1())
                tracer.trace(null, 8L, CLASS_FILE_NAME, "parseLexicon",
                  "GrammarDocumentLocator.getInputStream() returned NULL for <" + lexiconName + ">");
              throw new CompilerServiceIOException(lexiconName, "Unable to get lexicon document <" + lexiconName + ">");
            }
      
            BufferedInputStream bistream = new BufferedInputStream(istream);
            DocumentMedia media = DocumentMedia.detectStream(bistream, mediaType, GrammarParserFactory.gmd);
                   
            if (null == mediaType)
              mediaType = media.mediaType;

                  /*
                   **  Try to determine character encoding
                   */
	            media.charset = charset;
            grammarStream = stream2Reader(bistream, media);
          } catch (GrammarDocumentServiceException e) {
            if (tracer.isLevel1())
              tracer.exception(null, CLASS_FILE_NAME, "parseLexicon", e);
            throw new CompilerServiceIOException(lexiconName, e.getMessage());
          }
        } else {
          mediaType = parseContentType(mediaType,null);
        }

        MetaData md = new MetaData();

        try {
            (new XMLLexiconSAXParser()).parse(lexicon, grammarStream, md, messager);
        }
        catch (Exception e) {
            handleMetaData(locator, md, gds);
            if( null != locator && null != gds )
              gds.releaseDocument(locator);
            if (e instanceof IOException) {
                IOException ioe = (IOException)e;
                messager.logFatalError(e.getMessage(), 0, 0);
                if (tracer.isLevel1())
                    tracer.exception(null, CLASS_FILE_NAME, "parseLexicon", ioe);
                throw new CompilerServiceIOException(lexiconName, ioe.getMessage());
            }
            else if (e instanceof GrammarParseException) {
                GrammarParseException gpe = (GrammarParseException)e;
                if (tracer.isLevel1())
                    tracer.exception(null, CLASS_FILE_NAME, "parseLexicon", gpe);
                throw new CompilerServiceGrammarException(lexiconName, gpe);
            }
            else if (e instanceof ParseException) {
                ParseException pe = (ParseException)e;
                if (tracer.isLevel1())
                    tracer.exception(null, CLASS_FILE_NAME, "parseLexicon", pe);
                // Parse positions from the lexicon parser are carried into the thrown exception.
                throw new CompilerServiceGrammarException(lexiconName, pe.name, pe.lineNumber, pe.charNumber, pe.getMessage());
            }
            else {
                messager.logFatalError(e.getMessage(), 0, 0);
                if (tracer.isLevel1())
                    tracer.exception(null, CLASS_FILE_NAME, "parseLexicon", e);
                throw new CompilerServiceGrammarException(lexiconName, null, 0, 0, e.getMessage());
            }
        }

        /* Pass the metadata to the document service */
        handleMetaData(locator, md, gds);

        if( null != locator && null != gds )
          gds.releaseDocument(locator);

        // The base URI defaults to the resolved name, so the lexicon's imports resolve relative to
        // its own location.
        if (null == lexicon.getBaseURI())
            lexicon.setBaseURI(lexiconName);

        return lexicon;
    }

    private PrecompiledGrammar parsePrecompiledGrammar(String uri,
                                                       BufferedInputStream is,
                                                       String mediaType)
        throws CompilerServiceException
    {
        if (tracer.isLevel3())
            tracer.trace(null, 16L, CLASS_FILE_NAME,
              "parsePrecompiledGrammar",
              "Parsing PreCompiled Grammar of media-type [" + mediaType + "] @ [" + uri + "]");

        // The media type decides which branch below applies, so it must be detected when absent.
        if (null == mediaType) {
            mediaType = DocumentMedia.detectStream(is, mediaType, GrammarParserFactory.gmd).mediaType;
            if (null == mediaType) {
                String msg = "Unable to detect binary grammar type";
                if (tracer.isLevel1())
                    tracer.trace(null, 8L, CLASS_FILE_NAME, "parsePrecompiledGrammar", msg);
                throw new CompilerServiceIOException(uri, msg);
            }
        }

        PrecompiledGrammar g = null;

        if (0 == mediaType.compareToIgnoreCase(DocumentMedia.pkgMediaType)) {
            g = new PrecompiledGrammar(uri);
            // The type starts as PKG; an "fsm" entry adds VITERBI and a "vid" entry adds SLM. A
            // package with both entries gets type 7.
            int type = PrecompiledGrammar.GRAMMAR_TYPE_PKG;
  
            try {
                PkgInfo info = new PkgInfo(is, true);
  
                /* Set the mode */
                String entries[] = info.getPkgEntries();
                if (null != entries){
                    String mode = "voice";
                    // A package whose only entry is "bgf" is dtmf; anything else is voice. Mode
                    // and type are set only when the entry list is non-null.
                    if (1 == entries.length && 0 == entries[0].compareToIgnoreCase("bgf"))
                        mode = "dtmf";
  
                    if (info.hasEntry("fsm"))
                      type |= PrecompiledGrammar.GRAMMAR_TYPE_VITERBI;
  
                    if(info.hasEntry("vid"))
                      type |= PrecompiledGrammar.GRAMMAR_TYPE_SLM;
  
                    g.setPreCompiledGrammarType(type);
                    g.setMode(mode);
                }
  
                /* Set the Language */
                String pkgLang = info.getLanguage();
                // The literal "NULL" means the package names no language.
                if (null != pkgLang && 0 != pkgLang.compareToIgnoreCase("NULL"))
                    g.setLangId(pkgLang);
  
                /* Set the Unicode byte order */
                ByteOrder order = info.order();
                if (null != order && null != pkgLang && 0 != pkgLang.compareToIgnoreCase("NULL"))
                    g.setOrderId(order);
            } catch (IOException e) {
                throw new CompilerServiceIOException(uri, e.getMessage());
            }
        } else if (0 == mediaType.compareToIgnoreCase(DocumentMedia.fsgMediaType)) {
            // FSG grammars get type 0, and no mode or language is set here.
            g = new PrecompiledGrammar(uri);
            g.setPreCompiledGrammarType(PrecompiledGrammar.GRAMMAR_TYPE_FSG);
        }
        else {
            String msg = "Binary grammar type [" + mediaType + "] not supported.";
            if (tracer.isLevel1())
                tracer.trace(null, 8L, CLASS_FILE_NAME, "parsePrecompiledGrammar", msg);
            throw new CompilerServiceIOException(uri, msg);
        }

        if (tracer.isLevel3())
            tracer.trace(null, 16L, CLASS_FILE_NAME,
              "parsePrecompiledGrammar",
              "Finished Parsing precompiled grammar:" + g.toString());
        return g;
    }

// Messages Methods -------------------------------------------------

    /**
     * Append a message to the MessageLogger associated with the current
     * grammar, if there is one.
     *
     * @param  severity --  priority of the message.
     * @param  e  -- The exception
     */
    void addMessages(int severity, Exception e) {
      if (null != messages) {
        // Messages go to the main grammar's logger, keyed by mainURI, not to the logger of the
        // document being parsed. Nothing happens when messages are not kept or no logger exists.
        MessageLogger ml = (MessageLogger)messages.get(getURI());
        if (null != ml) {
          if (e instanceof CompilerServiceGrammarException) {
            CompilerServiceGrammarException gge = (CompilerServiceGrammarException) e;
            String message = gge.getMessage();
            // The rule name, when known, is appended so that the message can be traced to a rule.
            if (null != gge.ruleName)
              message = message.concat(" rule:'" + gge.ruleName + "'");
            ml.log(severity, message, gge.lineNumber, gge.charNumber);
          } else
          ml.log(severity, e.getMessage(), 0, 0);
        }
      }
    }

    /**
     * Append a message to the MessageLogger associated with the current
     * grammar, if there is one.
     *
     * @param severity   priority of the message.
     * @param message    The message.
     */
    void addMessages(int severity, String message) {
        if (null != messages) {
          MessageLogger ml = (MessageLogger)messages.get(getURI());
          if (null != ml)
            ml.log(severity, message, 0, 0);
        }
    }

    /**
     * Writes all the messages associated with the grammar and its
     * subgrammars associated with this session to a PrintWriter. 
     *
     * @param  pw The print writer to write the messages to.
     */
    void writeMessages(PrintWriter pw) {
      if (null == messages)
        return;

      // Each document with at least one message is printed under its name, covering severities up
      // to fatal errors. Order follows Hashtable enumeration, which is unspecified.
      for (Enumeration e = messages.keys(); e.hasMoreElements(); ) {
        String uri = (String)e.nextElement();

        MessageLogger ml = (MessageLogger)messages.get(uri);
        if (!ml.isEmpty()) {
          pw.println(uri);
          ml.writeTo(pw, 0, MessageLogger.ML_FATALERROR);
        }
      }
    }

    /**
     * Utility function to handle MetaData housekeeping
     *
     * @param  locator Grammar Document Locator
     * @param  md  MetaData collection
     * @param  gds Grammar Document Service
     */
    static private void handleMetaData(GrammarDocumentLocator locator, MetaData md, GrammarDocumentService gds) {
      // Without a document service, meta data is dropped.
      if (null == md || null == gds)
        return;

      String[] types = md.getMetaTypes();
      for (int j = 0; j < types.length; j++) {
        String[] keys = md.getMetaNames(types[j]);
        for (int k = 0; k < keys.length; k++) {
          String value = md.getMetaValue(types[j], keys[k]);

          if (null != value)
            gds.setMetaData(locator, keys[k], value, types[j]);
        }
      }
    }

// Utility Methods --------------------------------------------------

    /**
     * Utility function that converts an opened input stream to a reader according to the specified
     * encoding or autodetection.
     *
     * @param  stream  The InputStream to convert to a Reader
     * @param  media   Document media containing encoding information
     * @return The reader.
     * @throws CompilerServiceGrammarException 
     */
    static Reader stream2Reader(InputStream stream, DocumentMedia media) 
    throws CompilerServiceGrammarException
    {
        if (tracer.isLevel3())
          tracer.trace(null, 16L, CLASS_FILE_NAME, "stream2Reader", "creating reader from <" + media + ">");

        // Precedence: byte order, then declared encoding, then content-type charset, then the
        // detected encoding. With none of them, the platform default charset is used.
        String encoding = null;
        if (null != media.byteOrder)
          encoding = media.byteOrder;
        else if (null != media.charEncoding)
          encoding = media.charEncoding;
        else if (null != media.charset)
          encoding = media.charset;
        else if (null != media.detectedEncoding)
          encoding = media.detectedEncoding;

        InputStreamReader reader = null;
        if (null != encoding) {
          try {
          	reader = new InputStreamReader(stream, encoding);
            if (tracer.isLevel3())
               tracer.trace(null, 16L, CLASS_FILE_NAME, "stream2Reader",
                "Creating Reader with encoding: [" + encoding + "]");
    	  } catch (UnsupportedEncodingException e) {
    	  	if (tracer.isLevel1())
    	  	   tracer.trace(null, 8L, CLASS_FILE_NAME, "stream2Reader",
    	       "UnsupportedEncodingException:" + e.getMessage());

    	  	// The thrown exception carries no document name; callers report it against their own
    	  	// grammar.
    	  	String message   = "The system does not support encoding '" + encoding + "'";
    	    throw new CompilerServiceGrammarException(null, null, 0, 0, message) ;
          }
        } 

        if (null == reader) {
            reader = new InputStreamReader(stream);
            if (tracer.isLevel3())
               tracer.trace(null, 16L, CLASS_FILE_NAME, "stream2Reader", "Creating Reader with default encoding");
        }

        return reader;
    }

    /**
     * Parse a content-type's Media Type and its charset attribute.
     * Used to find the charset portion out of a string of the form
     *
     *   Content-Type     := type "/" subtype *[";" parameter]
     *   type             := "application" / "text" / discrete-type-name
     *                     / composite-type-name
     *   subtype          := token
     *   parameter        := attribute "=" value
     *   attribute        := token
     *   value            := token / quoted-string
     *   token            := 1*<any CHAR except SPACES / CTLs or tspecials>
     *   tspecials        := "(" / ")" / "<" / ">" / "@" / ","
     *                     / ";" / ":" / "\" / <">  / "/" / "[" / "]" / "?"
     *                     / "="
     *
     * @param  contentType  The Content-Type string
     * @param  properties   Charset Properties list. If null, the charset is not fished.
     * @return MediaType "type / subtype"
     */
    static String parseContentType(String contentType, Properties properties) {
        // Null returns null. For example, application/srgs+xml; charset="UTF-8" returns
        // application/srgs+xml and stores charset=UTF-8. The type part is not trimmed. A parameter
        // without '=' is stored with an empty value, and matching single or double quotes around a
        // value are removed.
        if (null == contentType)
            return contentType;

        String mediaType = contentType;

        int i = contentType.indexOf(';');

        if (i >= 0) {
            mediaType = contentType.substring(0, i);
            if ( null != properties ) {
                String parms = contentType.substring(i+1);
                StringTokenizer st = new StringTokenizer(parms, ";");
                while (st.hasMoreTokens()) {
                    String tok = st.nextToken().trim();
                    String name = tok;
                    String value = "";
                    i = tok.indexOf('=');
                    if (i >=0 ) {
                        name = tok.substring(0,i).trim();
                        value = tok.substring(i+1).trim();
                        if ((value.startsWith("'") && value.endsWith("'")) ||
                          (value.startsWith("\"") && value.endsWith("\""))) {
                          value = value.substring(1, value.length()-1);
                        }
                    }
                    properties.setProperty(name, value );
                }
            }
        }

        if (tracer.isLevel3())
            tracer.trace(null, 16L, CLASS_FILE_NAME, "parseContentType",
              "Parsed contentType [" + contentType + "] => mediaType [" + mediaType + "]");

        return mediaType;
    }

    /**
     * Parses the parameters of a grammar URI.
     *
     * @param grammarURI The URI.
     * @return Hashtable Name-value pairs.
     */
    static Hashtable parseParameters(String grammarURI) {
        Hashtable results = new Hashtable();

        /*
        **  Split the URI into URL and Parameter portions, and get the parameters.
        */
        if(grammarURI !=null){
            // Everything after the first '?' is split on ?, &, ; and = and read as alternating
            // names and values. Values are URL-decoded, and both parts are trimmed. For example,
            // builtin:x?a=1&b=2 gives {a=1, b=2}. Without '?' the table is empty.
            int i = grammarURI.indexOf('?');
            if (i >= 0) {
                String parms = grammarURI.substring(i+1);
                StringTokenizer results_st = new StringTokenizer(parms,"?&;=");
                while (results_st.hasMoreTokens()) {
                    String name = results_st.nextToken();
                    // A name without a value gets the empty value.
                    String value = results_st.hasMoreTokens() ? URLDecoder.decode(results_st.nextToken()) : "";
                    results.put(name.trim(), value.trim());
                }
            }
        }

        return results;
    }

    /**
     * Get the MainGrammar associated with the specified Session.
     *
     * @return IBMGrammar The main grammar document
     */
    IBMGrammar getGrammar() {
        return mainGram;
    }

    /**
     * Get the GrammarCollection instance associated with the specified Session.
     *
     * @return GrammarCollection The grammar collection
     */
    GrammarCollection getGrammars() {
        return _gc;
    }

    /**
     * Get the URI of the grammar associated with the specified Session.
     *
     * @return String The URI of the main grammar
     */
    String getURI() {
        return mainURI;
    }

    /**
     * Get the rulename for the current session.
     * If rulename was for all rules, then return the root rule (if present)
     *
     * @return String The rule name specified in the URI (may return null)
     */
    String getRuleName() {
        // An empty defRule marks a private root rule, so the root name is returned instead.
        if (null != defRule && 0 == defRule.length())
            return mainGram.getRoot();

        return defRule;
    }

    /**
     * Get the mediaType associated with the grammar for the specified Session.
     *
     * @return String The mediaType of the main grammar.
     */
    String getMediaType() {
        return mediaType;
    }

    void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    /**
     * Get the language.
     *
     * @return String The grammar language. Returns null if
     * the language has not been specified yet.
     */
    String getLanguage() {
        return gramLang;
    }

    void setLanguage(String lang) {
        gramLang = lang;
    }

    /**
     * Returns a list of all included grammars.
     *
     * @return String[] Includes, in the order of being processed.
     * <p>
     * The includes vector keeps track of included grammars to
     * ensure that no grammar is processed more than once.
     */
    String[] getIncludes() {
        // A new array is built on each call, in processing order; changing it does not affect the
        // session.
        String[] result = new String[includes.size()];
        includes.copyInto(result);
        return result;
    }

    /**
     * Returns a list of the imports
     *
     * @return String[] The imports
     */
    String[] getImports() {
        String[] result = new String[imports.size()];
        imports.copyInto(result);
        return result;
    }

    void addImport(String lex) {
        imports.addElement(lex);
    }

    /**
     * Get the MetaData associated with the current grammar
     *
     * @return MetaData associated with the main grammar specified in the URI.
     */
    MetaData getMetaData() {
        return metaData;
    }

    void setMetaData(MetaData metaData) {
        this.metaData = metaData;
    }

    /**
     * Provides access to some internal objects for which there is no
     * clean access API.
     *
     * @param key The key for the object to access.
     * @return Object The objects returned should be read only, as they
     *   can affect the state of the session.
     *
     * <table border="1" cellspacing="2" cellpadding="2">
     * <tr>
     *   <td valign="top">KEY</td>
     *   <td valign="top">DESCRIPTION</td>
     * </tr>
     *
     * <tr>
     *   <td valign="top">URI</td>
     *   <td valign="top">The URI of the main grammar (String).</td>
     * </tr>
     * <tr>
     *   <td valign="top">Grammar</td>
     *   <td valign="top">The main grammar document instance (IBMGrammar).</td>
     * </tr>
     * <tr>
     *   <td valign="top">GrammarCollection<br>Grammars</td>
     *   <td valign="top">The GrammarCollection instance (GrammarCollection).</td>
     * </tr>
     * <tr>
     *   <td valign="top">Rule<br>Rulename</td>
     *   <td valign="top">The rule name specified in the URI (String).</td>
     * </tr>
     * <tr>
     *   <td valign="top">mediaType<br>Media Type</td>
     *   <td valign="top">The mediaType of the main grammar (String).</td>
     * </tr>
     * <tr>
     *   <td valign="top">MetaData<br>Meta Data</td>
     *   <td valign="top">The MetaData associated with the main grammar
     *       specified in the URI (MetaData).</td>
     * </tr>
     *
     * <tr>
     *   <td valign="top">includes</td>
     *   <td valign="top">A list of the included grammars (String[]).</td>
     * </tr>
     *
     * <tr>
     *   <td valign="top">imports</td>
     *   <td valign="top">A list of the imports (String[]).</td>
     * </tr>
     *
     * </table>
     */
    public Object getObject(String key) {
        // Keys are matched case-insensitively, some with an alias; an unknown key returns null.
        if (0 == key.compareToIgnoreCase("URI"))
            return getURI();
        else if (0 == key.compareToIgnoreCase("Grammar"))
            return getGrammar();
        else if (0 == key.compareToIgnoreCase("GrammarCollection") || 0 == key.compareToIgnoreCase("Grammars"))
            return getGrammars();
        else if (0 == key.compareToIgnoreCase("Rule") || 0 == key.compareToIgnoreCase("Rulename"))
            return getRuleName();
        else if (0 == key.compareToIgnoreCase("mediaType") || 0 == key.compareToIgnoreCase("Media Type"))
            return getMediaType();
        else if (0 == key.compareToIgnoreCase("MetaData") || 0 == key.compareToIgnoreCase("Meta Data"))
            return getMetaData();
        else if (0 == key.compareToIgnoreCase("includes"))
            return getIncludes();
        else if (0 == key.compareToIgnoreCase("imports"))
            return getImports();

        return null;
    }
    

    /**
     * Dump some of the contents of the session.  Useful for debugging.
     *    
     * @return String   The object information as a string.
     */
    public String toString() {
      StringBuffer res = new StringBuffer();
      res.append("URI: ").append(getURI());
      res.append("\nRulename: ").append(getRuleName());
      res.append("\nmediaType: ").append(getMediaType());

      return res.toString();
    }


    private String getBaseURIFromSrcURI(String uri) {
    	// Keeps everything up to and including the last '/'; for example, "a/b/c.grxml" gives
    	// "a/b/". A URI without '/' is returned unchanged.
    	int lastIdx = uri.lastIndexOf("/");
    	if (lastIdx < uri.length() && lastIdx >= 0) {
    		return uri.substring(0,lastIdx + 1);
    	}
    	return uri;
    }
 
}
