/*
 * Turns SRGS grammar text in ABNF form into a populated Grammar. parse reads the "#ABNF" header
 * line and the header declarations through getHeader and getDeclaration, then reads rule
 * definitions with getStatement until end of input. getAlternatives and getSequence call each
 * other recursively to build trees of OneOf, Item, Token, Tag and rule references. Most problems
 * are logged through the MessageLogger, and the parser moves on past the next ';' with recover;
 * only when the input is finished does parse throw the first fatal error or error. readMediaInfo
 * runs just the header step on a fresh instance to read the media type, version and encoding. The
 * _grammar, _metaData and _msgLogger fields are set by parse and read by every helper, so an
 * instance serves one parse at a time.
 */
package com.ibm.speech.grammar.srgs;

import com.ibm.speech.grammar.util.DocumentMedia;
import com.ibm.speech.grammar.util.MessageLogger;
import com.ibm.speech.grammar.util.MetaData;
import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;

import java.io.IOException;
import java.io.Reader;
import java.util.Enumeration;

/**
 * Parser for SRGS grammars written in the ABNF form.
 */
public class ABNFGrammarParser extends LineParser implements GrammarParser {

    // -------------------------------------------------------------------------
    // -
    // Class constants -
    // -------------------------------------------------------------------------
    private final static String CLASS_NAME = "srgs.ABNFGrammarParser.class";

    /**
     * Shares Grammar's tracer; every trace call here is guarded by isLevel3 so that the message
     * strings are only built when that level is on.
     */
    static final ITracer tracer = Grammar.tracer;
    static final ILogger logger = Grammar.logger;

    /**
     * Used when no tag-format declaration is present. It is also the only value the tag-format
     * declaration accepts.
     */
    private static String tagFormat = "semantics/1.0";
	/**
	 * Identify a document to be of SRGS ABNF media type 
	 */
    static String mediaType = "application/srgs";
    
    // -------------------------------------------------------------------------
    // -
    // Instance variables -
    // -------------------------------------------------------------------------

    /**
     * The grammar document being constructed.
     */
    Grammar _grammar = null;

    /**
     * The meta data container.
     */
    MetaData _metaData = null;

    /**
     * The grammar parser message logger
     */
	protected MessageLogger _msgLogger = null;
	
