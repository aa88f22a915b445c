/*
 * Turns stored resource paths into full URLs. Relative paths get the configured data base URL and
 * a slash prepended. The image and avatar helpers then append a size variant after "!". Empty
 * values and values already starting with "http" come back unchanged.
 */
package com.lorrato.mgbottle.helpers;

import android.text.TextUtils;

import com.lorrato.mgbottle.configs.AppConfig;

public class URLHelper {
    /**
     * Separates the path from the variant name, as in "pics/1.jpg!webp".
     */
    static final String SEPARATOR = "!";

    public enum ImageSize {
        /**
         * An empty value means no variant suffix is appended.
         */
        Original(""),
        Default("webp"),
        ThumbNormal("t_normal_w"),
        ThumbSmall("t_small_w");

        private String value;

        ImageSize(String value) {
            this.value = value;
        }

        public String rawValue() {
            return value;
        }
    }

    public enum AvatarSize {
        Original(""),
        Hd("webp"),
        Big("a_big_w"),
        Normal("a_normal_w"),
        Small("a_small_w");

        private String value;

        AvatarSize(String value) {
            this.value = value;
        }

        public String rawValue() {
            return value;
        }
    }

    public static String dataURL(String value) {
        // The "http" prefix test also matches "https" URLs.
        if (!TextUtils.isEmpty(value) && !value.startsWith("http")) {
            value = AppConfig.getInstance().dataBaseURL + '/' + value;
        }
        return value;
    }

    /**
     * 默认使用 webp 尺寸
     */
    public static String imageURL(String value) {
        return imageURL(value, ImageSize.Default);
    }

    public static String imageURL(String value, ImageSize size) {
        if (TextUtils.isEmpty(value)) {
            return value;
        }


        // Absolute URLs are returned as they are, without a size suffix.
        if (value.startsWith("http")) {
            return value;
        }

        value = dataURL(value);

        if (!TextUtils.isEmpty(size.rawValue())) {
            // For example, "pics/1.jpg" with ThumbSmall becomes the base URL followed by
            // "/pics/1.jpg!t_small_w".
            value += SEPARATOR + size.rawValue();
        }

        return value;
    }

    public static String avatarURL(String url) {
        // Defaults to the Normal variant, which appends "!a_normal_w".
        return avatarURL(url, AvatarSize.Normal);
    }

    public static String avatarURL(String url, AvatarSize size) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }

        if (url.startsWith("http")) {
            return url;
        }

        url = dataURL(url);

        // The Original size has an empty value, so the plain data URL is returned.
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(size.rawValue())) {
            return url;
        }

        return url + SEPARATOR + size.rawValue();
    }
}
