/*
 * Holds the compiler service settings as string properties layered over a classpath file and the
 * JVM system properties, plus a separate table of object-valued settings. The constructor builds
 * the layers, then init fills in each known setting that no layer supplies. Every write goes
 * through set, which normalizes the value and checks it against the rule for that name before
 * storing it. Readers use the getString, getBoolean and getInt helpers, and getCompilerFlags turns
 * the compiler.* booleans into a CommDefs compile bit word.
 */
package com.ibm.speech.grammar;

import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;

import java.io.InputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * This class implements the properties grammar compiler service.
 * <p>It loads the properties file from the system classpath.
 * If it is not found, it uses the system properties.
 *
 */
class IBMCompilerConfig implements IBMCompilerServiceProperties
{
  /**
   * Class label passed as the source argument of each logger.msg call below.
   */
  private static final String THIS$CLASS = "IBMCompilerConfig.class";

  /**
   * The tracer shared with <tt>IBMCompilerService</tt>.
   */
  static final ITracer tracer = IBMCompilerService.tracer;

  /**
   * The logger shared with <tt>IBMCompilerService</tt>.
   */
  static final ILogger logger = IBMCompilerService.logger;

  /**
   * Writable layer whose defaults are the file-plus-system properties; set only ever writes here.
   */
  private Properties properties;
  /**
   * Object-valued settings kept apart from the string properties; a Hashtable cannot hold null, so
   * setObj removes the entry instead of storing null.
   */
  private Hashtable objProperties;

  private static final String PROPERTIES = "compiler.properties";

  IBMCompilerConfig()
  {

    Properties props = null;
    // Looked up through the system class loader, so the file must be on the application class
    // path.
    InputStream is = ClassLoader.getSystemResourceAsStream( PROPERTIES);

    // If the properties resource is not found or cannot be read
    // use the defaults specified in System properties
    if( is != null) {
      try {
        props = new Properties();
        try { props.load( is); } finally { is.close(); }
        // System properties are copied over the file's entries, so a -D setting wins over the same
        // key in compiler.properties.
        props.putAll( System.getProperties());
      }
      catch( Exception e) {
        // On any load failure the partly filled copy is dropped and the live system properties
        // object becomes the defaults layer.
        props = System.getProperties();
      }
    } else {
      props = System.getProperties();
    }

    // Wrapping as defaults keeps later set calls out of the layer beneath, while getProperty and
    // propertyNames still see every inherited key.
    properties = new Properties(props);

    // Initialize the special properties set
    objProperties = new Hashtable();

    // Runs last because init reads and writes properties, which must already exist.
    init();
  }

  /**
   * Each default is applied only when no layer already holds the name, and it goes through set, so
   * defaults are validated; values taken from the file or system properties are kept as they are,
   * unvalidated.
   */
  void init()
  {
    init( ADD_OPTIONS_TO_STREAM, VALUE_FALSE);

    init( AUTO_USE_TAGS, VALUE_TRUE);

    init( CHECK_DUPLICATE_TEMP_RULES, VALUE_TRUE);

    init( ACTIVATE_PUBLIC_RULES, VALUE_FALSE);

    init( LANGUAGE_DECLARATION_OPTIONAL, VALUE_TRUE);

    init( SPEECH_LANGUAGE, "");

    init( DEFAULT_MODE, VALUE_MODE_VOICE);

    init( SAVE_GRAMMAR_PKG, VALUE_GRAMMAR_FORMAT_STANDARD);

    init( STACK_LIMIT, VALUE_STACK_LIMIT);

    // BGF Compiler Flags
    init( COMPILER_EQUALIZE_ARCS, VALUE_FALSE);
    init( COMPILER_EQUALIZE_SENTENCES, VALUE_FALSE);
    init( COMPILER_USE_NULL_ARCS, VALUE_FALSE);
    init( COMPILER_USE_ANNOTATIONS, VALUE_FALSE);
    init( COMPILER_USE_TRANSLATIONS, VALUE_FALSE);
    init( COMPILER_PERPLEXITY, VALUE_FALSE);
    init( COMPILER_KEEP_TAGS, VALUE_FALSE);
    init( COMPILER_ADD_PARSE_TAGS, VALUE_FALSE);

    init( CHECK_PKG_MODE, VALUE_FALSE);

    //Default decoder phrase flags
    init( "decoder.phraseHalt", VALUE_FALSE);
    init( "decoder.phraseNoHalt", VALUE_FALSE);
    init( "decoder.phraseAllowSilences", VALUE_FALSE);
    init( "decoder.phraseShowSilences", VALUE_FALSE);
    init( "decoder.phraseNoSilences", VALUE_FALSE);
    init( "decoder.phraseSilences", VALUE_FALSE);
    init( "decoder.phraseAllowInsertions", VALUE_FALSE);
    init( "decoder.phraseShowInsertions", VALUE_FALSE);
    init( "decoder.phraseNoInsertions", VALUE_FALSE);
    init( "decoder.phraseInsertions", VALUE_FALSE);
    init( "decoder.phraseNormalize", VALUE_FALSE);
    init( "decoder.phraseDontNormalize", VALUE_FALSE);
    init( "decoder.phraseConstProbabilities", VALUE_FALSE);
  }

