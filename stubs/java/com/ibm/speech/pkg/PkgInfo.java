/*
 * Stand-in for the package reader com.ibm.speech.pkg.PkgInfo, which cannot be had here. It reads
 * the package format that com.ibm.speech.grammar.util.PKGWriter writes: a "PKG1" record holding
 * the header's end offset, then one record per entry (four type bytes, zero-padded, and the
 * entry's end offset), then the entries' bytes. The offsets are in the writer's byte order, which
 * is told from the first record. The language is the text of the "lang" entry that the native
 * compiler stand-in writes.
 */
package com.ibm.speech.pkg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class PkgInfo
{
    private String[] _entries;
    private byte[][] _data;
    private ByteOrder _order;

    /**
     * Reads the whole package from the stream, and closes the stream when close is true.
     */
    public PkgInfo(InputStream in, boolean close) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; )
            bytes.write(buf, 0, n);
        if (close)
            in.close();
        ByteBuffer pkg = ByteBuffer.wrap(bytes.toByteArray());

        if (pkg.remaining() < 8 || !"PKG1".equals(type(pkg, 0)))
            throw new IOException("Not a PKG package");
        _order = ByteOrder.BIG_ENDIAN;
        if (!isHeaderEnd(pkg.order(_order).getInt(4), pkg.limit()))
            _order = ByteOrder.LITTLE_ENDIAN;
        int headerEnd = pkg.order(_order).getInt(4);
        if (!isHeaderEnd(headerEnd, pkg.limit()))
            throw new IOException("Bad PKG header length " + headerEnd);

        int n = headerEnd / 8 - 1;
        _entries = new String[n];
        _data = new byte[n][];
        int start = headerEnd;
        for (int i = 0; i < n; i++) {
            _entries[i] = type(pkg, 8 * (i + 1));
            int end = pkg.getInt(8 * (i + 1) + 4);
            if (end < start || end > pkg.limit())
                throw new IOException("Bad PKG entry '" + _entries[i] + "'");
            _data[i] = new byte[end - start];
            pkg.position(start);
            pkg.get(_data[i]);
            start = end;
        }
    }

    private static boolean isHeaderEnd(int offset, int length)
    {
        return offset >= 8 && offset % 8 == 0 && offset <= length;
    }

    /** The four type bytes at the offset, without their zero padding. */
    private static String type(ByteBuffer pkg, int offset)
    {
        int len = 0;
        while (len < 4 && pkg.get(offset + len) != 0)
            len++;
        byte[] b = new byte[len];
        for (int i = 0; i < len; i++)
            b[i] = pkg.get(offset + i);
        return new String(b, StandardCharsets.US_ASCII);
    }

    public String[] getPkgEntries()
    {
        return _entries.clone();
    }

    public boolean hasEntry(String name)
    {
        for (int i = 0; i < _entries.length; i++)
            if (_entries[i].equals(name))
                return true;
        return false;
    }

    /** The language the package records, or "NULL" when it records none. */
    public String getLanguage()
    {
        for (int i = 0; i < _entries.length; i++) {
            if (_entries[i].equals("lang")) {
                String lang = new String(_data[i], StandardCharsets.US_ASCII);
                int nul = lang.indexOf('\0');
                return (nul >= 0) ? lang.substring(0, nul) : lang;
            }
        }
        return "NULL";
    }

    /** The byte order the package was written in. */
    public ByteOrder order()
    {
        return _order;
    }
}
