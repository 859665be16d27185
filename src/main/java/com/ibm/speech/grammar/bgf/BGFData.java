/*
 * Builds a grammar as a flat stream of int tokens plus a string pool, then packs both into a trio
 * holding a header, the token array, the encoded pool bytes and lookup tables. Callers open a rule
 * with AddRule, add symbols and optional weights, close each alternative with EndAlt and the rule
 * with EndRule; strings enter the pool, and only their pool ids go into tokens. The constructor
 * resolves code page, encoding and engine locale from the locale, and stores the language strings
 * in the pool before any rule data. getData copies the tokens out, finds where each rule body
 * starts, builds a start rule that refers to the root, and fills the header with counts and byte
 * lengths.
 */
package com.ibm.speech.grammar.bgf;

import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;

import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

public class BGFData {

	private static final String THIS$CLASS = "bgf.BGFData.class";

	final static ITracer tracer = Grammar.tracer;
	final static ILogger logger = Grammar.logger;

	// Special Rul symbols.
	final static int BG_TOKEN_TYPE_END = 0;

	/**
	 * These type codes are compared with TOKRUL of a token, that is with its top byte: a rule-name
	 * token has 0x90 in bits 24 to 31, a rule-id token 0x91, and getData puts 0x20 or 0x10 into
	 * the start rule's root reference.
	 */
	final static int BG_TOKEN_TYPE_RULE_NAME = (9 << 4);

	final static int BG_TOKEN_TYPE_RULE_ID = (9 << 4 | 1);

	final static int BG_TOKEN_TYPE_TMP_NONTERMINAL = (2 << 4);

	final static int BG_TOKEN_TYPE_INT_NONTERMINAL = (1 << 4);

	/**
	 * Growable int array stored in fixed-size chunks.
	 */
	class TokenArray {
		private static final String THIS$CLASS = "bgf.BGFData.TokenArray.class";

		/**
		 * Holds the full chunks in append order; after elements() runs it holds a single array
		 * with every element so far.
		 */
		@SuppressWarnings("unchecked")
		Vector _vChunks;

		/**
		 * Only a starting value; the constructor always replaces it with its argument.
		 */
		int _chunkSize = 128;

		/**
		 * Chunk being filled; _index is its next free slot, and _length counts elements across all
		 * chunks plus this one.
		 */
		int[] _elements;

		int _index;

		int _length = 0;

		TokenArray(int chunkSize) {
			_vChunks = new Vector();
			_chunkSize = chunkSize;
			_elements = new int[_chunkSize];
			_index = 0;
			_length = 0;
		}

		/**
		 * Copies every full chunk, then the used part of the current chunk, into one array of
		 * _length, e.g. with chunk size 48 and 100 adds that is 48 + 48 + 4. The result then
		 * becomes the only stored chunk and a fresh current chunk starts, so later adds follow it.
		 * The returned array is the same object that is kept, so writes to it change what a later
		 * call returns; with no elements a zero-length array comes back and nothing is compacted.
		 */
		int[] elements() {
			int[] ret = new int[_length];
			if (_length > 0) {
				int destPos = 0;
				for (Enumeration e = _vChunks.elements(); e.hasMoreElements();) {
					int[] las = (int[]) e.nextElement();
					System.arraycopy(las, 0, ret, destPos, las.length);
					destPos += las.length;
				}
				if (_index > 0) {
					System.arraycopy(_elements, 0, ret, destPos, _index);
					_elements = new int[_chunkSize];
					_index = 0;
				}
				_vChunks.clear();
				_vChunks.addElement(ret);
			}
			return ret;
		}

		void add(int el) {
			// A full chunk is only moved to the list when the next element arrives, so the current
			// chunk never sits empty after a push.
			if (_index >= _elements.length) {
				_vChunks.addElement(_elements);
				_elements = new int[_chunkSize];
				_index = 0;
			}
			_elements[_index] = el;
			_index++;
			_length++;
		}

		int getlength() {
			return _length;
		}

	} // class TokenArray

