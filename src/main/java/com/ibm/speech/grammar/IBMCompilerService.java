package com.ibm.speech.grammar;

import com.ibm.speech.grammar.bgf.BGFData;
import com.ibm.speech.grammar.bgf.StringPoolException;
import com.ibm.speech.grammar.bgf.Token;
import com.ibm.speech.grammar.srgs.Grammar;
import com.ibm.speech.grammar.srgs.GrammarCollection;
import com.ibm.speech.grammar.srgs.GrammarException;
import com.ibm.speech.grammar.srgs.GrammarParserFactory;
import com.ibm.speech.grammar.srgs.URIRuleRef;
import com.ibm.speech.grammar.srgs.URIRuleResolver;
import com.ibm.speech.grammar.util.DocumentMedia;
import com.ibm.speech.grammar.util.MessageLogger;
import com.ibm.speech.grammar.util.PKGWriter;
import com.ibm.voice.server.common.config.ConfigComponentService;
import com.ibm.voice.server.common.config.ConfigFactory;
import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.channels.GatheringByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;

/**
 * One service holds at most one compiler session. Each load replaces _session, so
 * getGrammarObject, getGrammarProperty and the compile and write methods always act on the most
 * recent load.
 */
public class IBMCompilerService
		implements CompilerService, IBMCompilerServiceProperties, IBMCompilerServiceGrammarProperties {

	private final static String THIS$CLASS = "IBMCompilerService.class";

	final static ITracer tracer=MessageLogger.tracer;
	final static ILogger logger=MessageLogger.logger;
	private Object _clientSession = null;

	private Locale _locale;
	private IBMCompilerSession _session;
	IBMCompilerConfig _config;

	private final static String _version = "1.02";
	private int _index = 0;
	/**
	 * This is only ever incremented, in the constructor; release() does not decrement it. _index
	 * is therefore 1 for the first instance created, 2 for the second, and so on.
	 */
	static int _count = 0; // number of compiler service instances

	/**
	 * Load methods return this one shared array instead of a message list when the grammar is
	 * precompiled. Callers can tell it apart from a message list by identity, since a successful
	 * normal load returns an empty array.
	 */
	public static final String[] PRECOMPILED_GRAMMAR = { "EYE CATCHER - THIS IS A PRECOMPILED GRAMMAR " };



	/**
	 * Default constructor.
	 */
	IBMCompilerService() {
		this(null);
	}



	/**
	 * Constructor with locale parameter.
	 * 
	 * @param locale
	 *            the locale (language) to create compiler service in.
	 */
	IBMCompilerService(Locale locale) {
		if((tracer.isLevel2())) { tracer.entry(_clientSession, THIS$CLASS, "<init>"); }
		// A null locale is resolved to the JVM default once, at construction. Later changes to the
		// default do not affect this instance.
		if (null == locale) {
			_locale = Locale.getDefault();
		} else {
			_locale = locale;
		}
		_session = null; // no session yet
		_config = new IBMCompilerConfig();
		// _index is assigned before the "Created" trace because toString() prints it.
		_index = ++IBMCompilerService._count;
		if (tracer.isLevel1()) {
			tracer.trace(_clientSession, 32L, THIS$CLASS, "<init>", "Created  " + toString());
		}
		if((tracer.isLevel2())) { tracer.exit(_clientSession, THIS$CLASS, "<init>"); }
	}



	/**
	 * Get formatted string representation of compiler service.
	 */
	@Override
	public String toString() {
		return "IBMCompilerService ver: '" + getVersion() + "' (# " + _index + ")";
	}



	/**
	 * Get a String containing the version information.
	 * 
	 * Returns the version string in the form:
	 * <p>
	 * <code>majorVersion.minorVersion [ "." fixId ] </code>
	 * <p>
	 * This method must be defined in each service implementation
	 * 
	 * @return a String containing the version information
	 */
	@Override
	public String getVersion() {
		return _version;
	}



	/**
	 * Get build version. Build time and code version
	 * 
	 * @return build version and time
	 */
	public String getBuildVersion() {
		return Version.version;
	}



	/**
	 * Set service property.
	 */
	@Override
	public void setProperty(String name, String value) throws NullPointerException, IllegalArgumentException {
		if((tracer.isLevel2())) { tracer.entry(_clientSession, THIS$CLASS, "setProperty", name, value); }
		if (null == name) {
			logger.msg(_clientSession, 4L, THIS$CLASS, "setProperty", "CWVGC2001E");
			throw new NullPointerException("Compiler's property name cannot be null");
		}
		if (null == value) {
			logger.msg(_clientSession, 4L, THIS$CLASS, "setProperty", "CWVGC2002E", name);
			throw new NullPointerException("Compiler's property value cannot be null");
		}
		_config.set(name, value);
		if((tracer.isLevel2())) { tracer.exit(_clientSession, THIS$CLASS, "setProperty"); }
	}



	/**
	 * Get service property.
	 * 
	 * @param name
	 *            property name
	 * @return property value, null - if unknown/undefined property
	 */
	@Override
	public String getProperty(String name) {
		if((tracer.isLevel2())) { tracer.entry(_clientSession, THIS$CLASS, "getProperty", name); }
		String result = _config.getString(name);
		if((tracer.isLevel2())) { tracer.exit(_clientSession, THIS$CLASS, "getProperty", result); }
		return result; // null - if property was not defined
	}



	/**
	 * Get all properties enumeration.
	 */
	@Override
	public Enumeration enumProperties() {
		return _config.enumerate();
	}



	/**
	 * Set object property (e.g. for MRCP clients) (implementation for
	 * ClientSession).
	 */
	@Override
	public void setObjProperty(String name, Object value) throws NullPointerException, IllegalArgumentException {
		// The client session is captured before the entry trace, so that trace and every later one
		// are tagged with the new session. A null name fails equals and falls through to the
		// NullPointerException below.
		if(OBJ_CLIENT_SESSION.equals(name)) {
			_clientSession = value;
		}
		if((tracer.isLevel2())) { tracer.entry(_clientSession, THIS$CLASS, "setObjProperty", name, value); }
		if (null == name) {
			logger.msg(_clientSession, 4L, THIS$CLASS, "setObjProperty", "CWVGC2004E");
			throw new NullPointerException("Compiler's Object property name cannot be null");
		}
		_config.setObj(name, value);
		if((tracer.isLevel2())) { tracer.exit(_clientSession, THIS$CLASS, "setObjProperty"); }
	}



	/**
	 * Get service object property (e.g. for MRCP clients).
	 * 
	 * @param name
	 *            property name
	 * @return object property value, null - if unknown/undefined property
	 */
	@Override
	public Object getObjProperty(String name) {
		if((tracer.isLevel2())) { tracer.entry(_clientSession, THIS$CLASS, "getObjProperty", name); }
		Object result = _config.getObj(name);
		if((tracer.isLevel2())) { tracer.exit(_clientSession, THIS$CLASS, "getObjProperty", result); }
		return result; // null - if property was not defined
	}



	/**
	 * Load grammar document.
	 * 
	 * @param name
	 *            unique grammar name (ID)
	 * @param uri
	 *            grammar URI (URL)
	 * @param service
	 *            reference service providing access to the grammar's referenced
	 *            documents.
	 * @return messages array of compiler messages. Empty if loaded
	 *         successfully.
	 */
	@Override
	public String[] loadGrammar(String name, String uri, GrammarDocumentService service)
			throws CompilerServiceException {
		if((tracer.isLevel2())) {
			Object[] args = { name, uri, service };
			tracer.entry(_clientSession, THIS$CLASS, "loadGrammar", args);
		}
		String msgs[] = startSession(name, uri, null, null, service);
		if((tracer.isLevel2())) { tracer.exit(_clientSession, THIS$CLASS, "loadGrammar", msgs); }
		return msgs;
	}



	/**
	 * Load grammar document, specifying a media type.
	 * <p>
	 * The available media types are:
	 * <ul>
	 * <li><em>application/srgs+xml</em> -- srgs grammar in XML representation</li>
	 * <li><em>application/x-srgs+xml</em> -- srgs grammar in XML representation
	 * </li>
	 * <li><em>application/srgs</em> -- srgs grammar in ABNF representation</li>
	 * <li><em>application/x-srgs</em> -- srgs grammar in ABNF representation</li>
	 * <li><em>application/srgs; type=xml</em> -- srgs grammar in XML
	 * representation</li>
	 * <li><em>application/srgs; type=abnf</em> -- srgs grammar in ABNF
	 * representation</li>
	 * </ul>
	 * 
	 * @param name
	 *            unique grammar name (ID)
	 * @param uri
	 *            grammar URI (URL)
	 * @param mediaType
	 *            the mediaType of the given data
	 * @param service
	 *            reference service providing access to the grammar's referenced
	 *            documents.
	 * @return messages array of compiler messages. Empty if loaded
	 *         successfully.
	 */
	public String[] loadGrammar(String name, String uri, String mediaType, GrammarDocumentService service)
			throws CompilerServiceException {
		if((tracer.isLevel2())) {
			Object[] args = { name, uri, mediaType, service };
			tracer.entry(_clientSession, THIS$CLASS, "loadGrammar", args);
		}
		String msgs[] = loadGrammar(name, uri, (Reader) null, mediaType, service);
		if((tracer.isLevel2())) { tracer.exit(_clientSession, THIS$CLASS, "loadGrammar", msgs); }
		return msgs;
	}



	/**
	 * Load grammar document from reader.
	 * 
	 * @param name
	 *            unique grammar name (ID)
	 * @param uri
	 *            grammar URI (URL)
	 * @param service
	 *            reference service providing access to the grammar's referenced
	 *            documents.
	 * @return messages array of compiler messages. Empty if loaded
	 *         successfully.
	 */
	@Override
	public String[] loadGrammar(String name, String uri, Reader reader, GrammarDocumentService service)
			throws CompilerServiceException {
		if((tracer.isLevel2())) {
			Object[] args = { name, uri, reader, service };
			tracer.entry(_clientSession, THIS$CLASS, "loadGrammar", args);
		}
		String msgs[] = startSession(name, uri, reader, null, service);
		if((tracer.isLevel2())) { tracer.exit(_clientSession, THIS$CLASS, "loadGrammar", msgs); }
		return msgs;
	}



	/**
	 * Load grammar document from reader, specifying a media type.
	 * <p>
	 * The available media types are:
	 * <ul>
	 * <li><em>application/srgs+xml</em> -- srgs grammar in XML representation</li>
	 * <li><em>application/x-srgs+xml</em> -- srgs grammar in XML representation
	 * </li>
	 * <li><em>application/srgs</em> -- srgs grammar in ABNF representation</li>
	 * <li><em>application/x-srgs</em> -- srgs grammar in ABNF representation</li>
	 * <li><em>application/srgs; type=xml</em> -- srgs grammar in XML
	 * representation</li>
	 * <li><em>application/srgs; type=abnf</em> -- srgs grammar in ABNF
	 * representation</li>
	 * </ul>
	 * 
	 * @param name
	 *            unique grammar name (ID)
	 * @param uri
	 *            grammar URI (URL)
	 * @param mediaType
	 *            the mediaType of the given data
	 * @param service
	 *            reference service providing access to the grammar's referenced
	 *            documents.
	 * @return messages array of compiler messages. Empty if loaded
	 *         successfully.
	 */
	public String[] loadGrammar(String name, String uri, Reader reader, String mediaType, GrammarDocumentService service)
			throws CompilerServiceException {
		if((tracer.isLevel2())) {
			Object[] args = { name, uri, reader, mediaType, service };
			tracer.entry(_clientSession, THIS$CLASS, "loadGrammar", args);
		}
		// Only overloads that take an explicit media type enforce this. loadGrammar(name, uri,
		// service) passes null through to startSession.
		if ((null == mediaType) || (0 == mediaType.length())) {
			logger.msg(_clientSession, 4L, THIS$CLASS, "loadGrammar", "CWVGC2021E");
			throw new CompilerServiceException(uri, "empty mediaType argument");
		}
		String msgs[] = startSession(name, uri, reader, mediaType, service);
		if((tracer.isLevel2())) { tracer.exit(_clientSession, THIS$CLASS, "loadGrammar", msgs); }
		return msgs;
	}



	/**
	 * Load grammar document from input stream.
	 * 
	 * @param name
	 *            unique grammar name (ID)
	 * @param uri
	 *            grammar URI (URL)
	 * @param input
	 *            where to read grammar text
	 * @param service
	 *            reference service providing access to the grammar's referenced
	 *            documents.
	 * @return messages array of compiler messages. Empty if loaded
	 *         successfully.
	 */
	@Override
	public String[] loadGrammar(String name, String uri, InputStream input, GrammarDocumentService service)
			throws CompilerServiceException {
		if((tracer.isLevel2())) {
			Object[] args = { name, uri, input, service };
			tracer.entry(_clientSession, THIS$CLASS, "loadGrammar", args);
		}
		String msgs[] = null;
		// Detection and the later read share this one buffered stream. Bytes already pulled into
		// this buffer would not be seen by a second wrapper around the raw input.
		BufferedInputStream stream = new BufferedInputStream(input);
		DocumentMedia mt = DocumentMedia.detectStream(stream, null, GrammarParserFactory.gmd);

		if (mt.isPrecompiled()) {
			// The precompiled path never reaches startSession, which is where loadConfigParams is
			// otherwise called, so it is called here first.
			loadConfigParams();
			msgs = startPrecompiledSession(name, uri, stream, mt.mediaType, service);
		} else {
			Reader reader = IBMCompilerSession.stream2Reader(stream, mt);
			String cleanMediaType = mt.mediaType;
			// The reader-plus-mediaType overload throws on a null or empty media type, so a
			// default is substituted when detection finds none.
			if (null == cleanMediaType) {
				cleanMediaType = getDefaultMediaType();
			}
			msgs = loadGrammar(name, uri, reader, cleanMediaType, service);
		}
		if((tracer.isLevel2())) { tracer.exit(_clientSession, THIS$CLASS, "loadGrammar", msgs); }
		return msgs;
	}



	/**
	 * Load grammar document from input stream, and accompanying media type.
	 * <p>
	 * The available media types are:
	 * <ul>
	 * <li><em>application/srgs+xml</em> -- srgs grammar in XML representation</li>
	 * <li><em>application/x-srgs+xml</em> -- srgs grammar in XML representation
	 * </li>
	 * <li><em>application/srgs</em> -- srgs grammar in ABNF representation</li>
	 * <li><em>application/x-srgs</em> -- srgs grammar in ABNF representation</li>
	 * <li><em>application/srgs; type=xml</em> -- srgs grammar in XML
	 * representation</li>
	 * <li><em>application/srgs; type=abnf</em> -- srgs grammar in ABNF
	 * representation</li>
	 * <li><em>application/srgs; type=abnf; charset=utf-8</em> -- srgs grammar in
	 * ABNF representation, UTF-8 charset</li>
	 * </ul>
	 * 
	 * @param name
	 *            unique grammar name (ID)
	 * @param uri
	 *            grammar URI (URL)
	 * @param input
	 *            where to read grammar text
	 * @param service
	 *            reference service providing access to the grammar's referenced
	 *            documents.
	 * @return messages array of compiler messages. Empty if loaded
	 *         successfully.
	 */
	public String[] loadGrammar(String name, String uri, InputStream input, String mediaType,
			GrammarDocumentService service) throws CompilerServiceException {
		if((tracer.isLevel2())) {
			Object[] args = { name, uri, input, mediaType, service };
			tracer.entry(_clientSession, THIS$CLASS, "loadGrammar", args);
		}
		Properties props = new Properties();
		// parseContentType moves parameters such as charset into props and returns the bare media
		// type.
		mediaType = IBMCompilerSession.parseContentType(mediaType, props);
		// This is null when the content type has no charset parameter.
		String charset = props.getProperty("charset");
		String msgs[] = null;
		Reader reader = null;
		BufferedInputStream stream = new BufferedInputStream(input);
		DocumentMedia mt = DocumentMedia.detectStream(stream, mediaType, GrammarParserFactory.gmd);

		if (mt.isPrecompiled()) {
			loadConfigParams();
			msgs = startPrecompiledSession(name, uri, stream, mt.mediaType, service);
		} else {
			// The charset from the content-type argument replaces the detected one, even when it
			// is null.
			mt.charset = charset; // override
			reader = IBMCompilerSession.stream2Reader(stream, mt);
			msgs = loadGrammar(name, uri, reader, mt.mediaType, service);
		}

		if((tracer.isLevel2())) { tracer.exit(_clientSession, THIS$CLASS, "loadGrammar", msgs); }
		return msgs;
	}



	/**
	 * Get grammar object associated with the specified name
	 * 
	 * @param name
	 *            the compiler session ID used build this grammar object.
	 * @return grammar object, null - if object doesn't exist.
	 */
	@Override
	public Object getGrammarObject(String name) {
		if((tracer.isLevel2())) { tracer.entry(_clientSession, THIS$CLASS, "getGrammarObject", name); }
		Object result = null;
		if (_session != null) {
			result = _session.getObject(name);
		}
		if((tracer.isLevel2())) { tracer.exit(_clientSession, THIS$CLASS, "getGrammarObject", result); }
		return result;
	}



	/**
	 * Start compiler session.
	 * 
	 * @param name
	 *            unique grammar name (ID)
	 * @param uri
	 *            grammar URI (URL)
	 * @param reader
	 *            source reader, may be null.
	 * @param mediaType
	 *            the media type of the grammar document.
	 * @param service
	 *            reference service providing access to the grammar's referenced
	 *            documents.
	 * @return messages array of compiler messages
	 */
	String[] startSession(String name, String uri, Reader reader, String mediaType, GrammarDocumentService service)
			throws CompilerServiceException {
		if(tracer.isLevel3()) {
			tracer.trace(_clientSession, 16L, THIS$CLASS, "startSession",
					"Starting session for <" + uri + ">");
		}
		// The WVS server settings are applied before the session is built, so PKG-Mode reflects
		// them at compile time.
		loadConfigParams();

		URIRuleRef uriref = new URIRuleRef(uri, mediaType, null);
		try {
			_session = new IBMCompilerSession(name, uriref.getURIFragment(), service, _config);
			_session.start(reader, mediaType);
			// A precompiled source stops here: no rule is activated and the marker array is
			// returned.
			if (_session.isPreCompiled()) {
				return PRECOMPILED_GRAMMAR;
			}
			String ruleurl = uriref.getNameFragment();
			try {
				// With no rule named in the URI, the default rules are activated, and the
				// configuration decides whether public rules are included. Otherwise only the
				// named rule is activated.
				if (null == ruleurl || ruleurl.length() <= 0) {
					boolean activatePublicRules = _config
							.getBoolean(ACTIVATE_PUBLIC_RULES);
					return _session.activateDefaultRules(activatePublicRules);
				}
				return _session.activateRule(ruleurl);
			} catch (CompilerServiceGrammarException ex) {
				// The error is recorded with the session messages before it is rethrown, so a
				// later writeMessages call includes it.
				_session.addMessages(MessageLogger.ML_FATALERROR, ex);
				throw ex;
			}
		} catch (OutOfMemoryError ex) {
			// Dropping the session lets the partly built grammar be reclaimed. Later calls then
			// report "No grammar loaded". Any other exception leaves the new session in _session.
			_session = null; // release it!
			System.gc();
			if(tracer.isLevel3()) {
				tracer.trace(_clientSession, 16L, THIS$CLASS, "startSession",
						"OOM -> " + ex.getMessage());
			}
			throw new CompilerServiceException(uri, ex.getMessage());
		}
	}



	/**
	 * Start compiler session with a precompiled grammar.
	 * 
	 * @param name
	 *            unique grammar name (ID)
	 * @param uri
	 *            grammar URI (URL)
	 * @param stream
	 *            stream holding the precompiled grammar.
	 * @param mediaType
	 *            the media type of the grammar document.
	 * @param service
	 *            reference service providing access to the grammar's referenced
	 *            documents.
	 * @return messages array of compiler messages
	 */
	String[] startPrecompiledSession(String name, String uri, BufferedInputStream stream, String mediaType,
			GrammarDocumentService service) throws CompilerServiceException {
		if(tracer.isLevel3()) {
			tracer.trace(_clientSession, 16L, THIS$CLASS, "loadPrecompiled",
					"Starting pre-compiled grammar session for <" + uri + ">");
		}

		URIRuleRef uriref = new URIRuleRef(uri, mediaType, null);
		try {
			_session = new IBMCompilerSession(name, uriref.getURIFragment(), service, _config);
			_session.startPrecompiled(stream, mediaType);
			return PRECOMPILED_GRAMMAR;
		} catch (OutOfMemoryError ex) {
			_session = null; // release it!
			System.gc();
			if(tracer.isLevel3()) {
				tracer.trace(_clientSession, 16L, THIS$CLASS, "loadPrecompiled",
						"OOM -> " + ex.getMessage());
			}
			throw new CompilerServiceException(uri, ex.getMessage());
		}
	}



	/**
	 * Get grammar property.
	 * 
	 * @param name
	 *            property name
	 * @return property value, null - if unknown/undefined property
	 */
	@Override
	public String getGrammarProperty(String name) throws CompilerServiceException {
		if((tracer.isLevel2())) { tracer.entry(_clientSession, THIS$CLASS, "getGrammarProperty", name); }
		if (null == _session || null == _session.getGrammar()) {
			logger.msg(_clientSession, 4L, THIS$CLASS, "getGrammarProperty", "CWVGC2031E");
			throw new CompilerServiceException(null, "Invalid state. No grammar loaded.");
		}
		IBMGrammar g = _session.getGrammar();
		String value = null;
		// Names are matched ignoring case, and several have aliases. An unknown name returns null,
		// and a null name throws NullPointerException.
		if (0 == name.compareToIgnoreCase("URI")) { // uri grammar URI
			value = g.getURI();
		} else if ((0 == name.compareToIgnoreCase("base"))
				|| (0 == name.compareToIgnoreCase("baseURI"))) {
			value = g.getBaseURI();
		} else if (0 == name.compareToIgnoreCase("language")) {
			value = g.getLangId(); // language
		} else if (0 == name.compareToIgnoreCase("order")) {
			value = g.getOrderId().toString();
		} else if (0 == name.compareToIgnoreCase("mode")) { // mode (voice, dtmf)
			// A grammar without a mode reports the configured Default-Mode, the same fallback
			// isGrammarMode uses.
			value = g.getMode();
			if (null == value) {
				value = _config.getString(DEFAULT_MODE);
			}
		} else if ((0 == name.compareToIgnoreCase("tag-format"))
				|| (0 == name.compareToIgnoreCase("tagFormat"))) {
			value = g.getTagFormat(); // tag-format:
		} else if (0 == name.compareToIgnoreCase("root")) { // root (rule
																// name)
			value = g.getRoot();
		} else if ((0 == name.compareToIgnoreCase("Rule")) || (0 == name.compareToIgnoreCase("Rulename"))) { // rule
																												// name
			value = _session.getRuleName();
		} else if ((0 == name.compareToIgnoreCase("mediaType")) || (0 == name.compareToIgnoreCase("Media Type"))) { // media
																														// type
			value = _session.getMediaType();
		}
		if((tracer.isLevel2())) { tracer.exit(_clientSession, THIS$CLASS, "getGrammarProperty", value); }
		return value;
	}



	/**
	 * Compile grammar for the specified rule (top, if not specified), and write
	 * the compacted data to the specified output stream.
	 * <p>
	 * 
	 * @param ruleurl
	 *            URL of rule to compile. May be null -- default rule is assumed.
	 * @param out
	 *            output stream to write to.
	 * @exception CompilerServiceException
	 *                couldn't compile or convert or write properly.
	 */
	@Override
	public void compileRule(String ruleurl, OutputStream out) throws CompilerServiceException {
		if((tracer.isLevel2())) { tracer.entry(_clientSession, THIS$CLASS, "compileRule", ruleurl, out); }
		int stackLimit = _config.getInt(STACK_LIMIT);
		if (null == _session || null == _session.getGrammar()) {
			logger.msg(_clientSession, 4L, THIS$CLASS, "compileRule", "CWVGC2031E");
			throw new CompilerServiceException(null, "Invalid state. No grammar loaded.");
		}
		if (_session.isPreCompiled()) {
			logger.msg(_clientSession, 4L, THIS$CLASS, "compileRule", "CWVGC2040E");
			throw new CompilerServiceException(null, "Illegal call. Cannot compile a pre-compiled grammar.");
		}
		IBMGrammar g = _session.getGrammar();

		// DTMF grammars skip the locale, TaskId and SPCH_ROOT checks entirely.
		if (isGrammarMode(g, "dtmf")) {
			compileDTMF(ruleurl, out);
			if((tracer.isLevel2())) { tracer.exit(_clientSession, THIS$CLASS, "compileRule"); }
			return;
		}

		Locale locale = getCompilationLocale(g);
		if (null == locale) {
			logger.msg(_clientSession, 4L, THIS$CLASS, "compileRule", "CWVGC2032E");
			throw new CompilerServiceException(null, "Language not specifed for voice grammar");
		}
		if (locale.getLanguage().length() == 0) {
			logger.msg(_clientSession, 4L, THIS$CLASS, "compileRule", "CWVGC2034E", locale);
			throw new CompilerServiceException(null,
					"Missing language code on voice grammar language: '" + locale.toString() + "'");
		}
		// A missing country is only traced. "en" compiles as the locale en with an empty country.
		if (locale.getCountry().length() == 0) {
			if (tracer.isLevel3()) {
				tracer.trace(_clientSession, 16L, THIS$CLASS, "compileRule", "Missing country code on voice grammar language: '" + locale.toString() + "'");
			}
		}

		// TaskId is required to build a package. An empty value is rejected the same way as an
		// absent one.
		String taskId = _config.getString(TASK_ID, "");
		if (null == taskId || taskId.length() == 0) {
			logger.msg(_clientSession, 4L, THIS$CLASS, "compileRule", "CWVGC2035E", "IBMCompilerService.TaskId");
			throw new CompilerServiceException(null, "IBMCompilerService.TaskId property must be set to build package.");
		}

		String speechRoot = _config.getString(SPCH_ROOT, "");
		// In case someone use the earlier name for the property
		if (null == speechRoot || speechRoot.length() == 0) {
			speechRoot = _config.getString(SPCH_RO, "");
			if (null == speechRoot || speechRoot.length() == 0) {
				logger.msg(_clientSession, 4L, THIS$CLASS, "compileRule", "CWVGC2035E", "IBMCompilerService.SPCH_ROOT");
				throw new CompilerServiceException(null, "IBMCompilerService.SPCH_ROOT property must be set to build package.");
			}

		}

		// The default is "stack", but loadConfigParams may already have set this to "leafgraph" or
		// "stack" during the load.
		String pkgMode = _config.getString(PKG_MODE, VALUE_PKG_MODE_STACK);

		String name = _session.getURI();
		String rulename = ruleurl;
		if (null == rulename || 0 == rulename.length()) {
			rulename = _session.getRuleName();
		}
		if (tracer.isLevel3()) {
			tracer.trace(_clientSession, 16L, THIS$CLASS, "compileRule",
					"Compiling rule <" + name + "> => [" + rulename + "] for [locale:" + locale + "]");
		}

		BGFData d = null;
		int compileFlags = getCompilingFlags();
		int decoderFlags = getDecodingFlags();
		try {
			d = toBGFData(ruleurl, compileFlags, decoderFlags, locale);
		} catch (GrammarException e) {
			if(tracer.isLevel1()) {
				tracer.exception(_clientSession, THIS$CLASS, "compileRule", e);
			}
			logger.exception(_clientSession, 4L, THIS$CLASS, "compileRule", e);
			logger.msg(_clientSession, 4L, THIS$CLASS, "compileRule", "CWVGC2036E", e.ruleName, "voice");
			// The rule name comes from the GrammarException, not from ruleurl, so the error points
			// at the rule that failed.
			throw new CompilerServiceGrammarException(name, e.ruleName, 0, 0, "Invalid Rule in grammar");
		}
		if (null == d) {
			logger.msg(_clientSession, 4L, THIS$CLASS, "compileRule", "CWVGC2037E", ruleurl);
			throw new CompilerServiceGrammarException(name, ruleurl, 0, 0, "Unable to build BGF Data");
		}
		if (tracer.isLevel3()) {
			tracer.trace(_clientSession, 16L, THIS$CLASS, "compileRule", "converted to BGF Tokens <" + name + ">");
		}

		String messages = null;
		byte[] bytes = null;
		String msgType = _config.getString(SAVE_GRAMMAR_PKG, VALUE_GRAMMAR_FORMAT_STANDARD);

		// Only with "all" are the parser messages embedded in the package. Otherwise bytes stays
		// null.
		if (msgType.equals("all")) {
			StringWriter errorsAndWarnings = new StringWriter();
			PrintWriter errorsAndWarningsWriter = new PrintWriter(errorsAndWarnings);
			_session.writeMessages(errorsAndWarningsWriter);

			try {
				messages = errorsAndWarnings.toString();
				bytes = messages.getBytes("UTF8");
			} catch (UnsupportedEncodingException ex) {
				logger.exception(_clientSession, 2L, THIS$CLASS, "compileRule", ex);
				// This is a fallback to the platform default charset if UTF8 is unavailable.
				bytes = messages.getBytes();
			}
			if (tracer.isLevel3()) {
				tracer.trace(_clientSession, 16L, THIS$CLASS, "compileRule",
						"Parser messages: " + bytes.length + " bytes");
			}
		}

		try {
			if (tracer.isLevel3()) {
				tracer.trace(_clientSession, 16L, THIS$CLASS, "compileRule", "Creating VgCompiler");
			}
			Compiler compiler = VgCompiler.make();
			if (compiler instanceof VgCompiler) {
				((VgCompiler) compiler).setClientSession(_clientSession);
			}
			BGFData.trio bgfData = d.getData();

			if (tracer.isLevel3()) {
				StringWriter message = new StringWriter();
				bgfData.dbg(message);
				tracer.trace(_clientSession, 16L, THIS$CLASS, "compileRule", "<" + name + "> [bgf]: " + message.toString());
			}

			WritableByteChannel os = null;
			// A FileOutputStream is written through its own channel, and any other stream is
			// wrapped. Neither the stream nor the channel is closed here; the caller keeps
			// ownership of out.
			if (out instanceof FileOutputStream) {
				os = ((FileOutputStream) out).getChannel();

				if (tracer.isLevel3()) {
					tracer.trace(_clientSession, 16L, THIS$CLASS, "compileRule", "Writing PKG to FileChannel:", os);
				}
			} else {
				os = Channels.newChannel(out);
			}
			if (tracer.isLevel3()) {
				tracer.trace(_clientSession, 16L, THIS$CLASS, "compileRule", "Building PKG [format:" + msgType + "]");
			}
			int retPckgError = compiler.packageNIO(bgfData, compileFlags, taskId, speechRoot, pkgMode, os,
				bytes, stackLimit);
			// A nonzero return code becomes an exception here. Native messages are recorded on the
			// session even on success.
			handleCompilerErrors(name, locale, retPckgError, compiler.getMessages());
		} catch (IOException ex) {
			if(tracer.isLevel1()) {
				tracer.exception(_clientSession, THIS$CLASS, "compileRule", ex);
			}
			logger.exception(_clientSession, 4L, THIS$CLASS, "compileRule", ex);
			throw new CompilerServiceIOException(name, ex.getMessage());
		} catch (StringPoolException ex) {
			if(tracer.isLevel1()) {
				tracer.exception(_clientSession, THIS$CLASS, "compileRule", ex);
			}
			logger.exception(_clientSession, 4L, THIS$CLASS, "compileRule", ex);
			throw new CompilerServiceIOException(name, ex.getMessage());
		}
		if((tracer.isLevel2())) { tracer.exit(_clientSession, THIS$CLASS, "compileRule"); }
	}



	/**
	 * Set the package mode from the server configuration when running in the
	 * WVS environment.
	 */
	private void loadConfigParams() {
		if((tracer.isLevel2())) { tracer.entry(_clientSession, THIS$CLASS, "loadConfigParams"); }
		// GC-ENV defaults to WVS. Any other value leaves PKG-Mode exactly as configured.
		String runEnvironment = _config.getString(GC_ENV, VALUE_GC_ENV_WVS);
		if (tracer.isLevel3()) {
			tracer.trace(_clientSession, 16L, THIS$CLASS, "loadConfigParams", "IBMCompilerService.GC-ENV" + " = " + runEnvironment);
		}

		if (0 == runEnvironment.compareToIgnoreCase("WVS")) {
			try {
				ConfigComponentService appServService = ConfigFactory.getConfigComponent();
				String viterbiOn = appServService.get("com.ibm.voice.server.gc.viterbi");
				if (tracer.isLevel3()) {
					tracer.trace(_clientSession, 16L, THIS$CLASS, "loadConfigParams",
							"com.ibm.voice.server.gc.viterbi = " + viterbiOn);
				}
				// A viterbi value of "true", in any case, selects "leafgraph". Any other value
				// selects "stack". An absent key leaves PKG-Mode unchanged.
				if (null != viterbiOn) {
					if (0 == viterbiOn.compareToIgnoreCase("true")) {
						_config.set(PKG_MODE, VALUE_PKG_MODE_LEAFGRAPH);
						// The options value is read only so that it can be traced; it is not
						// applied.
						String options = appServService.get("com.ibm.voice.server.gc.options");
						if (tracer.isLevel3()) {
							tracer.trace(_clientSession, 16L, THIS$CLASS, "loadConfigParams",
									"com.ibm.voice.server.gc.options = " + options);
						}
					} else {
						try {
							_config.set(PKG_MODE, VALUE_PKG_MODE_STACK);
							} catch (IllegalArgumentException e) {
							if (tracer.isLevel1()) {
								tracer.exception(_clientSession, THIS$CLASS, "loadConfigParams", e);
							}
							logger.exception(_clientSession, 4L, THIS$CLASS, "loadConfigParams", e);
						}
					}
				} else {
					if(tracer.isLevel3()) {
						tracer.trace(_clientSession, 16L, THIS$CLASS, "loadConfigParams",
								"ConfigParam 'com.ibm.voice.server.gc.viterbi' not found");
					}
				}
			} catch (Exception e) {
				if (tracer.isLevel1()) {
					tracer.exception(_clientSession, THIS$CLASS, "loadConfigParams", e);
				}
				logger.exception(_clientSession, 4L, THIS$CLASS, "loadConfigParams", e);
			}
		} else {
			if(tracer.isLevel3()) {
				tracer.trace(_clientSession, 16L, THIS$CLASS, "loadConfigParams",
						"Running in " + runEnvironment + " environment. Defaulting to "
								+ _config.getString(PKG_MODE, VALUE_PKG_MODE_STACK));
			}
		}
	}



	/**
	 * Turn the native compiler's return code and messages into an exception,
	 * or record them as warnings on success.
	 * 
	 * @param name
	 *            grammar URI
	 * @param locale
	 *            compilation locale
	 * @param code
	 *            native return code, 0 on success
	 * @param messages
	 *            native messages, may be null
	 * @throws CompilerServiceException
	 */
	private void handleCompilerErrors(String name, Locale locale, int code, String[] messages)
			throws CompilerServiceException {
		if((tracer.isLevel2())) { tracer.entry(_clientSession, THIS$CLASS, "handleCompilerErrors", new Integer(code), messages); }

		String msg = null;

		// Each message is followed by a newline. For example, {"a", "b"} becomes "a\nb\n" and is
		// recorded as a warning.
		if (null != messages) {
			StringBuffer sm = new StringBuffer();
			for (int i = 0; i < messages.length; i++) {
				sm.append(messages[i] + "\n");
			}
			msg = sm.toString();
			_session.addMessages(MessageLogger.ML_WARNING, msg);
		}
		if (CommDefs.VgOK == code) {
			if (tracer.isLevel3()) {
				tracer.trace(_clientSession, 16L, THIS$CLASS, "handleCompilerErrors", "No Errors. Successfully wrote binary data");
			}
			// On success, messages are still logged as a warning.
			if (null != msg) {
				if (tracer.isLevel3()) {
					tracer.trace(_clientSession, 16L, THIS$CLASS, "handleCompilerErrors", "Warning Messages from native code:", msg);
				}
				logger.msg(_clientSession, 2L, THIS$CLASS, "handleCompilerErrors", "CWVGC4000W", msg);
			}
			if((tracer.isLevel2())) { tracer.exit(_clientSession, THIS$CLASS, "handleCompilerErrors"); }
			return;
		} else if (CommDefs.VgNotSupported == code) {
			String m = "Language: '" + locale.toString() + "' not supported";
			if (tracer.isLevel3()) {
				tracer.trace(_clientSession, 16L, THIS$CLASS, "handleCompilerErrors", m);
			}
			throw new CompilerServiceUnsupportedLanguageException(name, locale.toString(), m);
		} else if (CommDefs.VgIllegalRecursion == code) {
			// For illegal recursion and an undefined rule, the first native message is taken as the rule name, or "" when
			// there are none.
			String rn = "";
			if (null != messages && messages.length > 0) {
				rn = messages[0];
			}
			String m = "Illegal recursion: '" + rn + "'";
			if (tracer.isLevel3()) {
				tracer.trace(_clientSession, 16L, THIS$CLASS, "handleCompilerErrors", m);
			}
			throw new CompilerServiceGrammarException(name, rn, 0, 0, m);
		} else if (CommDefs.VgNotDefinedNT == code) {
			String rn = "";
			if (null != messages && messages.length > 0) {
				rn = messages[0];
			}
			String m = "Rule: '" + rn + "' not defined";
			if (tracer.isLevel3()) {
				tracer.trace(_clientSession, 16L, THIS$CLASS, "handleCompilerErrors", m);
			}
			throw new CompilerServiceGrammarException(name, rn, 0, 0, m);
		} else if (CommDefs.VgFailOnMissingBSF == code) {
			String m = "Baseforms missing for some words in the grammar";
			if (tracer.isLevel3()) {
				tracer.trace(_clientSession, 16L, THIS$CLASS, "handleCompilerErrors", m);
			}
			throw new CompilerServiceGrammarException(name, null, 0, 0, m);
		} else if (CommDefs.VgStackOverflowError == code) {
			logger.msg(_clientSession, 4L, THIS$CLASS, "handleCompilerErrors", "CWVGC2041E");
			throw new CompilerServiceException(name, "Stack overflow when compiling grammar (rule too long?)");
		} else {
			// Any unlisted nonzero code throws, carrying the joined messages when there are any.
			if (null != msg) {
				logger.msg(_clientSession, 4L, THIS$CLASS, "handleCompilerErrors", "CWVGC2038E", msg);
				throw new CompilerServiceException(name, msg);
			} else {
				logger.msg(_clientSession, 4L, THIS$CLASS, "handleCompilerErrors", "CWVGC2039E");
				throw new CompilerServiceException(name, "System Error in compilation/packaging");
			}
		}
	}



	/**
	 * Compile the specified rule, and write the collection to the specified output
	 * stream.
	 * 
	 * @param ruleurl
	 *            URL of rule to compile. May be null - default rule is assumed.
	 * @param out
	 *            output stream to write to.
	 * @exception CompilerServiceException
	 *                couldn't compile or convert or write properly.
	 */
	@Override
	public void compileFSG(String ruleurl, OutputStream out) throws CompilerServiceException {
		if((tracer.isLevel2())) { tracer.entry(_clientSession, THIS$CLASS, "compileFSG", ruleurl, out); }
		// The FSG path follows compileRule's checks, except that TaskId and SPCH_ROOT are not
		// required here.
		int stackLimit = _config.getInt(STACK_LIMIT);
		if (null == _session || null == _session.getGrammar()) {
			logger.msg(_clientSession, 4L, THIS$CLASS, "compileFSG", "CWVGC2031E");
			throw new CompilerServiceException(null, "Invalid state. No grammar loaded.");
		}
		if (_session.isPreCompiled()) {
			logger.msg(_clientSession, 4L, THIS$CLASS, "compileFSG", "CWVGC2040E");
			throw new CompilerServiceException(null, "Illegal call. Cannot compile a pre-compiled grammar.");
		}
		IBMGrammar g = _session.getGrammar();

		if (isGrammarMode(g, "dtmf")) {
			compileDTMF(ruleurl, out);
			if((tracer.isLevel2())) { tracer.exit(_clientSession, THIS$CLASS, "compileFSG"); }
			return;
		}

		Locale locale = getCompilationLocale(g);
		if (null == locale) {
			logger.msg(_clientSession, 4L, THIS$CLASS, "compileFSG", "CWVGC2032E");
			throw new CompilerServiceException(null, "Language not specifed for voice grammar");
		}
		if (locale.getLanguage().length() == 0) {
			logger.msg(_clientSession, 4L, THIS$CLASS, "compileFSG", "CWVGC2034E", locale);
			throw new CompilerServiceException(null,
					"Missing language code on voice grammar language: '" + locale.toString() + "'");
		}
		if (locale.getCountry().length() == 0) {
			if (tracer.isLevel3()) {
				tracer.trace(_clientSession, 16L, THIS$CLASS, "compileFSG", "Missing country code on voice grammar language: '" + locale.toString() + "'");
			}
		}
		String name = _session.getURI();
		String rulename = ruleurl;
		if (null == rulename || 0 == rulename.length()) {
			rulename = _session.getRuleName();
		}
		if (tracer.isLevel3()) {
			tracer.trace(_clientSession, 16L, THIS$CLASS, "compileFSG",
					"Compiling rule <" + name + "> => [" + rulename + "] for [locale:" + locale + "]");
		}

		BGFData d = null;
		int compileFlags = getCompilingFlags();
		int decoderFlags = getDecodingFlags();
		try {
			d = toBGFData(ruleurl, compileFlags, decoderFlags, locale);
		} catch (GrammarException e) {
			if (tracer.isLevel1()) {
				tracer.exception(_clientSession, THIS$CLASS, "compileFSG", e);
			}
			logger.exception(_clientSession, 4L, THIS$CLASS, "compileFSG", e);
			logger.msg(_clientSession, 4L, THIS$CLASS, "compileFSG", "CWVGC2036E", e.ruleName, "voice");
			throw new CompilerServiceGrammarException(name, e.ruleName, 0, 0, "Invalid Rule in grammar");
		}
        if (null == d)
        {
			logger.msg(_clientSession, 4L, THIS$CLASS, "compileFSG", "CWVGC2037E", ruleurl);
            throw new CompilerServiceGrammarException(name,ruleurl,0,0,"Unable to build BGF Data");
        }
        if (tracer.isLevel3())
        {
            tracer.trace(_clientSession,16L,THIS$CLASS,"compileFSG","converted to BGF Tokens <"+name+">");
        }

        try
        {
            if (tracer.isLevel3())
            {
                tracer.trace(_clientSession,16L,THIS$CLASS,"compileFSG","Creating VgCompiler");
            }
            Compiler compiler = VgCompiler.make();
            if (compiler instanceof VgCompiler)
            {
                ((VgCompiler)compiler).setClientSession(_clientSession);
            }
            BGFData.trio bgfData = d.getData();

            if (tracer.isLevel3())
            {
                StringWriter message = new StringWriter();
                bgfData.dbg(message);
                tracer.trace(_clientSession,16L,THIS$CLASS,"compileFSG","<"+name+"> [bgf]: "+message.toString());
            }

			WritableByteChannel os = null;
            if (out instanceof FileOutputStream)
            {
                os = ((FileOutputStream)out).getChannel();

                if (tracer.isLevel3())
                {
			        tracer.trace(_clientSession,16L,THIS$CLASS,"compileFSG","Writing FSG to FileChannel:", os);
                }
            }
            else
            {
			    os = Channels.newChannel(out);
            }

            if (tracer.isLevel3())
            {
                tracer.trace(_clientSession,16L,THIS$CLASS,"compileFSG","Building FSG");
            }
            // The FSG output takes no TaskId, SPCH_ROOT or PKG-Mode, unlike packageNIO in
            // compileRule.
            int retPckgError = compiler.compileNIO(bgfData,compileFlags,os,stackLimit);
            handleCompilerErrors(name,locale,retPckgError,compiler.getMessages());
        }
        catch(IOException ex)
        {
			if (tracer.isLevel1()) {
				tracer.exception(_clientSession, THIS$CLASS, "compileFSG", ex);
			}
			logger.exception(_clientSession, 4L, THIS$CLASS, "compileFSG", ex);
			throw new CompilerServiceIOException(name, ex.getMessage());
        }
        catch (StringPoolException ex)
		{
			if (tracer.isLevel1()) {
				tracer.exception(_clientSession, THIS$CLASS, "compileFSG", ex);
			}
			logger.exception(_clientSession, 4L, THIS$CLASS, "compileFSG", ex);
			throw new CompilerServiceIOException(name, ex.getMessage());
        }

        if ((tracer.isLevel2())) { tracer.exit(_clientSession, THIS$CLASS, "compileFSG"); }
    }



	/**
	 * Compile DTMF rule.
	 * <p>
	 * 
	 * @param rulename
	 *            name rule to compile. May be null -- default rule is assumed.
	 * @param out
	 *            output stream to write to.
	 * @exception CompilerServiceException
	 *                couldn't compile or convert or write properly.
	 */
	public void compileDTMF(String rulename, OutputStream out) throws CompilerServiceException {
		if((tracer.isLevel2())) { tracer.entry(_clientSession, THIS$CLASS, "compileDTMF", rulename, out); }
		// This is checked again here because compileDTMF is public and can be called directly, not
		// only through compileRule or compileFSG.
		if (null == _session || null == _session.getGrammar()) {
			logger.msg(_clientSession, 4L, THIS$CLASS, "compileDTMF", "CWVGC2031E");
			throw new CompilerServiceException(null, "Invalid state. No grammar loaded.");
		}
		if (_session.isPreCompiled()) {
			logger.msg(_clientSession, 4L, THIS$CLASS, "compileDTMF", "CWVGC2040E");
			throw new CompilerServiceException(null, "Illegal call. Cannot compile a pre-compiled grammar.");
		}
		IBMGrammar g = _session.getGrammar();

		String name = _session.getURI();
		String ruleName = rulename;
		if (null == ruleName || 0 == ruleName.length()) {
			ruleName = _session.getRuleName();
		}
		if (tracer.isLevel3()) {
			tracer.trace(_clientSession, 16L, THIS$CLASS, "compileDTMF", "Compiling DTMF rule <" + name + "> => [" + ruleName + "]");
		}

		BGFData d = null;
		int compileFlags = getCompilingFlags();
		int decoderFlags = getDecodingFlags();
		try {
			// DTMF data is always built with a null locale.
			d = toBGFData(rulename, compileFlags, decoderFlags, null);
		} catch (GrammarException e) {
			if (tracer.isLevel1()) {
				tracer.exception(_clientSession, THIS$CLASS, "compileDTMF", e);
			}
			logger.exception(_clientSession, 4L, THIS$CLASS, "compileDTMF", e);
			logger.msg(_clientSession, 4L, THIS$CLASS, "compileDTMF", "CWVGC2036E", e.ruleName, "dtmf");
			throw new CompilerServiceGrammarException(name, e.ruleName, 0, 0, "Invalid Rule in DTMF grammar");
		}
		if (null == d) {
			logger.msg(_clientSession, 4L, THIS$CLASS, "compileDTMF", "CWVGC2037E", rulename);
			throw new CompilerServiceGrammarException(name, rulename, 0, 0, "Unable to build BGF Data for DTMF grammar");
		}
		if (tracer.isLevel3()) {
			tracer.trace(_clientSession, 16L, THIS$CLASS, "compileDTMF", "converted to BGF Tokens <" + name + ">");
		}

		try {
			if (tracer.isLevel3()) {
				tracer.trace(_clientSession, 16L, THIS$CLASS, "compileDTMF", "Writing BGF");
			}
			BGFData.trio bgfData = d.getData();

			if (tracer.isLevel3()) {
				StringWriter message = new StringWriter();
				bgfData.dbg(message);
				tracer.trace(_clientSession, 16L, THIS$CLASS, "compileDTMF", "<" + name + "> [bgf]: " + message.toString());
			}

			ByteBuffer[] pkgBuffers = null;
			// Each int array goes into a direct buffer of length * 4 bytes in native byte order. A
			// 20-int header becomes 80 bytes.
			ByteBuffer hb = ByteBuffer.allocateDirect(bgfData.header.length * 4).order(ByteOrder.nativeOrder());
			hb.asIntBuffer().put(bgfData.header);
			// Only the first tokens.length - header[NLEXEMES] * 2 ints are written. For example, 100
			// tokens with 5 lexemes gives 90 ints, which is a 360-byte buffer.
			ByteBuffer tb = ByteBuffer.allocateDirect((bgfData.tokens.length - bgfData.header[BGFData.trio.NLEXEMES] * 2) * 4)
					.order(ByteOrder.nativeOrder());
			tb.asIntBuffer().put(bgfData.tokens, 0, bgfData.tokens.length - bgfData.header[BGFData.trio.NLEXEMES] * 2);

			ByteBuffer sob = ByteBuffer.allocateDirect(bgfData.SpellOffset_len * 4).order(ByteOrder.nativeOrder());
			sob.asIntBuffer().put(bgfData.SpellingOffsets);
			ByteBuffer sb = ByteBuffer.allocateDirect(bgfData.Rules2_len * 4).order(ByteOrder.nativeOrder());
			sb.asIntBuffer().put(bgfData.Rules2);

			ByteBuffer rb;
			if (bgfData.RulesTmp_len > 0) {
				rb = ByteBuffer.allocateDirect(bgfData.RulesTmp_len * 4).order(ByteOrder.nativeOrder());
				rb.asIntBuffer().put(bgfData.RulesTmp);
			} else {
				rb = null;
			}

			ByteBuffer srb = ByteBuffer.allocateDirect(bgfData.startRule_len * 4).order(ByteOrder.nativeOrder());
			srb.asIntBuffer().put(bgfData.startRule);

			ByteBuffer spb = ByteBuffer.wrap(bgfData.pool);

			if (null != rb) {
				// The order of this array sets the byte layout of the written entry: header,
				// tokens, pool, spelling offsets, Rules2, optional RulesTmp, start rule. RulesTmp
				// is left out entirely when its length is 0, rather than written as an empty
				// block.
				pkgBuffers = new ByteBuffer[] { hb, tb, spb, sob, sb, rb, srb, };
			} else {
				pkgBuffers = new ByteBuffer[] { hb, tb, spb, sob, sb, srb, };
			}
			WritableByteChannel os = null;
            if (out instanceof FileOutputStream)
            {
                os = ((FileOutputStream)out).getChannel();

                if (tracer.isLevel3())
                {
			        tracer.trace(_clientSession,16L,THIS$CLASS,"compileDTMF","Writing DTMF PKG to FileChannel:", os);
                }
            }
            else
            {
			    os = Channels.newChannel(out);
            }

            // The DTMF output goes into a package entry named "bgf". writeMessages uses an entry
            // named "msg".
            PKGWriter pkgWriter = new PKGWriter(os);
            pkgWriter.addFile("bgf", pkgBuffers);
            pkgWriter.write();
        } catch (IOException ex) {
            if (tracer.isLevel1()) {
                tracer.exception(_clientSession,THIS$CLASS,"compileDTMF",ex);
            }
            logger.exception(_clientSession, 4L, THIS$CLASS, "compileDTMF", ex);
            throw new CompilerServiceIOException(name, ex.getMessage());
        } catch (StringPoolException ex) {
			if(tracer.isLevel1()) {
				tracer.exception(_clientSession, THIS$CLASS, "compileDTMF", ex);
			}
			logger.exception(_clientSession, 4L, THIS$CLASS, "compileDTMF", ex);
			throw new CompilerServiceIOException(name, ex.getMessage());
		}
		if (tracer.isLevel2()) {
			tracer.exit(_clientSession, THIS$CLASS, "compileDTMF");
		}
	}



	/**
	 * Write parser messages.
	 * 
	 * @param out
	 *            where to write.
	 */
	@Override
	public void writeMessages(OutputStream out) throws IOException {
		if((tracer.isLevel2())) { tracer.entry(_clientSession, THIS$CLASS, "writeMessages", out); }
		if (null == _session) {
			logger.msg(_clientSession, 4L, THIS$CLASS, "writeMessages", "CWVGC2031E");
			throw new IOException("Invalid state. No grammar loaded.");
		}

		byte[] bytes;
		StringWriter sWriter = new StringWriter();
		PrintWriter pWriter = new PrintWriter(sWriter);
		_session.writeMessages(pWriter);
		try {
			String smessages = sWriter.toString();
			bytes = smessages.getBytes("UTF8");
		} catch (UnsupportedEncodingException ex) {
			logger.exception(_clientSession, 2L, THIS$CLASS, "writeMessages", ex);
			bytes = sWriter.toString().getBytes();
		}
		if (tracer.isLevel3()) {
			tracer.trace(_clientSession, 16L, THIS$CLASS, "writeMessages",
					"Writing [" + bytes.length + "] bytes of messages to MSG PKG");
		}
		// Messages are written as UTF-8 bytes when available, in a single "msg" package entry.
		ByteBuffer msgBuffer = ByteBuffer.wrap(bytes);
		WritableByteChannel os = null;
        if (out instanceof FileOutputStream)
        {
            os = ((FileOutputStream)out).getChannel();

            if (tracer.isLevel3())
            {
			    tracer.trace(_clientSession,16L,THIS$CLASS,"writeMessages","Writing MSG PKG to FileChannel:", os);
            }
        }
        else
        {
			os = Channels.newChannel(out);
        }

		PKGWriter pkgWriter = new PKGWriter(os);
		pkgWriter.addFile("msg", msgBuffer);
		pkgWriter.write();
		if((tracer.isLevel2())) { tracer.exit(_clientSession, THIS$CLASS, "writeMessages"); }
	}



	/**
	 * Release all resources associated with this compiler service.
	 */
	void release() {
		// This only traces. The session and its grammar are not cleared.
		if((tracer.isLevel2())) { tracer.entry(_clientSession, THIS$CLASS, "release"); }
		if (tracer.isLevel1()) {
			tracer.trace(_clientSession, 64L, THIS$CLASS, "release", "Released " + toString());
		}
		if((tracer.isLevel2())) { tracer.exit(_clientSession, THIS$CLASS, "release"); }
	}



	/**
	 * Get default, or fall-back media type.
	 * 
	 * @return media type.
	 */
	static String getDefaultMediaType() {
		// The system property is read on every call, so changing it affects later loads. The
		// fallback is application/srgs, the ABNF form.
		String mt = System.getProperty("com.ibm.speech.grammar.defaultMediaType");
		if (null == mt) {
			mt = "application/srgs";
		}
		return mt;
	}



	/**
	 * Convert speech grammar to BG format.
	 */
	private BGFData toBGFData(String ruleurl, int compileFlags, int decoderFlags, Locale locale)
			throws GrammarException {

		// null is returned when there is no grammar or it is precompiled. Callers turn null into
		// an "Unable to build BGF Data" error.
		if (null == _session || null == _session.getGrammar()) {
			return null;
		}

		if (_session.isPreCompiled()) {
			return null;
		}
		IBMGrammar g = _session.getGrammar();
		GrammarCollection grammars = _session.getGrammars();

		// An empty or null rule means the session's current rule name.
		if (null == ruleurl || 0 == ruleurl.length()) {
			ruleurl = _session.getRuleName();
		}

		URIRuleResolver refResolver = null;
		try {
			refResolver = new URIRuleResolver(grammars);
			BGFData bgfData = SRGS2BGFData.toBGF(g, ruleurl, refResolver, _session.lexRef, locale, _config);
			// Flags are stamped on the data only when conversion produced something.
			if (null != bgfData) {
				bgfData.setCompilingFlags(compileFlags);
				bgfData.setDecodingFlags(decoderFlags);
			}
			return bgfData;
		} catch (StringPoolException ex) {
			throw new GrammarException(ex.getMessage());
		}
	}



	/**
	 * Write compiled BGF data.
	 * 
	 * @param ruleurl
	 *            rule to compile (or default, if null)
	 * @param out
	 *            where to write compiled data
	 * @exception CompilerServiceException
	 */
	public void writeBGF(String ruleurl, OutputStream out, boolean littleEndian)
			throws CompilerServiceException, IOException {
		if((tracer.isLevel2())) {
			Object[] args = { ruleurl, out, new Boolean(littleEndian) };
			tracer.entry(_clientSession, THIS$CLASS, "writeBGF", args);
		}

		if (null == _session || null == _session.getGrammar()) {
			logger.msg(_clientSession, 4L, THIS$CLASS, "writeBGF", "CWVGC2031E");
			throw new CompilerServiceException(null, "Invalid state. No grammar loaded.");
		}
		if (_session.isPreCompiled()) {
			logger.msg(_clientSession, 4L, THIS$CLASS, "writeBGF", "CWVGC2040E");
			throw new CompilerServiceException(null, "Illegal call. Cannot compile a pre-compiled grammar.");
		}

		IBMGrammar g = _session.getGrammar();

		// The locale is computed for DTMF grammars too and passed to toBGFData, where it may be
		// null. Only voice grammars require a language.
		Locale locale = getCompilationLocale(g);

		if (isGrammarMode(g, "dtmf")) {
			if (tracer.isLevel3()) {
				tracer.trace(_clientSession, 16L, THIS$CLASS, "writeBGF", "Ignoring locale for dtmf grammar");
			}
		} else {
			if (null == locale) {
				logger.msg(_clientSession, 4L, THIS$CLASS, "writeBGF", "CWVGC2032E");
				throw new CompilerServiceException(null, "Language not specifed for voice grammar");
			}
			if (locale.getLanguage().length() == 0) {
				logger.msg(_clientSession, 4L, THIS$CLASS, "writeBGF", "CWVGC2034E", locale);
				throw new CompilerServiceException(null,
						"Missing language code on voice grammar language: '" + locale.toString() + "'");
			}
			if (locale.getCountry().length() == 0) {
				if (tracer.isLevel3()) {
					tracer.trace(_clientSession, 16L, THIS$CLASS, "writeBGF",
							"Missing country code on voice grammar language: '" + locale.toString() + "'");
				}
			}
		}
		String name = _session.getURI();
		try {
			// When addOptionsToStream is false, both flag words are written as 0, not taken from
			// the configuration.
			boolean addOptionsToStream = _config
					.getBoolean(ADD_OPTIONS_TO_STREAM);
			int compileFlags = addOptionsToStream ? getCompilingFlags() : 0;
			int decoderFlag = addOptionsToStream ? getDecodingFlags() : 0;

			BGFData bgfData = toBGFData(ruleurl, compileFlags, decoderFlag, locale);
			if (null == bgfData) {
				logger.msg(_clientSession, 4L, THIS$CLASS, "writeBGF", "CWVGC2037E", ruleurl);
				throw new CompilerServiceGrammarException(name, ruleurl, 0, 0, "Unable to build BGF Data");
			}
			if (tracer.isLevel3()) {
				tracer.trace(_clientSession, 16L, THIS$CLASS, "writeBGF", "converted to BGF <" + name + ">");
			}
			long sum = 0;
			// Code page 850: remap byte 0xD5 to 0xBA in the string pool
			BGFData.trio toWrite = bgfData.getData();
			if (850 == toWrite.header[BGFData.trio.CODEPAGE]) {
				if (tracer.isLevel3()) {
					tracer.trace(_clientSession, 16L, THIS$CLASS, "writeBGF", "Euro hack for 850");
				}
				for (int i = 0; i < toWrite.pool.length; ++i) {
					// -43 and -70 are the signed Java byte values of 0xD5 and 0xBA. The remap
					// changes the pool in place, before the pool is wrapped for output.
					if (toWrite.pool[i] == -43) {
						toWrite.pool[i] = -70;
					}
				}
			}
			if (tracer.isLevel3()) {
				StringWriter message = new StringWriter();
				toWrite.dbg(message);
				tracer.trace(_clientSession, 16L, THIS$CLASS, "writeBGF", "<" + name + "> [bgf]: " + message.toString());
			}
			// This runs after the 850 remap and after the debug dump, so the level-3 trace shows
			// the tokens before any $GARBAGE token is replaced.
			removeGarbageFromBGF(toWrite);
			ByteOrder order = littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
			toWrite.setVersion(littleEndian ? BGFData.trio.VERSION_LBG2 : BGFData.trio.VERSION_HBG2);

			ByteBuffer[] bgfBuffers = null;
			ByteBuffer hb = ByteBuffer.allocateDirect(toWrite.header.length * 4).order(order);
			hb.asIntBuffer().put(toWrite.header);
			ByteBuffer tb = ByteBuffer.allocateDirect(toWrite.tokens.length * 4).order(order);
			tb.asIntBuffer().put(toWrite.tokens);

			ByteBuffer sob = ByteBuffer.allocateDirect(toWrite.SpellOffset_len * 4).order(order);
			sob.asIntBuffer().put(toWrite.SpellingOffsets);
			ByteBuffer sb = ByteBuffer.allocateDirect(toWrite.Rules2_len * 4).order(order);
			sb.asIntBuffer().put(toWrite.Rules2);

			ByteBuffer rb;
			if (toWrite.RulesTmp_len > 0) {
				rb = ByteBuffer.allocateDirect(toWrite.RulesTmp_len * 4).order(order);
				rb.asIntBuffer().put(toWrite.RulesTmp);
			} else {
				rb = null;
			}

			ByteBuffer srb = ByteBuffer.allocateDirect(toWrite.startRule_len * 4).order(order);
			srb.asIntBuffer().put(toWrite.startRule);

			ByteBuffer spb = ByteBuffer.wrap(toWrite.pool);
			if (null != rb) {
				// This uses the same buffer order as the DTMF package. Here the whole token array
				// is written, with no header[NLEXEMES] trimming.
				bgfBuffers = new ByteBuffer[] { hb, tb, spb, sob, sb, rb, srb, };
			} else {
				bgfBuffers = new ByteBuffer[] { hb, tb, spb, sob, sb, srb, };
			}

			WritableByteChannel os = null;
            if (out instanceof FileOutputStream)
            {
                os = ((FileOutputStream)out).getChannel();

                if (tracer.isLevel3())
                {
			        tracer.trace(_clientSession,16L,THIS$CLASS,"writeBGF","Writing BGF to FileChannel:", os);
                }
            }
            else
            {
			    os = Channels.newChannel(out);
            }
			// The gathering write loops until a call reports 0 bytes. sum then holds the total
			// written, for example 80 + 360 + ... bytes, for the trace.
			if (os instanceof GatheringByteChannel) {
				GatheringByteChannel gbc = (GatheringByteChannel) os;
				long in = 0;
				do {
					in = gbc.write(bgfBuffers);
					sum += in;
				} while (in > 0);
			} else {
				// Without gathering support, each buffer is drained in turn with the same
				// stop-on-zero rule.
				for (int i = 0; i < bgfBuffers.length; i++) {
					int in = 0;
					do {
						in = os.write(bgfBuffers[i]);
						sum += in;
					} while (in > 0);
				}
			}
			if (tracer.isLevel3()) {
				tracer.trace(_clientSession, 16L, THIS$CLASS, "writeBGF", "Wrote [" + sum + "] bytes of bgf data.");
			}
		} catch (IOException ex) {
			if(tracer.isLevel1()) {
				tracer.exception(_clientSession, THIS$CLASS, "writeBGF", ex);
			}
			logger.exception(_clientSession, 4L, THIS$CLASS, "writeBGF", ex);
			throw new CompilerServiceIOException(name, ex.getMessage());
		} catch (GrammarException ex) {
			if (tracer.isLevel1()) {
				tracer.exception(_clientSession, THIS$CLASS, "writeBGF", ex);
			}
			logger.exception(_clientSession, 4L, THIS$CLASS, "writeBGF", ex);
			throw new CompilerServiceGrammarException(name, ex.ruleName, 0, 0, "Invalid Rule in grammar");
		} catch (StringPoolException ex) {
			if (tracer.isLevel1()) {
				tracer.exception(_clientSession, THIS$CLASS, "writeBGF", ex);
			}
			logger.exception(_clientSession, 4L, THIS$CLASS, "writeBGF", ex);
			throw new CompilerServiceException(name, ex.getMessage());
		}
		if((tracer.isLevel2())) { tracer.exit(_clientSession, THIS$CLASS, "writeBGF"); }
	}



	/**
	 * Check if grammar mode matches one specified.
	 * 
	 * @param g
	 *            grammar to use
	 * @param match
	 *            mode to match with
	 * @return true if true.
	 */
	private boolean isGrammarMode(Grammar g, String match) {
		// The grammar's own mode wins over Default-Mode. The comparison is case-sensitive, so
		// "DTMF" does not match "dtmf".
		if (null != g) {
			String gm = g.getMode();
			if (null == gm) {
				gm = _config.getString(DEFAULT_MODE);
				if (tracer.isLevel3()) {
					tracer.trace(_clientSession, 16L, THIS$CLASS, "isGrammarMode", "Using \"IBMCompilerService.Default-Mode\" - [" + gm + "]");
				}
			} else {
				if (tracer.isLevel3()) {
					tracer.trace(_clientSession, 16L, THIS$CLASS, "isGrammarMode", "Grammar mode is [" + gm + "]");
				}
			}
			return gm.equals(match);
		}
		return false;
	}



	/**
	 * Get grammar language to be used for compilation.
	 * 
	 * @param g
	 *            grammar.
	 * @return is language code to be used or null - if undefined.
	 */
	private Locale getCompilationLocale(Grammar g) {
		String lang = null;
		if (null != g) {
			lang = g.getLangId();
			if (tracer.isLevel3()) {
				tracer.trace(_clientSession, 16L, THIS$CLASS, "getCompilationLocale", "grammar language:[" + lang + "]");
			}
		}
		// The grammar's language comes first, then Speech-Language from the configuration. If
		// neither is set, the caller reports a missing language.
		if (null == lang || lang.length() == 0) {
			lang = _config.getString(SPEECH_LANGUAGE);
			if (tracer.isLevel3()) {
				tracer.trace(_clientSession, 16L, THIS$CLASS, "getCompilationLocale", "Using \"IBMCompilerService.Speech-Language\" - [" + lang + "]");
			}
		}
		if (null == lang || lang.length() == 0) {
			// No default language!
			return null;
		}
		String language = lang;
		String country = "";
		// Only the first hyphen splits the tag. "en-US" gives ("en", "US"), and "zh-Hant-TW" gives
		// ("zh", "Hant-TW"). An underscore is not split, so "en_US" becomes the language "en_US".
		int di = lang.indexOf("-");
		if (di >= 0) {
			language = lang.substring(0, di);
			country = lang.substring(di + 1);
		}
		Locale locale = new Locale(language, country);
		if (tracer.isLevel3()) {
			tracer.trace(_clientSession, 16L, THIS$CLASS, "getCompilationLocale", "grammar locale:[" + locale.toString() + "]");
		}
		return locale;
	}



	/**
	 * Get compiler flags.
	 * 
	 * @return compilation flags.
	 */
	private int getCompilingFlags() {
		int flags = _config.getCompilerFlags();
		// Keep-tags is added only when autoUseTags is on. Add-parse-tags is added on top when the
		// tag format starts with "semantics" or "ECMAScript-ActionTags", so "semantics/1.0"
		// qualifies.
		if (_config.getBoolean(AUTO_USE_TAGS)) {
			flags |= CommDefs.BG_FLAG_COMPILE_KEEP_TAG;
			// also check for tag-format
			String tf = _session.getGrammar().getTagFormat();
			if (null != tf
					&& (tf.startsWith("semantics") || tf.startsWith("ECMAScript-ActionTags"))) {
				flags |= CommDefs.BG_FLAG_COMPILE_ADD_PARSE_TAG;
			}
		}
		return flags;
	}



	/**
	 * Get decoder flags.
	 * 
	 * @return decoder flags.
	 */
	private int getDecodingFlags()
	{
		return _config.getDecoderFlags();
	}



	/**
	 * Strip the query part from a URL.
	 */
	static String stripQuery(String url) {
		// "g.grxml?x=1" becomes "g.grxml", and a URL without '?' is returned unchanged. A null url
		// throws NullPointerException.
		int q = url.indexOf('?');
		return q < 0 ? url : url.substring(0, q);
	}



	/*
	 * Remove garbage from BGF data. Check each string in tokens and POOL to drop
	 * ones that are just $GARBAGE
	 */
	private void removeGarbageFromBGF(BGFData.trio bgfData) throws UnsupportedEncodingException {
		// For UTF-16 pools this is only traced; the scan below still runs.
		if (bgfData.encoding.compareToIgnoreCase("UTF-16") == 0) {
			if (tracer.isLevel3()) {
				tracer.trace(_clientSession, 16L, THIS$CLASS, "removeGarbageFromBGF", "The encoding don't support " + bgfData.encoding);
			}
		}
		for (int i = 0; i < bgfData.tokens.length; ++i) {
			// A terminal token refers to a spelling, and its low 24 bits index SpellingOffsets. For
			// example, 0x40000007 reads the string that starts at SpellingOffsets[7].
			if ((bgfData.tokens[i] & Token.typeMask) == Token.typeTerminal) {
				int thisToken = bgfData.tokens[i] & Token.intMask;
				int stringLen = 0;
				// Pool strings end with a zero byte, so the length is the count of bytes before
				// the first zero at the spelling's offset.
				for (int j = bgfData.SpellingOffsets[thisToken]; bgfData.pool[j] != 0; ++j) {
					++stringLen;
				}
				byte[] temp = new byte[stringLen];
				System.arraycopy(bgfData.pool, bgfData.SpellingOffsets[thisToken], temp, 0, stringLen);
				// The match ignores case, so "$garbage" and "$Garbage" are replaced as well. The
				// bytes are decoded with the trio's own encoding.
				if (new String(temp, bgfData.encoding).compareToIgnoreCase("$GARBAGE") == 0) {
					if (tracer.isLevel3()) {
						tracer.trace(_clientSession, 16L, THIS$CLASS, "removeGarbageFromBGF", ": Deleted a $Garbage Token in BGF");
					}
					// The token is overwritten in place by a NULL special token (0xA0000000), not
					// removed, so the token count and every later index stay the same.
					bgfData.tokens[i] = Token.typeSpecial; // kill it
				}
			}
		}
	}



}
