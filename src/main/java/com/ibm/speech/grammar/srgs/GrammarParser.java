package com.ibm.speech.grammar.srgs;

import com.ibm.speech.grammar.util.MessageLogger;
import com.ibm.speech.grammar.util.MetaData;

import java.io.IOException;
import java.io.Reader;

/**
 * Parsers fill in a Grammar supplied by the caller rather than returning a new one.
 */
public interface GrammarParser {

  public String getDefaultMediaType();
  public String getDefaultTagFormat();

  /**
   * Populate the document grammar from the grammar reader.
   *
   * @param grammar the document grammar to be populated
   * @param gramDoc the grammar doc to parse
   * @param docMeta any document related metadata
   * @param msgLogger the message logger
   * @exception GrammarParseException
   * @exception IOException
   */
  public void parse(Grammar grammar, Reader gramDoc, MetaData docMeta, MessageLogger msgLogger)
    throws IOException, GrammarParseException;

  /**
   * Implemented by grammar parsers that support imports, allowing
   * URI resolvers to be supplied.
   */
  public interface SupportsImports {
    /**
     * Optional capability, checked by interface type, for parsers that follow imported grammars.
     */
    public void resolveImports(URIRuleResolver resolver);
  }

  /**
   * Implemented by grammar parsers that support includes, allowing
   * the include URIs found while parsing the grammar to be retrieved.
   */
  public interface SupportsIncludes {
    /**
     * Optional capability exposing the include URIs collected during parsing.
     */
    public String[] getIncludes();
  }


}
