/*
 * Checked failure of string pooling, for example adding a Text whose string is null.
 */
package com.ibm.speech.grammar.bgf;

/**
 * Thrown when a string cannot be pooled or looked up in a <code>StringPool</code>.
 */
public class StringPoolException extends Exception
{
  public StringPoolException(String message)
  {
    super(message);
  }
}
