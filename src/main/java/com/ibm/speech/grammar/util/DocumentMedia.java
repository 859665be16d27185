package com.ibm.speech.grammar.util;

import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Holds the attributes detected for a grammar document; fields that were not detected stay null.
 */
public class DocumentMedia {
	
	private final static String CLASS_NAME = "util.DocumentMedia.class";
	static final ITracer tracer = com.ibm.speech.grammar.util.MessageLogger.tracer;
	static final ILogger logger = com.ibm.speech.grammar.util.MessageLogger.logger;
	
    public static String pkgMediaType = "application/x-ibmpkg";
    public static String fsgMediaType = "application/x-ibmfsg";
    
    public String mediaType = null;
    public String version = null;
    public String locale = null;
    public String byteOrder = null;
    public String charEncoding = null;
    public String charset = null;
    public String detectedEncoding = null;
	
    public String toString() {
        StringBuffer b = new StringBuffer();
        b.append("[mediaType:").append(mediaType).append("]");
        b.append("[version:").append(version).append("]");
        b.append("[locale:").append(locale).append("]");
        b.append("[byteOrder:").append(byteOrder).append("]");
        b.append("[charEncoding:").append(charEncoding).append("]");
        b.append("[charset:").append(charset).append("]");
        b.append("[detected:").append(detectedEncoding).append("]");
        return b.toString();
    }

    /**
     * True if the media type is a precompiled grammar. 
     */
    public static boolean isPreCompiled(String mediaType) {
    	// Compares case-insensitively against the two precompiled media types; null gives false.
    	return (null != mediaType) && ((0 == mediaType.compareToIgnoreCase(pkgMediaType)) ||
				  		(0 == mediaType.compareToIgnoreCase(fsgMediaType)));
    }
    
    public boolean isPrecompiled() {
    	return isPreCompiled(mediaType);
    }
    
    /**
     * Detect precompiled; looks at the leading bytes of the stream for a match of a
     * standard precompiled header. Returns null if the stream is not precompiled.
     */
    public static DocumentMedia detectPrecompiled(BufferedInputStream stream, String mediaType) {
        // The 100 bytes are read under mark and reset, so the stream position is unchanged. Bytes
        // past the end of a short stream stay zero, and any I/O error gives null.
        try {
            byte[] peekBytes = new byte[100];
            stream.mark(100);
            stream.read(peekBytes, 0, 100);
            stream.reset();
            
            if(tracer.isLevel3()) {
	            StringBuffer b = new StringBuffer();
	            // show raw integer bytes
	            for (int i=0; i<16; i++) {
	            	b.append(" ").append(Integer.toHexString(0xff&peekBytes[i]));
	            }
	            tracer.trace(null, 16L, CLASS_NAME, "detectPrecompiled", "Detecting precompiled with bytes [" + b.toString() + " ]");
            }
            
            // Is it an SA package?
            // Bytes 8 to 15 of an SA precompiled grammar hold the file type (e.g. "SACIBM02")
            String fsgVersion = newString(peekBytes, 8, 8, "US-ASCII");
            if (tracer.isLevel3()) tracer.trace(null, 16L, CLASS_NAME, "detectPrecompiled", "Is FSG [" + fsgVersion + "]?");
            if ((0 == fsgVersion.compareTo("SACIBM02")) || (0 == fsgVersion.compareTo("SACIBM03"))) {            	
                DocumentMedia media = new DocumentMedia();
                media.mediaType = fsgMediaType;
                media.version = fsgVersion;
                return media;
            }
            
            // Is it a PKG package?
            String pkgVersion = newString(peekBytes, 0, 4, "US-ASCII");
            if (tracer.isLevel3()) tracer.trace(null, 16L, CLASS_NAME, "detectPrecompiled", "Is PKG [" + pkgVersion + "]?");
            // A PKG package starts with the four ASCII bytes "PKG1", the record PKGWriter writes
            // first.
            if(0 != pkgVersion.compareTo(PKGWriter.PKG_TYPE)) {
            	return null;
            }
            
            DocumentMedia media = new DocumentMedia();
            media.mediaType = pkgMediaType;
            media.version = pkgVersion;
            return media;
        }
        catch (IOException e) {
        	// ignore
        }
        
        return null;
    }
    
    public interface MediaDetector {
        /**
         * Given the leading text of a document, detect the document media.
         */
        DocumentMedia detectStringMedia(String contents, String contentType);
        /**
         * Given a byte array containing the leading bytes of a document,
         * detect the document media.
         */
        DocumentMedia detectByteMedia(byte[] contents, String contentType);
    }
    
