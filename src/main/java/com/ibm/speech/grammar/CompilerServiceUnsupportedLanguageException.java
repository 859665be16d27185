package com.ibm.speech.grammar;

/**
 * <code>CompilerServiceUnsupportedLanguageException</code> is thrown when a grammar's language
 * is not supported by the compiler.
 *
 */
public class CompilerServiceUnsupportedLanguageException extends CompilerServiceException {

  /** Construct a new service exception with the specified description. */
  public CompilerServiceUnsupportedLanguageException( String description, String language) {
    super(description);
    this.language = language;
  }

  /** Construct a new service exception with the specified description and detail message.*/
  public CompilerServiceUnsupportedLanguageException( String description, String language, String detail) {
    super(description, detail);
    this.language = language;
  }

  /**
   * This field may be null. toString then prints language:'null'.
   */
  public String language;

  /**
   * This appends to the parent text. For example, a language of "fr-FR" adds " language:'fr-FR'".
   */
  public String toString() {
    return super.toString().concat( " language:'" + language + "'");
  }
}
