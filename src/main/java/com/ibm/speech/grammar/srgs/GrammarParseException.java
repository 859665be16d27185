package com.ibm.speech.grammar.srgs;

/**
 * Thrown by the grammar parsers for bad grammar syntax. The position is 0 when unknown.
 */
public class GrammarParseException extends GrammarException
{
    /** line number within document */
    public int lineNumber;
    /** character number within line */
    public int charNumber;

    public GrammarParseException(String message)
    {
        // Leaves ruleName null and both positions at their default of 0.
        super(message);
    }

    public GrammarParseException(String ruleName, int lineNumber, int charNumber, String message)
    {
        super(message, ruleName);
        this.lineNumber = lineNumber;
        this.charNumber = charNumber;
    }
}
