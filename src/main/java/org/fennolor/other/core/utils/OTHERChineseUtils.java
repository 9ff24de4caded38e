/*
 * Converts Chinese text to pinyin, tests whether text falls in the CJK ideograph ranges, and
 * converts traditional characters to simplified. The pinyin methods share two output formats built
 * once in the static block, one with tone numbers and one without. Each method looks up a
 * character through getFirstPinyin, which takes the first reading listed. getPinyinSlashed uses
 * getPinyinWithoutTone for each space-separated token. Depending on the method, characters outside
 * the ideograph blocks are kept, grouped into runs, or dropped.
 */
package org.fennolor.other.core.utils;

import com.spreada.utils.chinese.ZHConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import org.fennolor.other.core.memory.OTHERStringBuilder;

public class OTHERChineseUtils {

    /**
     * Every character must lie in U+4E00 to U+9FA5, so "中文" matches and "中a" does not;
     * isChinese(char) below accepts a wider set.
     */
    private static final Pattern PATTERN_CHINESE = Pattern.compile("^[\\u4E00-\\u9FA5]+$");

    public static boolean isChinese(String text) {
        if (OTHERStringUtils.isEmpty(text)) {
            return false;
        }

        return PATTERN_CHINESE.matcher(text).matches();
    }

    /**
     * Accepts chars in CJK Unified Ideographs (U+4E00–U+9FFF), Extension A (U+3400–U+4DBF) or
     * Compatibility Ideographs (U+F900–U+FAFF), so U+9FA6 passes here but fails the string regex;
     * the pinyin methods use this test to pick which characters to look up.
     */
    public static boolean isChinese(char c) {
        Character.UnicodeBlock ub = Character.UnicodeBlock.of(c);
        if (ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS || ub == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
            || ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A) {
            return true;
        }
        return false;

    }

    //单例加载 (1 = 转为简体)
    private static final ZHConverter ttosConverter = ZHConverter.getInstance(ZHConverter.SIMPLIFIED);

    /**
     * Delegates to the one converter built at class initialization and shared by every caller.
     */
    public static String convertTraditionalToSimplified( String tradi ) {
        return ttosConverter.convert(tradi);
    }

    /**
     * Uses pinyin4j's default format and keeps the first letter of the first reading, keeping
     * characters with no reading unchanged, so "中A" gives "zA"; a null text fails at length().
     */
    public static String getPinYinHeadChar(String text) {
        String convert = "";
        for (int j = 0; j < text.length(); j++) {
            char word = text.charAt(j);
            // 提取汉字的首字母  
            String[] pinyinArray = PinyinHelper.toHanyuPinyinStringArray(word);
            if (pinyinArray != null) {
                convert += pinyinArray[0].charAt(0);
            } else {
                convert += word;
            }
        }
        return convert;
    }

    /**
     * Built once in the static block and only read afterwards: lowercase, ü written as v, tone
     * number appended, so 绿 gives "lv4", while the toneless format gives "lv".
     */
    private static final HanyuPinyinOutputFormat withToneFormat;

    private static final HanyuPinyinOutputFormat withoutToneFormat;

