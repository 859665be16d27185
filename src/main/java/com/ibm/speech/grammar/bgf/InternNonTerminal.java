package com.ibm.speech.grammar.bgf;

import java.io.IOException;

/**
 * A reference to a named rule, written as a nonterminal token carrying the pool id of the rule's
 * name (the same text as its <code>RuleName</code>).
 */
public class InternNonTerminal extends Symbol
{
  private Text _text;

  public InternNonTerminal(String grammarId, String name)
  {
    _text = (null == grammarId) ? new Text(name) : new NamespaceText(grammarId, name);
  }

  public void poolText(StringPool sp) throws StringPoolException
  {
    super.poolText(sp);
    _text.poolText(sp);
  }

  public void writeTokens(Token.TokenDataOutputStream os) throws IOException
  {
    Token.RepeatableSymbolToken tk = new Token.InternNonTerminalToken(_text.getId());
    attachRepeats(tk);
    tk.write(os);
    writeTags(os);
  }

  public String toString()
  {
    return Terminal.decorate(this, "<" + _text.getString() + ">");
  }
}
