package com.ibm.speech.grammar.bgf;

import java.io.IOException;

/**
 * A terminal symbol: a word, written as a terminal token carrying the word's pool id.
 */
public class Terminal extends Symbol
{
  private Text _text;

  public Terminal(String text)
  {
    _text = new Text(text);
  }

  public void poolText(StringPool sp) throws StringPoolException
  {
    super.poolText(sp);
    _text.poolText(sp);
  }

  public void writeTokens(Token.TokenDataOutputStream os) throws IOException
  {
    Token.RepeatableSymbolToken tk = new Token.TerminalToken(_text.getId());
    attachRepeats(tk);
    tk.write(os);
    writeTags(os);
  }

  public String toString()
  {
    String word = _text.getString();
    if(-1 != word.indexOf(' '))
      word = "\"" + word + "\"";
    return decorate(this, word);
  }

  /**
   * BNF form of a symbol: its text, its repeat and its tags, e.g. "yes? :tag".
   */
  static String decorate(Symbol s, String text)
  {
    StringBuffer sb = new StringBuffer(text).append(s.getRepeatString());
    String[] tags = s.getTagStrings();
    for(int i = 0; i < tags.length; i++)
      sb.append(" :").append(tags[i]);
    return sb.toString();
  }
}