  /** Set the value for the specified property name. */
  void set(String name, String value)
  {
    // Validation runs first, so a rejected value throws before anything is stored and the previous
    // value stays.
    value = validate( name, value);
    properties.setProperty( name, value);
  }

  /**
   * Normalizes a value, then checks it; a null value fails at trim with NullPointerException.
   * Example: Speech-Language given as "en_US" with quotes loses the quotes and becomes en-US.
   */
  private String validate( String name, String value)
    throws IllegalArgumentException
  {
    // ignores garbage in the value
    value = value.trim();
    // filter out quotes
    if( value.startsWith("\"") && value.endsWith("\"")) {
      value = value.substring( 1, value.length()-1);
    }

    if( name.equals( SPEECH_LANGUAGE)) {
      value = value.replace( '_','-'); // en_US -> en-US
    }
    else if( name.equals( TASK_ID) ||
             name.equals( SPCH_ROOT) ||
             name.equals( SPCH_RO) ||
             name.equals( GC_ENV) ||
             name.equals( STACK_LIMIT)) {
      // free-style value
    }
    else if( name.equals( DEFAULT_MODE)) {
      if( !value.equals( VALUE_MODE_VOICE) && !value.equals( VALUE_MODE_DTMF))  {
        logger.msg( null, 4L, THIS$CLASS, "validate",
                    "CWVGC2003E", value, name);
        throw new IllegalArgumentException( 
          "'"+ value +"' is an illegal value for Compiler property '" + name + "'. " +
          "Legal values are:'" + VALUE_MODE_VOICE + "' & '" + VALUE_MODE_DTMF);
      }
    }
    else if( name.equals( SAVE_GRAMMAR_PKG)) {
      if( !value.equals(VALUE_GRAMMAR_FORMAT_STANDARD) && !value.equals(VALUE_GRAMMAR_FORMAT_ALL))    {
        logger.msg( null, 4L, THIS$CLASS, "validate",
                    "CWVGC2003E", value, name);
        throw new IllegalArgumentException( "'"+ value +"' is an illegal value for Compiler property '" + name + "'. " +
        "Legal values are:'" + VALUE_GRAMMAR_FORMAT_STANDARD + "' & '" + VALUE_GRAMMAR_FORMAT_ALL);
      }
    }
    else if( name.equals( PKG_MODE)) {
      if( !value.equals(VALUE_PKG_MODE_STACK) && !value.equals(VALUE_PKG_MODE_LEAFGRAPH))    {
        logger.msg( null, 4L, THIS$CLASS, "validate",
                    "CWVGC2003E", value, name);
        throw new IllegalArgumentException( "'"+ value +"' is an illegal value for Compiler property '" + name + "'. " +
        "Legal values are:'" + VALUE_PKG_MODE_STACK + "' & '" + VALUE_PKG_MODE_LEAFGRAPH);
      }
    }
    else if( !value.equals( VALUE_TRUE) && !value.equals( VALUE_FALSE)) {
      // Reached for every name not matched above, unknown names included, which are treated as
      // booleans that must be exactly true or false in lower case.
      logger.msg( null, 4L, THIS$CLASS, "validate",
                  "CWVGC2003E", value, name);
      throw new IllegalArgumentException( "'"+ value +"' is an illegal value for Compiler property '" + name + "'. " +
      "Legal values are:'" + VALUE_TRUE + "' & '" + VALUE_FALSE);
    }

    return value;
  }

