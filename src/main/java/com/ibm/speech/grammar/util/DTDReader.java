/*
 * Inserts a given DOCTYPE text just before the root element tag when the prolog has none. The
 * constructor scans the start of the input with mark, skip and reset. If the root tag comes first,
 * it consumes the prolog and keeps it, followed by the doctype, in a StringReader. Reads drain
 * that prefix and then continue with the input, which now starts at the root tag.
 */
package com.ibm.speech.grammar.util;

import com.ibm.voice.server.common.log.ITracer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DTDReader extends Reader
{
	private final static String CLASS_NAME = "util.DTDReader.class";
	static final ITracer tracer = com.ibm.speech.grammar.util.MessageLogger.tracer;
    private BufferedReader in;
    private StringReader prefixReader;
    private final static String docKey = "<!DOCTYPE";
    private final static String startComment = "<!--";
    private final static String endComment = "-->";

    
    public DTDReader(Reader readerArg, String doctype, String rootElementName)
    {
    	// Wrapping is needed because the prolog scan relies on mark and reset.
    	if (!(readerArg instanceof BufferedReader)) {
    		in = new BufferedReader(readerArg);
    	}
    	else {
    		in = (BufferedReader)readerArg;
    	}
        prefixReader = null;
        
        // I/O errors are ignored; if one occurs before the prefix is built, reads pass the input
        // through unchanged.
        try {
            processProlog(in, doctype, rootElementName);
        }
        catch (IOException ignore) {
        }
        
    }

    public final int read() throws IOException
    {
    	return super.read();
    }
    
    public final int read(char[] cbuf) throws IOException
    {
    	return super.read(cbuf);
    }
    
    public final int read(char cbuf[], int off, int len) throws IOException
    {
    	int cnt = 0;
    	int precnt = 0;
		if (null != prefixReader) {
			// Prefix text fills the start of the buffer; once drained, the StringReader keeps
			// returning -1 and reads go straight to the input.
			precnt = prefixReader.read(cbuf, off, len);
			if (precnt < 0) {
				return in.read(cbuf, off, len);
			}
			else {
		    	cnt = in.read(cbuf, off+precnt, len-precnt);
		    	// End of input after the prefix counts as zero, so the prefix characters already
		    	// copied are still returned.
		    	if (cnt < 0)
		    	{
		    		cnt = 0;
		    	}
		    	return precnt+cnt;
			}
		}
		else {
			return in.read(cbuf, off, len);
		}
    }

    public final long skip(long n) throws IOException
    {
    	return super.skip(n);
    }

    /**
     * Tell whether this stream is ready to be read.
     *
     * @exception IOException If an I/O error occurs
     */
    public final boolean ready() throws IOException
    {
        return in.ready();
    }

    /**
     * Close the underlying reader.
     */
    public final void close() throws IOException
    {
    	in.close();
    }
    
    public final void mark(int readAheadLimit) throws IOException
    {
    	super.mark(readAheadLimit);
    }

    public final void reset() throws IOException
    {
    	super.reset();
    }
    
    public final boolean markSupported()
    {
        return false;
    }

    /**
     * Scans the prolog for the root element and, if no DOCTYPE is present,
     * prepares a prefix that inserts the given doctype before the root element.
     */
    private final void processProlog(BufferedReader in, String doctype, String rootElementName) throws IOException
    {
    	// The root name becomes the search key, e.g. "grammar" becomes "<grammar ". The root tag
    	// matches when the name is followed by white space, '>' or '/'.
    	String key = rootElementName;
    	if (!key.startsWith("<")) {
    		key = "<"+key;
    	}
    	if (!key.endsWith(" ")) {
    		key = key+" ";
    	}
    	Pattern rootTag = Pattern.compile(Pattern.quote(key.trim()) + "[\\s>/]");
        // Overlap kept between passes is the longer of the root key and "<!DOCTYPE", so a key
        // split across two windows is seen whole in the next one.
        int maxSize = key.length();
        if (maxSize < docKey.length()) {
            maxSize = docKey.length();
        }
        char[] buf = new char[128];
        int cnt;
        boolean withinComment = false;
        int skipChars = 0;
        while (true) {
        	// Each pass marks, skips what earlier passes covered, reads a 128-char window and
        	// resets, so the input position stays at its start during the scan.
        	in.mark(128+skipChars);
	        if (0 != skipChars) {
	        	in.skip(skipChars);
	        }
	        cnt = in.read(buf, 0, 128);
	        
	        in.reset();
	        if (cnt < 0) {
	        	break;
	        }
	        
	        // E.g. a full window of 128 with maxSize 9 advances 119 chars, rereading the last 9 in
	        // the next pass.
	        int incSkip = cnt-maxSize;
	        String sample = new String(buf, 0, cnt);

	        if (withinComment) {
		        int endcommentidx = sample.indexOf(endComment); 
		        if (endcommentidx >= 0) {
		        	skipChars += (endcommentidx+endComment.length());
		        	withinComment = false;
		        }
		        else {
		        	// An unclosed comment that runs to the end of input ends the scan.
		        	if (incSkip <= 0) {
		        		break;
		        	}
		        	skipChars += incSkip;
		        }
	        }
	        else {
	        	
	        	if (!withinComment) {
		        	int startcommentidx = sample.indexOf(startComment);
		        	if (startcommentidx >= 0) {	        		
			        	sample = sample.substring(0, startcommentidx);
		        		// Once the incSkip at the end of this pass is added, skipChars lands just
		        		// past "<!--". Text from the comment on is cut from the sample, so nothing
		        		// inside a comment is matched.
		        		skipChars += (startcommentidx+startComment.length()) - incSkip;
		        		withinComment = true;
					}
	        	}

	    	    int docindex = sample.indexOf(docKey);
		    	if (docindex >= 0) {
		    		// If the document already has a DOCTYPE in it, we leave it as is.
		    		break;
		    	}
		    	
		    	Matcher m = rootTag.matcher(sample);
		    	int idx = m.find() ? m.start() : -1;
		    	if (idx >= 0) {
		    		// This is the offset from the start of input. E.g. for a 21-char XML
		    		// declaration and a newline before "<grammar ", the match is at 22, so those
		    		// 22 chars are consumed here and the input resumes at the root tag.
		    		int mark = skipChars+idx;
		    		char dtdbuf[] = new char[mark];
	    	    	int rdcnt = in.read(dtdbuf, 0, mark);
	    	    	sample = new String(dtdbuf, 0, rdcnt);
		    		sample = sample.concat(doctype);
			    	if(tracer.isLevel3())tracer.trace(null, 16L, CLASS_NAME, "processProlog", "Adding DOCTYPE:"+doctype);
		    		prefixReader = new StringReader(sample);
		    		break;
		    	}
		    	
		    	if (incSkip <= 0) {
		    		break;
		    	}
		    	skipChars += incSkip;
	        }
        }
    }

}
