package com.ibm.speech.grammar;

/**
 * Each locator obtained from getDocument is passed back through releaseDocument once no longer
 * required. setMetaData attaches typed attributes ("xs:anyURI" or "xs:string") to such a locator.
 */
public interface GrammarDocumentService
{
  /**
   * Get a grammar document's input stream.
   *@param uri The grammar's URI or null.
   *@param base The grammar's base attribute value or null.
   *@param mediaType The grammar's media type or null.  The mediaType must be
   * either "application/srgs+xml" or "application/srgs".
   *@return The grammar document locator.
   *@exception GrammarDocumentServiceException Any problem accessing the grammar.
   */
  GrammarDocumentLocator getDocument( String uri, String base, String rootRule, String mediaType )
    throws GrammarDocumentServiceException;

  /**
   * Notify the document service that the grammar locator is no longer required.
   *@param locator The grammar document locator.
   */
  void releaseDocument( GrammarDocumentLocator locator );

  /**
   * Set a grammar document meta-data value.
   *@param locator The grammar document locator.
   *@param name The name of the attribute.
   *@param value The value of the attribute.
   *@param type The type of the attribute, must be one of "xs:anyURI" or "xs:string".
   */
  void setMetaData( GrammarDocumentLocator locator, String name, String value, String type );

}
