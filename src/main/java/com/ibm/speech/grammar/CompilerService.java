package com.ibm.speech.grammar;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

/**
 * <code>CompilerService</code> provides a grammar compiler service.
 * <p>A CompilerService object is Grammar "container" and must be used as
 * follows: create a new Grammar container, load-in one or more grammars,
 *  retrieve an external or internal property from the grammar and/or
 * compile a sub-rule from the grammar.
 *
 */
public interface CompilerService
{
  /**
   * Return the toolkit's version
   */
  String getVersion();

  /**
   * Allows the configuration of a Compiler using a string name/value property.
   * Name must begin with the prefix <tt>"CompilerService."</tt> or be
   * <tt>"com.ibm.speech.grammar.CompilerServiceManager"</tt>
   *
   * <p><table border=2><caption>Valid values for the IBMCompilerService
   * properties</caption>
   *  <tr><th><div ALIGN="center">Property Name</div></th>
   *     <th coolspan=2><div ALIGN="center">Valid values</div></th>
   *     <th><div ALIGN="center">Default</div></th>
   *     <th><div ALIGN="center">Description</div></th>
   *  </tr>
   *  <tr>
   *    <td rowspan=2 valign="top"><tt><b>CompilerService.Speech-Language</b>
   *        </tt></td>
   *    <td valign="top"><tt><b>"en-US"</b></tt></td>
   *    <td></td>
   *    <td rowspan=2 valign="top"><tt><b>"en-US"</b></tt></td>
   *    <td rowspan=8 valign="top">
   *       Acoustic model's language/country<br>
   *       compile grammar for this Language
   *   </td>
   *  </tr>
   *  <tr>
   *    <td colspan="2"><tt><i>"&lt;language&gt;-&lt;country&gt;"</i></tt></td>
   *  </tr>
   *
   *  <tr>
   *    <td rowspan=2 valign="top"><tt><b>CompilerService.Default-Mode</b></tt></td>
   *    <td><tt><b>"voice"</b></tt></td>
   *    <td>for voiced keypad definitions: '<tt>#</tt>', '<tt>*</tt>', 'A'-'D'</td>
   *    <td rowspan=2 valign="top"><tt><b>"voice"</b></tt></td>
   *  </tr>
   *  <tr>
   *    <td><tt><b>"dtmf"</b></tt></td>
   *    <td>enables grammars with keypad definitions</td>
   *  </tr>
   *
   *  <tr>
   *    <td rowspan=2 valign="top"><tt><b>CompilerService.Save-Grammar-PKG</b></tt></td>
   *    <td><tt><b>"all"</b></tt></td>
   *    <td>Full Compiler Package</td>
   *    <td rowspan=2 valign="top"><tt><b>"standard"</b></tt></td>
   *  </tr>
   *  <tr>
   *    <td><tt><b>"standard"</b></tt></td>
   *    <td>Compiler Decoding Package</td>
   *  </tr>
   *
   *  <tr>
   *    <td rowspan=3 valign="top"><tt><b>CompilerService.Default-GC-ENV</b></tt></td>
   *    <td><tt><b>"WVS"</b></tt></td>
   *    <td>Suppress GC messages</td>
   *    <td rowspan=3 valign="top"><tt><b>"WVS"</b></tt></td>
   *  </tr>
   *  <tr>
   *    <td><tt><b>"commandline"</b></tt></td>
   *    <td>Print all ATS messages</td>
   *  </tr>
   *
   *  <tr>
   *    <td><tt><b>decoder.phraseHalt</b></tt></td>
   *    <td><tt>true/false</tt></td>
   *    <td></td>
   *    <td><tt>false</tt></td>
   *    <td rowspan=8 valign="top">Sets the default phrase recognition mode<br>
   *  used in compiled grammars</td>
   *  </tr>
   *
   *  <tr>
   *    <td><tt><b>decoder.phraseNoHalt</b></tt></td>
   *    <td><tt>true/false</tt></td>
   *    <td></td>
   *    <td><tt>false</tt></td>
   *  </tr>
   *  <tr>
   *    <td valign="top"><tt><b>decoder.phraseAllowSilences</b></tt></td>
   *    <td><tt>true/false</tt></td>
   *    <td></td>
   *    <td><tt>false</tt></td>
   *  </tr>
   *  <tr>
   *    <td><tt><b>decoder.phraseShowSilences</b></tt></td>
   *    <td><tt>true/false</tt></td>
   *    <td></td>
   *    <td><tt>false</tt></td>
   *  </tr>
   *  <tr>
   *    <td><tt><b>decoder.phraseNoSilences</b></tt></td>
   *    <td><tt>true/false</tt></td>
   *    <td></td>
   *    <td><tt>false</tt></td>
   *  </tr>
   *  <tr>
   *    <td><tt><b>decoder.phraseSilences</b></tt></td>
   *    <td><tt>true/false</tt></td>
   *    <td></td>
   *    <td><tt>false</tt></td>
   *  </tr>
   *  <tr>
   *    <td><tt><b>decoder.phraseAllowInsertions</b></tt></td>
   *    <td><tt>true/false</tt></td>
   *    <td></td>
   *    <td><tt>false</tt></td>
   *  </tr>
   *  <tr>
   *    <td><tt><b>decoder.phraseShowInsertions</b></tt></td>
   *    <td><tt>true/false</tt></td>
   *    <td></td>
   *    <td><tt>false</tt></td>
   *  </tr>
   *  <tr>
   *    <td><tt><b>decoder.phraseNoInsertions</b></tt></td>
   *    <td><tt>true/false</tt></td>
   *    <td></td>
   *    <td><tt>false</tt></td>
   *  </tr>
   *  <tr>
   *    <td><tt><b>decoder.phraseInsertions</b></tt></td>
   *    <td><tt>true/false</tt></td>
   *    <td></td>
   *    <td><tt>false</tt></td>
   *  </tr>
   *  <tr>
   *    <td><tt><b>decoder.phraseNormalize</b></tt></td>
   *    <td><tt>true/false</tt></td>
   *    <td></td>
   *    <td><tt>false</tt></td>
   *  </tr>
   *  <tr>
   *    <td><tt><b>decoder.phraseDontNormalize</b></tt></td>
   *    <td><tt>true/false</tt></td>
   *    <td></td>
   *    <td><tt>false</tt></td>
   *  </tr>
   *  <tr>
   *    <td><tt><b>decoder.phraseConstProbabilities</b></tt></td>
   *    <td><tt>true/false</tt></td>
   *    <td></td>
   *    <td><tt>false</tt></td>
   *  </tr>
   *
   *  <tr>
   *    <td rowspan=8 valign="top"><tt><b>compiler.equalizeArcs</b></tt></td>
   *    <td rowspan=2><tt><b>"true"</b></tt></td>
   *    <td>Add weights to the grammar so longer phrases are favored (for grammars
   *     with nonuniform length anchor lines)</td>
   *    <td rowspan=2><tt><b>"false"</b></tt></td> 
   *    <td rowspan=8 valign="top">Sets the default compilation options used to
   *  compile grammars<br>
   *  </td>  
   *  </tr>
   *  <tr>
   *    <td>Allow decoder to control history. <tt>compiler.equalizeSentences</tt>
   *  parameter must be set to <tt>false</tt>
   *  </td>
   *  </tr>
   *  <tr>
   *    <td><tt><b>"false"</b></tt></td> 
   *    <td>Turns off equalizeArcs</td>
   *  </tr>
   *
   *  <tr>
   *    <td rowspan=2 valign="top">equalizeSentences</td>
   *    <td><tt><b>"true"</b></tt></td>
   *    <td>Add weights to the grammar so longer phrases are favored (for grammars
   *  with nonuniform length anchor lines)</td>
   *    <td rowspan=2><tt><b>"false"</b></tt></td>
   *  </tr>
   *  <tr>
   *    <td><tt><b>"false"</b></tt></td>
   *    <td>Turns off equalizeArcs</td>
   *  </tr>
   *
   *  <tr>
   *    <td rowspan=2 valign="top">useNullArcs</td>
   *    <td><tt><b>"true"</b></tt></td>
   *    <td>Performs pre-compilation optimization, set for very large grammars with
   *      many grammar rules and references</td>
   *    <td rowspan=2><tt><b>"false"</b></tt></td>
   *  </tr>
   *  </tr>
   *    <td><tt><b>"false"</b></tt></td>
   *    <td>Turns off useNullArcs</td>
   *    <br>
   *  </tr>
   *
   *  <tr>
   *    <td rowspan=2 valign="top">useAnnotations</td>
   *    <td><tt><b>"true"</b></tt></td>
   *    <td>Use grammar parse tags</td>
   *    <td rowspan=2><tt><b>"false"</b></tt></td>
   *  </tr>
   *  <tr>
   *    <td><tt><b>"false"</b></tt></td>
   *    <td>Ignore all grammar parse tags</td>
   *  </tr>
   *
   *  <tr>
   *    <td rowspan=2 valign="top">useTranslations</td>
   *    <td><tt><b>"true"</b></tt></td>
   *    <td>Use grammar translations [developed for ASR research purposes]</td>
   *    <td rowspan=2><tt><b>"false"</b></tt></td>
   *  </tr>
   *  <tr>
   *    <td><tt><b>"false"</b></tt></td>
   *    <td>Ignore all grammar translations</td>
   *  </tr>
   *
   *  <tr>
   *    <td rowspan=2 valign="top">perplexity</td>
   *    <td><tt><b>"true"</b></tt></td>
   *    <td>Used to assess the quality of the grammar in terms of ability of
   *   decision making. Submits log of the number of possible speech paths
   * computed for the grammar</td>
   *    <td rowspan=2><tt><b>"false"</b></tt></td>
   *  </tr>
   *  <tr>
   *    <td><tt><b>"false"</b></tt></td>
   *    <td>Do not compile perplexity</td>
   *  </tr>
   *
   *  <tr>
   *    <td rowspan=2 valign="top">keepTags</td>
   *    <td><tt><b>"true"</b></tt></td>
   *    <td>Keep grammar tags</td>
   *    <td rowspan=2><tt><b>"false"</b></tt></td>
   *  </tr>
   *  <tr>
   *    <td><tt><b>"false"</b></tt></td>
   *    <td>Remove all grammar tags</td>
   *  </tr>
   *
   *  <tr>
   *    <td rowspan=2 valign="top">addParseTags</td>
   *    <td><tt><b>"true"</b></tt></td>
   *    <td>Add parse tags to compiled grammar</td>
   *    <td rowspan=2><tt><b>"false"</b></tt></td>
   *  </tr>
   *  </tr>
   *  <tr>
   *    <td><tt><b>"false"</b></tt></td>
   *    <td>Do not add parse tags to the compiled grammar</td>
   *  </tr>
   *
   *  <tr>
   *    <td rowspan=2 valign="top"><tt>compiler.StackLimit</tt></td>
   *    <td rowspan=2><i>0..2<sup>32</sup>-1</i></td>
   *    <td>maximum stack depth for grammar recursions</td>
   *    <td rowspan=2><tt><b>"500"</b></tt></td>
   *  </tr>
   *
   *  <tr>
   *    <td>Recursive grammars that exceed this stack depth will be
   *    generated in unrolled form</td>
   *  </tr>
   *  </table>
   *
   *@param name  The property name.
   *@param value  The property value.
   *@exception NullPointerException  If name or value is <tt>null</tt>.
   *@exception IllegalArgumentException  If illegal value.
   */
  void setProperty(String name, String value)
        throws NullPointerException, IllegalArgumentException;

