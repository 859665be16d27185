/*
 * Base checked exception for grammar faults. It keeps the name of the rule at fault and, in the
 * three-argument form, also the underlying cause.
 */
package com.ibm.speech.grammar.srgs;

/**
 * Base of the checked exceptions raised for a faulty grammar. ruleName names the rule at fault,
 * or is null when no rule is known.
 */
public class GrammarException extends Exception
{
    /** name of the rule at fault (may be null) */
    public String ruleName;

    public GrammarException(String message)
    {
        super(message);
        this.ruleName = null;
    }

    public GrammarException(String message, String ruleName)
    {
        super(message);
        this.ruleName = ruleName;
    }

    public GrammarException(String message, String ruleName, Throwable cause)
    {
        super(message, cause);
        this.ruleName = ruleName;
    }
}
