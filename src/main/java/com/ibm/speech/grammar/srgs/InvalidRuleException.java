/*
 * Rule-level fault raised during resolution; RuleResolver builds one that names the unresolved
 * reference both as the rule and inside the message.
 */
package com.ibm.speech.grammar.srgs;

/**
 * Thrown for a rule that is undefined or invalid, e.g. a reference that cannot be resolved.
 */
public class InvalidRuleException extends GrammarException
{
    public InvalidRuleException(String message, String ruleName)
    {
        super(message, ruleName);
    }

    public InvalidRuleException(String message, String ruleName, Throwable cause)
    {
        super(message, ruleName, cause);
    }
}