  /**
   * Returns the value of the property identified by the specified name.
   * Name must begin with the prefix <tt>"CompilerService."</tt> or be
   * <tt>"com.ibm.speech.grammar.CompilerServiceManager"</tt>
   *
   * @param name  The property name.
   * @return  The value of the property identified by the specified name.
   */
  String getProperty(String name);

  /**
   * Set a Compiler object property.
   *
   * @param name  The property name.
   * @param value  The property value.
   *@exception NullPointerException  If name or value is <tt>null</tt>.
   *@exception IllegalArgumentException  If illegal value.
   */
  void setObjProperty(String name, Object value)
        throws NullPointerException, IllegalArgumentException;

  /**
   * Get a Compiler object property.
   *
   * @param name  The property name.
   * @return  The value of the property identified by the specified name.
   */
  Object getObjProperty(String name);

  /**
   * Returns an enumeration of the names of the properties set in the compiler.
   *
   * @return  The property names.
   */
  java.util.Enumeration enumProperties();

  /**
   * Add a single grammar sub-rule to be compiled.  If a URI is specified then it
   * must be a path name for a grammar file or a URL for a grammar file
   * resource available to the file protocol.  Loading a grammar document that
   * has an identifier (xml:id) is not supported.
   *<p>
   *@param uri The grammar document's URI or null.
   *@param base The base URL for the root attribute or null.
   *@param documentService The grammar document locator service.
   *@return An array of external rule names.
   *@exception CompilerServiceException Any problem loading the grammar.
   */
  String[] loadGrammar( String uri, String base, GrammarDocumentService documentService )
    throws CompilerServiceException;

