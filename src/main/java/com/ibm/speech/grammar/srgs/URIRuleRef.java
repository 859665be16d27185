package com.ibm.speech.grammar.srgs;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Vector;

/**
 * An URI rule reference, used in the Item
 */

public class URIRuleRef extends RuleRef {
    private String _mediaType;

    /**
     * The copy constructor shares this reference. compareTo uses it to resolve the URI part
     * against the grammar that holds the reference.
     */
    private Grammar _parentGrammar;

    /**
     * Set the rule reference mediaType value
     * 
     * @param v
     *            the reference media type value
     */
    public void setMediaType(String v) {
        this._mediaType = v;
    }

    /**
     * Get the rule reference mediaType value
     * 
     * @return the reference media type value
     */
    public String getMediaType() {
        return _mediaType;
    }

    /**
     * @return the parentGrammar
     */
    public Grammar getParentGrammar() {
        return _parentGrammar;
    }

    /**
     * Create a rule reference, with the specified style
     * 
     * @param uri
     *            rule reference
     * 
     * @param mediaType
     *            ambiguous reference resolution mediaType value (may be null)
     */
    public URIRuleRef(String uri, String mediaType, Grammar parentGrammar) {
        super(uri);
        _mediaType = mediaType;
        _parentGrammar = parentGrammar;
    }

    /**
     * Create a rule reference, with the specified style
     * 
     * @param uri
     *            rule reference
     * @param mediaType
     *            Grammar reality mediaType
     * @param langId
     *            the xml language Id, may be null
     */
    public URIRuleRef(String uri, String mediaType, String langId, Grammar parentGrammar) {
        this(uri, mediaType, parentGrammar);
        setLangId(langId);
    }

    /**
     * Copy the rule reference w
     * 
     * @param w
     *            rule reference to be copied
     */
    public URIRuleRef(URIRuleRef w) {
        super(w);
        _mediaType = w._mediaType;
        _parentGrammar = w._parentGrammar;
    }

    public RuleExpansion copy() {
        return new URIRuleRef(this);
    }

    /**
     * Essentially this method pulls out the first part of the URI.
     * @return the URI without the fragment
     */
    public String getURIFragment() {
        // Returns the part before the last '#', not the fragment. "g.grxml#main" gives "g.grxml",
        // "#main" gives "", and a name with no '#' comes back whole.
        String uri = getName();
        int hash = uri.lastIndexOf('#');
        if (hash >= 0)
            return uri.substring(0, hash);
        else
            return uri;
    }

    /**
     * Essentially this method pulls out only the last part of the URI.
     * @return the fragment of the URI, or null if there is none
     */
    public String getNameFragment() {
        String uri = getName();
        try {
            // Get the fragment according to the URI rules
            URI u = new URI(uri);
            // java.net.URI returns the decoded fragment, or null when the name has no '#'.
            return u.getFragment();
        }
        catch (URISyntaxException e) {
            // Just try to get the fragment however you can figure.
            int hash = uri.lastIndexOf('#');
            if (hash >= 0)
                return uri.substring(hash + 1);
        }
        return null;
    }

    public int compareTo(RuleRef r) {
        // Throws ClassCastException if r is not a URIRuleRef.
        return compareTo((URIRuleRef) r);
    }

    public int compareTo(URIRuleRef r) {
        // Order of keys: the reference name, then the media type, then the resolved base URI.
        int result = super.compareTo((RuleRef) r);
        if (0 != result)
            return result;

        result = compareStrings(getMediaType(), r.getMediaType());
        if (0 != result)
            return result;
        // Each side resolves against its own parent grammar.
        String mine = null, other = null;
        if (getParentGrammar() != null)
            mine = getParentGrammar().getResolvedURI(getURIFragment());
        if (r.getParentGrammar() != null)
            other = r.getParentGrammar().getResolvedURI(r.getURIFragment());
        // A reference without a parent grammar has no resolved URI and sorts before one that has.
        return compareStrings(mine, other);
    }

    // ----------------------------------------------------
    // Grammar Printing
    // ----------------------------------------------------

    /**
     * Generates the JSGF representation of this object.
     * 
     * @return the grammar string
     */
    public String toString() {
        // Name "g.grxml#r" with media type "application/srgs+xml" gives
        // "$<g.grxml#r>~<application/srgs+xml>", followed by the reString() suffix.
        return "$" + toURIString() + reString();
    }

    /**
     * Get the String form of the rule without scores
     * 
     * @return rule string without scores
     */
    /* package */String toURIString() {
        String mrl = "<" + super.getName() + ">";
        if (null != _mediaType) {
            mrl = mrl.concat("~").concat("<" + _mediaType + ">");
        }
        return mrl;
    }

    // -------------------------------------------------
    // Alternative XML printing
    // -------------------------------------------------

    /**
     * Used in conjunction with a printer to print this object as XML
     */
    public Vector print() {
        Vector grammar = new Vector();

        // The full name, including any "#fragment", is written as the uri attribute.
        String line = "<ruleref uri=\"" + super.getName() + "\"";
        if (null != _mediaType) {
            line = line.concat(" type=\"" + _mediaType + "\"");
        }
        if (getLangId() != null)
            line = line.concat( " xml:lang=\"" + getLangId() + "\"");
        if (getSILiteral() != null)
            line = line.concat( " tag=" + getQuotedSILiteral());

        line = line.concat( "/>");

        grammar.addElement( line);

        return grammar;
    }
}