	/**
	 * compareTo accepts either a String or another TerminalId, so Collections.binarySearch, which
	 * calls the list element's compareTo with the key, can search terminals by the raw terminal
	 * text.
	 */
	class TerminalId implements Comparable {
		String token;

		int id;

		TerminalId(String token, int id) {
			this.token = token;
			this.id = id;
		}

		public int compareTo(Object key) {
			if (key instanceof String) {
				return token.compareTo((String) key);
			}
			return token.compareTo(((TerminalId) key).token);
		}

		public String toString() {
			return token;
		}

	}; // TerminalId

	/**
	 * Every grammar token in the order it was added; getData relies on that order to find rules
	 * and alternatives.
	 */
	TokenArray tokens;

	StringPool pool;

	/**
	 * Kept sorted with no duplicate text, because AddTerminal inserts only at the binarySearch
	 * insertion point of text that is not yet there.
	 */
	ArrayList terminals; // TerminalId[] sorted alphabetically

	/**
	 * Holds either a pool id, set by setRoot(String), or a raw rule-id token, set by setRoot(int);
	 * getData tells the two apart by the top byte.
	 */
	int root;

	int nRules;

	int nLexemes;

	// Attribution container fields
	Locale locale;

	int codePage;

	String encoding; // encoding name

	String engLang; // corresponding ASR locale

	// Attribution int fields
	int compilingFlags, decodingFlags, tagFormat, language, asrLanguage,
			alphabet, lexemeFlags, pkgFormat;

	/**
	 * getData recognises end tokens only by the value 0, so its rule-boundary scan depends on this
	 * raw value being 0.
	 */
	static int endToken = Token.EndToken.createRaw();

	/**
	 * constructor for empty BGF that will be filled later
	 * 
	 * @throws StringPoolException
	 */
	public BGFData(Locale l) throws StringPoolException {
		this(l, new MemoryStringPool());
	}

	/**
	 * Tokens grow in chunks of 48 ints; all attribute ids start at 0 until a setter runs.
	 */
	public BGFData(Locale l, StringPool stringPool)
			throws StringPoolException {
		this.tokens = new TokenArray(48);
		this.terminals = new ArrayList();
		this.pool = stringPool;
		this.locale = l;

		compilingFlags = 0;
		decodingFlags = 0;
		tagFormat = 0;
		nRules = 0;

		language = 0;
		asrLanguage = 0;
		alphabet = 0;
		lexemeFlags = 0;
		pkgFormat = 0;
		nLexemes = 0;

		// A null locale is looked up as the text "NULL", so every table lookup below still
		// receives a string.
		String locString = "NULL";
		if (null != l) {
			locString = l.toString();
		}
		// Get the codepage and encodings from Grammar Support!!!
		if (tracer.isLevel3()) {
			tracer.trace(null, 16L, THIS$CLASS, "BGFData",
					"Getting Codepage, Encoding & Engine language for locale: "
							+ l);
		}
		codePage = GrammarCodepages.getCodepage(locString);
		if (-1 == codePage) {
			// No engine data for this language: fall back to UTF-8
			codePage = 1;
		}
		encoding = GrammarCodepages.getEncoding(locString);
		// Encoding is taken from the table first; otherwise a code page other than 1 gives "Cp"
		// plus its number, e.g. 1252 gives "Cp1252", and code page 1 uses the default locale
		// encoding.
		if (null == encoding) {
			if (1 != codePage) {
				encoding = "Cp" + codePage;
			} else {
				encoding = GrammarCodepages.defaultLocaleEncoding;
			}
		}
		// With no engine locale in the table, the ASR language becomes the locale's own text.
		engLang = GrammarCodepages.getEngineLocale(locString);
		if (null == engLang) {
			engLang = locString;
		}
			
		// Both languages are stored as pool ids, so the pool holds these strings before any rule,
		// terminal or annotation text.
		setLanguage(locString);
		setASRLanguage(engLang);
		if (tracer.isLevel3()) {
			tracer.trace(null, 16L, THIS$CLASS, "BGFData", "Codepage = '"
					+ codePage + "', encoding = '" + encoding
					+ "' & ASR language = '" + engLang + "' for locale: " + l);
		}
	}

