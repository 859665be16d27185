/*
 * Symbol that refers to a temporary rule by number. getRuleIdentifier yields the key under which
 * that rule's body is stored, so the reference and the rule line up.
 */
package com.ibm.speech.grammar.bgf;

import java.io.IOException;

/**
 * A reference to a temporary rule, one made for a one-of or a repeated group. Temporary rules are
 * numbered within their grammar and written with that number.
 */
public class TempNonTerminal extends Symbol
{
  private int _number;

  public TempNonTerminal(int number)
  {
    _number = number;
  }

  public RuleIdentifier getRuleIdentifier()
  {
    // A new identifier is made on each call; because equality and hash go by number, every
    // identifier for the same number works as the same key.
    return new TempRuleId(_number);
  }

  public void writeTokens(Token.TokenDataOutputStream os) throws IOException
  {
    writeSymbol(new Token.TempNonTerminalToken(_number), os);
  }

  public String toString()
  {
    // Number 0 prints as "<#0>", using TempRuleId's form.
    return toString("<" + getRuleIdentifier() + ">");
  }

  /**
   * Identifies the temporary rule by its number, written as a rule id token.
   */
  static class TempRuleId extends RuleIdentifier
  {
    private int _number;

    TempRuleId(int number)
    {
      _number = number;
    }

    public Token getRuleToken()
    {
      return new Token.RuleIdToken(_number);
    }

    /**
     * There is nothing to pool, because the heading token carries the number directly rather than
     * a pool id.
     */
    public void poolText(StringPool pool)
    {
    }

    public boolean equals(Object obj)
    {
      return (obj instanceof TempRuleId) && _number == ((TempRuleId)obj)._number;
    }

    public int hashCode()
    {
      return _number;
    }

    public String toString()
    {
      return "#" + _number;
    }
  }
}
