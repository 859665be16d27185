/*
 * Tests two input helpers. DTDReader streams a document and inserts the given DOCTYPE before the
 * named root element, but only when the document has none. DocumentMedia.detectPrecompiled tells a
 * package written by PKGWriter apart from an XML grammar.
 */
package com.ibm.speech.grammar.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;

import org.junit.Test;

public class UtilTest
{
    static final String DOCTYPE = "<!DOCTYPE grammar PUBLIC \"-//W3C//DTD GRAMMAR 1.0//EN\" \"grammar.dtd\">";

    static String readAll(Reader reader) throws IOException
    {
        StringBuffer sb = new StringBuffer();
        // The seven-char buffer spreads each document over many reads, so the inserted DOCTYPE is
        // checked across read boundaries. The loop ends only when read returns a negative count.
        char[] buf = new char[7];
        int cnt;
        while ((cnt = reader.read(buf, 0, buf.length)) >= 0) {
            sb.append(buf, 0, cnt);
        }
        return sb.toString();
    }

    /**
     * The timeout stops the test if a reader never reports the end of input.
     */
    @Test(timeout = 10000)
    public void dtdReaderInsertsDoctypeOnlyWhenMissing() throws IOException
    {
        String prolog = "<?xml version=\"1.0\"?>\n<!-- a comment -->\n";
        String root = "<grammar version=\"1.0\" root=\"r\"><rule id=\"r\">yes</rule></grammar>";
        // The DOCTYPE goes after the XML declaration and the comment, right before the root
        // element.
        assertEquals(prolog + DOCTYPE + root,
                     readAll(new DTDReader(new StringReader(prolog + root), DOCTYPE, "grammar")));

        assertEquals(DOCTYPE + root, readAll(new DTDReader(new StringReader(root), DOCTYPE, "grammar")));

        String withDoctype = "<?xml version=\"1.0\"?>\n<!DOCTYPE grammar SYSTEM \"own.dtd\">\n" + root;
        // An existing DOCTYPE, even one naming another DTD, leaves the text unchanged.
        assertEquals(withDoctype, readAll(new DTDReader(new StringReader(withDoctype), DOCTYPE, "grammar")));
        assertEquals(DOCTYPE + root, readAll(new DTDReader(new StringReader(DOCTYPE + root), DOCTYPE, "grammar")));

        // the root name may end at a line break or at '>'
        String lineBreak = "<grammar\n version=\"1.0\"><rule id=\"r\">yes</rule></grammar>";
        assertEquals(prolog + DOCTYPE + lineBreak,
                     readAll(new DTDReader(new StringReader(prolog + lineBreak), DOCTYPE, "grammar")));

        // a comment that is never closed ends the scan
        String unclosed = "<?xml version=\"1.0\"?>\n<!-- no end\n<grammar/>";
        // The output equals the input, with no DOCTYPE added before the grammar element.
        assertEquals(unclosed, readAll(new DTDReader(new StringReader(unclosed), DOCTYPE, "grammar")));
    }

    @Test
    public void documentMediaTellsPkgFromXml() throws IOException
    {
        ByteArrayOutputStream pkg = new ByteArrayOutputStream();
        PKGWriter writer = new PKGWriter(Channels.newChannel(pkg));
        // One three-byte entry named bgf is added. write() must run before the stream holds the
        // package bytes.
        writer.addFile("bgf", ByteBuffer.wrap(new byte[] { 1, 2, 3 }));
        writer.write();
        DocumentMedia media = DocumentMedia.detectPrecompiled(
            new BufferedInputStream(new ByteArrayInputStream(pkg.toByteArray())), null);
        assertEquals(DocumentMedia.pkgMediaType, media.mediaType);

        byte[] xml = "<?xml version=\"1.0\"?><grammar/>".getBytes("US-ASCII");
        // An XML document is not precompiled, so detection gives null.
        assertNull(DocumentMedia.detectPrecompiled(new BufferedInputStream(new ByteArrayInputStream(xml)), null));
    }
}
