/*
 * Chooses a grammar parser for a media type and reads a document's media information from its text
 * or bytes. createParser tests ABNF, XML, JSGF and BNF support in that order and returns the first
 * match or null. The shared detector gmd lets a recognised mime type pick the format. Otherwise it
 * falls back to header prefixes for strings. For bytes with no mime type, it tries XML, ABNF and
 * JSGF in turn.
 */
package com.ibm.speech.grammar.srgs;

import com.ibm.speech.grammar.util.DocumentMedia;
import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;

/**
 * Provide static grammar parser factory methods for creating
 * grammar parsers.
 */

public class GrammarParserFactory {

    private static final String CLASS_NAME  =
        "srgs.GrammarParserFactory.class";

    static final ITracer tracer = Grammar.tracer;
    static final ILogger logger = Grammar.logger;

    /**
     * Single shared detector instance; the field is public and not final, so callers can replace
     * it.
     */
    public static DocumentMedia.MediaDetector gmd = new GrammarMediaDetector();

    /**
     * Factory method.
     *
     * @param mediaType the input document mediaType
     * @returns the proper parser
     */

    public static GrammarParser createParser(String mediaType) {

	// The trace message is built only at trace level 3.
	if(tracer.isLevel3())
	    tracer.trace(null, 16L, CLASS_NAME,
			 "createParser", "Creating Parser for mediaType [" + mediaType + "]");
	
	// The earlier check wins when a media type is accepted by more than one parser, so reordering
	// these tests can change which parser is returned.
	if(ABNFGrammarParser.isMediaTypeSupported(mediaType))
	    return new ABNFGrammarParser();

	if(XMLGrammarParser.isMediaTypeSupported(mediaType))
	    return new XMLGrammarParser();

	if(JSGFGrammarParser.isMediaTypeSupported(mediaType))
	    return new JSGFGrammarParser();

	if(BNFGrammarParser.isMediaTypeSupported(mediaType))
	    return new BNFGrammarParser();

	// Null signals an unsupported media type, so callers must check the result.
	return null;
    }

    /**
     * This Media Detector class detects Document Media info
     * given a stringified document.
     *
     */

    static class GrammarMediaDetector implements DocumentMedia.MediaDetector {

        private static final String CLASS_NAME  =
            "srgs.GrammarParserFactory.GrammarMediaDetector.class";

        /**
         * A recognised mime type decides the reader outright, and a BNF type yields null with no
         * media info read. A null or unrecognised type falls through to header sniffing.
         */
        public DocumentMedia detectStringMedia(String doc, String mimetype){
	    if(tracer.isLevel3())
		tracer.trace(null, 16L, CLASS_NAME,
			     "detectStringMedia", "Detecting Document Media from ['" + doc + "']");
	  
	    // One reader serves whichever branch returns, since at most one readMediaInfo call runs.
	    StringReader sr = new StringReader(doc); 	
	    if(null != mimetype){
		if(XMLGrammarParser.isMediaTypeSupported(mimetype)){
		    return XMLGrammarParser.readMediaInfo(sr);
		}
		else if(ABNFGrammarParser.isMediaTypeSupported(mimetype)){
		    return ABNFGrammarParser.readMediaInfo(sr);
		}
		else if(JSGFGrammarParser.isMediaTypeSupported(mimetype)){
		    return JSGFGrammarParser.readMediaInfo(sr);
		}
		else if(BNFGrammarParser.isMediaTypeSupported(mimetype)){
                    return null;
		}
	    }

	    // Only all-lowercase or all-uppercase headers match, so a document starting "#Abnf" or
	    // with leading whitespace yields null.
	    if(doc.startsWith("<?xml") || doc.startsWith("<?XML"))
		return XMLGrammarParser.readMediaInfo(sr);
	    else
		if(doc.startsWith("#ABNF") || doc.startsWith("#abnf"))
		    return ABNFGrammarParser.readMediaInfo(sr);
		else
		    if(doc.startsWith("#JSGF") || doc.startsWith("#jsgf"))
			return JSGFGrammarParser.readMediaInfo(sr);
		    else
			return null;
        }

        /**
         * Detects Document Media info given an encoded document.
         *
         * Note: This method will not check the syntax of the document
         * only the header information.
         */

        public DocumentMedia detectByteMedia(byte[] doc, String mimetype){

            DocumentMedia docMedia = null;

            if(null != mimetype){

                if(XMLGrammarParser.isMediaTypeSupported(mimetype)){

                    String enc = DocumentMedia.detectEncoding("<?xml", doc);

                    if(null != enc){
                        String strDoc = null;
                        try{
                            // An encoding name the JVM does not support returns null instead of
                            // propagating the exception.
                            strDoc = new String(doc, enc);
                            StringReader sr = new StringReader(strDoc);
                            docMedia = XMLGrammarParser.readMediaInfo(sr);
                            docMedia.detectedEncoding = enc;
                        }
                        catch(UnsupportedEncodingException uee){
                            // the document has been detected, but the
                            // encoding is not supported

                            return null;
                        }
                    }
                }

                else if(ABNFGrammarParser.isMediaTypeSupported(mimetype)){

                    String enc = DocumentMedia.detectEncoding("#ABNF", doc);
                    if(null != enc){
                        String strDoc = null;
                        try{
                            strDoc = new String(doc, enc);
                            StringReader sr = new StringReader(strDoc);
                            docMedia = ABNFGrammarParser.readMediaInfo(sr);
                            docMedia.detectedEncoding = enc;
                        }
                        catch(UnsupportedEncodingException uee){
                            // the document has been detected, but the
                            // encoding is not supported

                            return null;
                        }
                    }
                }

                else if(JSGFGrammarParser.isMediaTypeSupported(mimetype)){

                    String enc = DocumentMedia.detectEncoding("#JSGF", doc);
                    if(null != enc){
                        String strDoc = null;
                        try{
                            strDoc = new String(doc, enc);
                            StringReader sr = new StringReader(strDoc);
                            docMedia = JSGFGrammarParser.readMediaInfo(sr);
                            docMedia.detectedEncoding = enc;
                        }
                        catch(UnsupportedEncodingException uee){
                            // the document has been detected, but the
                            // encoding is not supported

                            return null;
                        }
                    }
                }

                else if(BNFGrammarParser.isMediaTypeSupported(mimetype)) {
                    return null;
                }
            }
            else {
                /**
                 * Mimetype is NULL:
                 * check through all other parsers
                 */

                docMedia = detectByteMedia(doc, XMLGrammarParser.mediaType);

                if(null == docMedia)
                    docMedia = detectByteMedia(doc, ABNFGrammarParser.mediaType);

                if(null == docMedia)
                    docMedia = detectByteMedia(doc, JSGFGrammarParser.mediaType);

            }

            return docMedia;
        }
    }
}