  /**
   * Add a single grammar sub-rule to be compiled.  If a URI is specified then it
   * must be a path name for a grammar file or a URL for a grammar file
   * resource available to the file protocol.  Loading a grammar document that
   * has an identifier (xml:id) is not supported.
   *<p>
   *@param uri The grammar document's URI or null.
   *@param base The base URL for the root attribute or null.
   *@param mediaType The grammar document's mediaType.
   *@param documentService The grammar document locator service.
   *@return An array of external rule names.
   *@exception CompilerServiceException Any problem loading the grammar.
   */
  String[] loadGrammar( String uri, String base, String mediaType, GrammarDocumentService documentService )
    throws CompilerServiceException;

  /**
   * Add a single grammar sub-rule to be compiled.  The reader is closed.
   *<p>
   *@param uri The grammar document's URI or null.
   *@param base The base URL for the root attribute or null.
   *@param reader The input reader.
   *@param documentService The grammar document locator service.
   *@return An array of external rule names.
   *@exception CompilerServiceException Any problem loading the grammar.
   */
  String[] loadGrammar( String uri, String base, Reader reader, GrammarDocumentService documentService )
    throws CompilerServiceException;

  /**
   * Add a single grammar sub-rule to be compiled.  The reader is closed.
   *<p>
   *@param uri The grammar document's URI or null.
   *@param base The base URL for the root attribute or null.
   *@param mediaType The grammar document's mediaType.
   *@param reader The input reader.
   *@param documentService The grammar document locator service.
   *@return An array of external rule names.
   *@exception CompilerServiceException Any problem loading the grammar.
   */
  String[] loadGrammar( String uri, String base, Reader reader, String mediaType,
  GrammarDocumentService documentService )
    throws CompilerServiceException;

