/*
 * Adjusts a parsed SRGS grammar in place from a parameter table. The y/n keys replace the
 * single-digit token of the "yes" and "no" rules, and minlength/maxlength/length set the repeat
 * range of the "digits" rule. parameterize chooses one of these two paths. Both paths find rules
 * through the inherited getRuleExpansion and then descend through collections to the first token
 * or repeating item they can change. Invalid or conflicting lengths throw GrammarException, while
 * a rule that cannot be found only makes the change fail.
 */
package com.ibm.speech.grammar;

import com.ibm.speech.grammar.srgs.Grammar;
import com.ibm.speech.grammar.srgs.GrammarException;
import com.ibm.speech.grammar.srgs.Item;
import com.ibm.speech.grammar.srgs.RuleExpansion;
import com.ibm.speech.grammar.srgs.SRGSObjectCollection;
import com.ibm.speech.grammar.srgs.Token;
import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

/**
 * 
 * <code>IBMGrammar</code> is an SRGS grammar that can be parameterized
 * (yes/no keypresses and digit lengths).
 */
class IBMGrammar extends Grammar {

    private static final String CLASS_NAME = "IBMGrammar.class";
    /**
     * The tracer and logger are the ones held by IBMCompilerService, so trace levels set there
     * also govern this class.
     */
    static final ITracer tracer = IBMCompilerService.tracer;
    static final ILogger logger = IBMCompilerService.logger;
    
    private Locale _locale = null;
    public Locale getLocale() { return _locale; }
    
    private String _URI = null;
    public String getURI() { return _URI; }

    /**
     * Constructor.
     * 
     * @param uri Grammar URI
     */
    IBMGrammar(String uri)
    {
    	// With no locale given, the JVM default at the time of construction is used.
    	this._locale = Locale.getDefault();
    	this._URI = uri;
    }

    /**
     * Constructor.
     * 
     * @param locale Grammar locale
     * @param uri Grammar URI
     */
    IBMGrammar(Locale locale, String uri)
    {
    	this._locale = locale;
    	this._URI = uri;
    }
    
    /**
     * Parametrize the grammar
     * @param params Parameters
     */
    boolean parameterize(Hashtable params) throws GrammarException
    {
        // The y/n keys win: if either is present, the length keys are never read, even when they
        // are also present.
        if (params.get("y") != null ||
                params.get("n") != null) {
            return parameterizeBooleanDTMF(params);
        }

        if (params.get("minlength") != null ||
                params.get("maxlength") != null ||
                params.get("length") != null) {
            return parameterizeDigits(params);
        }
        // Returns false when no known key is present, and the grammar is left unchanged.
        return false;
    }

    /**
     * Set yes/no keypress values
     */
    boolean parameterizeBooleanDTMF(Hashtable params)
    {
        // rc starts true, and each &= turns it false once any named rule cannot be changed.
        boolean rc = true;
        String value = (String)params.get("y");
        if (null != value)
            rc &= parameterizeBooleanDTMF("yes", value);
        value = (String)params.get("n");
        if (null != value)
            rc &= parameterizeBooleanDTMF("no", value);

        if (! rc && tracer.isLevel3())
            tracer.trace(null, 16L, CLASS_NAME, "parameterizeBooleanDTMF", "Ignoring unknown parameter(s)");
        // Returns true whenever this overload is reached, so a missing "yes" rule with y=5 still
        // yields true; rc only decides whether the trace is written.
        return true;
    }

    /**
     * Set yes or no keypress value
     */
    boolean parameterizeBooleanDTMF(String name, String value)
    {
        RuleExpansion rule = getRuleExpansion(name);
        if (null == rule) {
            if (tracer.isLevel3())
                tracer.trace(null, 16L, CLASS_NAME, "parameterizeBooleanDTMF", "Rule ["+name+"] not found");
            return false;
        }
        // Only the first single-digit token reached along single-member collections is rewritten.
        if (parameterizeBooleanDTMFRuleToken(rule, value))
            return true;
        if (tracer.isLevel3())
            tracer.trace(null, 16L, CLASS_NAME, "parameterizeBooleanDTMF", "Boolean DTMF rule ["+name+"] not found");
        return false;
    }

