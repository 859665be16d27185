package com.ibm.speech.grammar.srgs;

import com.ibm.speech.grammar.util.XMLWriter;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Represents a word or phrase; typically used in the Item
 */

public class Token extends RuleExpansion {
    private String _text;

    public void setText(String text) {
    		_text = text;
    }

    public String getText() {
    		return _text;
    }
    
    /**
     * Get the string representation, like "some phrase" Words are quoted when
     * they contain more than one word, otherwise they are not.
     * 
     * @return word string representation
     */
    public String getTextString() {
        // Only a space triggers quoting, so "good morning" becomes "\"good morning\"" and "hello"
        // stays hello. Tab-separated words are not quoted, and a null text is returned as null.
        if (null != _text && -1 != _text.indexOf(' '))
            return "\"" + _text + "\"";
        return _text;
    }

    /**
     * Define a empty RuleToken
     */
    public Token() {
        super();
        _text = null;
    }

    /**
     * Define a RuleToken with the given text
     * 
     * @param text
     *            the simple word representation
     */
    public Token(String text) {
        super();
        setText(text);
    }

    /**
     * Define a RuleToken with the given text
     * 
     * @param text
     *            the simple word representation
     * @param langId
     *            the xml language Id, may be null
     */
    public Token(String text, String langId) {
        super(langId);
        setText(text);
    }

    /**
     * Copy the given token
     * 
     * @param w
     *            the token to be copied
     */
    public Token(Token w) {
        super(w);
        _text = w._text;
    }

    public RuleExpansion copy() {
        return new Token(this);
    }

    /**
     * Normalize a token by ensuring that it only contains one space between
     * words and removes any space at the beginning or end. No case conversion
     * is performed.
     * 
     * @param word
     *            the word to be normalized
     * @return the normalized word
     */
    public static String normalizeToken(String word) {
        String normalizedWord = "";
        // StringTokenizer splits on space, tab, newline, carriage return and form feed, so any run
        // of these becomes one space. For example "  a \t b " gives "a b". A null word throws
        // here, and blank input gives "".
        StringTokenizer tok = new StringTokenizer(word.trim());
        while (tok.hasMoreTokens())
            normalizedWord = normalizedWord.concat(tok.nextToken() + " ");
        // Each word was appended with a trailing space; this trim removes the one after the last
        // word.
        return normalizedWord.trim();
    }

    public int compareTo(RuleExpansion re) {
        // Throws ClassCastException if re is not a Token.
        return compareTo((Token) re);
    }

    public int compareTo(Token w) {
        // Inherited fields decide the order first; the text only breaks ties.
        int result = super.compareTo(w);
        if (0 != result)
            return result;
        return compareStrings(getText(), w.getText());
    }

    // ----------------------------------------------------
    // Grammar Printing
    // ----------------------------------------------------

    /**
     * Get the token string representation , like "word /confidence/"
     * 
     * @return the grammar string
     */
    public String toString() {
        String langAndTag = reString();
        String text = getTextString();
        // With null text the result is null, and any language and tag suffix is dropped.
        if (null != text)
            return text + langAndTag;
        return text;
    }

    // -------------------------------------------------
    // Alternative XML printing
    // -------------------------------------------------

    /**
     * Used in conjunction with a printer to print this object as XML
     */
    public Vector print() {
        Vector grammar = new Vector();

        String line = "<token";
        if (getLangId() != null)
            line = line.concat( " xml:lang=\"" + getLangId() + "\"");
        if (getSILiteral() != null)
            line = line.concat( " tag=" + getQuotedSILiteral());
        line = line.concat( ">");

        // The text goes between the tags as stored, with '&' and '<' escaped.
        grammar.addElement(line + XMLWriter.escape(getText()) + "</token>");

        return grammar;
    }
    
	public int hashCode() {
		final int prime = 31;
		// Combines the same fields that equals compares, so equal tokens get equal hash codes.
		int result = super.hashCode();
		result = prime * result + ((_text == null) ? 0 : _text.hashCode());
		return result;
	}
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		// A subclass instance never equals a plain Token, even with the same text.
		if (getClass() != obj.getClass())
			return false;
		Token other = (Token) obj;
		if (_text == null) {
			if (other._text != null)
				return false;
		} else if (!_text.equals(other._text))
			return false;
		return true;
	}


}
