/*
 * Word symbol that pools its text and writes the resulting id in a terminal token.
 */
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
    writeSymbol(new Token.TerminalToken(_text.getId()), os);
  }

  public String toString()
  {
    String word = _text.getString();
    // A word containing a space is wrapped in double quotes so that it reads as one symbol in the
    // BNF form; New York prints with surrounding quotes.
    if(-1 != word.indexOf(' '))
      word = "\"" + word + "\"";
    return toString(word);
  }
}
