package com.ibm.speech.grammar;

import com.ibm.speech.grammar.bgf.BGFData;

import java.nio.channels.WritableByteChannel;

/**
 * Adapter for all supported compiler libraries.
 */
abstract class Compiler {

    /**
     * <em>This interface is for internal use and may be changed.</em>
     */
    abstract int packageNIO(BGFData.trio grammarInfo, int compFlags,
                            String pkgID, String pkgGrammarInfo,
                            String GCenv, WritableByteChannel byteChannel,
                            byte[] cap_data,
                            int cap_len);

    /**
     * <em>This interface is for internal use and may be changed.</em>
     */
    abstract int compileNIO(BGFData.trio grammarInfo,
                            int compFlags,
                            WritableByteChannel byteChannel, 
                            int grammarType);

    /**
     * <em>This interface is for internal use and may be changed.</em>
     */
    abstract String[] getMessages();
}
