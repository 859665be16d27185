package com.ibm.speech.grammar.srgs;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;

/**
 *  Parse grammars from a Java character stream.
 *
 */

class LineParser
{
    LineNumberReader reader = null;
    boolean ended = false;
    int bufLen = 100;
    char[] buf = new char[bufLen];
    StringBuffer kept = new StringBuffer();

    protected LineParser() {}

    public LineParser(Reader in, int buflen)
    {
        parserInit(in, buflen);
    }

    /**
     *  Turn parser into a reusable object that can parse multiple grammars.
     * Stream reading is separate. Parsing result is in an externally supplied
     * object. Errors are reported to an externally supplied log.
     */

    void parserInit(Reader in, int buflen)
    {
        // An existing LineNumberReader is reused, so line numbers continue from its count.
        if (in instanceof LineNumberReader)
            reader = (LineNumberReader)in;
        else
            reader = new LineNumberReader(in);
        // bufLen is the read-ahead limit passed to mark. Strings given to peek(String),
        // next(String) and getKeyword must fit within it for reset to work. buf itself only ever
        // holds one character at a time.
        bufLen = buflen;
        buf = new char[bufLen];
    }


    /**
     *  True if current position in stream is at end of stream.
     *
     * @return    The eOF value
     */

    public boolean isEOF()
    {
        return ended;
    }


    /**
     *  Return current line number of stream.
     *
     * @return    The lineNumber value
     */

    public int getLineNumber()
    {
        return reader.getLineNumber();
    }

    /**
     *  Look at next character without touching stream.
     *
     * @return                 The peek value
     * @exception  IOException  stream IO error
     */

    char peek() throws IOException
    {
        reader.mark(1);
        // A 0 return means end of input and sets ended. A NUL character in the stream therefore
        // cannot be told apart from end of input.
        if (reader.read(buf, 0, 1) > 0) {
            reader.reset();
            return buf[0];
        } else {
            ended = true;
            return 0; // signal EOF
        }
    }

    /**
     *  Get next character, advancing stream.  return 0 if at end of stream:
     *
     * @return    The next value
     * @exception  IOException  stream IO error
     */

    char next() throws IOException
    {
        if (reader.read(buf, 0, 1) > 0) {
                return buf[0];
        } else {
            ended = true;
            return 0; // signal EOF
        }
    }

    /**
     *  Get next character, advancing stream and appending to kept string
     *
     * @return    The kept character
     * @exception  IOException  stream IO error
     */

    char keep() throws IOException
    {
        char c = next();
        // The end-of-input 0 is never appended.
        if (c != 0)
            kept.append(c);
        return c;
    }

    /**
     *  Return true if next characters match string. Does not change stream
     * position.
     *
     * @param  s               the string
     * @return                 The s value
     * @exception  IOException  stream IO error
     */

    boolean peek(String s) throws IOException
    {
        // On a mismatch or at end of input the stream is reset to where it was. ended is still set
        // if input ran out partway through the match.
        reader.mark(bufLen);
        int n = s.length();
        for (int i = 0; i < n; i++) {
            if (reader.read(buf, 0, 1) > 0) {
                if (buf[0] != s.charAt(i)) {
                    reader.reset();
                    return false;
                }
            } else {
                reader.reset();
                ended = true;
                return false;
            }
        }
        reader.reset();
        return true;
    }

    /**
     *  Return true if next characters match string; consume stream if true.
     *
     * @param  s               the string
     * @return                 The next value
     * @exception  IOException  stream IO error
     */

    boolean next(String s) throws IOException
    {
        // Unlike peek(String), a full match leaves the stream after the string; a mismatch resets
        // it.
        reader.mark(bufLen);
        int i;
        int n = s.length();
        for (i = 0; i < n; i++) {
            if (reader.read(buf, 0, 1) > 0) {
                if (buf[0] != s.charAt(i)) {
                    reader.reset();
                    return false;
                }
            } else {
                reader.reset();
                ended = true;
                return false;
            }
        }
        return true;
    }

    /**
     *  Return true if next characters match string; consume and kept stream if
     * true.
     *
     * @param  s               the string
     * @return                 The kept value
     * @exception  IOException  stream IO error
     */

    boolean keep(String s) throws IOException
    {
        if (next(s)) {
            kept.append(s);
            return true;
        } else
            return false;
    }

    /**
     *  Return true if kept string has something in it.
     *
     * @return    The kept value
     */

    boolean haveKept()
    {
        return kept.length() > 0;
    }

    /**
     *  Put gotten string into kept string.
     *
     * @param  s  the string
     */

    void putKept(String s)
    {
        kept.append(s);
    }

    /**
     *  Return and clear kept string.
     *
     * @return    The kept value
     */

    String getKept()
    {
        // Reading the kept text also clears it, so each token starts from an empty buffer.
        String ret = kept.toString();
        clearKept();
        return ret;
    }


    /**
     *  Return true if char in string.
     *
     * @param  c  character
     * @param  s  the string
     * @return    The in value
     */

    static boolean in(char c, String s)
    {
        return s.indexOf(c) >= 0;
    }

    /**
     *  Return true if char is white space.
     *
     * @param  c  the character
     * @return    The spaceChar value
     */

    boolean isSpaceChar(char c)
    {
        return Character.isWhitespace(c);
    }