	public void setCompilingFlags(int f) {
		compilingFlags = f;
	}

	public void setDecodingFlags(int f) {
		decodingFlags = f;
	}

	/**
	 * Stores the pool id of the text, not the text; the same holds for the other string setters
	 * below.
	 */
	public void setTagFormat(String s) throws StringPoolException {
		tagFormat = pool.add(new Text(s));
	}

	/**
	 * Low 24 bits hold the value, e.g. 0x91000005 gives 5.
	 */
	public long TOKVAL(long token) {
		return token & 0x00FFFFFF;
	}

	/**
	 * Callers mask the int with 0xFFFFFFFFL first, so a token with its top bit set still gives a
	 * top byte of 0 to 255, e.g. 0x91000005 gives 0x91 rather than a negative number.
	 */
	public long TOKRUL(long token) {
		return token >> 24;
	}

	private void setLanguage(String s) throws StringPoolException {
		language = pool.add(new Text(s));
	}

	private void setASRLanguage(String s) throws StringPoolException {
		this.asrLanguage = pool.add(new Text(s));
	}

	public void setAlphabet(String a) throws StringPoolException {
		alphabet = pool.add(new Text(a));
	}

	public void setLexemeFlags(int flags) throws StringPoolException {
		lexemeFlags = flags;
	}

	public void setPkgFormat(String s) throws StringPoolException {
		pkgFormat = pool.add(new Text(s));
	}

	/**
	 * A pool id below 2^24 has top byte 0, so getData treats this root as an internal nonterminal
	 * reference.
	 */
	public void setRoot(String s) throws StringPoolException {
		root = pool.add(new Text(s));
	}

	public void setRoot(int t) {
		root = Token.RuleIdToken.createRaw(t);
	}

	public int getRootId() {
		return root;
	}

	public int getTagFormatId() {
		return tagFormat;
	}

	public int getLanguageId() {
		return language;
	}

	public int getASRLanguageId() {
		return asrLanguage;
	}

	public int getAlphabetId() {
		return alphabet;
	}

	public int getLexemeFlags() {
		return lexemeFlags;
	}


	public int getPkgFormatId() {
		return pkgFormat;
	}
	
	public int getRuleCount() {
		return nRules;
	}

	public int getLexemeCount() {
		return nLexemes;
	}

	public StringPool getStringPool() {
		return pool;
	}

	public int getTokensCount() {
		return tokens._length;
	}

	/**
	 * Starts a rule with a rule-name token carrying the pool id of the name; the body runs until
	 * EndRule.
	 */
	public void AddRule(String ruleName) throws StringPoolException {
		int token = pool.add(new Text(ruleName));
		tokens.add(Token.RuleNameToken.createRaw(token));
		nRules++;
	}

	public void AddRule(String namespace, String name)
			throws StringPoolException {
		// A null namespace falls back to the plain-name form.
		if (null==namespace) {
			AddRule(name);
			return;
		}
		int token = pool.add(new NamespaceText(namespace, name));
		tokens.add(Token.RuleNameToken.createRaw(token));
		nRules++;
	}

	/**
	 * A rule-id token carries the number itself, with no pool entry; getData indexes RulesTmp by
	 * this number.
	 */
	public void AddRule(int token) {
		tokens.add(Token.RuleIdToken.createRaw(token));
		nRules++;
	}

	public void EndRule() {
		tokens.add(endToken); // 0
	}

	/**
	 * A weight token is written only for a non-default weight, so a default-weighted alternative
	 * has no leading marker.
	 */
	public void AddAlt(float weight) {
		int iWeight = Alt.W2I(weight);
		if (Alt.DEFAULT_WEIGHT != iWeight) {
			tokens.add(Token.WeightToken.createRaw(iWeight));
		}
	}

	public void EndAlt() {
		tokens.add(endToken); // 0
	}

	/**
	 * Bounds 1,1 mean exactly once, and -1 means no explicit weight.
	 */
	public void AddTerminal(String sTerminal) throws StringPoolException {
		AddTerminal(sTerminal, 1, 1, -1.0f);
	}

