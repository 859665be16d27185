/*
 * Signals that a compiler service could not be made; the text becomes the exception message, and
 * the description field stays null.
 */
package com.ibm.speech.grammar;

/**
 * <code>CompilerServiceCreationException</code> is thrown when a compiler service cannot be
 * created.
 *
 */
public class CompilerServiceCreationException extends CompilerServiceException {

  /** Construct a new service exception with the specified description. */
  public CompilerServiceCreationException( String description) {
    super(description);
  }
}