	/**
	 * The comparison ignores case, so "Application/SRGS" and "application/grammar" both match. A
	 * null argument yields false.
	 */
	public static boolean isMediaTypeSupported(String mediaTypeRequested)
	{
		if (null != mediaTypeRequested) {
			return  0 == mediaTypeRequested.compareToIgnoreCase(mediaType) ||
			        0 == mediaTypeRequested.compareToIgnoreCase("application/grammar") ;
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
	 * Read the media type specific information from the grammar document 
	 * @param reader The grammar document reader
	 * @return Return the meta information about the grammar read from the document 
	 */
	public static DocumentMedia readMediaInfo(Reader reader)
	{
		if (tracer.isLevel3())
			tracer.trace(null, 16L, CLASS_NAME, "readMediaInfo", "Reading Media Info for ABNF");

		DocumentMedia docMedia = null;

		try
		{
			// A separate instance leaves the caller's parser state alone. Its _grammar stays null,
			// and getHeader(DocumentMedia) never reads that field.
			ABNFGrammarParser gp = new ABNFGrammarParser();

			gp.parserInit(reader, 100);

			// If parserInit throws IOException, docMedia is still null when the method returns. If
			// the header is malformed, the GrammarParseException is swallowed and the partly
			// filled DocumentMedia is returned, not null.
			docMedia = new DocumentMedia();
			try
			{
				// No "#ABNF" at the start of the input means the document is not treated as ABNF,
				// so null is returned.
				if (!gp.getHeader(docMedia)) docMedia = null;
			}
			catch (GrammarParseException e){}
		}
		catch (IOException e){}

		if (tracer.isLevel3())
			tracer.trace(null, 16L, CLASS_NAME, "readMediaInfo", "Done with Media Info");

		return docMedia;
	}

	/**
	 * Parse the grammar document provided by the reader 
	 * @param grammar The grammar object to be populated
	 * @param reader The reader to be parsed
	 * @param metaData The meta data to be set which might
	 * get extracted from the document
	 * @param msgLogger Logger for any message/error while parsing
	 * the document. This logger can be null and if the 
	 * application does not want to get into building its own
	 * logger. In such cases, after parsing, one can check the 
	 * grammar status or do a check on the exception that the 
	 * parse throws.
	 * @throws IOException
	 * @throws GrammarParseException
	 */
	public void parse(Grammar grammar, Reader reader, MetaData metaData, MessageLogger msgLogger)
			throws IOException, GrammarParseException {
		_grammar = grammar;
		_metaData = metaData;
		_msgLogger = msgLogger;
		// A default logger is created so that the gp* helpers always have somewhere to record
		// messages, and so that the fatal/error check at the end of parse can run.
		if (null == _msgLogger) {
			_msgLogger = new MessageLogger();
		}

		if (tracer.isLevel3())
			tracer.trace(null, 16L, CLASS_NAME, "parse", "Parsing file");

		parserInit(reader, 100);
		// The media-type property is set before the header is read, so it is present even when the
		// header is missing or invalid.
		_grammar.setProperty("media-type", getDefaultMediaType());

		// getHeader returns true on every path. A missing or bad header is only logged, so
		// statement parsing still goes ahead.
		getHeader();
		skip();

		// getStatement returns true on every path or throws, so this loop ends only at end of
		// input. skip() runs before each statement and before the EOF test.
		while (!isEOF()) {
			if (!getStatement()) {
				syntaxError("unexpected end of file");
			}
			skip();
		}

        // Fall back to the default tag format.
        if(null == _grammar.getTagFormat())
            _grammar.setTagFormat(getDefaultTagFormat());
		
		MessageLogger.LogMessage logMsg = null;
		// Errors are only collected while parsing, so the parse runs to the end of the input. Then
		// the first fatal error is thrown, or failing that the first error; any further messages
		// stay in the logger.
		Enumeration msgIter = _msgLogger.messages(MessageLogger.ML_FATALERROR, MessageLogger.ML_FATALERROR);
		if(msgIter.hasMoreElements())
			logMsg = (MessageLogger.LogMessage) msgIter.nextElement();
		else
		{
			msgIter = _msgLogger.messages(MessageLogger.ML_ERROR, MessageLogger.ML_ERROR);
			if(msgIter.hasMoreElements())
				logMsg = (MessageLogger.LogMessage) msgIter.nextElement();
		}
		if(null != logMsg)
		{
			// The exception carries the logged line and character position. Its rule name is null,
			// so it identifies no rule.
			throw new GrammarParseException(null, logMsg.lineNo, logMsg.charNo, logMsg.msg);
		}

		if (tracer.isLevel3())
			tracer.trace(null, 16L, CLASS_NAME, "parse", "Done Parsing");
	}

	/**
	 * Unlike gpError, this aborts parsing at once. The reported position is getLineNumber()+1 with
	 * column 0.
	 */
	void syntaxError(String msg, String ruleName) throws GrammarParseException {
        GrammarParseException e = new GrammarParseException(ruleName, getLineNumber()+1, 0,msg);
        
        if (tracer.isLevel3())
			tracer.trace(null, 16L, CLASS_NAME, "syntaxError", "Syntax error: '" + e.toString() + "'");
        
        throw e;
    }

	void syntaxError(String msg) throws GrammarParseException {
        syntaxError(msg, null);
    }

    /**
     * Records an error and returns, so parsing continues. The null check matters only for an
     * instance that has not been through parse, where the message is dropped.
     */
    protected void gpError(String msg) {
		if (null != _msgLogger) {
			_msgLogger.logError(msg, getLineNumber() + 1 , 0);
		}
	}

	/**
	 * Logs at fatal level and traces the text. It returns normally, so the caller keeps going, and
	 * parse throws the first fatal message once the input is finished.
	 */
	protected void gpFatalError(String msg) throws GrammarParseException {
		if (null != _msgLogger) {
			_msgLogger.logFatalError(msg, getLineNumber() + 1 , 0);
		}
		GrammarParseException e = new GrammarParseException(null, getLineNumber()+1, 0, msg);
        if (tracer.isLevel3())
			tracer.trace(null, 16L, CLASS_NAME, "gpFatalError", "Fatal error: '" + e.toString() + "'");
	}

	/**
	 * Warnings never cause the exception at the end of parse, which looks only at the fatal and
	 * error levels.
	 */
	protected void gpWarning(String msg) {
		if (null != _msgLogger) {
			_msgLogger.logWarning(msg, getLineNumber() + 1, 0);
		}
	}
	
	// -------------------------------------------------------------------------
	// - Add a tolerance capability for wrong syntax in ABNF file
	// - by skipping ahead to the given delimiter
	// -------------------------------------------------------------------------
	protected void recover(String delimiter) throws IOException {
    	// Used after a logged error so that parsing resumes at the next statement or declaration.
    	getDelimited(delimiter, true);
    }
	
	/**
	 * Accepts "#ABNF" [SP version [SP encoding]] ";" followed only by a line end. For "#ABNF 1.0
	 * UTF-8;\n", the version loop keeps "1.0" and stops at the space. next() then returns that
	 * space, so the encoding loop keeps "UTF-8" up to ';', and the final '\n' returns true.
	 */
	boolean getHeader(DocumentMedia docMedia) throws IOException, GrammarParseException {
		if (next("#ABNF")) {
			docMedia.mediaType = getDefaultMediaType();
			
			// The version is optional and is only read when a space follows "#ABNF" directly. A 0
			// char is treated as end of input by the loops below.
			if(isSpaceChar(peek()))
			{
				next(); //should be space
				for (char c = peek(); 
					 (c != 0 && !isSpaceChar(c) && c != ';');
					 c = peek()) keep();
	        
				// "#ABNF ;" throws here, and so does "#ABNF  1.0" with two spaces, because the
				// second space stops the version loop before anything is kept.
				if (!haveKept()) throw new GrammarParseException("In ABNF header, there must be the version number after '#ABNF' and a SINGLE space");
					 
				docMedia.version = getKept();
			}
			// This is the character after the version, or after "#ABNF" when there is no version.
			// A ';' ends the header, a space starts the encoding, and anything else is an error.
			char c = next();
			if (c == 0 || c == '\n')
			{
				throw new GrammarParseException("ABNF header must be terminated by ';'");
			}
			else if (c == ';') {
				// After ';' the only things allowed are "\n", "\r\n" or end of input.
				c = next();
				if (c == 0 || c == '\n') 
	                return true;
				else if (c == '\r') {
	                if (next() == '\n') 
	                    return true;
	            }
				throw new GrammarParseException("ABNF header shouldn't have any chars after ';'");
			}
			else if (!isSpaceChar(c))
			{
				throw new GrammarParseException("there must be a space char before encoding.");
			}

			
			// encoding
			for (c = next(); c != ';'; c = next()) { 
			    // Which message is used depends on whether encoding characters were already kept.
			    // "#ABNF 1.0 UTF-8 ;" gets the first message, and "#ABNF 1.0  UTF-8;" gets the
			    // second.
			    if (c == 0 || c == '\n')
			        throw new GrammarParseException("ABNF header must be terminated by ';'");
			    else if (c == ' ') {
			    	if(haveKept())
			    		throw new GrammarParseException("parse ABNF header error: ';' is the only valid char to follow encoding.");
			    	else
			    		throw new GrammarParseException("parse ABNF header error: there shouldn't be more than one space char after version.");
			    }
			    kept.append(c);
			}
			
			// An empty encoding, as in "#ABNF 1.0 ;", ends up here and throws.
			if (haveKept()) {
			    docMedia.charEncoding = getKept();
			}
			else
			{
				throw new GrammarParseException("There shouldn't be a space char between version number and ';'");
			}
			
			// The same line-end rule as after a version-only header.
			c = next();
            if (c == 0 || c == '\n') 
                return true;
            else if (c == '\r') {
                if (next() == '\n') 
                    return true;
            }
			throw new GrammarParseException("ABNF header shouldn't have any chars after ';'");
		}
		else {
			return false;
		}
	}
	
	boolean getHeader() throws IOException, GrammarParseException {
	    
		if (tracer.isLevel3())
			tracer.trace(null, 16L, CLASS_NAME, "getHeader", "Reading Headers");

		DocumentMedia docMedia = new DocumentMedia();
		if (!getHeader(docMedia)) {
		    // mark, readLine and reset let the offending line be quoted in the message without
		    // consuming it, so statement parsing still starts from that same line.
		    reader.mark(bufLen);
			String s = reader.readLine();
			String msg = "expecting ABNF header statement instead of '" +
						s + "'";
			int len = (null == s) ? 0 : s.length();
			// If the line contains any control character, such as in binary input, a generic
			// message is used instead of quoting the text.
			for (int i = 0; i < len; i++) {
			    int t = Character.getType(s.charAt(i));
			    if (t == Character.CONTROL) {
			        msg = "Invalid ABNF header statement";
			        break;
			    }
			}
			reader.reset();
			gpFatalError(msg);
			// Returns true even though the header was rejected, so parse goes on to read rule
			// statements.
			return true;
		}
		else {
			// The comparison is exact string equality, so "1.00" or "1" is logged as unsupported
			// even though it reads as the same number.
			if (docMedia.version == null) {
				gpError("Version number required in ABNF header");
			}
			else if(0 != docMedia.version.compareTo("1.0"))
			{
				gpError("grammar version " + docMedia.version + " not supported, only version 1.0 is supported.");
			}
		}
		skip();
		// Read all header declarations.
		while(getDeclaration()) { }

		// "voice" is applied only after every declaration has been read. A language declaration
		// that comes before "mode dtmf;" therefore passes the DTMF check in getDeclaration and is
		// stored.
		if( null == _grammar.getMode())
			_grammar.setMode("voice");
		// A missing language in voice mode is only a warning, so it does not make parse throw.
		if( !_grammar.isMode("dtmf") &&
			null == _grammar.getLangId())
				gpWarning("The language declaration is required for all " +
						  "speech (voice) recognition grammars.");
		return true;
	}

	/**
	 * Keywords are tried in a fixed order. The method returns true whenever a declaration was
	 * consumed, even a malformed one, so the header loop keeps going. A global tag "{...}" is the
	 * last fallback before false.
	 */
	boolean getDeclaration() throws IOException, GrammarParseException {
		if (getKeyword("language")) {
			// A null result is handled as a missing ';', and recover then skips ahead.
			String instr = getDelimited(";", false);
			if (null == instr) {
				gpError("language declaration must be terminated by ;");
				recover(";");
				return true;
			}
			// Trimming means "language  en-US ;" yields "en-US", while "language ;" yields an
			// empty string and is logged.
			String lang = instr.trim();
			if (0 == lang.length()) {
				gpError("missing language identifier in language declaration");
				return true;
			} else {
				if (tracer.isLevel3())
					tracer.trace(null, 16L, CLASS_NAME, "getDeclaration", "language = " + lang);
			}
			// In DTMF mode the language is dropped with a warning before the duplicate check, so
			// repeated language declarations in DTMF mode only produce warnings.
			if (_grammar.isMode("dtmf"))
			{
				gpWarning("The language declaration in DTMF grammar is ignored.");
			}
			else
			{
				if( null != _grammar.getLangId()) {
					gpError("The ABNF header can contain only one language declaration. Additional declarations are not allowed");
				}
				else {
					_grammar.setLangId(lang);
				}
			}
			return true;
		}
		else if (getKeyword("mode")) {
			skip();
			String instr = getDelimited(";", false);
			if (null == instr) {
				gpError("mode declaration must be terminated by ;");
				recover(";");
				return true;
			}
			String mode = instr.trim();
			if (0 == mode.length()) {
				gpError("missing mode in mode declaration");
				return true;
			} else {
				if (tracer.isLevel3())
					tracer.trace(null, 16L, CLASS_NAME, "getDeclaration", "mode = " + mode);
			}
			// The duplicate check runs before the value is validated, so a second declaration is
			// reported as a duplicate whatever its value. The first mode declared is kept.
			if( null != _grammar.getMode()) {
				gpError("The ABNF header can contain only one mode declaration. Additional declarations are not allowed");
			}
			else if (0 != mode.compareTo("voice") &&
					 0 != mode.compareTo("dtmf") )
			{
				gpError("unknown mode:'" + mode + "'. Mode can only be either 'voice' or 'dtmf'");
			}
			else {
				_grammar.setMode(mode);
			}
			return true;
		}
		else if (getKeyword("root")) {
			// getNonterminal drops the '$', so "root $main;" stores "main".
			String ruleName = getNonterminal();
			if (null == ruleName || 0 == ruleName.length()) {
				gpError("Invalid Characters in Root Rule Name");
				recover(";");
				return true;
			} else if (!getLiteral(";")) {
				gpError("root declaration must be terminated by ;");
				recover(";");
				return true;
			}
			if (tracer.isLevel3())
				tracer.trace(null, 16L, CLASS_NAME, "getDeclaration", "root = " + ruleName);
			// The first root declaration wins; later ones are only logged.
			if( null != _grammar.getRoot()) {
				gpError("The ABNF header can contain only one root declaration. Additional declarations are not allowed");
			}
			else {
				_grammar.setRoot(ruleName);
			}
			return true;
		}
        else if (getKeyword("tag-format")) {
            // This local shadows the static tagFormat. The check below accepts only that default,
            // "semantics/1.0".
            String tagFormat = getURI();

            if (null == tagFormat || 0 == tagFormat.length()) {
                gpError("Invalid Characters in tag format declaration");
                return true;
            } else if (!getLiteral(";")) {
                gpError("tag-format declaration must be terminated by ;");
                recover(";");
                return true;
            }
            // Only the default tag format is supported.
            if( null != tagFormat && !(ABNFGrammarParser.tagFormat.equals(tagFormat))){
                gpError("Invalid tag-format: '" + tagFormat +"' ");
                return true;
            }
            if (tracer.isLevel3())
                tracer.trace(null, 16L, CLASS_NAME, "getDeclaration", "tag-format = " + tagFormat);
            // The first accepted tag-format is kept. If there is none, parse falls back to the
            // default after all rules have been read.
            if( null != _grammar.getTagFormat()) {
                gpError("The ABNF header can contain only one tag format declaration. Additional declarations are not allowed");
            }
            else {
                _grammar.setTagFormat(tagFormat);
            }
            return true;
        }
		else if (getKeyword("base")) {
			String base = getURI();
			if (null == base) {
				gpError("Invalid Characters in base URI declaration");
				return true;
			} else if (!getLiteral(";")) {
				gpError("base URI declaration must be terminated by ;");
				recover(";");
				return true;
			}
			if (tracer.isLevel3())
				tracer.trace(null, 16L, CLASS_NAME, "getDeclaration", "base = " + base);
			// handleMetaData also fills the base URI from a meta "base" entry. A meta base
			// followed by a base declaration is therefore reported as a duplicate.
			if( null != _grammar.getBaseURI()) {
				gpError("The ABNF header can contain only one base URI declaration. Additional declarations are not allowed");
			}
			else {
				_grammar.setBaseURI(base);
			}
			return true;
		}
		else if (getKeyword("lexicon")) {
			String lexiconUri = getURI();
			if (null == lexiconUri) {
				gpError("Invalid Characters in pronunciation lexicon declaration");
				return true;
			}

			// get the lexicon media type
			// The type is optional. Without one, the lexicon is added with a null type.
			String type = getURIType();

			if (!getLiteral(";")) {
				gpError("pronunciation lexicon declaration must be terminated by ;");
				recover(";");
				return true;
			}
			
			if (tracer.isLevel3())
			    tracer.trace(null, 16L, CLASS_NAME, "getDeclaration", "lexicon = <" + lexiconUri + ">~<" + type +">");
			// The type must equal XMLGrammarParser.lexiconMediaType exactly. The URI is used both
			// as the lexicon key and inside the URIRuleRef.
			if(null != type && 0 != type.compareTo(XMLGrammarParser.lexiconMediaType) ) {
				gpError("The type "+"\"" + type + "\"" +" is not recognized."+" Only Lexicon documents of type \"" + XMLGrammarParser.lexiconMediaType + "\" are recognized.");
			}
			else {
				_grammar.addLexiconReference(lexiconUri, new URIRuleRef(lexiconUri, type, _grammar));
			}

			return true;
		}
		else if (getKeyword("meta")) {
		    // meta and http-equiv share one handler. The keyword is passed on as the category
		    // under which the name and content are stored in the MetaData.
		    return handleMetaData("meta");
		}
		else if (getKeyword("http-equiv")) {
		    return handleMetaData("http-equiv");
		}
		else {
			// A global tag is added to the grammar even when its ';' is missing; the error is
			// logged and recover runs first.
			String tag = getTag();
			if (null != tag) {
			    if (!getLiteral(";")) {
				    gpError("global SI Expressions must be terminated by ;");
				    recover(";");
			    }
			    _grammar.addSITag(tag);
			    return true;
			}
			else
				return false;
	 	}
	}	
	
	
	/**
	 * Parses <keyword> quote name quote "is" quote content quote ";". Each failure logs an error,
	 * calls recover and returns true, so the header loop continues.
	 */
	boolean handleMetaData(String type) throws IOException, GrammarParseException {
	    String metaName = null;
	    String metaContent = null;
	    
	    skip();
	    // The closing quote must match the opening one; anything other than a double quote is read
	    // as single-quoted.
	    if (peek("\"")) {
	        metaName = getDelimited("\"", "\"", false);
	    } else {
	        metaName = getDelimited("'", "'", false);
	    }
	    if (null == metaName) {
	        gpError("syntax error in name string in " + type + " declaration");
	        recover(";");
	        return true;
	    }
	    skip();
		if (!next("is")) {
		    gpError("missing keyword 'is' in " + type + " declaration");
		    recover(";");
			return true;	
		}
		skip();
		
	    if (peek("\"")) {
	        metaContent = getDelimited("\"", "\"", true);	        	        
	    } else {
	        metaContent = getDelimited("'", "'", true);
	    }
	    
	    if (null == metaContent) {
	        gpError("missing content in " + type + " declaration");
	        recover(";");
			return true;	
	    }
		
		skip();
		if (!next(";")) {
		    gpError(type + " declaration must be terminated by ;");
		    recover(";");
			return true;	
		}
        
		// _metaData is null when parse was given none; the value is then not recorded, although
		// the base handling below still applies.
		if (null != _metaData) {
            _metaData.setMetaValue(type, metaName, metaContent);	    	
		}
		
		// Only the exact lowercase name "base" counts, and it never replaces a base URI that is
		// already set.
		if ((0 == metaName.compareTo("base")) && (null != _grammar) && (null == _grammar.getBaseURI())) {
	        _grammar.setBaseURI(metaContent);
		}
		    
		return true;
	}

	
	/**
	 * Reads [public|private] $name "=" expansion ";". It returns true on every path or throws, and
	 * errors are logged and followed by recover(";").
	 */
	boolean getStatement() throws IOException, GrammarParseException {
		boolean isPublic = false;
		if (getKeyword("public")) {
			isPublic = true;
		}
		else {
			// The "private" keyword is optional; a rule is non-public unless "public" comes first.
			getKeyword("private");
		}
		
		String ruleName = getNonterminal();
		if ( null == ruleName) {
		    gpError("Invalid Characters in Rule Name");
			recover(";");
			return true;		    
		}
		if (0 == ruleName.length()) {
			gpError("Empty rule name in rule definition");
			recover(";");
			return true;
		}
		if (!getLiteral("=")) {
			gpError("equals sign '=' is missing in the rule definition: " + ruleName);
			recover(";");
			return true;
		}
		// The names of the NULL, VOID and GARBAGE special rules can be referenced but not defined.
		if(ruleName.equals(SpecialRuleRef.NULL.getName()) ||
		   ruleName.equals(SpecialRuleRef.VOID.getName()) ||
		   ruleName.equals(SpecialRuleRef.GARBAGE.getName()) ) {
			gpError("Special Rule Name '" + ruleName + "' cannot be used as a Rule Name");
			recover(";");
			return true;
		}
		// The comparison is done after lowercasing, so "XML", "Xml" and "xMl" are all rejected.
		if (ruleName.toLowerCase().equals("xml")) {
			gpError("The Rule Name can't be (('X'|'x') ('M'|'m') ('L'|'l'))");
			recover(";");
			return true;
		}
		RuleExpansion re = null;
		// An exception thrown from inside the expansion has this rule's name attached when it has
		// none, and is then rethrown, which ends the whole parse.
		try {
		    re = getAlternatives();
		}
		catch (GrammarParseException e) {
			if (null == e.ruleName) {
				e.ruleName = ruleName;
			}
			throw e;
		}
	
		if (re == null) {
			gpError("missing or invalid rule expansion in the rule definition: " + ruleName);
			recover(";");
			return true;
		}
		else {
			// On a duplicate the first definition is kept. The rule is stored before the ';' is
			// checked, so a missing terminator does not discard it.
			if (null != _grammar.getRuleDef(ruleName)) {
				gpError("The rule \"" + ruleName + "\" already exists.");
			}
			else {
				_grammar.setRule(ruleName, re, isPublic);
			}
		}
		if (!getLiteral(";")) {
			gpError("rule definitions must be terminated by ;");
			recover(";");
			return true;
		}
		return true;
	}

	RuleExpansion getAlternatives() throws IOException, GrammarParseException {
		return getAlternatives(false);
	}

	/**
	 * Reads '|'-separated sequences into a OneOf. When weighted, weightedItems counts weighted
	 * alternatives so far and re.size() counts all of them. For "/2/ a | b", b has no weight while
	 * weightedItems is 1, so "missing weights" is logged. For "a | /2/ b", weightedItems is 0 but
	 * the size is 1, so the "every item or none" error is logged. weightError allows only one such
	 * message.
	 */
	RuleExpansion getAlternatives(boolean weighted) throws IOException, GrammarParseException {
		OneOf re = new OneOf();
	    float weight;
	    int weightedItems = 0;
	    int weightError = 0;
	    
		do {
			Float w = getWeight();
			if (weighted && 0 == weightError) {
			    if (null == w) {
			        if (0 < weightedItems) {
			            gpError("missing weights");
						weightError = 1;
			        }
			    }
				else {
				    if (weightedItems < re.size()) {
				        gpError("weight must be specified for every item or none at all");
						weightError = 1;
				    }
				}
			}
			Item item = getSequence();
			// A failed sequence discards the alternatives already read. For "a | ;" the empty
			// second sequence makes the whole result null, and getStatement then logs a missing
			// expansion.
			if (item == null) {
				return null;
			}
			if (null != w) {
			    weightedItems++;
			    weight = w.floatValue();
			    // Weights of zero or less are never stored. With weighted set, a zero-weight
			    // alternative is replaced by the VOID special rule; otherwise, and for any
			    // negative weight, an error is logged.
			    if (weight <= 0) {
				    if(weight == 0){
                        if (weighted)
		                    item = itemize(SpecialRuleRef.VOID);
		                else 
		                    gpError("Weights should be greater than 0.0");
		            }
                    else
                    {
                        gpError("Weights should be greater than 0.0");                        
                    }
                                							
                }
				else
				{
				    item.setWeight(weight);
                }
			}
			re.append(item);
		} while (getLiteral("|"));
		// A single alternative is returned without the OneOf wrapper, so "$a" yields an Item
		// rather than a one-element OneOf.
		return (re.size() == 1) ? re.getItems()[0] : re;
	}
	
	/**
	 * Each pass reads one element, trying in order: tag, "!lang", ":literal", "[...]", "(...)",
	 * terminal token, "$<uri>" rule, then "$name" reference. The language and SI-literal forms
	 * modify the previous element instead of adding one. The method returns only when no element
	 * can be read.
	 */
	Item getSequence() throws IOException, GrammarParseException {
		Item item = new Item();
		String si;
		String lang;
		URIRule uriRule;
		// the expansion most recently appended to the sequence
		RuleExpansion prev = null;
		RuleExpansion re = null;
		while(true) {
			re = null;
			if ((si = getTag()) != null) {
				re = new Tag(si);
			}
			else if ((lang = getLang()) != null) {
				// "!lang" applies to the element just before it. It is ignored with a warning in
				// DTMF mode and is an error at the start of a sequence.
				if( null != prev) {
					if (_grammar.isMode("dtmf"))
					{
						gpWarning("The language declaration in DTMF grammar is ignored.");
					}
					else
						prev.setLangId(lang);
				}
				else
					gpError ("misplaced language identifier");
			}
			else if ((si = getSILiteral()) != null) {
				if( null != prev) {
					prev.setSILiteral(si);  
				}
				else
					gpError("misplaced SI Literal");
			}
			else if (getLiteral("[")) {
				RuleExpansion alternatives = getAlternatives();
				if (!getLiteral("]")) {
					gpError("missing end square brackets ']'");
				}
				if (alternatives != null) {
					Item optionalItem = itemize(alternatives);
					optionalItem.setRepeats(0, 1);
					re = optionalItem;
				}
				else {
					re = SpecialRuleRef.NULL;
				}
			}
			else if (getLiteral("(")) {
				re = getAlternatives();
				if (!getLiteral(")")) {
					gpError("missing end parentheses ')'");
				}
				if (re == null) {
					re = SpecialRuleRef.NULL;
				}
			}
			else {
				// The DTMF check is made on the normalized token. "star" and "pound" in any case
				// pass; otherwise "12" fails as not a single symbol and "E" fails as not a tone.
				String token = getTerminal();
				if (null != token) {
					token = Token.normalizeToken(token);
					if (_grammar.isMode("dtmf") &&
						!token.equalsIgnoreCase("star")  &&
						!token.equalsIgnoreCase("pound") )
					{
						if(token.length() != 1) 
							gpError("\"" + token + "\" is not a valid DTMF token." +
									" Sequence of DTMF symbols should be space-separated.");
						else if (!isDTMFTone(token))
							gpError("\"" + token + "\"" + " is not a valid DTMF tone");
					}
					re = new Token(token);
				}
				else if ((uriRule = getURIRule()) != null) {
					re = new URIRuleRef(uriRule.uri, uriRule.mimeType, _grammar);
				}
				else {
					String ruleName = getNonterminal();
					if (null == ruleName) {
						// the sequence ends properly only before a rule terminator
						if (peekRuleTerminator()) {
							return (item.size() == 0) ? null : item;
						}
						return null;
					}
					else if (0 == ruleName.length()) {
						gpError("Empty rule name in rule reference");
					}
					else if(ruleName.equals(SpecialRuleRef.NULL.getName())) {
						re = SpecialRuleRef.NULL;
					}
					else if(ruleName.equals(SpecialRuleRef.VOID.getName())) {
						re = SpecialRuleRef.VOID;
					}
					else if(ruleName.equals(SpecialRuleRef.GARBAGE.getName())) {
						re = SpecialRuleRef.GARBAGE;
					} 
					else {
				        re = new RuleRef(ruleName);
				    }
				}
			}
			if (null != re) {
			    // Each element may be followed by "<...>". For "<2-5 /0.3/>", m is 2, n is 5 and
			    // prob is 0.3. A repeat with both bounds still -1, such as an unparsable "<x>", is
			    // ignored.
			    Repeats repeats = getRepeats();
				if (null != repeats && (repeats.n >= 0 || repeats.m >= 0)) {
		            float prob;
		            if (null != repeats.prob) {
						prob = repeats.prob;
		            } else {
		                // default repeat probability
		                prob = Float.NaN;      
		            }
                    // An element that is already an Item, such as a bracketed optional, is reused,
                    // so the repeat settings are applied to that same object.
                    Item repeatItem = itemize(re);
                    
					try {
                        XMLGrammarParser.setRuleRepeat(repeatItem, repeats.m, repeats.n, prob);
					} catch (IllegalArgumentException ex) {
                        // A rejected repeat is only logged, and the wrapped item is still
                        // appended.
                        gpError(ex.getMessage());
					}
					re = repeatItem;
				}
				item.append(re);
				prev = re;
			}
		}
	}

	/**
	 * These are the characters allowed right after a complete sequence: an alternative bar, a
	 * statement end, a closing bracket or group, and the start of a repeat, among others.
	 */
	boolean peekRuleTerminator() throws IOException {
	    return in(peek(), "|;)<.:-]");
	}

	/**
	 * After '$', characters are kept until a special character or rule terminator appears.
	 * "$city;" yields "city". A name that fails validConstrainedName, or a '$' with nothing kept
	 * (as in "$<"), yields null.
	 */
	String getNonterminal() throws IOException, GrammarParseException {
		skip();
		if (peek("$")) {
			next();
			while(!peekSpecial() && !peekRuleTerminator()) {
				keep();
			}
			if (haveKept()) {
                String name = getKept();
                if( null == name || XMLGrammarParser.validConstrainedName(name)) {
                    return name;
                }
			}
		}
		return null;
	}

	/**
	 * True when c is one of the listed punctuation characters. '>', '-' and '~' are not in the
	 * set.
	 */
	boolean isSpecialChar(char c) {
		return in(c, "$/<|?=(){}[]\";!:*+");
	}

	/**
	 * Returns null when there is no "/.../". If the text is not a number, an error is logged and
	 * null is returned, so the caller treats the alternative as unweighted.
	 */
	Float getWeight() throws IOException, GrammarParseException {
	    String str = getDelimited("/", "/", false);
		Float w = null;
		if (str == null) {
			return null;
		}
		else {
		    try {
		        w = new Float(str);
		        
		        // A weight written only with '0' and '.' (such as 0.000) is accepted
		        // as 0.0. Any other weight that converts to 0.0 is too small and
		        // gets reported.
                if(w.compareTo(new Float(0.0f)) == 0) {
                    // "/0.000/" strips to empty and is accepted as zero. "/1e-50/" converts to 0.0
                    // as a float, but strips to "1e-5", so it is reported as too small.
                    String checkStr = str.replaceAll("[0.]","");
		            if (!checkStr.trim().equals("")) {
		                gpError("Too small weight for system to accept.:/" + str + "/");
	                }
		        }
		    }
			catch (NumberFormatException ex) {
			    gpError("Invalid characters in weights:/" + str + "/");
			}
		}
		return w;
	}
	
	/**
	 * Retrieve the number between the first and the last '/'
	 * of an operator string.
	 * 
	 * Returns null when there are no slashes or the text
	 * between them is not a number.
	 */
	static Float getWeight(String op)
	{
	    // For "5-7 /0.5/", start is 4 and end is 8, so the substring is "0.5".
	    int start = op.indexOf("/");
	    int end = op.lastIndexOf("/");
	    if(-1 == start || -1 == end || start > end) return null;
	    
	    String str = op.substring(start+1, end);
	    Float w = null;
		if (str == null) {
			return null;
		}
		else {
		    try {
		        w = new Float(str);
		    }
			catch (NumberFormatException ex) {
			}
		}
		return w;
	}
	
	
	/**
	 * Retrieve the probability of a repeat operator,
	 * written between slashes, e.g. "5-7 /0.5/".
	 */
	static Float getProb(String op)
	{
	    // It shares getWeight(String), so the same slash rules and null results apply.
	    return getWeight(op);
	}		    

	Repeats getRepeats() throws IOException, GrammarParseException {
		// The text between '<' and '>' is handed to Repeats; null means there was no repeat
		// operator.
		String c = getDelimited("<", ">", true);
		return (c == null) ? null : new Repeats(c);
	}

	String getURI() throws IOException, GrammarParseException {
		return getDelimited("<", ">", false);
	}	

	/**
	 * Get the URI type when specified in the form
	 * 
	 * specifier "~" <"type"> 
	 */
	String getURIType() throws IOException, GrammarParseException {
		// The type is optional and must start with '~' directly after the URI.
		if (next("~"))
			return getDelimited("<", ">", false);
		else
			return null;
	}

	/**
	 * Get a URI rule of the form
	 * 
	 * "$" "<" URI ">" [ "~" <"type"> ] 
	 */
	URIRule getURIRule() throws IOException, GrammarParseException {
		skip();
		// next() consumes only the '$', leaving "<uri>" for getURI.
		if (peek("$<")) {
			next();
			String uri = getURI();
			String type = getURIType();
			return new URIRule(uri, type);
		}
		else
			return null;
	}

	String getTag() throws IOException, GrammarParseException {
	    // The "{!{ ... }!}" form is tried first because its opening also begins with '{'.
	    String tag = getDelimited("{!{", "}!}", true);
		if (null != tag)
		    return tag;
		return getDelimited("{", "}", true); 
	}

	String getLang() throws IOException, GrammarParseException {
		skip();
		// Characters after '!' are kept until peekSpecial reports true. A bare '!' yields null.
		if (peek("!")) {
			next();
			while (!peekSpecial()) {
				keep();
			}
			if (haveKept()) {
				return getKept();
			}
		}
		return null;
	}

	/**
	 * Match an SI literal in the form
	 * 
	 *   ":" ( '...' | "..." )
	 * 
	 * A return value of <code>null</code> indicates that
	 * no SI literal was found.
	 */
	String getSILiteral() throws IOException, GrammarParseException {
		skip();
		if (peek(":")) {
			next();
			String s = null;
            // A colon not followed by a quote is logged and returns null. The colon has already
            // been consumed, so getSequence moves on to the other element kinds.
            if (peek("\"")) {
                s = getDelimited("\"", "\"", false);
            } else if (peek("'")) {
                s = getDelimited("'", "'", false);
            }
            if (null == s) {
                gpError("SI Literals should be enclosed in quotes immediately following the colon");
	        }
	        return s;
		}
		return null;
	}

	/**
	 * Returns its argument when it is already an Item, so changes to the result also change the
	 * input; any other expansion is wrapped in a new Item.
	 */
	static Item itemize(RuleExpansion re) {
		if (null == re) {
			return null;
		}
		Item item;
		if (re instanceof Item) {
			item = (Item) re;
		}
		else {
			item = new Item();
			item.append(re);
		}
		return item;
	}

	/**
	 * Verify that a String is a single valid DTMF tone
	 * 
	 * Valid tones are
	 *  0123456789*#ABCD
	 */
	static boolean isDTMFTone(String tone) {
	    // Only uppercase A–D count, so "a" is rejected.
	    if (tone.length() != 1) {
	        return false;
	    }
	    return in(tone.charAt(0), "0123456789*#ABCD");
	}
	
	/**
	 * "<n>" sets only n, "<m->" sets only m, and "<m-n>" sets both, with -1 meaning absent or
	 * invalid. "<3>" gives n=3 and m=-1, and "<0-1 /0.4/>" gives m=0, n=1 and prob 0.4. Errors go
	 * through the enclosing parser's gpError.
	 */
	private class Repeats {
		int m = -1;
		int n = -1;
		Float prob = null;
		
		Repeats(String op) {
			String s = op.trim();
		    // The count part ends at the first '/', and the probability is read between the first
		    // and last '/'.
		    int cstart = op.indexOf("/");
		    if(-1 != cstart) {
		        s = op.substring(0, cstart).trim();
		        prob = getProb(op);
		    }
			
		    int i = s.indexOf("-");
			if (-1 == i) {
				try {
				    this.n = Integer.parseInt(s);
				}
				catch (NumberFormatException e) {
				    gpError("Invalid repeat value <n>:" + s);
				    n = -1;
				}
			}
			else {
				try {
				    // "<-3>" gives an empty m part, so parseInt fails, m stays -1 and n is never
				    // read.
				    this.m = Integer.parseInt(s.substring(0, i));
				}
				catch (NumberFormatException e) {
				    gpError("Invalid repeat value <m->:" + s);
				    m = -1;
				}
				catch (IndexOutOfBoundsException e) {
    			    m = -1;
    			}
				if (-1 != m) {
				    String nPart = s.substring(i + 1);
				    try {
	                    // An empty n part, as in "<2->", leaves n at -1 for an open upper bound.
	                    if (nPart.length() > 0) {
	                        this.n = Integer.parseInt(nPart);    
	                    }
	                }
				    catch (NumberFormatException e) {
	                    gpError("Invalid repeat value <m-n>:" + s);
	                    n = -1;
				    }
				    catch (IndexOutOfBoundsException e) {
        			    n = -1;
        			}
				}
			}
		}
	}

    /**
     * Holds the URI and optional type returned by getURIRule until getSequence turns them into a
     * URIRuleRef.
     */
    private class URIRule {
		String uri;
		String mimeType;
		
		URIRule(String uri, String type) {
			this.uri = uri;
			this.mimeType = type;		
		}
	}
	
}
