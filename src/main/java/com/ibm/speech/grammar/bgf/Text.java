/*
 * Wraps a string together with the pool id it was given. Equality and hash rest on the class and
 * the string, so equal texts map to one pool entry.
 */
package com.ibm.speech.grammar.bgf;

/**
 * A string to be pooled. poolText adds it to a <code>StringPool</code> and keeps the id the pool
 * gave it, which the tokens then carry.
 */
public class Text
{
  private String _string;
  /**
   * Stays -1 until poolText runs. A pool that returns the same id for equal texts, as
   * MemoryStringPool does in the tests, lets many Text objects share one entry.
   */
  private int _id = -1;

  public Text(String string)
  {
    _string = string;
  }

  public String getString()
  {
    return _string;
  }

  /**
   * The pool id, or -1 before poolText.
   */
  public int getId()
  {
    return _id;
  }

  public void poolText(StringPool pool) throws StringPoolException
  {
    _id = pool.add(this);
  }

  /**
   * Equal when of the same class with the same string, so a plain Text never equals a
   * NamespaceText.
   */
  public boolean equals(Object obj)
  {
    if(this == obj)
      return true;
    if(null == obj || getClass() != obj.getClass())
      return false;
    Text other = (Text)obj;
    return (null == _string) ? (null == other._string) : _string.equals(other._string);
  }

  public int hashCode()
  {
    // Giving 0 for a null string keeps hashCode consistent with equals, which treats two null
    // strings as equal.
    return (null == _string) ? 0 : _string.hashCode();
  }

  public String toString()
  {
    return _string;
  }
}
