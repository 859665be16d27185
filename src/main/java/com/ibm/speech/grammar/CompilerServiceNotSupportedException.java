/*
 * Reports that no further service of the requested type can be had; the text becomes the message,
 * and description stays null.
 */
package com.ibm.speech.grammar;

/**
 * <code>CompilerServiceNotSupportedException</code> is thrown when the machine cannot support
 * another compiler service of the requested type.
 *
 */
public class CompilerServiceNotSupportedException extends CompilerServiceException {

  /** Construct a new service exception with the specified description. */
  public CompilerServiceNotSupportedException( String description) {
    super(description);
  }
}
