package com.ibm.speech.grammar;

import java.io.InputStream;

/**
 * GrammarDocumentService.getDocument returns this, and releaseDocument takes it back.
 */
public interface GrammarDocumentLocator
{

  InputStream getInputStream();

  /** Return the absolute URI of this grammar or null. */
  String getAbsoluteURI();
}
