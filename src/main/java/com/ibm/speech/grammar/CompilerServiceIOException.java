/*
 * Reports a read or write failure for a grammar, keeping the grammar as the description and the
 * failure text as the message.
 */
package com.ibm.speech.grammar;

/**
 * <code>CompilerServiceIOException</code> is thrown when a grammar document cannot be read or a
 * result cannot be written.
 *
 */
public class CompilerServiceIOException extends CompilerServiceException {

  /** Construct a new service exception for the grammar with the specified detail message. */
  public CompilerServiceIOException( String grammar, String detail) {
    super(grammar, detail);
  }
}