	public void AddTerminal(String sTerminal, int imin, int imax)
			throws StringPoolException {
		AddTerminal(sTerminal, imin, imax, -1.0f);
	}

	/**
	 * The text is always pooled and tokenised, but it enters terminals only the first time;
	 * binarySearch returns -(insertion point)-1, so pos -3 inserts at index 2 and keeps the list
	 * sorted.
	 */
	public void AddTerminal(String sTerminal, int imin, int imax, float weight)
			throws StringPoolException {
		int itoken = pool.add(new Text(sTerminal));
		int pos = Collections.binarySearch(terminals, sTerminal);
		if (pos < 0) {
			terminals.add((0 - pos) - 1, new TerminalId(sTerminal, itoken));
		}
		AddWithRepeats(Token.TerminalToken.createRaw(itoken), imin, imax, weight);
	}

	public boolean hasTerminal(String sTerminal) {
		int pos = Collections.binarySearch(terminals, sTerminal);
		return pos >= 0;
	}

	/**
	 * When absent the negative binarySearch result is returned, e.g. -1 for an empty list, so
	 * callers must check the sign; 0 is a valid id.
	 */
	public int getTerminalId(String sTerminal) {
		int pos = Collections.binarySearch(terminals, sTerminal);
		if (pos < 0) {
			return pos;
		}
		return ((TerminalId) terminals.get(pos)).id;
	}

	/**
	 * Goes through pool.add, so the spelling is placed in the pool when needed and its id
	 * returned.
	 */
	public int getSpellingId(String spelling) throws StringPoolException {
		return pool.add(new Text(spelling));
	}

	public void AddInternNonTerminal(String NonTerminalName)
			throws StringPoolException {
		AddInternNonTerminal(NonTerminalName, 1, 1, -1.0f);
	}

	public void AddInternNonTerminal(String NonTerminalName, int imin, int imax) throws StringPoolException {
		AddInternNonTerminal(NonTerminalName, imin, imax, -1.0f);
	}

	public void AddInternNonTerminal(String NonTerminalName, int imin,
			int imax, float weight) throws StringPoolException {
		int itoken = pool.add(new Text(NonTerminalName));
		AddWithRepeats(Token.InternNonTerminalToken.createRaw(itoken), imin,
				imax, weight);
	}

	public void AddInternNonTerminal(String namespace, String NonTerminalName) throws StringPoolException {
		AddInternNonTerminal(namespace, NonTerminalName,1,1,-1.0f);
	}

	public void AddInternNonTerminal(String namespace, String NonTerminalName,	int imin, int imax) throws StringPoolException {
		AddInternNonTerminal(namespace, NonTerminalName,imin,imax,-1.0f);
	}

	public void AddInternNonTerminal(String namespace, String NonTerminalName,	int imin, int imax, float weight) throws StringPoolException {
		int itoken = pool.add(new NamespaceText(namespace, NonTerminalName));
		AddWithRepeats(Token.InternNonTerminalToken.createRaw(itoken), imin,
				imax, weight);
}

	public void AddExternNonTerminal(String NonTerminalName)
			throws StringPoolException {
		AddExternNonTerminal(NonTerminalName, 1, 1, -1.0f);
	}

	public void AddExternNonTerminal(String NonTerminalName, int imin,
			int imax) throws StringPoolException {
		AddExternNonTerminal(NonTerminalName, imin, imax, -1.0f);
	}

	public void AddExternNonTerminal(String NonTerminalName, int imin,
			int imax, float weight) throws StringPoolException {
		int itoken = pool.add(new Text(NonTerminalName));
		AddWithRepeats(Token.ExternNonTerminalToken.createRaw(itoken), imin,
				imax, weight);
	}

	public void AddExternNonTerminal(String namespace, String NonTerminalName) throws StringPoolException {
		AddExternNonTerminal(namespace, NonTerminalName,1,1,-1.0f);
	}

	public void AddExternNonTerminal(String namespace, String NonTerminalName,	int imin, int imax) throws StringPoolException {
		AddExternNonTerminal(namespace, NonTerminalName,imin,imax,-1.0f);
	}

