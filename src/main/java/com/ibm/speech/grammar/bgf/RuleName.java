/*
 * Names a rule by pooled text, plain or namespace-qualified, and supplies the rule name token that
 * heads the rule's body in the written tokens.
 */
package com.ibm.speech.grammar.bgf;

/**
 * Identifies a named rule, optionally within the grammar (namespace) that defines it.
 */
public class RuleName extends RuleIdentifier
{
  private Text _text;

  public RuleName(String name)
  {
    this(null, name);
  }

  public RuleName(String grammarId, String name)
  {
    // A grammar id makes the text "grammarId#name", e.g. "sub/cities.gram#city". Because Text
    // compares classes, a qualified name never equals an unqualified one, even when the strings
    // match.
    _text = (null == grammarId) ? new Text(name) : new NamespaceText(grammarId, name);
  }

  public Token getRuleToken()
  {
    return new Token.RuleNameToken(getId());
  }

  /**
   * The pool id of the name, once poolText has run.
   */
  int getId()
  {
    return _text.getId();
  }

  public void poolText(StringPool pool) throws StringPoolException
  {
    _text.poolText(pool);
  }

  public boolean equals(Object obj)
  {
    // Equality rests on the text alone, so two separately built RuleName objects for the same rule
    // match as map keys.
    return (obj instanceof RuleName) && _text.equals(((RuleName)obj)._text);
  }

  public int hashCode()
  {
    return _text.hashCode();
  }

  public String toString()
  {
    return _text.getString();
  }
}
