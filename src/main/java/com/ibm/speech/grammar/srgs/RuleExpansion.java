/*
 * Holds the optional language id and semantic-interpretation literal that every grammar expansion
 * shares, and turns the literal into the text forms used elsewhere: a quoted literal, a $= tag and
 * the !lang:literal suffix from reString. Subclasses supply copy, toString and print, while
 * comparison, equality and hashing here cover only these two fields.
 */
package com.ibm.speech.grammar.srgs;

import java.util.Vector;

public abstract class RuleExpansion extends SRGSObject {
    private String _langId = null;

    public void setLangId(String langId) {
        _langId = langId;
    }

    public String getLangId() {
        return _langId;
    }

    private String _siLiteral = null;

    public void setSILiteral(String siLiteral) {
        this._siLiteral = siLiteral;
    }

    public String getSILiteral() {
        return _siLiteral;
    }

    /**
     * Return QuotedSILiteral
     * <p>
     * 
     * @return String
     */
    public String getQuotedSILiteral() {
        // Wraps the literal in double quotes unless it already contains one, in which case it uses
        // single quotes: ab gives "ab", and a"b gives 'a"b'.
        if ( null == _siLiteral ) {
            return null;
        }
        if (-1 == _siLiteral.indexOf('\"')) {
            return new StringBuffer().append("\"").append(_siLiteral)
                    .append("\"").toString();
        }
        return new StringBuffer().append("'").append(_siLiteral).append("'")
                .toString();
    }

    /**
     * For the literal x this returns $="x", and it returns null when there is no literal.
     */
    public String getSITag() {
        if (null != _siLiteral) {
            return new StringBuffer().append("$=").append(getQuotedSILiteral())
                    .toString();
        }

        return null;
    }

    public RuleExpansion() {
        this._langId = null;
    }

    public RuleExpansion(String langId) {
        this._langId = langId;
    }

    /**
     * Copies only the two base fields; subclass content is copied by the subclass constructors.
     */
    public RuleExpansion(RuleExpansion exp) {
        _langId = exp._langId;
        _siLiteral = exp._siLiteral;
    }

    public abstract RuleExpansion copy();

    /**
     * Copies each element through its own copy method, so every element must be non-null.
     */
    static RuleExpansion[] arrayCopy(RuleExpansion[] exps) {
        RuleExpansion[] copies = new RuleExpansion[exps.length];
        for (int i = 0; i < exps.length; i++) {
            copies[i] = exps[i].copy();
        }
        return copies;
    }

    public int compareTo(SRGSObject o) {
        return compareTo((RuleExpansion) o);
    }

    /**
     * Orders by language id first and uses the literal only to break ties.
     */
    public int compareTo(RuleExpansion exp) {
        int comp = compareStrings(getLangId(), exp.getLangId());

        if ( 0 != comp ) {
            return comp;
        }

        return compareStrings(getSILiteral(), exp.getSILiteral());
    }

    public abstract String toString();

    public abstract Vector print();

    protected String langString() {
        if (null != _langId) {
            return new StringBuffer().append("!").append(_langId)
                    .toString();
        }
        return "";
    }

    protected String tagString() {
        if (null != _siLiteral) {
            return new StringBuffer().append(":").append(getQuotedSILiteral())
                    .toString();
        }
        return "";
    }

    /**
     * Joins both suffixes, so language en with literal x gives !en:"x", and an expansion with
     * neither gives empty text.
     */
    protected String reString() {
        return new StringBuffer().append(langString()).append(tagString())
                .toString();
    }

	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((_langId == null) ? 0 : _langId.hashCode());
		result = prime * result
				+ ((_siLiteral == null) ? 0 : _siLiteral.hashCode());
		return result;
	}

	/**
	 * After the superclass check, requires the same runtime class and equal language id and
	 * literal, where a null field matches only a null field.
	 */
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		RuleExpansion other = (RuleExpansion) obj;
		if (_langId == null) {
			if (other._langId != null)
				return false;
		} else if (!_langId.equals(other._langId))
			return false;
		if (_siLiteral == null) {
			if (other._siLiteral != null)
				return false;
		} else if (!_siLiteral.equals(other._siLiteral))
			return false;
		return true;
	}
}