    /**
     * Process minlength, maxlength and length parameters to give a new value
     * for the digits rule.
     */
    boolean parameterizeDigits(Hashtable params) throws GrammarException
    {
        /* Process minlength, maxlength and length parameters */
        String minLength = (String)params.get("minlength");
        String maxLength = (String)params.get("maxlength");
        String length = (String)params.get("length");
        // -1 marks a bound that was not given; later steps test for it by sign.
        int min = -1;
        int max = -1;
        if (null != length) {
            try {
                // length fixes both ends, so length=4 becomes min=4 and max=4.
                min = Integer.parseInt(length);
            } catch (NumberFormatException e) {
                if (tracer.isLevel1())
                    tracer.exception(null, CLASS_NAME, "parameterizeDigits", e);
                throw new GrammarException("The parameter 'length="+length+"' is invalid");
            }
            // length=0 is rejected, although minlength=0 is accepted further on.
            if (min <= 0) {
                String msg = "The parameter 'length="+length+"' should be greater than zero";
                if (tracer.isLevel1())
                    tracer.trace(null, 8L, CLASS_NAME, "parameterizeDigits", msg);
                throw new GrammarException(msg);
            }
            // length cannot be combined with either minlength or maxlength; each combination
            // throws GrammarException.
            if (null != minLength) {
                String msg = "The parameter 'length="+length+"' conflicts with the parameter 'minlength="+minLength;
                if (tracer.isLevel1())
                    tracer.trace(null, 8L, CLASS_NAME, "parameterizeDigits", msg);
                throw new GrammarException(msg);
            }
            if (null != maxLength) {
                String msg = "The parameter 'length="+length+"' conflicts with the parameter 'maxlength="+maxLength;
                if (tracer.isLevel1())
                    tracer.trace(null, 8L, CLASS_NAME, "parameterizeDigits", msg);
                throw new GrammarException(msg);
            }
            max = min;
        }
        else {
            if (null != minLength) {
                try {
                    min = Integer.parseInt(minLength);
                } catch (NumberFormatException e) {
                    if (tracer.isLevel1())
                        tracer.exception(null, CLASS_NAME, "parameterizeDigits", e);
                    throw new GrammarException("The parameter 'minlength="+minLength+"' is invalid");
                }
                // Zero is allowed here, so minlength=0 with maxlength=3 gives 0..3.
                if (min < 0) {
                    String msg = "The parameter 'minlength="+minLength+"' should be greater than or equal to zero";
                    if (tracer.isLevel1())
                        tracer.trace(null, 8L, CLASS_NAME, "parameterizeDigits", msg);
                    throw new GrammarException(msg);
                }
            }
            if (null != maxLength) {
                try {
                    max = Integer.parseInt(maxLength);
                } catch (NumberFormatException e) {
                    if (tracer.isLevel1())
                        tracer.exception(null, CLASS_NAME, "parameterizeDigits", e);
                    throw new GrammarException("The parameter 'maxlength="+maxLength+"' is invalid");
                }
                // When minlength is absent, min is still -1, so this fires only for a negative
                // maxlength, e.g. -2 < -1, and gets the "zero" message. With minlength=3 and
                // maxlength=2, it gets the 'minlength' message.
                if (max < min) {
                    if (null != minLength) {
                        String msg = "The parameter 'maxlength="+maxLength+"' should be greater than or equal to 'minlength'";
                        if (tracer.isLevel1())
                            tracer.trace(null, 8L, CLASS_NAME, "parameterizeDigits", msg);
                        throw new GrammarException(msg);
                    }
                    else {
                        String msg = "The parameter 'maxlength="+maxLength+"' should be greater than or equal to zero";
                        if (tracer.isLevel1())
                            tracer.trace(null, 8L, CLASS_NAME, "parameterizeDigits", msg);
                        throw new GrammarException(msg);
                    }
                }
            }
        }
        if (tracer.isLevel3()) {
            tracer.trace(null, 16L, CLASS_NAME, "parameterizeDigits", "min = ["+min+"], max = ["+max+"]");
        }

        // A length from maxlength alone starts at 1, so maxlength=5 gives 1..5; maxlength=0,
        // alone or with minlength=0, allows no digits and leaves the grammar unchanged.
        if (min < 0 && max > 0) min = 1;
        else if (min < 0 && max < 0 ||
                min <= 0 && max == 0)
            return false;
        // With no upper bound the range is open, so minlength=3 gives 3..Item.INFINITE_REPEAT.
        if (max < 0) max = Item.INFINITE_REPEAT;


        // An inverted range is dropped with false instead of being applied to the rule.
        if (min > max) {
            return false;
        }

        // The result says whether a repeating item was found under the "digits" rule and given the
        // range.
        return parameterizeRepeats("digits", min, max);
    }

    boolean parameterizeBooleanDTMFRuleToken(RuleExpansion r, String newToken)
    {
        if (null == r) return false;
        // Only a token whose text is exactly one digit character is replaced: "1" becomes
        // newToken, while "12" or "yes" is left as it is and yields false.
        if (r instanceof Token) {
            Token t = (Token)r;
            String str = t.getText();
            if (null != str &&
                    1 == str.length() &&
                    Character.isDigit(str.charAt(0))) {
                if (tracer.isLevel3())
                    tracer.trace(null, 16L, CLASS_NAME, "parameterizeBooleanDTMFRuleToken",
                            "changing ["+t+"] => ["+newToken+"]");
                t.setText(newToken);
                return true;
            }
        }
        else if (r instanceof SRGSObjectCollection) {
            SRGSObjectCollection oc = (SRGSObjectCollection)r;
            // A collection is followed only when it has exactly one member, so a rule holding
            // several alternatives is not changed.
            if (oc.size() == 1)
                return parameterizeBooleanDTMFRuleToken(
                        (RuleExpansion)oc.getSRGSObjectsArray()[0],
                        newToken);
        }
        return false;
    }

    boolean parameterizeRepeats(String name, int min, int max)
    {
        // A missing rule gives false without tracing, unlike the yes/no path.
        RuleExpansion rule = getRuleExpansion(name);
        if (null != rule)
            return setRepeats(rule, min, max);
        return false;
    }

    private boolean setRepeats(RuleExpansion rule, int min, int max)
    {
        // Only an item that is not a single repeat takes the new bounds. The single-repeat test
        // keeps a plain grouping from being turned into a repetition.
        if (rule instanceof Item &&
                ! ((Item)rule).isSingleRepeat()) {
            ((Item)rule).setRepeats(min, max);
            return true;
        }
        else if (rule instanceof SRGSObjectCollection) {
            SRGSObjectCollection oc = (SRGSObjectCollection)rule;
            // Members are searched depth-first in order, and the search stops at the first item
            // that accepts the range, so later repeating items keep their bounds.
            Enumeration enm = oc.getSRGSObjects();
            while (enm.hasMoreElements()) {
                rule = (RuleExpansion)enm.nextElement();
                if (setRepeats(rule, min, max))
                    return true;
            }
        }
        return false;
    }
}