	   /**
	    * Always returns a non-null DocumentMedia. Precompiled detection runs only when no content
	    * type is given or when it names a precompiled type.
	    */
	   public static DocumentMedia detectStream(BufferedInputStream stream, String contentType, MediaDetector detector) {
	        DocumentMedia media = null;
	        
	        if (null==contentType || (0 == contentType.compareToIgnoreCase(pkgMediaType)) ||
			(0 == contentType.compareToIgnoreCase(fsgMediaType))) {
	        	media = detectPrecompiled(stream, contentType);
	        }
	        
	        // If the stream was detected as precompiled, we return that.
	        if (null != media) {
	        	return media;
	        }
	        
	        // Detect byte order.
	        String byteOrder = getByteOrderEncoding(stream);
	        // getByteOrderEncoding has already skipped any mark it recognised, so this peek starts
	        // at the content.
	        try {
	            int bufsiz = 100;
	            byte[] peekBytes = new byte[bufsiz];
                stream.mark(peekBytes.length);
	            int rdcnt = stream.read(peekBytes, 0, peekBytes.length);
	            stream.reset();
	            if (rdcnt > 0) {
	            	// Truncate the peek buffer at the first linebreak.
	            	for (int i = 0; i < rdcnt; i++) {
	            		if (peekBytes[i] == '\n' || peekBytes[i] == '\r') {
	            			rdcnt = i;
	            			break;
	            		}
	            	}
	            	// Only the first line reaches the detector, and the array is cut to the bytes
	            	// kept. A 40-byte first line yields a 40-byte array, and a leading line break
	            	// yields an empty one.
	            	if (bufsiz != rdcnt) {
	            		byte[] smallerBuffer = new byte[rdcnt];
	            		System.arraycopy(peekBytes, 0, smallerBuffer, 0, rdcnt);
	            		peekBytes = smallerBuffer;
	            	}
	            	
	                if (null != byteOrder) {            	
		                // A byte order was defined by a BOM, so
		                // decode the bytes into a string with it.
	                	String peekString = newString(peekBytes, 0, rdcnt, byteOrder);
		                if (peekString.length() == 0 && rdcnt>1) {
		                    // On some systems, the BOM is retained...
		                    // Check for this.
		                    peekString = newString(peekBytes, 0, rdcnt-1, byteOrder);
		                }
		                media = detector.detectStringMedia(peekString, contentType);
		                if (null == media) {
		                	// don't depend on the detector returning an object, make sure the object is good.
		                	media = new DocumentMedia();
		                }
	                	// place it after the detect, in case it needs to
	                	// determine the byteorder setting from the string
	                	// at the time of detection.
	                	media.byteOrder = byteOrder;
	                }
	                else {
	                    media = detector.detectByteMedia(peekBytes, contentType);
	                }
	            }
	        } 
	        catch (IOException x) {
	        }
	        if (null==media) {
	    		media = new DocumentMedia();
	        }
	        return media;
	    }
	   
	   /**
	    * The character-stream counterpart of detectStream, with no mark or precompiled check. The
	    * reader position is unchanged, and the result is never null.
	    */
	   public static DocumentMedia detectReader(BufferedReader stream, String contentType, MediaDetector detector) {
	        DocumentMedia media = null;
	        try {
	            int bufsiz = 100;
	            char[] peekBuffer = new char[bufsiz];
                stream.mark(peekBuffer.length);
	            int rdcnt = stream.read(peekBuffer, 0, peekBuffer.length);
	            stream.reset();
	            if (rdcnt > 0) {
	                String peekString = new String(peekBuffer, 0, rdcnt);
	                if (peekString.length() == 0 && rdcnt>1) {
	                    // On some systems, the BOM is retained...
	                    // Check for this.
	                    peekString = new String(peekBuffer, 0, rdcnt-1);
	                }
	                media = detector.detectStringMedia(peekString, contentType);
	            }
	        } 
	        catch (IOException x) {
	        }
	        if (null == media) {
	    		media = new DocumentMedia();
	        }
	        return media;
	    }
	   
	   /**
	    * Peeks four bytes. For a UTF-16 or UTF-8 byte order mark it returns the encoding and skips
	    * past the mark; otherwise, or on an I/O error, it returns null. Two zero bytes after FE FF
	    * or FF FE are not taken as UTF-16, which keeps the UTF-32LE mark FF FE 00 00 from
	    * matching.
	    */
	   public static String getByteOrderEncoding(BufferedInputStream stream) {
	        int bufsiz = 4;
	        String byteOrder = null;
	        try {
	            byte[] peekBytes = new byte[bufsiz];
                stream.mark(bufsiz);
	            stream.read(peekBytes, 0, bufsiz);
	            stream.reset();
	            // Handle UTF-16 BE and LE and UTF-8 (with BOMs)
	            // If the first byte is FF and the second byte is FE
	            //  and the next 2 bytes are not 00's then it's UTF-16LE
	            if (peekBytes[0] == (byte)0xfe && peekBytes[1] == (byte)0xff && !(peekBytes[2]==0 && peekBytes[3]==0)) {
	                byteOrder = "UTF-16BE";
                    stream.skip(2);
	            }
	            else if (peekBytes[0] == (byte)0xff && peekBytes[1] == (byte)0xfe && !(peekBytes[2]==0 && peekBytes[3]==0)) {
	                byteOrder = "UTF-16LE";
                    stream.skip(2);
	            }
	            else if (peekBytes[0] == (byte)0xef && peekBytes[1] == (byte)0xbb && (peekBytes[2] == (byte)0xbf)) {
	                byteOrder = "UTF-8";
                    stream.skip(3);
	            }
	        } 
	        catch (IOException x) {
	        }
	        return byteOrder;
	    }
    
