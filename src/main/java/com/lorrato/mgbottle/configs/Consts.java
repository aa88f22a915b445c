package com.lorrato.mgbottle.configs;

/**
 * Fixed values shared across the app: keys of the outside SDKs, page paths and sizes.
 */
public class Consts {
    /**
     * The pseudo-user that owns the "Notice" conversation.
     */
    public static String NoticeUserID = "10000";

    /**
     * Page paths under AppConfig.homepageBaseURL, also shipped in assets/www for offline reading.
     */
    public static String AgreementURL = "/agreement.html";
    public static String PrivacyURL = "/privacy.html";

    public static class Amap {
        public static String appKey() { return "YOUR_AMAP_APP_KEY"; }
    }

    public static class Mob {
        public static String APPKEY = "YOUR_MOB_APPKEY";
        public static String APPSECRET = "YOUR_MOB_APPSECRET";
    }

    /**
     * Keys inside an attachment's metadata JSON.
     */
    public static class MetaData {
        public static String audioDuration = "audio_duration";
    }

    /**
     * Image sizes in chat cells, in dp.
     */
    public static class ChatCell {
        public static int mediaPreferredWidth = 120;
        public static int mediaPreferredHeight = 120;
        public static int mediaMinWidth = 60;
        public static int mediaMinHeight = 60;
    }
}
