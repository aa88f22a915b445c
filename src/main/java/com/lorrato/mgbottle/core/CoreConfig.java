/*
 * Keeps one CoreConfig, created when the class loads. init and initMoreConfig fill its getter,
 * temp path, login action and four header values. baseURL and accessToken ask the Getter on each
 * call; before init the default Getter gives "" and null.
 */
package com.lorrato.mgbottle.core;

/**
 * What the network layer needs from the app: the Getter is asked on every request, so later
 * changes of base URL, user or token take effect at once.
 */
public class CoreConfig {
    private static CoreConfig instance = new CoreConfig();

    private Getter getter = new Getter();
    private String tempPath = "";
    private FurtherAction needLoginAction;
    /**
     * These stay empty until initMoreConfig, yet ApiRequest sends them as the X-App, X-Platform,
     * X-Channel and X-Version-Code headers.
     */
    private String app = "", platform = "", channel = "", versionCode = "";

    public static class Getter {
        public String baseURL() { return ""; }
        public String userID() { return null; }
        public String accessToken() { return null; }
    }

    public static CoreConfig getInstance() {
        return instance;
    }

    public static void init(Getter getter, String tempPath, FurtherAction needLoginAction) {
        instance.getter = getter;
        instance.tempPath = tempPath;
        instance.needLoginAction = needLoginAction;
    }

    public static void initMoreConfig(String app, String platform, String channel, String versionCode) {
        instance.app = app;
        instance.platform = platform;
        instance.channel = channel;
        instance.versionCode = versionCode;
    }

    public String baseURL() { return getter.baseURL(); }
    public String accessToken() { return getter.accessToken(); }
    public String app() { return app; }
    public String platform() { return platform; }
    public String channel() { return channel; }
    public String versionCode() { return versionCode; }

    public void needLogin() {
        // Before init, or with a null action, a 401 triggers nothing.
        if (needLoginAction != null) { needLoginAction.execute(); }
    }
}
