package com.ibm.speech.grammar.bgf;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;

/**
 * Grammar.write takes getCount() as the word count and getBytes() as the pool body written after
 * the tokens. Ids handed out by add or forceAdd are the values stored in the tokens, so an
 * implementation must keep ids, count and bytes consistent with one another.
 */
public interface StringPool
{
  /**
   * Adds the given <code>Text</code> object to the pool and
   * return the index/id created fo this string.
   * If the string is already in the string pool, it returns
   * the id of the already present string
   * @param string the string to be added to the pool
   * @return the index/id associated to this string
   * @throws StringPoolException if a pool error occured
   */
  public int add(Text string) throws StringPoolException;

  /**
   * Returns the table of string offsets, indexed by id.
   * @return the offset table
   */
  public int[] getoffset() throws StringPoolException;

  /**
   * Adds the given string to the pool without looking for an existing entry.
   * @param string the string to be added to the pool
   * @return the index/id associated to this string
   * @throws StringPoolException if a pool error occured
   */
  public int forceAdd(Text string) throws StringPoolException;

  /**
   * Returns the index of the given string. If not currently
   in the pool return -1;
   * @ return the index/id associated to this string
   * @throws StringPoolException if a pool error occured
   */
  public int getId(Text string) throws StringPoolException;

  /**
   * Retrieve the numbers of String in this pool
   * @return the number of String
   */
  public int getCount();

  /**
   * Retrieve the length of the pool
   * @return the length of the pool (chars)
   */
  public int getLength();

  /**
   * Returns the pool encoded with the given charset.
   * @param scp the charset name
   * @return the encoded pool
   */
  public byte[] getBytes(String scp) throws UnsupportedEncodingException;

  /**
   * Returns an enumeration of the pooled strings.
   * @return the enumeration of strings
   */
  public Enumeration strings();

  /**
   * Returns the pooled strings as an array.
   * @return the array of strings
   */
  public String[] getStrings();
}