  /**
   * Add a single grammar sub-rule to be compiled.  The input stream is closed.
   *<p>
   *@param uri The grammar document's URI or null.
   *@param base The base URL for the root attribute or null.
   *@param stream The input stream.
   *@param documentService The grammar document locator service.
   *@return An array of external rule names.
   *@exception CompilerServiceException Any problem loading the grammar.
   */
  String[] loadGrammar( String uri, String base, InputStream stream, GrammarDocumentService documentService )
    throws CompilerServiceException;

  /**
   * Add a single grammar sub-rule to be compiled.  The input stream is closed.
   *<p>
   *@param uri The grammar document's URI or null.
   *@param base The base URL for the root attribute or null.
   *@param mediaType The grammar document's mediaType.
   *@param stream The input stream.
   *@param documentService The grammar document locator service.
   *@return An array of external rule names.
   *@exception CompilerServiceException Any problem loading the grammar.
   */
  String[] loadGrammar( String uri, String base, InputStream stream, String mediaType,
  GrammarDocumentService documentService )
    throws CompilerServiceException;
  /**
   * Return the grammar's property value.  This is the value of the
   * RSV <tt>property</tt> element identified by the specified name.
   * <p>Uses the first grammar
   *
   * @param name  The property element name.
   * @return  The value of the property identified by the specified name.
   * @exception CompilerServiceException Any problem retrieving the grammar property.
   */
  String getGrammarProperty( String name )
    throws CompilerServiceException;

  /**
   * Compile and write a sub-rule to the output stream.
   *<p> Used internally by the Automatic Tool Set
   *<p>
   *@param ruleName The grammar's declared rule name.  If the name is 'Rule' or
   * <tt>null</tt> then the current default rule is used. If no such name is declared then the
   * grammar host element name is used.
   *@param output The output stream.
   *@exception CompilerServiceException   Any problem compiling the rule.
   */
  void compileRule( String ruleName, OutputStream output )
    throws CompilerServiceException;

  /**
   * Return the grammar object identified by the specified name, e.g. <tt>"grammar"</tt> for
   * the loaded grammar.
   *
   * @param name  The object name.
   * @return  The object, or <tt>null</tt> if there is none.
   */
  Object getGrammarObject( String name );

  /**
   * Compile a sub-rule to a finite state grammar (FSG) and write it to the output stream.
   *<p>
   *@param ruleName The grammar's declared rule name, or <tt>null</tt> for the current default
   * rule.
   *@param output The output stream.
   *@exception CompilerServiceException   Any problem compiling the rule.
   */
  void compileFSG( String ruleName, OutputStream output )
    throws CompilerServiceException;

  /**
   * Write the logging messages using the service's <tt>MessageLogger</tt> to the output stream.
   * The logging messages include rule compilation messages and error messages.
   *
   * @param output The output stream.
   * @exception IOException   Any problem writing the messages.
   */
  void writeMessages(OutputStream output)
        throws IOException;
}
