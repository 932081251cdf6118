/*
 * Turns digits that follow [n1] or [n3] markers into one-char symbols from a string-array
 * resource, then strips the markers. transNumToWord fills a static symbol cache, repeatedly takes
 * the earliest pending [n1] or [n3], and treats the text up to the next marker of any kind as its
 * digit run. Symbols replace digits in place, so indices found in the source string stay valid.
 */
package com.elvator.common.speaker;

import android.content.Context;

import com.elvator.common.R;

import java.util.regex.Pattern;

/**
 * Speaker工具类
 * 
 *
 */
public class SpeakerTools {

	/**
	 * 数字转换使用的标签
	 */
	private static final String[] mTags = { "[n1]", "[n2]", "[n3]", "[n4]" };
	/**
	 * 各数字对应的符号，由资源数组填充，处理后将填入处理文本
	 */
	private static char[] mNumSymbols;
	/**
	 * 检测标签的正则表达式
	 */
	private static final Pattern mNumTagsPattern = Pattern.compile("\\[n[134]\\]");

	/**
	 * 检查并初始化转换需要使用到的数字汉字符号
	 * 
	 * @param ct
	 *            对{@link Context}的引用
	 */
	private static final void fillSymbolsIfEmpty(Context ct) {
		// Built once and kept statically, so later calls reuse symbols read through the first
		// Context; only each entry's first char is kept.
		if (null == mNumSymbols) {
			String[] symbols = ct.getResources().getStringArray(R.array.num_symbols);
			mNumSymbols = new char[symbols.length];
			for (int i = 0; i < symbols.length; ++i) {
				mNumSymbols[i] = symbols[i].charAt(0);
			}
		}
	}

	/**
	 * 处理字符串，把n1及n3标签后的数字转换为对应的符号，并去除标签。
	 * 
	 * @param ct
	 *            对{@link Context} 的引用
	 * @param oriString
	 *            源字符串
	 * @return 处理后的字符串
	 */
	public static final String transNumToWord(Context ct, String oriString) {
		// 检查并初始化汉字符号
		fillSymbolsIfEmpty(ct);

		// 将字符串转化为char数组，进行符号替换并最后转化为String
		char[] chars = oriString.toCharArray();
		final int len = chars.length;

		// 当前处理的起始标签
		int startTag = 0;
		// 每种标签下一个标签出现的位置
		int[] tagNextPositions = { 0, 0, 0, 0 };
		// 初始化n1与n3标签所在位置
		for (int i = 0; i < tagNextPositions.length; i += 2) {
			// The [n2] and [n4] slots stay 0, below any numberStart, so the first pass searches
			// them too.
			tagNextPositions[i] = findNextTag(oriString, i, 0);
		}

		// Each pass moves the chosen slot past numberStart, so the loop ends once the [n1] and
		// [n3] slots are both -1.
		while (true) {
			// 寻找下一个起始标签，n3在前时取n3，否则取n1
			if (tagNextPositions[2] >= 0
					&& (tagNextPositions[2] < tagNextPositions[0] || tagNextPositions[0] < 0)) {
				startTag = 2;
			} else if (tagNextPositions[0] >= 0) {
				startTag = 0;
			} else {
				// 找不到任何可处理标签则退出处理
				break;
			}

			// 数字开始位置及结束位置，标签以后的第一个字符，结尾的情况为第一个未搜索标签或字符串尾
			int numberStart = tagNextPositions[startTag] + 4;// length of "[n1]" is 4
			// Example: "[n1]12[n3]10" first converts "12" at 4 to 5, stopping at the [n3] at 6;
			// the next pass converts "10" at 10 to 11.
			int numberEnd = len;

			// 寻找最近的下一个标签的位置
			for (int i = 0; i < tagNextPositions.length; ++i) {
				// 如果小于当前位置，则表明已处理过此标签，重新搜索
				if (tagNextPositions[i] >= 0 && tagNextPositions[i] < numberStart) {
					tagNextPositions[i] = findNextTag(oriString, i, numberStart);
				}
				if (tagNextPositions[i] >= 0 && tagNextPositions[i] < numberEnd) {
					numberEnd = tagNextPositions[i];
				}
			}

			// 替换数字
			for (int i = numberStart; i < numberEnd; ++i) {
				char oriChar = chars[i];
				if (Character.isDigit(oriChar)) {
					int num = Integer.valueOf("" + oriChar);// digit to int
					// A 1 after [n3] maps to index 10, so the array then needs at least 11
					// entries.
					if (startTag == 2 && num == 1) {
						// n3标签内的1使用第10个符号
						num += 9;
					}
					chars[i] = mNumSymbols[num];
				}
			}
		}

		// 返回转换后的String
		return clearNumTagsForSpeaking(String.valueOf(chars));
	}

	private static final int findNextTag(String str, int tagIndex, int startIndex) {
		return str.indexOf(mTags[tagIndex], startIndex);
	}

	/**
	 * 去除字符串中的[n1]、[n3]、[n4]标签
	 * 
	 * @param oriString
	 *            原始字符串
	 * @return 去除后的字符串
	 */
	public static final String clearNumTagsForSpeaking(String oriString) {
		// Matches [n1], [n3] and [n4] only; [n2] stays.
		return mNumTagsPattern.matcher(oriString).replaceAll("");
	}

}
