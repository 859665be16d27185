package com.ibm.speech.grammar;

import com.ibm.speech.grammar.util.MessageLogger;
import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;

import java.util.Locale;

/**
 * The <code>CompilerServiceManager</code> creates compiler services.
 * The properties defined in the System properties are the initial properties
 * of the underlying compiler service.
 * <p>Its implementation objects must provide no-arg constructor.
 */
public abstract class CompilerServiceManager {

    /**
     * newInstance(String) creates subclasses through Class.newInstance, so each subclass needs an
     * accessible no-arg constructor.
     */
    protected CompilerServiceManager() {
    }

  /**
   * The tracer shared with <tt>MessageLogger</tt>.
   */
  static final ITracer tracer = MessageLogger.tracer;

  /**
   * The logger shared with <tt>MessageLogger</tt>.
   */
  static final ILogger logger = MessageLogger.logger;

  /**
   * Instantiates an instance of the <code>CompilerServiceManager</code> class specified
   * by the system property <tt>com.ibm.speech.grammar.CompilerServiceManager</tt>
   *
   *
   * @return a compiler service manager
   * @throws NullPointerException if the system property is not defined
   * @throws ClassNotFoundException if the class is not found
   * @throws IllegalAccessException  if the class or constructor is not accessible
   * @throws InstantiationException    if this <code>Class</code> represents an abstract class,
   *         an interface, an array class, a primitive type, or void;
   *         or if the class has no nullary constructor;
   *         or if the instantiation fails for some other reason.
   * @throws ClassCastException  if the instance is not a
   *         <code>com.ibm.speech.grammar.CompilerServiceManager</code> object.
   */
  public static CompilerServiceManager newInstance() 
      throws NullPointerException, ClassNotFoundException, IllegalAccessException, InstantiationException, ClassCastException
  {
    // The system property name is this class's own fully qualified name. It is also the one name
    // CompilerService.setProperty accepts without the "CompilerService." prefix.
    final String name  = "com.ibm.speech.grammar.CompilerServiceManager";
    String value = System.getProperty(name);
    // An unset property is reported with its name, which the bare failure of Class.forName would
    // not give.
    if (value == null) {
      throw new NullPointerException("No value for property '" + name +"'" );
    }
    return newInstance(value);
  }

  /**
   * Instantiates an instance of the <code>CompilerServiceManager</code> class specified by name argument.
   *
   * @param className the name of the <code>CompilerServiceManager</code> class
   * @return a grammar compiler service manager
   *
   * @throws ClassNotFoundException if the class is not found
   * @throws IllegalAccessException  if the class or constructor is not accessible
   * @throws InstantiationException    if this <code>Class</code> represents an abstract class,
   *         an interface, an array class, a primitive type, or void;
   *         or if the class has no nullary constructor;
   *         or if the instantiation fails for some other reason.
   * @throws ClassCastException  if the instance is not a
   *         <code>com.ibm.speech.grammar.CompilerServiceManager</code> object.
   */
  public static CompilerServiceManager newInstance(String className) throws ClassNotFoundException, IllegalAccessException, InstantiationException, ClassCastException
  {
    // The class is resolved through this class's loader. A class that is not a
    // CompilerServiceManager fails the cast with ClassCastException. Class.newInstance passes on
    // any exception the constructor throws, unwrapped.
    return (CompilerServiceManager) (Class.forName(className)).newInstance();
  }

  /**
   * Creates a <code>CompilerService</code> configured for the given locale.
   *
   * @param locale a locale.
   *
   * @return a new Grammar Compiler Service.
   * @throws CompilerServiceCreationException The compiler service cannot be created.
   * @throws CompilerServiceNotSupportedException
   *          The machine cannot support another compiler service of this type.
   */
  public abstract CompilerService createService(Locale locale)
   throws CompilerServiceCreationException,CompilerServiceNotSupportedException;

  /**
   * Releases the specified <code>CompilerService</code>.
   *
   */
  public abstract void releaseService(CompilerService compilerService);
}