    static {
        withToneFormat = new HanyuPinyinOutputFormat();
        withToneFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        withToneFormat.setToneType(HanyuPinyinToneType.WITH_TONE_NUMBER);
        withToneFormat.setVCharType(HanyuPinyinVCharType.WITH_V);
        withoutToneFormat = new HanyuPinyinOutputFormat();
        withoutToneFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        withoutToneFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        withoutToneFormat.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    /*获取拼音,不含音调*/
    public static String getPinyinSlashed(String src) {
        // Splits on single spaces and joins every syllable and every token with "-", so "中国 abc"
        // gives "zhong-guo-abc"; the empty token between two spaces still adds a dash, so "a  b"
        // gives "a--b".
        OTHERStringBuilder sb = new OTHERStringBuilder();
        String spc[] = src.split(" ");
        for (int j = 0; j < spc.length; j++) {
            String sp = spc[j];
            if (j > 0) {
                sb.append("-");
            }
            if (OTHERStringUtils.isNotEmpty(sp)) {
                List<String> lpy = getPinyinWithoutTone(sp);
                for (int i = 0; i < lpy.size(); ++i) {
                    if (i > 0) {
                        sb.append("-");
                    }
                    sb.append(lpy.get(i));
                }
            }
        }
        return sb.toString();
    }

    /*首个读音; 没有拼音的字保持原样, 如 getPinYinHeadChar*/
    private static String getFirstPinyin(char c, HanyuPinyinOutputFormat format) throws BadHanyuPinyinOutputFormatCombination {
        String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(c, format);
        return pinyin == null || pinyin.length == 0 ? Character.toString(c) : pinyin[0];
    }

    /*获取拼音,不含音调*/
    public static String getPinyin(String src) {
        // Appends toneless syllables and ASCII digits and letters with no separators and drops
        // everything else, so "中a-1" gives "zhonga1"; if an ideograph's lookup throws, the error
        // is logged and the ideograph is left out.
        char[] chars = src.toCharArray();
        String result = "";
        for (int i = 0, length = chars.length; i < length; i++) {
            if (isChinese(chars[i])) {
                try {
                    result += getFirstPinyin(chars[i], withoutToneFormat);
                } catch (BadHanyuPinyinOutputFormatCombination ex) {
                    Logger.getLogger(OTHERChineseUtils.class.getName()).log(Level.SEVERE, null, ex);
                }
            } else if (!((chars[i] < '0' || chars[i] > '9') && (chars[i] < 'A' || chars[i] > 'Z') && (chars[i] < 'a' || chars[i] > 'z'))) {
                // The negated test holds exactly for ASCII 0-9, A-Z and a-z.
                result += Character.toString(chars[i]);
            }
        }
        return result;
    }

    /*获取拼音,不含音调*/
    public static List<String> getPinyinWithoutTone(String src) {
        // Adds one entry per ideograph and one per run that starts at an ASCII digit or letter; a
        // character that cannot start a run, such as a leading space, adds nothing.
        List<String> array = new ArrayList<String>();
        char[] chars = src.toCharArray();

        for (int i = 0, length = chars.length; i < length; i++) {
            if (isChinese(chars[i])) {
                try {
                    array.add(getFirstPinyin(chars[i], withoutToneFormat));
                } catch (BadHanyuPinyinOutputFormatCombination ex) {
                    Logger.getLogger(OTHERChineseUtils.class.getName()).log(Level.SEVERE, null, ex);
                }
            } else if (((chars[i] >= '0' && chars[i] <= '9') || (chars[i] >= 'A' && chars[i] <= 'Z') || (chars[i] >= 'a' && chars[i] <= 'z'))) {
                StringBuilder sb = new StringBuilder();
                // The run skips spaces and punctuation and ends only at the next ideograph or end
                // of input, so "中AB c国" gives ["zhong", "abc", "guo"] after lowercasing.
                for (; i < length; i++) {
                    if (isChinese(chars[i])) {
                        // Steps back so the outer loop's i++ returns to this ideograph and
                        // converts it.
                        i--;
                        break;
                    } else if (((chars[i] >= '0' && chars[i] <= '9') || (chars[i] >= 'A' && chars[i] <= 'Z') || (chars[i] >= 'a' && chars[i] <= 'z'))) {
                        sb.append(chars[i]);
                    }
                }
                array.add(sb.toString().toLowerCase());
            }
        }

        return array;
    }

    /*获取拼音,含音调*/
    public static List<String> getPinyinWithTone(String src) {
        List<String> array = new ArrayList<String>();
        char[] chars = src.toCharArray();
        for (int i = 0, length = chars.length; i < length; i++) {
            if (isChinese(chars[i])) {
                try {
                    array.add(getFirstPinyin(chars[i], withToneFormat));
                } catch (BadHanyuPinyinOutputFormatCombination ex) {
                    Logger.getLogger(OTHERChineseUtils.class.getName()).log(Level.SEVERE, null, ex);
                }
            } else if (((chars[i] >= '0' && chars[i] <= '9') || (chars[i] >= 'A' && chars[i] <= 'Z') || (chars[i] >= 'a' && chars[i] <= 'z'))) {
                StringBuilder sb = new StringBuilder();
                // Unlike the toneless version, this run keeps every non-ideograph and leaves case
                // alone, so "中AB c国" gives ["zhong1", "AB c", "guo2"].
                for (; i < length; i++) {
                    if (isChinese(chars[i])) {
                        // 回退一位, 让外层循环处理这个汉字
                        i--;
                        break;
                    }
                    sb.append(chars[i]);
                }
                array.add(sb.toString());
            }
        }

        return array;
    }

}
