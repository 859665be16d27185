/*
 * Holds one rule's alternatives in order and writes them after the rule's heading token.
 * tokenCount, poolText and writeTokens follow the TokenWritable order, with pooling first so that
 * the heading and symbol tokens carry pool ids.
 */
package com.ibm.speech.grammar.bgf;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A rule of a BGF grammar: its identifier and its alternatives. It is written as the rule token,
 * then each alternative followed by an end token.
 */
public class Rule implements TokenWritable
{
  private RuleIdentifier _ruleIdentifier;
  /**
   * Alternatives in append order, which is also the order in which they are written and printed;
   * append refuses null.
   */
  private Vector _vAlts = new Vector();

  public Rule(RuleIdentifier ruleIdentifier)
  {
    _ruleIdentifier = ruleIdentifier;
  }

  public RuleIdentifier getRuleIdentifier()
  {
    return _ruleIdentifier;
  }

  /**
   * The token that heads the rule; its value is the pool id once poolText has run.
   */
  public Token getRuleToken()
  {
    // A new token is built on each call from the identifier's current id, so calling this before
    // poolText gives a named rule a token with id -1.
    return _ruleIdentifier.getRuleToken();
  }

  public void append(Alt alt)
  {
    if(null == alt)
      throw new NullPointerException("cannot append null Alt");
    _vAlts.addElement(alt);
  }

  public int tokenCount()
  {
    // Counts the heading token, then each alternative's tokens plus its end token. Two
    // alternatives of 1 and 2 tokens give 1 + (1+1) + (2+1) = 6, and writeTokens must emit exactly
    // that many.
    int cnt = 1;
    for(Enumeration e = _vAlts.elements(); e.hasMoreElements();)
      cnt += ((Alt)e.nextElement()).tokenCount() + 1;
    return cnt;
  }

  public void poolText(StringPool pool) throws StringPoolException
  {
    _ruleIdentifier.poolText(pool);
    for(Enumeration e = _vAlts.elements(); e.hasMoreElements();)
      ((Alt)e.nextElement()).poolText(pool);
  }

  public void writeTokens(Token.TokenDataOutputStream out) throws IOException
  {
    getRuleToken().write(out);
    for(Enumeration e = _vAlts.elements(); e.hasMoreElements();)
    {
      ((Alt)e.nextElement()).writeTokens(out);
      // Every alternative, even an empty one, is closed by an end token, which matches the +1 per
      // alternative in tokenCount.
      Token.endToken.write(out);
    }
  }

  /**
   * BNF form, e.g. "&lt;&lt;main&gt;&gt; = yes | no ." for the root rule.
   */
  public String toString(boolean isRoot)
  {
    StringBuffer sb = new StringBuffer();
    sb.append(isRoot ? "<<" + _ruleIdentifier + ">>" : "<" + _ruleIdentifier + ">");
    sb.append(" =");
    // The first alternative follows the equals sign after one space and later ones follow a bar; a
    // rule with no alternatives prints as "<name> = .".
    String sep = " ";
    for(Enumeration e = _vAlts.elements(); e.hasMoreElements();)
    {
      sb.append(sep).append(e.nextElement());
      sep = " | ";
    }
    return sb.append(" .").toString();
  }

  public String toString()
  {
    return toString(false);
  }
}
