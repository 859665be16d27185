/*
 * Tests whether a string is an XML name by walking its code points and checking each one against
 * range tables.
 */
package com.ibm.speech.grammar.util;

/**
 * Checks names against the XML 1.0 Name production.
 */
public class XMLNameValidator
{
    /** Ranges of NameStartChar, as pairs of first and last character. */
    private static final int[] NAME_START = {
        ':', ':', 'A', 'Z', '_', '_', 'a', 'z', 0xC0, 0xD6, 0xD8, 0xF6, 0xF8, 0x2FF,
        0x370, 0x37D, 0x37F, 0x1FFF, 0x200C, 0x200D, 0x2070, 0x218F, 0x2C00, 0x2FEF,
        0x3001, 0xD7FF, 0xF900, 0xFDCF, 0xFDF0, 0xFFFD, 0x10000, 0xEFFFF };

    /** Ranges that NameChar adds to NameStartChar. */
    private static final int[] NAME_MORE = {
        '-', '.', '0', '9', 0xB7, 0xB7, 0x300, 0x36F, 0x203F, 0x2040 };

    private static boolean inRanges(int c, int[] ranges)
    {
        // Entries are read in pairs, so each table must have an even length; for example, 'A'
        // falls in the pair 'A'..'Z'.
        for (int i = 0; i < ranges.length; i += 2) {
            if (c >= ranges[i] && c <= ranges[i + 1])
                return true;
        }
        return false;
    }

    /**
     * True if the name is a valid XML name; null and the empty string are not.
     */
    public static boolean isValidName(String name)
    {
        if (null == name || 0 == name.length())
            return false;
        // Steps by code point rather than by char, so a supplementary character such as U+10000 is
        // checked as a single value against the 0x10000..0xEFFFF range.
        for (int i = 0; i < name.length(); i = name.offsetByCodePoints(i, 1)) {
            int c = name.codePointAt(i);
            // Each character must be a start character, or, after the first position, one of the
            // extra name characters. "a-1" passes, while "1a" fails because '1' is only in the
            // extra ranges.
            if (!inRanges(c, NAME_START) && (0 == i || !inRanges(c, NAME_MORE)))
                return false;
        }
        return true;
    }
}