	public void AddExternNonTerminal(String namespace, String NonTerminalName,	int imin, int imax, float weight) throws StringPoolException {
		int itoken = pool.add(new NamespaceText(namespace, NonTerminalName));
		AddWithRepeats(Token.ExternNonTerminalToken.createRaw(itoken), imin,	imax, weight);
	}

	/**
	 * Takes the number directly; nothing is added to the pool.
	 */
	public void AddTempNonTerminal(int itoken) {
		AddTempNonTerminal(itoken, 1, 1, -1.0f);
	}

	public void AddTempNonTerminal(int itoken, int imin, int imax) {
		AddTempNonTerminal(itoken, imin, imax, -1.0f);
	}

	public void AddTempNonTerminal(int itoken, int imin, int imax, float weight) {
		AddWithRepeats(Token.TempNonTerminalToken.createRaw(itoken), imin, imax,
				weight);
	}

	/**
	 * Special tokens take no repeat bits, weight or bounds.
	 */
	public void AddNULL() { // NULL
		tokens.add(Token.SpecialToken.createRaw(Token.SpecialToken.typeNULL));
	}

	public void AddVOID() { // VOID
		tokens.add(Token.SpecialToken.createRaw(Token.SpecialToken.typeVOID));
	}

	public void AddGARBAGE() { // GARBAGE
		tokens.add(Token.SpecialToken.createRaw(Token.SpecialToken.typeGARBAGE));
	}

	public void AddAnnotation(String s) throws StringPoolException {
		int token = pool.add(new Text(s));
		tokens.add(Token.AnnotationToken.createRaw(token));
	}

	/**
	 * Adds a token together with its repeat status bits, followed by a weight
	 * token and min/max tokens where they are needed. A negative weight means
	 * no explicit weight.
	 */
	private void AddWithRepeats(int itoken, int imin, int imax, float weight) {
		// Maps any negative weight to the -1 sentinel; 0.0 counts as an explicit weight.
		int weightVal = -1;
		if (weight >= 0.0f) {
			weightVal = Symbol.W2I(weight);
		}
		AddWithRepeats(itoken, imin, imax, weightVal);
	}

	private void AddWithRepeats(int itoken, int imin, int imax, int weightVal) {

		// Clears the status bits first so that only the bits chosen below end up in the token.
		itoken = itoken & ~Token.repeatMask; // clear status bits
		int STS = 0;

		// Bounds map to status bits: (1,1) none, (0,1) optional, (0,MAX_VALUE) star, (1,MAX_VALUE)
		// plus, and any other pair, e.g. (2,5) or (0,3), times, which also writes the bounds as
		// two integer tokens.
		if (imin == 1 && imax == 1) { // Default
			STS = 0; // IterMin = 1 && IterMax = 1
		} else if ((imin == 0) && (imax == 1)) { // Optional
			STS = Token.repeatOptional; // IterMin = 0 && IterMax = 1
		} else if ((imax == Integer.MAX_VALUE) //
				&& ((imin == 0) // (+,*)
				|| (imin == 1))) { //
			if (imin == 0) { // Star
				STS = Token.repeatStar; // IterMin = 0 && IterMax = unlimited
			} else { // Plus
				STS = Token.repeatPlus;
			}
		} else {
			STS = Token.repeatTimes; // IterMin || IterMax are Parametric
										// bounds
		}

		if (-1 == weightVal) {
			STS &= ~Token.repeatWithWeight; // Default weight.
		} else {
			STS |= Token.repeatWithWeight;
		}
		// Token order is the symbol, then its weight if flagged, then min and max if times; e.g.
		// AddTerminal("x", 2, 5, 0.5f) writes the terminal with times and weight bits, a weight
		// token, integer 2, integer 5.
		int nt = itoken | STS;
		tokens.add(nt);
		// weight
		if ((nt & Token.repeatWithWeight) == Token.repeatWithWeight) {
			tokens.add(Token.WeightToken.createRaw(weightVal));
		}
		if ((nt & Token.repeatTimes) == Token.repeatTimes) {
			tokens.add(Token.IntegerToken.createRaw(imin));
			tokens.add(Token.IntegerToken.createRaw(imax));
		}
	}

