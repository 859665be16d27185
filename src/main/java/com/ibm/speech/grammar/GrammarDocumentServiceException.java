package com.ibm.speech.grammar;

/**
 * <code>GrammarDocumentServiceException</code> is thrown by a
 * <code>GrammarDocumentService</code> that cannot give access to a grammar document.
 *
 */
public class GrammarDocumentServiceException extends Exception {
}