	   /**
	    * Method to detect the encoding of the given String buffer, by transcoding
	    * the string into candidate encodings and then matching the octet
	    * sequences. The first match returns the encoding.
	    * @return String indicating the assumed encoding, or null if failed.
	    */
	   public static String detectEncoding(String buf, byte[] bytes) {
		   // Order decides ties: the first encoding whose bytes are a prefix of the input wins.
		   // Plain ASCII text therefore reports UTF-8 rather than ISO-8859-1 or US-ASCII, and an
		   // empty buf reports UTF-16BE. For the UTF-8 bytes of "<?xml", every UTF-16 form gives
		   // ten or more bytes with zeros or a mark and fails, so UTF-8 matches.
		   String[] encs = new String[] { "UTF-16BE", "UTF-16LE", "UTF-16", "UTF-8", "ISO-8859-1", "US-ASCII" };
		   if(tracer.isLevel3())tracer.trace(null, 16L, CLASS_NAME, "detectEncoding", "Detecting encoding for ["+buf+"]");
		   for (int i=0; i<encs.length; i++) {
			   String encoding = encs[i];
			   try {
				   byte[] bbuf = buf.getBytes(encoding);
				   // Candidates longer than the supplied bytes cannot be checked and are skipped.
				   if (bytes.length < bbuf.length) {
					   continue;
				   }
				   int j;
				   for (j=0; j<bbuf.length; j++) {
					   if (bbuf[j] != bytes[j]) {
						   break;
					   }
				   }
				   if (j < bbuf.length) {
					   continue;
				   }
				   // Matched - returned encoding
				   if(tracer.isLevel3())tracer.trace(null, 16L, CLASS_NAME, "detectEncoding", "Matched encoding: ["+encoding+"] for ["+buf+"]");
		           return encoding;
			   }
			   catch (java.io.UnsupportedEncodingException x) {
				   // ignore (nothing can be done anyway)
			   }
		   }
		   return null;
	   }
	   
	   /**
	    * Falls back to the platform default charset when charset is null or not supported.
	    */
	   private static String newString(byte[] bytes, int off, int len, String charset) {
		   String str = null;
		   if (null != charset) {
			   try {
				   str = new String(bytes, off, len, charset);
			   } catch (UnsupportedEncodingException e) {
				   str = null;
			   }
		   }
		   if (null == str) {
			   str = new String(bytes, off, len);
		   }
		   return str;
	   }
	   
	   /**
	    * Parse content type is a utility method that extracts the media type and
	    * optional parameters from a content type string.
	    * @return String with the media type detected from the content type. Or null
	    * if the content type is null.
	    */
	   public static String parseContentType(String contentType, Properties properties) {
		   // "text/xml; charset=\"UTF-8\"; strict" returns "text/xml", sets charset to UTF-8 and
		   // sets strict to an empty string. The media type is not trimmed, and a repeated key
		   // keeps its last value.
		   if (null == contentType) {
			   return contentType;
		   }
		   String mediaType = contentType;
		   int idx = contentType.indexOf(';');
		   if (idx >= 0) {
			   mediaType = contentType.substring(0, idx);
			   // With null properties the parameters are dropped.
			   if (null != properties) {
				   String paramstr = contentType.substring(idx+1);
				   StringTokenizer paramst = new StringTokenizer(paramstr, ";");
				   while (paramst.hasMoreTokens()) {
					   String tok = paramst.nextToken().trim();
					   String key = tok;
					   String val = "";
					   idx = tok.indexOf('=');
					   if (idx >= 0) {
						   key = tok.substring(0, idx).trim();
						   val = tok.substring(idx+1).trim();
						   // Quotes are removed only when the same kind encloses both ends.
						   if (val.length() > 1 && (val.startsWith("'") && val.endsWith("'")
								|| val.startsWith("\"") && val.endsWith("\""))) {
							   val = val.substring(1, val.length()-1);
						   }
					   }
					   properties.setProperty(key, val);
				   }
			   }
		   }
		   if(tracer.isLevel3())tracer.trace(null, 16L, CLASS_NAME, "parseContentType", "Parsed contentType ["+contentType+"] => mediaType ["+mediaType+"]");
		   return mediaType;
	   }
    
}