	/**
	 * A lexeme is a word token holding the given number followed by a spelling token holding a
	 * pool id; each call adds one to nLexemes.
	 */
	public void AddBSF(int word, String spell) throws StringPoolException {
		tokens.add(Token.LexWordToken.createRaw(word));
		int token = pool.add(new Text(spell));
		tokens.add(Token.LexBSFToken.createRaw(token));
		nLexemes++;
	}

	public void AddSoundslike(int word, String spell)
			throws StringPoolException {
		tokens.add(Token.LexWordToken.createRaw(word));
		int token = pool.add(new Text(spell));
		tokens.add(Token.LexSoundslikeToken.createRaw(token));
		nLexemes++;
	}

	/**
	 * Output of getData: header is indexed by the constants below, and the tables and their
	 * lengths are filled there.
	 */
	public static class trio {
		public int[] header;

		public int[] tokens;

		public byte[] pool;

		public int[] SpellingOffsets;

		public int[] Rules2;

		public int[] RulesTmp;

		public int[] startRule;

		public int[] Len_Tmp_StartRule;

		/**
		 * These lengths start at 5 and are replaced by getData.
		 */
		public int SpellOffset_len = 5;

		public int Rules2_len = 5;

		public int RulesTmp_len = 5;

		public int startRule_len = 5;

		public String engLang = null;

		public String encoding = null;

		public static final int LDATA = 0;

		public static final int LHEAD = 1;

		public static final int VERSION = 2;

		public static final int NTOKENS = 3;

		public static final int NRULES = 4;

		public static final int LWORDS = 5;

		public static final int NWORDS = 6;

		public static final int ROOT = 7;

		public static final int OUTPUT = 8;

		public static final int CODEPAGE = 9;

		public static final int COMPILINGFLAGS = 10;

		public static final int DECODINGFLAGS = 11;

		public static final int TAGFORMAT = 12;

		public static final int LANGUAGE = 13;

		public static final int ALPHABET = 14;

		public static final int LEXEMFLAGS = 15;

		public static final int PKGFORMAT = 16;

		public static final int NLEXEMES = 17;

		public static final int ASRLANGUAGE = 18;

		public static final int PADDING1 = 19;

		/**
		 * Header length is 20 ints; hStr must list labels in the same order as these index
		 * constants because dbg labels header slots by position.
		 */
		public final static int fixedSize = PADDING1 + 1;

		private final static String hStr[] = new String[] { "lData",
				"lHead", "Version", "nTokens", "nRules", "lWords", "nWords",
				"root", "output", "codePage", "compilingFlags",
				"decodingFlags", "tagFormat", "language", "alphabet",
				"lexemFlags", "pkgFormat", "nLexemes", "asrLanguage", "padding1" };

		public static class Version { //
			Version(int ver) {
				_ver = ver;
			}

			public int toInt() {
				return _ver;
			}

			protected int _ver = 0;

		}

		public final static Version VERSION_HBG1 = new Version(0x48424731); // 'H'
																			// 'B'
																			// 'G'
																			// '1'
		public final static Version VERSION_LBG1 = new Version(0x3147424C); // '1'
																			// 'G'
																			// 'B'
																			// 'L'
		public final static Version VERSION_HBG2 = new Version(0x48424732); // 'H'
																			// 'B'
																			// 'G'
																			// '2'
		public final static Version VERSION_LBG2 = new Version(0x3247424C); // '2'
																			// 'G'
																			// 'B'
																			// 'L'

		public void setVersion(Version version) {
			header[VERSION] = version.toInt();
		}

		/**
		 * Sets the version matching the native byte order.
		 */
		public void setNativeVersion() {
			setVersion(ByteOrder.LITTLE_ENDIAN == ByteOrder.nativeOrder() ? BGFData.trio.VERSION_LBG2
					: BGFData.trio.VERSION_HBG2);
		}

