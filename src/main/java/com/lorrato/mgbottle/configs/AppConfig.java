/*
 * Holds one lazily built AppConfig, first filled from the JSON text saved in private preferences
 * under "config" and replaced whenever update gets a fetched object. assign turns that JSON into
 * the URL fields, new FayeIMConfig and OSSConfig objects and the controls object; a missing key
 * becomes an empty string or an empty object. update compares the API and IM URLs before and
 * after, and calls into MyApplication once for each group that changed.
 */
package com.lorrato.mgbottle.configs;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorrato.mgbottle.MyApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The online config: base URLs of the API, data, homepage and IM servers, the OSS settings and the
 * remote controls. The last fetched config is kept, so a later start has it before the next fetch.
 */
public class AppConfig {
    private static AppConfig instance;

    public String apiBaseURL = "";
    public String dataBaseURL = "";
    public String homepageBaseURL = "";
    public FayeIMConfig fayeIM = new FayeIMConfig();
    public OSSConfig oss = new OSSConfig();
    private JSONObject controls = new JSONObject();

    public static class FayeIMConfig {
        public String imBaseURL = "";
        public String apiBaseURL = "";
    }

    public static class OSSConfig {
        public String endpoint = "";
        public String bucket = "";
        public String stsServer = "";
        public String callbackURL = "";
    }

    public static synchronized AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
            try {
                // With nothing saved yet, "{}" leaves every field empty; saved text that fails to
                // parse leaves the defaults too.
                instance.assign(new JSONObject(prefs().getString("config", "{}")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return instance;
    }

    private static SharedPreferences prefs() {
        return MyApplication.getContext().getSharedPreferences("AppConfig", Context.MODE_PRIVATE);
    }

    /**
     * Stores a fetched config. A changed API base URL or IM server is handed to MyApplication, which
     * refetches or reconnects.
     */
    public void update(JSONObject json) {
        String oldApiBaseURL = apiBaseURL;
        // Both IM URLs are joined with a space, so a change in either counts; for example "a b"
        // becoming "a c" triggers the IM notice.
        String oldFayeIM = fayeIM.imBaseURL + " " + fayeIM.apiBaseURL;
        // Parsing and saving happen under the instance lock; the change notices below run after it
        // is released.
        synchronized (this) {
            assign(json);
            prefs().edit().putString("config", json.toString()).apply();
        }
        if (!oldApiBaseURL.equals(apiBaseURL)) {
            MyApplication.getApplication().onAppConfigApiBaseURLChanged();
        }
        if (!oldFayeIM.equals(fayeIM.imBaseURL + " " + fayeIM.apiBaseURL)) {
            MyApplication.getApplication().onAppConfigFayeIMChanged();
        }
    }

    private void assign(JSONObject json) {
        apiBaseURL = json.optString("api_base_url");
        dataBaseURL = json.optString("data_base_url");
        homepageBaseURL = json.optString("homepage_base_url");
        JSONObject im = json.optJSONObject("faye_im");
        // Fresh objects are built and swapped in whole, so a config without "faye_im" resets both
        // IM URLs to "" rather than keeping the old ones.
        FayeIMConfig newFayeIM = new FayeIMConfig();
        if (im != null) {
            newFayeIM.imBaseURL = im.optString("im_base_url");
            newFayeIM.apiBaseURL = im.optString("api_base_url");
        }
        fayeIM = newFayeIM;
        JSONObject ossJSON = json.optJSONObject("oss");
        OSSConfig newOSS = new OSSConfig();
        if (ossJSON != null) {
            newOSS.endpoint = ossJSON.optString("endpoint");
            newOSS.bucket = ossJSON.optString("bucket");
            newOSS.stsServer = ossJSON.optString("sts_server");
            newOSS.callbackURL = ossJSON.optString("callback_url");
        }
        oss = newOSS;
        JSONObject newControls = json.optJSONObject("controls");
        // An absent "controls" becomes an empty object, so every getControl call then returns its
        // default.
        controls = newControls != null ? newControls : new JSONObject();
    }

    /**
     * 0 means off for the switches.
     */
    public int getControl(String key, int defaultValue) {
        // A missing key, or a value optInt cannot turn into a number, gives defaultValue.
        return controls.optInt(key, defaultValue);
    }

    public String getControl(String key, String defaultValue) {
        return controls.optString(key, defaultValue);
    }
}
