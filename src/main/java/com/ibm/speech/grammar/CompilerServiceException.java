/*
 * Root checked exception of the compiler service, optionally naming the grammar a problem
 * concerns. Subclasses choose whether their text goes to the message or to the description field,
 * and toString shows both.
 */
package com.ibm.speech.grammar;

/**
 * <code>CompilerServiceException</code> is the root of the checked exceptions thrown by a
 * compiler service.
 *
 */
public class CompilerServiceException extends Exception {

  /** Construct a new service exception with the specified description. */
  public CompilerServiceException( String description) {
    // The one-argument form puts the text in the message and leaves description null, so toString
    // appends nothing.
    super(description);
  }

  /**
   * Construct a new service exception with the specified description (the grammar that the
   * problem concerns, may be null) and detail message.
   */
  public CompilerServiceException( String description, String detail) {
    // Here the detail, not the description, becomes the message, so getMessage gives the detail
    // while toString adds the grammar.
    super(detail);
    this.description = description;
  }

  /**
   * This field may be null.
   */
  public String description;

  /**
   * A description is appended to the parent text, e.g. " description:'g.gram'".
   */
  public String toString() {
    String s = super.toString();
    if (null != description)
      s = s.concat( " description:'" + description + "'");
    return s;
  }
}
