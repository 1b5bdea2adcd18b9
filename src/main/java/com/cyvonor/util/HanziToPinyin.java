/*
 * Splits a string into tokens for sorting or indexing. Each Han character between U+4E00 and
 * U+9FA5 with a known reading becomes a PINYIN token holding its first reading, in uppercase,
 * without tone, and with ü written as v. Runs of ASCII characters become LATIN tokens, and runs of
 * other characters become UNKNOWN tokens. The singleton shares one output format, built once in
 * the constructor.
 */
package com.cyvonor.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

import java.util.ArrayList;

/**
 * 汉字转拼音：把字符串切成Token，汉字为拼音(PINYIN)，其他连续字符为LATIN或UNKNOWN
 */
public class HanziToPinyin {

	private static HanziToPinyin instance;
	private final HanyuPinyinOutputFormat format;

	public static class Token {
		public static final int LATIN = 1;
		public static final int PINYIN = 2;
		public static final int UNKNOWN = 3;

		/**
		 * For LATIN and UNKNOWN tokens target equals source. For PINYIN, source is the single
		 * character and target its reading.
		 */
		public int type;
		public String source;
		public String target;

		public Token(int type, String source, String target) {
			this.type = type;
			this.source = source;
			this.target = target;
		}
	}

	private HanziToPinyin() {
		format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.UPPERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	public static synchronized HanziToPinyin getInstance() {
		if (instance == null) {
			instance = new HanziToPinyin();
		}
		return instance;
	}

	/**
	 * For example, "ab张3é" gives LATIN "ab", PINYIN "张"→"ZHANG", LATIN "3", then UNKNOWN "é". The
	 * result is never null, and an empty or null input gives an empty list.
	 */
	public ArrayList<Token> get(String input) {
		ArrayList<Token> tokens = new ArrayList<Token>();
		if (input == null || input.length() == 0) {
			return tokens;
		}
		StringBuilder buffer = new StringBuilder();
		int bufferType = Token.LATIN;
		for (int i = 0; i < input.length(); i++) {
			char c = input.charAt(i);
			String pinyin = null;
			if (c >= 0x4e00 && c <= 0x9fa5) {
				try {
					// Characters with several readings return several entries. Only the first is
					// used, so a polyphone may get a reading other than the one meant in context.
					String[] arr = PinyinHelper.toHanyuPinyinStringArray(c, format);
					if (arr != null && arr.length > 0) {
						pinyin = arr[0];
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (pinyin != null) {
				// Any pending run is flushed before the pinyin token so the output keeps the input
				// order.
				addToken(buffer, tokens, bufferType);
				tokens.add(new Token(Token.PINYIN, String.valueOf(c), pinyin));
			} else {
				// Han characters without a reading fall through here as UNKNOWN, because their
				// code points are 128 or above.
				int type = c < 128 ? Token.LATIN : Token.UNKNOWN;
				// A run is cut only when the character class changes, so consecutive ASCII
				// characters stay in one LATIN token.
				if (buffer.length() > 0 && type != bufferType) {
					addToken(buffer, tokens, bufferType);
				}
				bufferType = type;
				buffer.append(c);
			}
		}
		// This flushes the trailing run, which otherwise would be lost.
		addToken(buffer, tokens, bufferType);
		return tokens;
	}

	private void addToken(StringBuilder buffer, ArrayList<Token> tokens, int type) {
		if (buffer.length() == 0) {
			return;
		}
		String s = buffer.toString();
		tokens.add(new Token(type, s, s));
		// The buffer is cleared so the next run starts empty.
		buffer.setLength(0);
	}
}
