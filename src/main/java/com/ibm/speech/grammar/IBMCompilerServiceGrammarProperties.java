package com.ibm.speech.grammar;

/**  
 * Properties for the individual grammar elements.
 * Provided to allow subsequent use of grammar-specific properties.
 *
 */
interface IBMCompilerServiceGrammarProperties
{
  String GRAMMAR_URI = "URI";
  String GRAMMAR_BASE = "base";
  String GRAMMAR_LANGUAGE = "language";
  String GRAMMAR_MODE = "mode";
  String GRAMMAR_TAG_FORMAT = "tag-format";
  String GRAMMAR_ROOT = "root";
  String GRAMMAR_MEDIA_TYPE = "mediaType";

  /**
   * compileRule treats this name like null and uses the current default rule.
   */
  String GRAMMAR_DEFAULT_RULE = "Rule";

  String GRAMMAR_ORDER = "order";
}
