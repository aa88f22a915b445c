package com.lorrato.mgbottle.utils;

public class TimeUtil {

    private static final String[] zodiacs = {"摩羯座", "水瓶座", "双鱼座", "白羊座", "金牛座", "双子座",
            "巨蟹座", "狮子座", "处女座", "天秤座", "天蝎座", "射手座", "摩羯座"};
    /**
     * The first day of the next sign in each month, January first: 1-20 starts 水瓶座.
     */
    private static final int[] zodiacStartDays = {20, 19, 21, 20, 21, 22, 23, 23, 23, 24, 23, 22};

    /**
     * The star sign in Chinese for a month (1-12) and day, e.g. (4, 1) gives "白羊座".
     */
    public static String getZodiac(int month, int day) {
        int index = month - 1;
        return day < zodiacStartDays[index] ? zodiacs[index] : zodiacs[index + 1];
    }
}