		/**
		 * Writes a readable dump of the header, tokens and string pool.
		 */
		public void dbg(Writer w) {
			PrintWriter out = new PrintWriter(w);

			// header
			if (header != null) {
				out.println("<header>");
				for (int i = 0; i < header.length; i++) {
					out.println(Token.toHexString(header[i]) + "\t\t; "
							+ hStr[i] + " (" + header[i] + ")");
				}
				out.println("</header>");
			}

			// tokens
			if (tokens != null) {
				out.println("<tokens>");
				for (int i = 0; i < tokens.length; i++) {
					out.println(Token.toHexString(tokens[i]) + "\t\t; "
							+ Token.comments(tokens[i]));
				}
				out.println("</tokens>");
			}

			// pool
			if (null != pool) {
				out.println("<pool>");
				String sTemp = "";
				try {
					// The pool bytes are decoded with the trio's encoding and split on NUL;
					// StringTokenizer drops empty pieces, so empty strings are not printed and
					// numbering counts only non-empty entries.
					sTemp = new String(pool, encoding);
				} catch (UnsupportedEncodingException ex) { // Don't worry while
															// debugging.
					sTemp = new String(pool);
				}
				StringTokenizer sTok = new StringTokenizer(sTemp, "\0");
				int j = 1;
				while (sTok.hasMoreTokens()) {
					out.println(j + ") \"" + sTok.nextToken() + "\"");
					j++;
				}
				out.println("</pool>");
			}
		}
	}

