/*
 * Symbol standing for one of the three special rules. It writes the special kind as the token
 * value and adds no pooled text of its own.
 */
package com.ibm.speech.grammar.bgf;

import java.io.IOException;

/**
 * The special rules NULL, VOID and GARBAGE as symbols, written as a special token whose value
 * tells which. The constants are shared; create() gives a symbol of the same kind that can carry
 * its own tags and repeats.
 */
public class SpecialSymbol extends Symbol
{
  public static final SpecialSymbol NULL = new SpecialSymbol(Token.SpecialToken.typeNULL, "NULL");
  public static final SpecialSymbol VOID = new SpecialSymbol(Token.SpecialToken.typeVOID, "VOID");
  public static final SpecialSymbol GARBAGE = new SpecialSymbol(Token.SpecialToken.typeGARBAGE, "GARBAGE");

  private int _type;
  private String _name;

  private SpecialSymbol(int type, String name)
  {
    _type = type;
    _name = name;
  }

  /**
   * Setting repeats or tags on a shared constant would change every later use of it, so callers
   * decorate a created copy instead.
   */
  public SpecialSymbol create()
  {
    return new SpecialSymbol(_type, _name);
  }

  public void writeTokens(Token.TokenDataOutputStream os) throws IOException
  {
    // The special kind goes in as the token value with no subtype; the token class is subclassed
    // anonymously here to build it.
    writeSymbol(new Token.RepeatableSymbolToken(Token.typeSpecial, Token.subTypeNone, _type) {}, os);
  }

  public String toString()
  {
    return toString("<" + _name + ">");
  }
}
