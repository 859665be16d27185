/*
 * Parses one XML document from a Reader with a SAX XMLReader and routes element events to
 * ElementHandler objects that subclasses create through createElementHandler. Problems reported by
 * the parser or thrown by handlers are recorded in a MessageLogger instead of stopping the parse
 * at once. After parsing, the first fatal error, or else the first error, becomes a
 * ParseException. Handlers are kept on a stack, so the innermost element that has a handler
 * receives character data and its end event. Subclasses supply entity streams through loadEntity,
 * often by calling loadResource.
 */
package com.ibm.speech.grammar.util;

import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.EmptyStackException;
import java.util.Enumeration;
import java.util.Stack;

import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.ParserAdapter;
import org.xml.sax.helpers.ParserFactory;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * A single instance serves as the DTD, error, content and entity handler for its own parse, so one
 * instance should run only one parse at a time.
 */
public abstract class XMLSAXParser
    extends DefaultHandler
{
    //
    // Parser Properties
    static protected final String READER_PROPERTY     = "com.ibm.speech.grammar.XMLReader";
    /**
     * Names a SAX1 Parser class; createXMLReader wraps it in a ParserAdapter and tries it only
     * after the XMLReader property has failed or is unset.
     */
    static protected final String PARSER_PROPERTY     = "com.ibm.speech.grammar.Parser";
    static protected final String VALIDATION_PROPERTY = "com.ibm.speech.grammar.validate";

    static protected final String DEFAULT_SAXPARSER_NAME = "org.apache.xerces.parsers.SAXParser";

    //
    // SAX Features
    static protected final String FEATURE_VALIDATION =  "http://xml.org/sax/features/validation";
    static protected final String FEATURE_SCHEMA_VALIDATION = "http://apache.org/xml/features/validation/schema";
    static protected final String FEATURE_SCHEMA_FULL_VALIDATION = "http://apache.org/xml/features/validation/schema-full-checking";
    static private final String FEATURE_EXTERNAL_GENERAL_ENTITIES = "http://xml.org/sax/features/external-general-entities";
    static private final String FEATURE_EXTERNAL_PARAMETER_ENTITIES = "http://xml.org/sax/features/external-parameter-entities";

    /**
     * The modes are bit flags: VALIDATE_ALL (3) sets both the DTD bit (1) and the schema bit (2).
     */
    static public final int VALIDATE_NONE = 0;
    static public final int VALIDATE_DTD = 1;
    static public final int VALIDATE_SCHEMA = 2;
    static public final int VALIDATE_ALL = 3;

    static final ITracer tracer = MessageLogger.tracer;
    static final ILogger logger = MessageLogger.logger;
    
    /**
     * Marks an exception that throwPrivateSAXParseException has already logged, so parse does not
     * log it a second time.
     */
    static class privateSAXParseException extends SAXParseException {
	public privateSAXParseException (String msg, Locator l) {
	    super(msg, l);
	}
    }

    protected boolean validating = false;
    /**
     * Collects every error, fatal error and warning reported during the current parse; the error
     * callbacks log only when it is non-null.
     */
    protected MessageLogger _msgLogger = null;

    /**
     * Set by the parser through setDocumentLocator and read by the eh* helpers and
     * throwPrivateSAXParseException for line and column numbers.
     */
    protected org.xml.sax.Locator locator;

    /**
     * Recreated by startDocument, so each parse starts with empty stacks.
     */
    Stack handlerStack;
    Stack elementStack;

    /**
     * Returns VALIDATE_ALL when the property is unset or equals "true", 1 for "DTD" and 2 for
     * "schema". Any other value, such as "false" or "dtd" (the checks are case-sensitive), gives
     * VALIDATE_NONE.
     */
    protected int readValidationMode() {
	// read validation mode
	String validate = System.getProperty(VALIDATION_PROPERTY);
	if (tracer.isLevel3())
	    tracer.trace(null, 16L, "util.XMLSAXParser.class", "readValidationMode", "property " + VALIDATION_PROPERTY + "=" + validate);
	
	int val = VALIDATE_NONE;
	if (null == validate || validate.equals("true")) {
	    val = VALIDATE_ALL;
	} else if (validate.equals("DTD")) {
	    val = VALIDATE_DTD;
	} else if (validate.equals("schema")) {
	    val = VALIDATE_SCHEMA;
	} else {
	    // unknown value: no validation
	    val = VALIDATE_NONE;
	}
	return val;
    }

    //
    // parse a single XML document
    protected void parse(Reader reader, MessageLogger msgl)
	throws IOException, ParseException
    {
	// setup the parser
	XMLReader parser = createXMLReader();
	// Every reader strategy in createXMLReader failed; the fatal error is logged at position 0,0
	// because no document has been read.
	if (null == parser) {
	    String msg = "Unable to create XML Parser using";
	    try {
		ClassLoader myLoader = this.getClass().getClassLoader();
		msg += " ClassLoader:" + myLoader + " and";
	    } catch (SecurityException se) {
		// ignore exception
	    }
	    if (tracer.isLevel3())
		tracer.trace(null, 16L, "util.XMLSAXParser.class", "parse", msg + " classpath:" + System.getProperty("java.class.path"));
	    ParseException pe = new ParseException("Error creating XML Parser");
	    if (null != msgl) {
		msgl.logFatalError(pe.getMessage(), 0, 0);
	    }
	    throw pe;
	}
	// Features are applied before parsing starts. Failures while setting them are only traced, so
	// a reader that rejects a feature still parses.
	int validation = readValidationMode();
	setValidationFeatures(parser, validation);
	setEntityFeatures(parser);

        InputSource input = new InputSource(reader);

	// parse the input
	try {
	    parser.setDTDHandler(this);
	    parser.setErrorHandler(this);
	    parser.setContentHandler(this);
	    parser.setEntityResolver(this);
	    // The logger must be in place before parser.parse, because the error callbacks and eh*
	    // helpers log into it during the parse.
	    _msgLogger = msgl;
	    if (null == _msgLogger)
		_msgLogger = new MessageLogger();

	    // PARSE!!!
	    parser.parse(input);
	} catch (SAXException ex) {
	    if (tracer.isLevel3())
		tracer.trace(null, 16L, "util.XMLSAXParser.class", "parse", "Caught SAXException:" + ex);
	    
	    // A SAXException without a location is logged and rethrown at once at position 0,0.
	    if(!(ex instanceof SAXParseException))
	    {
		_msgLogger.logFatalError(ex.getMessage(), 0, 0);
		throw new ParseException(ex.getMessage());
	    }
	    // A private exception skips this block and falls through to the scan below, which finds
	    // the fatal error that throwPrivateSAXParseException logged.
	    SAXParseException exception = (SAXParseException)ex;

	    // private exceptions are already logged and reported from the message logger below
	    if (!(exception instanceof privateSAXParseException)) {
		if (null != exception.getSystemId()) {
		    if (tracer.isLevel3())
			tracer.trace(null, 16L, "util.XMLSAXParser.class", "parse", "          System Id:[" + exception.getSystemId() + "]");
		}
		if (null != exception.getPublicId()) {
		    if (tracer.isLevel3())
			tracer.trace(null, 16L, "util.XMLSAXParser.class", "parse", "          Public Id:[" + exception.getPublicId() + "]");
		}
		_msgLogger.logFatalError(exception.getMessage(), exception.getLineNumber(), exception.getColumnNumber());
		throw new ParseException(null, exception.getLineNumber(), exception.getColumnNumber(),  exception.getMessage());
	    }
	}

	MessageLogger.LogMessage msg = null;
	Enumeration e;

	// take the first logged fatal error, otherwise the first error
	e = _msgLogger.messages(MessageLogger.ML_FATALERROR, MessageLogger.ML_FATALERROR);
	// Fatal errors take priority over plain errors; warnings never cause a ParseException.
	if (e.hasMoreElements()) {
	    msg = (MessageLogger.LogMessage)e.nextElement();
	} else {
	    e = _msgLogger.messages(MessageLogger.ML_ERROR, MessageLogger.ML_ERROR);
	    if (e.hasMoreElements())
		msg = (MessageLogger.LogMessage)e.nextElement();
	}

	// check to see if there were any errors or fatal errors
	if (null != msg) {
	    // If the chosen entry has no text, the code searches fatal errors and then errors for the
	    // first entry that has text. When none is found, the text is built from the chosen entry's
	    // position, for example "Unknown error! line position:4, char position:7.".
	    if (null == msg.msg) {
		// go back and look for any error message at all before substituting one of our own
		e = _msgLogger.messages(MessageLogger.ML_FATALERROR, MessageLogger.ML_FATALERROR);
		if (e.hasMoreElements()) {
		    MessageLogger.LogMessage msg2 = (MessageLogger.LogMessage)e.nextElement();
		    while (null != msg2) {
			// keep the first one that has a message
			if (null != msg2.msg) {
			    msg = msg2;
			    break;
			} else if (!e.hasMoreElements()) {
			    break;
			}
			msg2 = (MessageLogger.LogMessage)e.nextElement();
		    }
		}
		if (null == msg.msg) {
		    e = _msgLogger.messages(MessageLogger.ML_ERROR, MessageLogger.ML_ERROR);
		    if (e.hasMoreElements()) {
			MessageLogger.LogMessage msg2 = (MessageLogger.LogMessage)e.nextElement();
			while (null != msg2) {
			    // keep the first one that has a message
			    if (null != msg2.msg) {
				msg = msg2;
				break;
			    } else if (!e.hasMoreElements()) {
				break;
			    }
			    msg2 = (MessageLogger.LogMessage)e.nextElement();
			}
		    }
		}
		if (null == msg.msg) {
		    msg.msg = "Unknown error! line position:" + msg.lineNo + ", char position:" + msg.charNo + ".";
		}
	    }
	    // Line and column come from whichever entry was finally kept, so they match its message.
	    throw new ParseException(null, msg.lineNo, msg.charNo, msg.msg);
	}

	if (tracer.isLevel3())
	    tracer.trace(null, 16L, "util.XMLSAXParser.class", "parse", "Done XML Parsing");
    }

    /**
     * Valid only during a parse, after setDocumentLocator has supplied the locator.
     */
    protected void ehError(String msg) {
	if (null != _msgLogger)
	    _msgLogger.logError(msg, locator.getLineNumber(), locator.getColumnNumber());
    }

    protected void ehFatalError(String msg) {
	if (null != _msgLogger)
	    _msgLogger.logFatalError(msg, locator.getLineNumber(), locator.getColumnNumber());
    }

    protected void ehWarning(String msg) {
	if (null != _msgLogger)
	    _msgLogger.logWarning(msg, locator.getLineNumber(), locator.getColumnNumber());
    }

    //
    // Create an XMLReader based on available properties
    protected XMLReader createXMLReader() {
	// Tries four sources in order: the XMLReader property, the SAX1 Parser property,
	// XMLReaderFactory's default, and then DEFAULT_SAXPARSER_NAME. Each failure is only traced,
	// and the result is null when all four fail.
	XMLReader parser = null;
	// property 1
	String propertyVal = System.getProperty(READER_PROPERTY);
	if (null != propertyVal) {
	    try {
		parser = XMLReaderFactory.createXMLReader(propertyVal);
		if (tracer.isLevel3())
		    tracer.trace(null, 16L, "util.XMLSAXParser.class", "createXMLReader", "Using XML Reader defined in '" + READER_PROPERTY + "' (" + propertyVal +")");
	    } catch (Exception e) {
		if (tracer.isLevel3())
		    tracer.trace(null, 16L, "util.XMLSAXParser.class", "createXMLReader", "Unable to create XML Reader defined in '" + READER_PROPERTY + "' (" + propertyVal +") : " + e.getMessage());
	    }
	}
	
	// property 2
	propertyVal = System.getProperty(PARSER_PROPERTY);
	// The SAX1 route is used only when the first property produced no reader.
	if (null == parser && null != propertyVal) {
	    try {
		Parser p = ParserFactory.makeParser(propertyVal);
		parser = new ParserAdapter(p);
		if (tracer.isLevel3())
		    tracer.trace(null, 16L, "util.XMLSAXParser.class", "createXMLReader", "Using XML parser defined in '" + PARSER_PROPERTY + "' (" + propertyVal + ")");
	    } catch (Exception e) {
		if (tracer.isLevel3())
		    tracer.trace(null, 16L, "util.XMLSAXParser.class", "createXMLReader", "Unable to create XML parser defined in '" + PARSER_PROPERTY + "' (" + propertyVal + ") : " + e.getMessage());
	    }
	}

	// property 3
	if (null == parser) {
	    try {
		// uses the org.xml.sax.driver system property
		parser = XMLReaderFactory.createXMLReader();
		if (tracer.isLevel3())
		    tracer.trace(null, 16L, "util.XMLSAXParser.class", "createXMLReader", "Using system default XML parser");
	    } catch (Exception e) {
		if (tracer.isLevel3())
		    tracer.trace(null, 16L, "util.XMLSAXParser.class", "createXMLReader", "Unable to create system default XMLReader : " + e.getMessage());
	    }
	}

	// property 4 - default
	if (null == parser) {
	    try {
		parser = XMLReaderFactory.createXMLReader(DEFAULT_SAXPARSER_NAME);
		if (tracer.isLevel3())
		    tracer.trace(null, 16L, "util.XMLSAXParser.class", "createXMLReader", "Using default XML parser : '" + DEFAULT_SAXPARSER_NAME + "'");
	    } catch (Exception e) {
		if (tracer.isLevel3())
		    tracer.trace(null, 16L, "util.XMLSAXParser.class", "createXMLReader", "Unable to create default SAXParser - " + DEFAULT_SAXPARSER_NAME + " - : " + e.getMessage());
	    }
	}
	// May be null; parse turns null into a ParseException.
	return parser;
    }
    
    /**
     * Turns off loading of external general and parameter entities. If the reader rejects either
     * feature, the failure is traced and parsing goes on with the reader's own setting.
     */
    private void setEntityFeatures(XMLReader parser) {
	if (null != parser) {
	    try {
		parser.setFeature(FEATURE_EXTERNAL_GENERAL_ENTITIES, false);
		parser.setFeature(FEATURE_EXTERNAL_PARAMETER_ENTITIES, false);
	    } catch (org.xml.sax.SAXException e) {
		if (tracer.isLevel3())
		    tracer.trace(null, 16L, "util.XMLSAXParser.class", "setEntityFeatures", "Unable to set feature '" + FEATURE_EXTERNAL_GENERAL_ENTITIES + "' or '" + FEATURE_EXTERNAL_PARAMETER_ENTITIES + "' to false : " + e.getMessage());
	    }
	}
    }

    /**
     * Only the DTD bit is tested here. For example, VALIDATE_SCHEMA (2) gives 2 & 1 = 0, so DTD
     * validation is off, while VALIDATE_ALL (3) gives 1, so it is on.
     */
    private void setValidationFeatures(XMLReader parser, int validation) {
	if (null != parser) {
	    boolean feature = false;
	    try {
		
		// set doc validation
		feature = ((validation & VALIDATE_DTD) == VALIDATE_DTD);
		parser.setFeature(FEATURE_VALIDATION, feature);
		if (tracer.isLevel3())
		    tracer.trace(null, 16L, "util.XMLSAXParser.class", "setValidationFeatures", "Setting " + FEATURE_VALIDATION + " to " + feature);
		
	    } catch (org.xml.sax.SAXNotRecognizedException e) {
		if (tracer.isLevel3())
		    tracer.trace(null, 16L, "util.XMLSAXParser.class", "setValidationFeatures", "Unable to set feature '" + FEATURE_VALIDATION + "' to " + feature + " : " + e.getMessage());
	    } catch (org.xml.sax.SAXNotSupportedException e) {
		if (tracer.isLevel3())
		    tracer.trace(null, 16L, "util.XMLSAXParser.class", "setValidationFeatures", "Unable to set feature '" + FEATURE_VALIDATION + "' to " + feature + " : " + e.getMessage());
	    }
	}
    }

    /** Base handler for a single element.
     */
    public class ElementHandler {
	/**
	 * The raw element name as received in start; endElement compares it case-insensitively to
	 * decide when this handler ends.
	 */
	protected String elementName;
	/**
	 * The handler of the nearest enclosing element that has one, which is not always the direct
	 * XML parent; it is null for the outermost handled element.
	 */
	protected ElementHandler parent;

	/** called at the start of the element. 
	 */
	protected void start(String name, org.xml.sax.Attributes atts, ElementHandler parent) throws EHException
	{
	    elementName = name;
	    this.parent = parent;
	}

	/** called with character data contained in this element.
	 */
	protected void characters(String s) throws EHException { }

	/** called when a child element with its own handler starts inside this element.
	 */
	protected void detour() throws EHException { }

	/** called at the end of the element.
	 */
	protected void end() throws EHException {
	}

	/* Utility method to throw an EHException */
	protected void ehException(String message) throws EHException {
	    if (tracer.isLevel3())
		tracer.trace(null, 16L, "util.XMLSAXParser.class", "ehException", "EHException: <" + elementName + "> " + message);
	    // The message is prefixed with the element name, for example "<rule> should be a child of
	    // <grammar>".
	    throw new EHException("<" + elementName + "> " + message);
	}

	/* Utility method to throw an EHException indicating an error in the grammar's hierachy.
	 * called when an element isn't contained in the correct parent. */
	protected void HierarchyError(String parentName) throws EHException {
	    ehException("should be a child of <" + parentName + ">");
	}
    }

    /** Exception from EH. */
    protected class EHException extends RuntimeException {
	/**
	 * Unchecked, so handler code can throw it anywhere; the SAX callbacks below turn it into a
	 * private parse exception.
	 */
	EHException(String m) { super(m); }
    }

    /**
     * Logs through fatalError first and then throws, which aborts the parse; parse later reports
     * the logged entry.
     */
    void throwPrivateSAXParseException(String message) throws SAXException {
	if (tracer.isLevel3())
	    tracer.trace(null, 16L, "util.XMLSAXParser.class", "throwPrivateSAXParseException", "throwing privateSAXParseException: "+ message);
	privateSAXParseException e = new privateSAXParseException(message, locator);
	fatalError(e);
	throw e;
    }

    /**
     * Called by the parser before any content events; the stored locator stays valid only while
     * the parse runs.
     */
    public void setDocumentLocator(org.xml.sax.Locator l) {
	this.locator = l;
    }

    public void startDocument()  throws org.xml.sax.SAXException
    {
	handlerStack = new Stack();
	elementStack = new Stack();
    }

    public void endDocument()  throws org.xml.sax.SAXException
    {
	try
	    {
		// Any handler still on the stack means an element was never closed; this is reported as a
		// warning only, so it never fails the parse by itself.
		ElementHandler element = (ElementHandler) handlerStack.peek();
		if (element != null)
		    warning(new SAXParseException("Missing end tag </" + element.elementName + ">", locator));
	    } catch (EmptyStackException ex) {}
    }

    public void startElement(String uri, String local, String raw, org.xml.sax.Attributes attrs)
	throws org.xml.sax.SAXException
    {
	ElementHandler handler = null;
	try {
	    // An empty stack means a top-level element, which gets a null parent.
	    handler = (ElementHandler) handlerStack.peek();
	} catch (EmptyStackException e) { }

	// create the element handler
	ElementHandler me = createElementHandler(raw.toLowerCase(), handler);

	// The factory receives the lowercased name, but start receives the raw name. When no handler
	// is created, nothing is pushed and the enclosing handler stays on top, so it also receives
	// the child's text.
	if (null != me) {
	    // detour parent handler
	    if (null != handler)
		handler.detour();

	    // The parent's detour runs before the child starts. Any exception from start becomes a
	    // logged fatal error that aborts the parse.
	    try {
		// start my handler
		me.start(raw, attrs, handler);
	    } catch (EHException e) {
		throwPrivateSAXParseException(e.getMessage());
	    } catch (Exception e) {
		throwPrivateSAXParseException(e.getMessage());
	    }

	    // push current element handler
	    handlerStack.push(me);
	}

	// push element on stack
	elementStack.push(raw);
    }

    public void endElement(String uri, String local, String raw) throws org.xml.sax.SAXException
    {
	try {
	    ElementHandler element = (ElementHandler) handlerStack.peek();
	    // Only the matching handler is ended and popped; elements without a handler leave the
	    // stack untouched. For example, with handlers for <a> but none for <b>, "</b>" finds <a>
	    // on top and does nothing.
	    if (null != element && raw.equalsIgnoreCase(element.elementName)) {
		// end the element
		element.end();
		handlerStack.pop();
	    }
	} catch (EmptyStackException e) { 
	} catch (EHException e) {
	    throwPrivateSAXParseException(e.getMessage());
	} catch (Exception e) {
	    throwPrivateSAXParseException(e.getMessage());
	}
	// pop elements from stack
	elementStack.pop();
    }

    public void characters(char ch[], int offset, int length)   
	throws org.xml.sax.SAXException
    {
	// SAX may deliver one text run in several calls, so a handler's characters can be called more
	// than once per element.
	String text = new String(ch, offset, length);
	if (text.length() == 0)
	    return;

	try {
	    ElementHandler element = (ElementHandler) handlerStack.peek();
	    if (null != element)
		element.characters(text);
	} catch (EmptyStackException e) { 
	} catch (EHException e) {
	    throwPrivateSAXParseException(e.getMessage());
	} catch (Exception e) {
	    throwPrivateSAXParseException(e.getMessage());
	}
    }

    /**
     * Whitespace and processing instructions are dropped and never reach the handlers.
     */
    public void ignorableWhitespace(char ch[], int offset, int length)
	throws org.xml.sax.SAXException
    { 
    }

    public void processingInstruction(String target, String data)
	throws org.xml.sax.SAXException
    { 
    }

    // 
    // SAX Exception Handling
    public void error(SAXParseException e) throws SAXParseException {
	if (tracer.isLevel3())
	    tracer.trace(null, 16L, "util.XMLSAXParser.class", "error", "SAX.(validating)error(" + e + ")" + e.getLineNumber() + ", " + e.getColumnNumber());

	// Only logs and does not rethrow, so the parser can carry on after a recoverable error; parse
	// reports the error once parsing ends.
	if (null != _msgLogger)
	    _msgLogger.logError(e.getMessage(), e.getLineNumber(), e.getColumnNumber());
    }

    public void fatalError(SAXParseException e) throws SAXParseException {
	if (tracer.isLevel3())
	    tracer.trace(null, 16L, "util.XMLSAXParser.class", "fatalError", "SAX.fatalError(" + e + ")" + e.getLineNumber() + ", " + e.getColumnNumber());
	    
	// Does not throw itself; whether parsing stops after a fatal error is left to the parser.
	if (null != _msgLogger)
	    _msgLogger.logFatalError(e.getMessage(), e.getLineNumber(), e.getColumnNumber());
    }
     
    /**
     * Warnings are logged but never turned into a ParseException by parse.
     */
    public void warning(SAXParseException e) {
	if (tracer.isLevel3())
	    tracer.trace(null, 16L, "util.XMLSAXParser.class", "warning", "SAX.warning(" + e + ")" + e.getLineNumber() + ", " + e.getColumnNumber());

	if (null != _msgLogger)
	    _msgLogger.logWarning(e.getMessage(), e.getLineNumber(), e.getColumnNumber());
    }

    //
    // SAX Resolve Entity
    // resolve entities for DTD and namespaces. 
    public InputSource resolveEntity(java.lang.String publicId, java.lang.String systemId)
        throws org.xml.sax.SAXException {
	if (tracer.isLevel3())
	    tracer.trace(null, 16L, "util.XMLSAXParser.class", "resolveEntity", "SAX.resolveEntity(" + publicId + ", " + systemId + ")");

	// Subclass entities take precedence. DefaultHandler's own resolveEntity returns null, and the
	// null-message IOException below turns that into a null return, letting the parser resolve the
	// entity itself.
	InputStream is = loadEntity(publicId, systemId);
        if (null != is)
	    return new InputSource(is);
	else {
	    try {
		InputSource s = super.resolveEntity(publicId, systemId);
		if (null == s)
		    throw new IOException((String)null);
		else 
		    return s;
	    } catch (IOException ex) {
		// a null message means there was simply no entity to load
		if (ex.getMessage() == null)
		    return null;
		else
		    throw new SAXException(ex);
	    }
	}
    }
    
    //
    // Abstract methods to be defined by subclasses
    //
    protected abstract ElementHandler createElementHandler(String name, ElementHandler parent);
    
    /**
     * Returning null means the subclass has no stream for this entity.
     */
    protected abstract InputStream loadEntity(String publicId, String systemId);

    //
    // callable methods for subclasses
    //

    protected InputStream loadResource(String resource) {
	InputStream is = null;

	// Looks up the resource first through this class's loader and then through the system loader;
	// the result is null when neither finds it.
	Class thisClass = this.getClass();
	try {
	    ClassLoader cl = thisClass.getClassLoader();
	    if (tracer.isLevel3())
		tracer.trace(null, 16L, "util.XMLSAXParser.class", "loadResource", "Loading '" + resource + "' using ClassLoader : " + cl);
	    is = cl.getResourceAsStream(resource);
	} catch (SecurityException se) {
	    if (tracer.isLevel3())
		tracer.trace(null, 16L, "util.XMLSAXParser.class", "loadResource", "SecurityException when loading " + resource + " : " + se.getMessage());
	}

	// Also reached after a SecurityException, which leaves the stream null.
	if (null == is) {
	    if (tracer.isLevel3())
		tracer.trace(null, 16L, "util.XMLSAXParser.class", "loadResource", "Cannot load '" + resource + "' as Resource");

	    is = ClassLoader.getSystemResourceAsStream(resource);
	    if ((null == is) && (tracer.isLevel3()))
		tracer.trace(null, 16L, "util.XMLSAXParser.class", "loadResource", "Cannot load '" + resource + "' as SystemResource");
	}

	if (null != is && (tracer.isLevel3()))
	    tracer.trace(null, 16L, "util.XMLSAXParser.class", "loadResource", "Loaded - " + resource + "");

	return is;
    }

}