    /**
     *  Return true if char is special. See getTerminal().
     *
     * @param  c  the character
     * @return    true if the character is special
     */

    boolean isSpecialChar(char c)
    {
        return false;
    }

    /**
     *  Clear kept string.
     */

    void clearKept()
    {
        kept = new StringBuffer();
    }

    /**
     *  Skip leading white space, JSGF style comments.
     *
     * @exception  IOException  stream IO error
     */

    void skip() throws IOException
    {
        for (; ; ) {
            if (isSpaceChar(peek()))
                next();
            else if (next("//")) {
                char c = next();
                while (c != 0 && c != '\n')
                    c = next();
            } else if (next("/*")) {
                char c = peek();
                while (c != 0 && !next("*/"))
                    c = next();
            } else
                break;
        }
    }

    /**
     *  Return true if at end of stream or at special character.
     *
     * @return                 The peekSpecial value
     * @exception  IOException  stream IO error
     */

    boolean peekSpecial() throws IOException
    {
        char c = peek();
        // End of input counts as special, so loops that keep until peekSpecial stop there.
        return (c == 0) | isSpaceChar(c) | isSpecialChar(c);
    }

    /**
     *  Skips whitespace characters and attempt to get the next given literal
     * string.
     *
     * @param  s               literal string to be matched
     * @return                 true if next string from stream is the same as
     * the match string. characters pointer will not be advanced if false
     * @exception  IOException  if any I/O errors
     */

    boolean getLiteral(String s) throws IOException
    {
        // Whitespace and comments are consumed even when the literal does not match.
        skip();
        return next(s);
    }

    /**
     *  Same as getLiteral, except input token must be followed by a whitespace
     * character.
     *
     * @param  s               literal string to be matched
     * @return                 true if next string from stream is the same as
     * the match string
     * @exception  IOException  if any I/O errors
     */

    boolean getKeyword(String s) throws IOException
    {
        skip();
        reader.mark(bufLen);
        int n = s.length();
        for (int i = 0; i < n; i++) {
            if (reader.read(buf, 0, 1) > 0) {
                if (buf[0] != s.charAt(i)) {
                    reader.reset();
                    return false;
                }
            } else {
                reader.reset();
                ended = true;
                return false;
            }
        }
        // The keyword must be followed by one whitespace character, which is consumed. "grammar;"
        // or a keyword at end of input does not match, and the stream goes back to just after the
        // skipped whitespace.
        if (reader.read(buf, 0, 1) > 0) {
            if (isSpaceChar(buf[0]))
                return true;
            reader.reset();
            return false;
        } else {
            reader.reset();
            ended = true;
            return false;
        }
    }

    /**
     *  Get text between a begin delimiter and an end delimiter, with \ used
     * to escape; return kept string up to end delimiter.
     *
     * @param  beginDelim      character
     * @param  endDelim        character
     * @param  inlineOk        true if the text may span lines
     * @return                 resultString kept string up to end delim, or
     * null. Stream will be after end delim, or at end if it's the last token
     * in the input.
     * @exception  IOException  stream IO error
     */

    String getDelimited(String beginDelim, String endDelim, boolean inlineOk)
            throws IOException
    {
        skip();
        if (peek(beginDelim)) {
            next(beginDelim);
            for (; ; ) {
                if (peek(endDelim)) {
                    next(endDelim);
                    return getKept();
                } else if (peek("\\")) {
                    next();
                    keep();
                } else {
                    char c = keep();
                    // Without inlineOk a newline ends the search. On that or at end of input the
                    // kept text is discarded and null returned; characters already read are not
                    // put back.
                    if (c == '\n' && !inlineOk)
                        break;
                    if (c == 0)
                        break;
                }
            }
        }
        clearKept(); // In case we have incremental keeping
        return null;
    }

    /**
     *  Get some text up to an ending delimiter, assuming the beginning
     * delimiter was already consumed; return kept string or null.
     *
     * @param  endDelim        character
     * @param  inlineOk        true if the text may span lines
     * @return                 resultString kept string up to end delim, or
     * null.
     * @exception  IOException  stream IO error
     */

    String getDelimited(String endDelim, boolean inlineOk)
            throws IOException
    {
        skip();
        for (; ; ) {
            if (peek(endDelim)) {
                next();
                return getKept();
            } else if (peek("\\")) {
                next();
                keep();
            } else {
                char c = keep();
                if (c == '\n' && !inlineOk)
                    break;
                if (c == 0)
                    break;
            }
        }
        clearKept(); // In case we have incremental keeping
        return null;
    }

    /**
     *  Get the first available literal at the current position in the stream.
     * That is text starting at the next character, up to the next white space
     * if it is not double-quoted, or with \ used to escape.
     *
     * @return                         the first available string
     * @exception  IOException        stream IO error
     */

    String getTerminal() throws IOException
    {
        skip(); // must see if first character is a "
        // Try double-quoted text
        String s = getDelimited("\"", "\"", true);
        if (s != null)
            return s;
        else {
            // Unquoted text runs to whitespace, a special character or end of input. If nothing
            // was kept, null is returned.
            for (; ; ) {
                // read up to the next special character
                if (peekSpecial())
                    break;
                keep();
            }
            if (haveKept())
                return getKept();
        }
        return null;
    }
}
