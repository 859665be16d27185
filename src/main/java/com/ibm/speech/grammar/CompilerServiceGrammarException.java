/*
 * Carries a grammar fault with its rule and position, given directly or copied from a
 * GrammarParseException; the grammar name becomes the description and the parser's text becomes
 * the message.
 */
package com.ibm.speech.grammar;

import com.ibm.speech.grammar.srgs.GrammarParseException;

/**
 * <code>CompilerServiceGrammarException</code> is thrown for a fault in a grammar, at the rule
 * and position given when they are known.
 *
 */
public class CompilerServiceGrammarException extends CompilerServiceException {

  /** Construct a new service exception for a fault of the grammar at the rule and position. */
  public CompilerServiceGrammarException( String grammar, String rule, int line, int column, String message) {
    super(grammar, message);
    this.ruleName = rule;
    this.lineNumber = line;
    this.charNumber = column;
  }

  /** Construct a new service exception from the parser's exception. */
  public CompilerServiceGrammarException( String grammar, GrammarParseException e) {
    // A parse exception built from its message alone leaves the rule null and both positions at 0,
    // so toString then adds neither.
    this(grammar, e.ruleName, e.lineNumber, e.charNumber, e.getMessage());
  }

  /** name of the rule at fault (may be null) */
  public String ruleName;
  /** line number within the document, 0 when unknown */
  public int lineNumber;
  /** character number within the line, 0 when unknown */
  public int charNumber;

  /**
   * The rule and a positive position are appended, e.g. " rule:'main' @ [3, 7]".
   */
  public String toString() {
    String s = super.toString();
    if (null != ruleName)
      s = s.concat( " rule:'" + ruleName + "'");
    // The column is shown whenever the line is positive, even when the column is 0; a line of 0
    // hides the position entirely.
    if (lineNumber > 0)
      s = s.concat( " @ [" + lineNumber + ", " + charNumber + "]");
    return s;
  }
}
