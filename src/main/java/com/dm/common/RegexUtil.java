package com.dm.common;

import android.text.TextUtils;

/**
 * Label: 正则校验工具类
 */
public class RegexUtil {
    /**
     * 字符串全为数字
     */
    private static final String REGEX_FULL_NUMBER = "^[0-9]+$";
    /**
     * 字符串全是字母
     */
    private static final String REGEX_FULL_LETTER = "^[a-zA-Z]+$";
    /**
     * 由大小写字母和数字组成的字符串
     */
    private static final String REGEX_NUMBER_LETTER = "^[0-9a-zA-Z]+$";

    /**
     * 判断字符串是否只含有数字
     *
     * @param content content
     * @return if String is full number then return true ,otherwise return false;
     */
    public static boolean isFullNumber(String content) {
        if (TextUtils.isEmpty(content)) {
            return false;
        }
        return content.matches(REGEX_FULL_NUMBER);
    }

    /**
     * 判断字符串是否只含有字母
     *
     * @param content content
     * @return if String is full letter then return true ,otherwise return false;
     */
    public static boolean isFullLetter(String content) {
        if (TextUtils.isEmpty(content)) {
            return false;
        }
        return content.matches(REGEX_FULL_LETTER);
    }

    /**
     * 判断是否由大小写字母和数字组成的字符串
     *
     * @param content content
     * @return if String is number/letter then return true ,otherwise return false;
     */
    public static boolean isNumberLetter(String content) {
        if (TextUtils.isEmpty(content)) {
            return false;
        }
        return content.matches(REGEX_NUMBER_LETTER);
    }
}
