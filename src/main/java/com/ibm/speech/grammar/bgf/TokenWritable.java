/*
 * Contract that Rule implements so that a grammar can size its output, pool its strings and then
 * write its tokens, in that order.
 */
package com.ibm.speech.grammar.bgf;

import java.io.IOException;

/**
 * A part of a BGF grammar written as tokens. tokenCount must give exactly the number of tokens
 * that writeTokens writes, and poolText must run first so that the tokens carry pool ids.
 */
public interface TokenWritable
{
  public int tokenCount();

  public void poolText(StringPool pool) throws StringPoolException;

  public void writeTokens(Token.TokenDataOutputStream out) throws IOException;
}
