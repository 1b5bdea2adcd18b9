/*
 * Turns Chinese text into uppercase letter keys for sorting: getPingYin builds a full pinyin
 * string from HanziToPinyin tokens, and getPingYinOrderNo or getPingYinChar map the first
 * character of such a string to a bucket number. getAllPingYin works on its own, using pinyin4j to
 * build one initial letter per Chinese character.
 */
package com.cyvonor.util;

import java.util.ArrayList;

import net.sourceforge.pinyin4j.PinyinHelper;

/**
 * 拼音工具，主要用于排序
 */
public class PingYinUtils {






    /**
     * 得到汉字的拼音（大写），首字符不是字母时返回 "{}"
     */
    public static String getPingYin(String source) {
        String py = "";
        try {
            // A null source throws here, and the catch leaves py empty, so the method returns
            // "{}".
            source = source.trim();
            ArrayList<HanziToPinyin.Token> tokens = HanziToPinyin.getInstance().get(source);
            if (tokens != null && tokens.size() > 0) {
                StringBuilder sb = new StringBuilder();
                for (HanziToPinyin.Token token : tokens) {
                    // 类型 2 为拼音，取转换结果，否则取原文
                    if (token.type == 2) {
                        sb.append(token.target);
                    } else {
                        sb.append(token.source);
                    }
                }
                py += sb.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        py= py.toUpperCase().trim();

        // A result is kept only if it starts with an uppercase ASCII letter. An empty result, or
        // any other first character, falls through to "{}", whose '{' (123) orders after 'Z' (90)
        // when chars are compared.
        if (py.toCharArray().length>0){
              char pychar=py.toCharArray()[0];
              if (pychar >= 'A' && pychar <= 'Z') {
                  return py;
              }
        }

        return "{}";
    }


    /**
     * 获取排序的字母
     *
     * @param name
     * @return
     */
    public static int getPingYinOrderNo(String name) {
        if (name == null || name.trim().equals("")) return 27;

        char[] arr = name.trim().toCharArray();
        char a = arr[0];
        // Maps 'A'..'Z' to 1..26, e.g. 'C' gives 67 - 65 + 1 = 3; lowercase letters, digits,
        // Chinese characters and "{}" all get 27.
        if (a >= 'A' && a <= 'Z') {
            return a - 65 + 1;
        }
        //非字母
        return 27;
    }

    /**
     * 获取排序的字母
     *
     * @param name
     * @return
     */
    public static int getPingYinChar(String name) {
        if (name == null || name.trim().equals("")) return 100;

        char[] arr = name.trim().toCharArray();
        char a = arr[0];
        if (a >= 'A' && a <= 'Z') {
            // Returns the letter's char code ('A' = 65 up to 'Z' = 90), so the 100 used for
            // non-letters and blanks sorts after every letter.
            return a;
        }
        //非字母
        return 100;
    }




    /**
     * 获取拼音集合
     * @param src
     * @return
     */
    public static String getAllPingYin(String src) {
        String result = "";
        if(null != src && !src.trim().equals("")){
            for (int i = 0; i < src.length(); i++) {
                char srcChar = src.charAt(i);
                // Each character that pinyin4j can convert adds the first letter of its first
                // reading; a character it cannot convert yields null and is copied unchanged.
                String[] temp = PinyinHelper.toHanyuPinyinStringArray(srcChar);
                if(temp != null){
                    if (temp.length > 0) {
                        result += temp[0].charAt(0);
                    }
                } else {
                    result += srcChar;
                }
            }
        }
        return result;
    }



}
