package com.lorrato.mgbottle.configs;

public class AdConsts {
    /**
     * "a:b": a roll of 0..9 below a picks GDT, otherwise TT. Used when the online config has no ratio.
     */
    public static String defaultTypeRatio = "5:5";
}
