/*
 * Turns raw values into display text: millisecond durations into hour, minute and second text,
 * epoch-millisecond timestamps into four Chinese-style date patterns, byte counts into GB, MB or
 * KB, and arrays into hex dumps or delimited strings. It can also shorten text and strip HTML
 * tags. Every method is static and independent of the others. The only shared state is the four
 * SimpleDateFormat fields, which every call reuses.
 */
package com.elvator.support.text;

import com.elvator.support.Fusion;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * 文字格式化
 */
public class Formatter {

    /**
     * Binary units, so each step up is a factor of 1024; formatSize uses them as its thresholds.
     */
    private static final long K = 1024;            // Kilobyte
    private static final long M = K * K;        // Megabyte
    /**
     * 1024^3 = 1073741824, which is why these constants are long.
     */
    private static final long G = M * K;        // Gigabyte

    private static final SimpleDateFormat TimeFormat = new SimpleDateFormat("yyyy年MM月dd日 HH时mm分",
            Locale.CHINA);

    private static final SimpleDateFormat NoYearTimeFormat = new SimpleDateFormat("MM月dd日 HH时mm分",
            Locale.CHINA);

    private static final SimpleDateFormat DateFormat = new SimpleDateFormat("yyyy年MM月dd日",
            Locale.CHINA);

    private static final SimpleDateFormat ShortDateFormat = new SimpleDateFormat("yyyy-MM-dd,HH:mm",
            Locale.CHINA);

    /**
     * 格式化时间
     *
     * @param elapsedTime 时间
     * @return 格式化的时间字符串
     */
    public static String formatElapsedTime(long elapsedTime) {
        String format;

        //小时
        long hours = TimeUnit.MILLISECONDS.toHours(elapsedTime);

        //分钟
        long minutes = TimeUnit.MILLISECONDS.toMinutes(elapsedTime - TimeUnit.HOURS.toMillis(hours));

        //秒
        long seconds = TimeUnit.MILLISECONDS.toSeconds(elapsedTime - TimeUnit.HOURS.toMillis(hours)
                - TimeUnit.MINUTES.toMillis(minutes));

        // Only leading zero units are left out: 3605000 ms gives "1小时0分5秒", and 5000 ms gives
        // "5秒".
        if (hours != 0) {
            format = "%d小时%d分%d秒";
            return String.format(Locale.CHINA, format, hours, minutes, seconds);
        } else {
            if (minutes != 0) {
                format = "%d分%d秒";
                return String.format(Locale.CHINA, format, minutes, seconds);
            } else {
                format = "%d秒";
                return String.format(Locale.CHINA, format, seconds);
            }
        }
    }

    public static String formatShortDateTime(long dateTime) {
        // The long is boxed and passed to DateFormat.format(Object), which reads a Number as epoch
        // milliseconds.
        return ShortDateFormat.format(dateTime);
    }

    /**
     * 格式化日期+时间
     *
     * @param dateTime 日期+时间
     * @return 格式化日期+时间的时间字符串
     */
    public static String formatDateTime(long dateTime) {
        return TimeFormat.format(dateTime);
    }

    /**
     * 格式化日期
     *
     * @param dateTime 日期
     * @return 格式化日期的时间字符串
     */
    public static String formatDate(long dateTime) {
        return DateFormat.format(dateTime);
    }

    public static String formatDateTimeNoYear(long dateTime) {
        return NoYearTimeFormat.format(dateTime);
    }

    /**
     * 格式化文件大小
     *
     * @param sizeBytes 字节大小
     * @return 格式化文件大小字符串
     */
    public static String formatSize(long sizeBytes)  {
        // The comparisons are strict, so exactly 1024 bytes stays "1024字节" and 1025 becomes
        // "1.0KB". For 1572864 the MB branch applies and gives "1.5MB". The default locale decides
        // the decimal separator.
        if (sizeBytes > G) {
            float size = sizeBytes / (float) G;
            return String.format(Locale.getDefault(), "%.1fGB", size);
        } else if (sizeBytes > M) {
            float size = sizeBytes / (float) M;
            return String.format(Locale.getDefault(), "%.1fMB", size);
        } else if (sizeBytes > K) {
            float size = sizeBytes / (float) K;
            return String.format(Locale.getDefault(), "%.1fKB", size);
        } else {
            return String.valueOf(sizeBytes) + "字节";
        }
    }

    /**
     * 获取摘要
     *
     * @param content 需要获取摘要的字符串
     * @param len 最大长度
     */
    public static String getAbstract(String content, int len) {
        // The result is at most len characters plus "...": ("abcdef", 3) gives "abc...". A
        // negative len makes substring throw.
        if (Fusion.isEmpty(content)) {
            return "";
        } else {
            if (len >= content.length()) {
                return content;
            } else {
                return content.substring(0, len) + "...";
            }
        }
    }

    /**
     * 去除htmlstring中的<.*>标签
     */
    public static String formatHTML(String htmlstr) {
        String textstr;
        //考虑到有换行存在
        textstr = htmlstr.replaceAll("<p .*?>", "\r\n");
        textstr = textstr.replaceAll("<br\\s*/?>", "\r\n");
        // The lazy ".*?" removes each tag on its own instead of everything from the first "<" to
        // the last ">".
        textstr = textstr.replaceAll("\\<.*?>", "");
        return textstr;
    }

    /**
     * 格式化不定长度的short数组为指定格式的字符串
     */
    public static String formatShortArray(short[] buf) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < buf.length; i++) {
            // %X prints negative values as unsigned, so (short)-1 becomes "FFFF ". Every entry,
            // including the last, ends with a space.
            sb.append(String.format("%04X ", buf[i]));
        }
        return sb.toString();
    }

    /**
     * 格式化不定长度的byte数组为指定格式的字符串
     */
    public static String formatByteArray(byte[] buf) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < buf.length; i++) {
            // (byte)-1 prints as "FF ".
            sb.append(String.format("%02X ", buf[i]));
        }
        return sb.toString();
    }

    /**
     * 将字符串数组中的每个元素通过指定分隔符连接
     */
    public static String join(String delimToUse, String[] arrayToUse) {
        StringBuilder res = new StringBuilder();

        // The separator starts empty, so none comes before the first element: (",", {"a","b"})
        // gives "a,b", and an empty array gives "".
        String sep = "";

        for (String part : arrayToUse) {
            res.append(sep);
            res.append(part);
            sep = delimToUse;
        }

        return res.toString();
    }

    /**
     * 将字符串列表中的每个元素通过指定分隔符连接
     */
    public static String join(String delimToUse, List<String> listItems) {
        StringBuilder res = new StringBuilder();

        // Same joining rule as the array overload.
        String sep = "";

        for (String part : listItems)
        {
            res.append(sep);
            res.append(part);
            sep = delimToUse;
        }

        return res.toString();
    }

}
