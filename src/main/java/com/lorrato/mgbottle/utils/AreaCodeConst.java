/*
 * Keeps one table of name and calling-code pairs; both methods build their arrays from it in table
 * order, so the same index in areas() and codes() refers to the same row.
 */
package com.lorrato.mgbottle.utils;

/**
 * Common countries and regions with their calling codes. areas() and codes() are read by the same
 * index: areas()[i] is the shown name with "+code", codes()[i] the code without "+".
 */
public class AreaCodeConst {

    /**
     * Rows are listed in display order. Two rows share the code "1", so a code alone does not
     * single out one row.
     */
    private static final String[][] areaCodes = {
            {"中国大陆", "86"},
            {"中国香港", "852"},
            {"中国澳门", "853"},
            {"中国台湾", "886"},
            {"美国", "1"},
            {"加拿大", "1"},
            {"英国", "44"},
            {"法国", "33"},
            {"德国", "49"},
            {"意大利", "39"},
            {"西班牙", "34"},
            {"荷兰", "31"},
            {"瑞士", "41"},
            {"瑞典", "46"},
            {"俄罗斯", "7"},
            {"日本", "81"},
            {"韩国", "82"},
            {"新加坡", "65"},
            {"马来西亚", "60"},
            {"泰国", "66"},
            {"越南", "84"},
            {"菲律宾", "63"},
            {"印度尼西亚", "62"},
            {"印度", "91"},
            {"澳大利亚", "61"},
            {"新西兰", "64"},
            {"阿联酋", "971"},
            {"沙特阿拉伯", "966"},
            {"以色列", "972"},
            {"土耳其", "90"},
            {"埃及", "20"},
            {"南非", "27"},
            {"尼日利亚", "234"},
            {"肯尼亚", "254"},
            {"巴西", "55"},
            {"阿根廷", "54"},
            {"墨西哥", "52"},
            {"智利", "56"},
            {"蒙古", "976"},
            {"柬埔寨", "855"},
    };

    public static String[] areas() {
        // A new array on each call; callers changing it leave the table untouched.
        String[] areas = new String[areaCodes.length];
        for (int i = 0; i < areaCodes.length; i++) {
            // E.g. the row {"日本", "81"} becomes "日本 +81".
            areas[i] = areaCodes[i][0] + " +" + areaCodes[i][1];
        }
        return areas;
    }

    public static String[] codes() {
        String[] codes = new String[areaCodes.length];
        for (int i = 0; i < areaCodes.length; i++) {
            // Only the digits, without the "+" that areas() adds.
            codes[i] = areaCodes[i][1];
        }
        return codes;
    }
}