  /**  Return the properties enumeration. */
  Enumeration enumerate()
  {
    Vector vec = new Vector();
    Enumeration e = properties.propertyNames();
    while(e.hasMoreElements()) {
      String name = (String)e.nextElement();
      // Only names under these prefixes are listed, so unrelated system properties inherited
      // through the defaults stay hidden.
      if( name.startsWith( "compiler.") ||
          name.startsWith( "decoder.") ||
          name.startsWith( "CompilerService.") ||
          name.startsWith( "IBMCompilerService.") ||
          name.startsWith( "com.ibm.speech.grammar.")) {
        vec.addElement( name);
      }
    }
    // Sorting by name gives a stable listing order instead of hash order.
    Collections.sort(vec);
    return vec.elements();
  }

  /** Set the default value for the specified property name if it is not set yet. */
  void init(String name, String defaultVal)
  {
    String value = getString( name);
    if( null == value) {
      set( name, defaultVal);
    }
  }

  /**
   * Returns bit coded flag values for the compilation options.
   */
  int getCompilerFlags()
  {
     // Example: with compiler.equalizeArcs and compiler.keepTags true and the rest false, flags =
     // 1 | 256 = 257.
     int flags = 0;
     if( getBoolean( COMPILER_EQUALIZE_ARCS)) {
       flags |= CommDefs.BG_FLAG_COMPILE_EQ_ARCS;
     }
     if( getBoolean( COMPILER_EQUALIZE_SENTENCES)) {
       flags |= CommDefs.BG_FLAG_COMPILE_EQ_SENTENCES;
     }
     if( getBoolean( COMPILER_USE_NULL_ARCS)) {
       flags |= CommDefs.BG_FLAG_COMPILE_USE_NULL_ARCS;
     }
     if( getBoolean( COMPILER_USE_ANNOTATIONS)) {
       flags |= CommDefs.BG_FLAG_COMPILE_ANNOTATION;
     }
     if( getBoolean( COMPILER_USE_TRANSLATIONS)) {
       flags |= CommDefs.BG_FLAG_COMPILE_TRANSLATION;
     }
     if( getBoolean( COMPILER_PERPLEXITY)) {
       flags |= CommDefs.BG_FLAG_COMPILE_PERPLEXITY;
     }
     if( getBoolean( COMPILER_KEEP_TAGS)) {
       flags |= CommDefs.BG_FLAG_COMPILE_KEEP_TAG;
     }
     if( getBoolean( COMPILER_ADD_PARSE_TAGS)) {
       flags |= CommDefs.BG_FLAG_COMPILE_ADD_PARSE_TAG;
     }
     return flags;
  }

  /**
   * Returns bit coded flag values for the phrase options; no phrase flags are set.
   */
  int getDecoderFlags()
  {
     return 0;
  }

  String getString( String name, String defaultValue)
  {
    String value = properties.getProperty( name);
    if( value != null) {
      return value;
    } else {
      return defaultValue;
    }
  }

  String getString( String name)
  {
    return getString(name, null);
  }

  boolean getBoolean( String name, boolean defaultValue)
  {
    String value = properties.getProperty( name);
    if( value != null) {
      // The comparison ignores case, so TRUE read from the file or system properties counts as
      // true, even though validate would reject it on set; any other value reads as false.
      return value.equalsIgnoreCase( VALUE_TRUE);
    } else {
      return defaultValue;
    }
  }

  boolean getBoolean( String name)
  {
    return getBoolean( name, false);
  }

  boolean getBoolean( String name, String valueTest)
  {
    String value = getString( name);
    if( valueTest == null) {
      // A null test value turns this into a presence check across all layers.
      return (value != null);
    } else {
      // Otherwise the match is exact and case-sensitive; a missing property gives false.
      return valueTest.equals( value);
    }
  }

  int getInt( String name)
  {
    return getInt( name, -1);
  }

  int getInt( String name, int defaultValue)
  {
    String value = properties.getProperty( name);
    // A non-numeric value, such as a free-style StackLimit, makes parseInt throw
    // NumberFormatException.
    return (value != null)? Integer.parseInt( value) : defaultValue;
  }

  /** Set the special value for the specified property name. Reset the value if it
  * was already set.
  */
  void setObj( String name, Object value)
  {
    value = validateObj( name, value);
    if( null != value) {
      objProperties.put( name, value);
    } else {
      objProperties.remove( name);
    }
  }

  private Object validateObj( String name, Object value)
    throws IllegalArgumentException
  {
    // Object settings are not checked; every value is returned unchanged.
    return value;
  }

  /** Return the special value for the specified property name or null.
  */
  Object getObj( String name)
  {
    return objProperties.get( name);
  }
}
