/*
 * Hands out IBMCompilerService instances and takes them back. Callers get this manager by class
 * name through CompilerServiceManager.newInstance, as the tests do, and pair each createService
 * with a releaseService.
 */
package com.ibm.speech.grammar;

import java.util.Locale;

/**
 * The <code>CompilerServiceManager</code> of the IBM compiler service: it creates an
 * <code>IBMCompilerService</code> for a locale and releases it again.
 */
public class IBMCompilerServiceManager extends CompilerServiceManager {

  /**
   * Class label passed to every tracer call so that trace lines name this manager.
   */
  private final static String THIS$CLASS = "IBMCompilerServiceManager.class";

  public IBMCompilerServiceManager() {
  }

  /**
   * Creates an <code>IBMCompilerService</code> for the locale; a null locale means the JVM
   * default.
   */
  public CompilerService createService(Locale locale)
   throws CompilerServiceCreationException, CompilerServiceNotSupportedException
  {
    // Entry and exit tracing happen only when the tracer is at level 2, so the tracer calls are
    // skipped entirely at other levels.
    if((tracer.isLevel2())) { tracer.entry(null, THIS$CLASS, "createService", locale); }
    CompilerService service = new IBMCompilerService(locale);
    if((tracer.isLevel2())) { tracer.exit(null, THIS$CLASS, "createService", service); }
    return service;
  }

  /**
   * Releases an <code>IBMCompilerService</code> created here; any other service is ignored.
   */
  public void releaseService(CompilerService compilerService) {
    if((tracer.isLevel2())) { tracer.entry(null, THIS$CLASS, "releaseService", compilerService); }
    // Services of other types pass through untouched, so releasing a foreign service does nothing
    // rather than failing.
    if (compilerService instanceof IBMCompilerService)
      ((IBMCompilerService) compilerService).release();
    if((tracer.isLevel2())) { tracer.exit(null, THIS$CLASS, "releaseService"); }
  }
}
