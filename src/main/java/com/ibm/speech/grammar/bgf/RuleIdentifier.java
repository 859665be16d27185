/*
 * Common key type for named and temporary rules, letting a Rule ask its identifier both for its
 * heading token and for any text it needs pooled.
 */
package com.ibm.speech.grammar.bgf;

/**
 * Identifies a rule of a BGF grammar and gives the token that heads it: a rule name token for a
 * named rule (<code>RuleName</code>), a rule id token for a temporary rule
 * (<code>TempNonTerminal</code>). Rules are keyed by their identifiers, so subclasses define
 * equals and hashCode.
 */
public abstract class RuleIdentifier
{
  public abstract Token getRuleToken();

  /**
   * Temporary identifiers have nothing to pool; named ones pool their name so that their token can
   * carry its id.
   */
  public abstract void poolText(StringPool pool) throws StringPoolException;
}
