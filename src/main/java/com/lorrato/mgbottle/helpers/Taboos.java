/*
 * Keeps a list of banned words read from a JSON document cached in Realm, and checks text against
 * it without regard to case. The constructor reads the cached document once, taking "v" as the
 * version and "results" as the words. updateData only writes a replacement document to Realm, so a
 * new Taboos instance is needed before isTaboo and version reflect it.
 */
package com.lorrato.mgbottle.helpers;

import android.text.TextUtils;

import com.lorrato.mgbottle.realms.OfflineJSON;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 在本地保存禁忌词汇列表
 */
public class Taboos {
    private List<String> taboos;
    /**
     * Stays 0 when nothing is cached or the cached JSON has no "v".
     */
    private int version;

    public Taboos() {
        this.version = 0;
        this.taboos = new ArrayList<>();

        Realm realm = Realm.getDefaultInstance();
        OfflineJSON offlineJSON = OfflineJSON.withName(OfflineJSON.OfflineJSONName.Taboos, realm);
        if (offlineJSON != null) {
            JSONObject jsonObject = offlineJSON.JSON();
            if (jsonObject != null) {
                if (jsonObject.has("v")) {
                    this.version = jsonObject.optInt("v");
                }

                JSONArray listData = jsonObject.optJSONArray("results");
                if (listData != null && listData.length() > 0) {
                    for (int i = 0; i < listData.length(); i++) {
                        String word = listData.optString(i);
                        // Empty entries are skipped: every string contains the empty string, so
                        // one empty entry would mark all text as taboo.
                        if (!TextUtils.isEmpty(word)) {
                            this.taboos.add(word);
                        }
                    }
                }
            }
        }
        realm.close();
    }

    public void updateData(JSONObject taboosJson) {
        JSONArray listData = taboosJson.optJSONArray("results");
        // A payload without a non-empty results array is ignored, so an empty response cannot wipe
        // the cached list.
        if (listData == null || listData.length() < 1) {
            return;
        }

        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // Keyed by the Taboos name, so the existing cached entry is replaced rather than a second
        // one added.
        realm.copyToRealmOrUpdate(
                new OfflineJSON(OfflineJSON.OfflineJSONName.Taboos.rawValue(), taboosJson.toString())
        );
        realm.commitTransaction();
        realm.close();
    }

    public int version() {
        return version;
    }

    // 判断指定字符串中，是否含有不良内容
    public boolean isTaboo(String content) {
        if (TextUtils.isEmpty(content)) {
            return false;
        }

        boolean result = false;
        // Both sides are lowercased, so taboo "badword" matches "BadWord" in the content.
        content = content.toLowerCase();

        // Uses a substring match, so a taboo also hits inside longer words; the first hit ends the
        // loop.
        for (String taboo: this.taboos) {
            if (content.contains(taboo.toLowerCase())) {
                result = true;
                break;
            }
        }

        return result;
    }
}