	public BGFData.trio getData() throws UnsupportedEncodingException,
			StringPoolException {
		int[] header = new int[trio.fixedSize];
		trio ret = new trio();
		ret.header = header;
		// Tokens must be taken before any further add, since elements() compacts the chunks and
		// the count below is read afterwards.
		ret.tokens = tokens.elements();
		// initialize working variable
		int nTokens = tokens._length;

		// get pool
		if (tracer.isLevel3()) {
			tracer.trace(null, 16L, THIS$CLASS, "getData",
					"Getting Pool bytes with encoding '" + encoding + "'");
		}
		try {
			ret.pool = pool.getBytes(encoding);
			ret.encoding = encoding;
			ret.engLang = engLang;
		} catch (UnsupportedEncodingException ex) {
			if (tracer.isLevel3()) {
				tracer.trace(null, 16L, THIS$CLASS, "getData",
						"UnsupportedEncodingException:" + ex.getMessage());
			}
			// The exception is rethrown with a message naming the encoding and, when known, the
			// locale.
			String errStr = "The system does not support encoding '" + encoding
					+ "'";
			if (null != locale) {
				errStr = errStr.concat(" used for Locale '" + locale.toString() + "'");
			}
			throw new UnsupportedEncodingException(errStr);
		}

		// fill params
		header[trio.LHEAD] = header.length * 4; // int size = 4
		header[trio.NTOKENS] = ret.tokens.length;
		header[trio.NRULES] = nRules;
		header[trio.LWORDS] = ret.pool.length;

		int start = 0, j, l, nl;
		// get 'BG_TOKEN_RUL' and BG_TOKEN_TMP elements and root rule
		int nRulTmp = 0,
		nWords = pool.getCount();
		// Skips any tokens that precede the first rule token; at least one rule token must exist,
		// or the scan runs past the array.
		for (; TOKRUL(ret.tokens[start] & 0xFFFFFFFFL) != BG_TOKEN_TYPE_RULE_NAME && TOKRUL(ret.tokens[start] & 0xFFFFFFFFL) != BG_TOKEN_TYPE_RULE_ID; start++);

		// nRulTmp counts rule-id tokens and sizes RulesTmp.
		for (j = 0; j < nTokens; j++) { // count of 'BG_TOKEN_RUL'
			if (TOKRUL(ret.tokens[j] & 0xFFFFFFFFL) == BG_TOKEN_TYPE_RULE_ID) { // 'BG_TOKEN_RUL'
				nRulTmp++;
			}
		}
		final int[] offset = pool.getoffset();
		ret.SpellingOffsets = new int[nWords];
		for (j = 0; j < nWords; j++) {
			ret.SpellingOffsets[j] = offset[j];
		}
		// Rules2 is indexed by the pool id of a rule name, hence one slot per pool entry; 0 marks
		// an id that starts no rule.
		ret.Rules2 = new int[nWords];
		for (j = 0; j < nWords; j++) {
			ret.Rules2[j] = 0;
		}
		if (nRulTmp > 0) {
			ret.RulesTmp = new int[nRulTmp];
			for (j = 0; j < nRulTmp; j++) {
				ret.RulesTmp[j] = 0;
			}
		} else {
			ret.RulesTmp = null;
		}

		// a rule token directly follows two end tokens; record where its body starts
		for (l = 2, j = start; j < nTokens; j++) {
			if (ret.tokens[j] == 0) { // end token
				l++; // numb of zeros
				continue;
			}
			if (l == 2) {
				nl = (int) TOKVAL(ret.tokens[j] & 0xFFFFFFFFL);
				switch ((int) TOKRUL(ret.tokens[j] & 0xFFFFFFFFL)) {
				case BG_TOKEN_TYPE_RULE_NAME: // rule expansion
					ret.Rules2[nl] = j + 1;
					break;
				case BG_TOKEN_TYPE_RULE_ID: // temprule expansion
					ret.RulesTmp[nl] = j + 1;
					break;
				default:
					break;
				}
			}
			l = 0;
		}

		// start rule: leading tokens, then a reference to the root rule
		int lt = (start + 1) + 3;
		ret.startRule = new int[lt];
		ret.startRule[0] = Token.typeRuleId;
		for (j = 0; j < start; j++) {
			ret.startRule[j + 1] = ret.tokens[j];
		}
		// A root holding a rule-id token is referred to as a temporary nonterminal (top byte
		// 0x20), any other root as an internal nonterminal (top byte 0x10), keeping its low 24
		// bits.
		ret.startRule[j + 1] = (((TOKRUL(root & 0xFFFFFFFFL) == BG_TOKEN_TYPE_RULE_ID) ? //
				BG_TOKEN_TYPE_TMP_NONTERMINAL << 24
				: //
				BG_TOKEN_TYPE_INT_NONTERMINAL << 24) | (int) TOKVAL(root & 0xFFFFFFFFL));
		j += 2;
		ret.startRule[j] = 0; // end token
		ret.startRule[j + 1] = 0x10000000;

		ret.SpellOffset_len = nWords;
		ret.Rules2_len = nWords;
		ret.RulesTmp_len = nRulTmp;
		ret.startRule_len = lt;

		// Data length adds header bytes, token bytes, pool bytes and 4 bytes per int of
		// SpellingOffsets and Rules2 (nWords each), RulesTmp and startRule; with nWords 10,
		// nRulTmp 2 and lt 4 the tables add 4 * 26 = 104 bytes.
		header[trio.LDATA] = header[trio.LHEAD]
				+ //
				header[trio.NTOKENS]
				* Token.getByteLength()// (BG_TOKEN_SIZE / BG_BITS_IN_BYTE)//
				+ header[trio.LWORDS] + (4) * ((nWords * 2 + nRulTmp + lt));

		// Lengths of the temp rule and start rule arrays
		ret.Len_Tmp_StartRule = new int[2];
		ret.Len_Tmp_StartRule[0] = nRulTmp;
		ret.Len_Tmp_StartRule[1] = lt;

		// all unknown parameters will be set to default ZERO
		// Initialize VERSION'S fields
		header[trio.VERSION] = 0;
		// Initialize machine dependent order
		ret.setNativeVersion();
		header[trio.NWORDS] = pool.getCount();
		header[trio.ROOT] = root;
		header[trio.OUTPUT] = 0;
		header[trio.CODEPAGE] = codePage;
		header[trio.COMPILINGFLAGS] = compilingFlags;
		header[trio.DECODINGFLAGS] = decodingFlags;

		header[trio.TAGFORMAT] = tagFormat;
		header[trio.LANGUAGE] = language;

		header[trio.ALPHABET] = alphabet;
		header[trio.LEXEMFLAGS] = lexemeFlags;

		header[trio.PKGFORMAT] = pkgFormat;
		header[trio.NLEXEMES] = nLexemes;
		header[trio.ASRLANGUAGE] = asrLanguage;
		header[trio.PADDING1] = 0;

		return ret;
	}
}
