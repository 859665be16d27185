/*
 * Symbol for a reference to a named rule, possibly one in another grammar. Its rule name must be
 * pooled before writing so that the token holds a real id.
 */
package com.ibm.speech.grammar.bgf;

import java.io.IOException;

/**
 * A reference to a named rule, written as a nonterminal token carrying the pool id of the rule's
 * <code>RuleName</code>.
 */
public class InternNonTerminal extends Symbol
{
  private RuleName _ruleName;

  public InternNonTerminal(String grammarId, String name)
  {
    _ruleName = new RuleName(grammarId, name);
  }

  public void poolText(StringPool sp) throws StringPoolException
  {
    super.poolText(sp);
    // Until this runs, the rule name's id is -1, and that is the value writeTokens would put in
    // the token.
    _ruleName.poolText(sp);
  }

  public void writeTokens(Token.TokenDataOutputStream os) throws IOException
  {
    writeSymbol(new Token.InternNonTerminalToken(_ruleName.getId()), os);
  }

  public String toString()
  {
    return toString("<" + _ruleName + ">");
  }
}
