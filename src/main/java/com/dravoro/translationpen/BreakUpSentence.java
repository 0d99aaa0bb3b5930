/*
 * Breaks text into subtitle-sized lines in two passes. splitSentence cuts the text at each
 * punctuation or newline character and re-attaches each separator to the piece before it.
 * limitNumber then chops any piece at or above the size limit into fixed-length chunks via
 * stringToStringArray. It merges runs of shorter neighbours while their total length stays below
 * the limit, and never merges past a piece that ends in a newline.
 */
package com.dravoro.translationpen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BreakUpSentence {

    //主执行方法
    public static void test(String[] args) {
        //测试原句子
        String sentence = "很抱歉打扰到您了，祝您生活愉快，再见。";    //原句子,建议长一点。
        System.out.println("原句子：" + sentence);
        String[] strings = splitSentence(sentence);                    //拆分后的句子
        int size = 10;                                                  //每个字幕的字数,建议10 不要整出中文分割看不出效果
        System.out.println("\n拆分后的句子：");
        Arrays.stream(strings).forEach(System.out::println);
        System.out.println("\n正在处理每个句子允许的字数是"+size+"以内中.....");
        List<String> res1 = limitNumber(strings, size);                //最终处理完后的数据
        System.out.println("\n最终处理完后的数据是： ");
        res1.stream().forEach(s -> System.out.println("word = " + s + "----------->length = " + s.length()));
    }

    /**
     * Each match is one character: an ASCII or full-width comma, period, question or exclamation
     * mark, or a newline. Consecutive separators therefore match one by one.
     */
    private static final String SEPARATOR_REGEX = "[,.?!，。？！\\n]";

    /**
     * 将句子拆分成多个独立的句子
     *
     * @param sentence 源句子
     * @return 分割后的数组
     */
    public static String[] splitSentence(String sentence) {
        Pattern pattern = Pattern.compile(SEPARATOR_REGEX);         //创建正则表达式引擎
        Matcher matcher = pattern.matcher(sentence);                //创建匹配器
        // split drops trailing empty strings but keeps inner and leading ones, so ",a" gives ","
        // and "a" once the separators are re-attached, and "a.." gives "a..": the separators
        // left after the last piece end it.
        String[] split = pattern.split(sentence);                   //根据正则表达式匹配的结果分割句子
        // Text made only of separators splits into an empty array, which is returned as is, while
        // empty text yields a single empty string.
        if (split.length > 0) {                                     //如果分割后的数组有东西
            for (int i = 0; i < split.length; i++) {                //遍历分割后的数组
                // The matcher meets separators in the same left-to-right order split used, so the
                // i-th match is the one that closed piece i; the sample sentence's three pieces
                // get "，", "，" and "。".
                if (matcher.find()) {                               //如果找到匹配的结果
                    split[i] = split[i] + matcher.group();          //拼接得到的分隔符 合并成一个完整的句子
                }
            }
            while (matcher.find()) {
                split[split.length - 1] += matcher.group();
            }
        }
        return split; //返回分割后的数组
    }


    /**
     * 根据规定的字数拆分句子
     * @param strings  拆分后的句子
     * @param size     规定的字数
     * @return  拆分后的数据
     */
    public static List<String> limitNumber(String[] strings,int size){
        List<String> temp = new ArrayList<>();
        for (int i=0; i<strings.length; i++) {
            String str = strings[i];
            int len = str.length();
            // A piece of exactly size characters also goes through chunking and comes back as one
            // chunk.
            if (len >= size) {
                String[] tempWord = stringToStringArray(str, size);
                if (tempWord != null) {
                    for (String s : tempWord) {
                        if (s != null && s.length() > 0) {
                            temp.add(s);
                        }
                    }
                }
            } else {
                String last = str.isEmpty() ? "" : str.substring(str.length() - 1);
                if (!last.equals("\n")) {
                    String word2 = "";
                    for (int j = i + 1; j < strings.length; j++) {
                        String word3 = strings[j];
                        int len2 = word3.length();
                        // The strict comparison keeps every merged line shorter than size; with
                        // size 10, pieces of 7 and 3 characters stay apart because 10 is not below
                        // 10.
                        if (len + len2 < size) {
                            word2 += word3;
                            len += len2;
                            last = word3.substring(word3.length() - 1);
                            if (last.equals("\n")) {
                                // Setting i to j makes the outer i++ skip every piece already
                                // merged.
                                i = j;
                                break;
                            }
                            i = j;
                        } else {
                            // The outer i++ then lands on the piece that did not fit, so it starts
                            // the next line.
                            i = j-1;
                            break;
                        }
                    }
                    word2 = str + word2;
                    temp.add(word2);
                } else {
                    temp.add(str);
                }
            }
        }
        return temp;
    }

    // 固定长度拆分句子
    public static String[] stringToStringArray(String re, int len) {
        if (re == null || re.equals("")) {
            return null;
        }
        if (len <= 0) {
            return null;
        }
        // Ceiling division: 23 characters with len 10 give (23 + 9) / 10 = 3 chunks of 10, 10 and
        // 3.
        int length = (re.length() + len - 1) / len;
        String[] stringArray = new String[length];

        for (int i = 0; i < length; i++) {
            if (i < length - 1) {
                stringArray[i] = re.substring(i * len, (i + 1) * len);
            } else {
                stringArray[i] = re.substring(i * len);
            }
        }
        return stringArray;
    }
}
