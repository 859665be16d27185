/*
 * Bit masks and status codes shared by the grammar compiler classes. The phrase flags use bits 2
 * through 12 and bit 28, while the compile flags use bits 0 through 5 and 8 through 10, so the two
 * sets overlap and each must live in its own int word. IBMCompilerConfig.getCompilerFlags ORs the
 * compile masks into one such word. The Vg codes are plain sequential results, not masks.
 */
package com.ibm.speech.grammar;

interface CommDefs {
	// Working Bits Grammar Compiler flags
	// phrase recognition;
    public static final int BG_FLAG_PHRASE_HALT = 1 << 2;
    public static final int BG_FLAG_PHRASE_NOHALT = 1 << 3;
    public static final int BG_FLAG_PHRASE_ALLOW_SILENCES = 1 << 4;
    public static final int BG_FLAG_PHRASE_SHOW_SILENCES = 1 << 5;
    public static final int BG_FLAG_PHRASE_NO_SILENCES = 1 << 6;
    /**
     * Union of the three silence modes, 64 | 32 | 16 = 112, usable to test or clear whichever
     * silence mode is set.
     */
    public static final int BG_FLAG_PHRASE_SILENCES = BG_FLAG_PHRASE_NO_SILENCES
	| BG_FLAG_PHRASE_SHOW_SILENCES | BG_FLAG_PHRASE_ALLOW_SILENCES;
    public static final int BG_FLAG_PHRASE_ALLOW_INSERTIONS = 1 << 8;
    public static final int BG_FLAG_PHRASE_SHOW_INSERTIONS = 1 << 9;
    public static final int BG_FLAG_PHRASE_NO_INSERTIONS = 1 << 10;
    /**
     * Same pattern for insertions: 1024 | 512 | 256 = 1792.
     */
    public static final int BG_FLAG_PHRASE_INSERTIONS = BG_FLAG_PHRASE_NO_INSERTIONS
        | BG_FLAG_PHRASE_SHOW_INSERTIONS | BG_FLAG_PHRASE_ALLOW_INSERTIONS;
    public static final int BG_FLAG_PHRASE_NORMALIZE = 1 << 11;
    public static final int BG_FLAG_PHRASE_DONT_NORMALIZE = 1 << 12;
    /**
     * Bit 7 sits between the silence and insertion groups, so it collides with neither union.
     */
    public static final int BG_FLAG_PHRASE_CONST_PROBABILITIES = 1 << 7;
    public static final int BG_FLAG_PHRASE_850_1252_MIX = 1 << 28;

    // Grammar compilation flags
    public static final int BG_FLAG_COMPILE_EQ_ARCS = 1 << 0;
    public static final int BG_FLAG_COMPILE_EQ_SENTENCES = 1 << 1;
    public static final int BG_FLAG_COMPILE_USE_NULL_ARCS = 1 << 2;
    public static final int BG_FLAG_COMPILE_ANNOTATION = 1 << 3;
    public static final int BG_FLAG_COMPILE_TRANSLATION = 1 << 4;
    public static final int BG_FLAG_COMPILE_PERPLEXITY = 1 << 5;
    public static final int BG_FLAG_COMPILE_KEEP_TAG = 1 << 8;
    public static final int BG_FLAG_COMPILE_ADD_PARSE_TAG = 1 << 9;
    public static final int BG_FLAG_COMPILE_PARSE_BGF = 1 << 10;
 
	//LexOps return codes
	public static final int VgOK                      =0;
	public static final int VgIOError                 =1;
	public static final int VgFormatError             =2;
	public static final int VgLogicError              =3;
	public static final int VgInternError             =4;
	public static final int VgMemoryError             =5;
	public static final int VgInitError               =6;
	public static final int VgNotSupported            =7;
	public static final int VgIllegalRecursion        =8;
	public static final int VgNotDefinedNT            =9;
	public static final int VgFailOnMissingBSF         =10;
	public static final int VgInvalidBSF             =11;
	public static final int VgStackOverflowError       =12;
	
}
