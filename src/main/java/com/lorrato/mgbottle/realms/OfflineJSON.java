package com.lorrato.mgbottle.realms;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON document kept for offline use under a fixed name; saving again under that name
 * (copyToRealmOrUpdate) replaces it.
 */
public class OfflineJSON extends RealmObject {
    public enum OfflineJSONName {
        Taboos("taboos"),
        DiscoverUsersNearby("discover_users_nearby"),
        DiscoverUsersMoments("discover_users_moments"),
        ChatHistories("chat_histories");

        private final String rawValue;

        OfflineJSONName(String rawValue) {
            this.rawValue = rawValue;
        }

        public String rawValue() {
            return rawValue;
        }
    }

    @PrimaryKey
    String name;
    String json;

    public OfflineJSON() {}

    public OfflineJSON(String name, String json) {
        this.name = name;
        this.json = json;
    }

    public static OfflineJSON withName(OfflineJSONName name, Realm realm) {
        return realm.where(OfflineJSON.class).equalTo("name", name.rawValue()).findFirst();
    }

    /**
     * The document as an object, or null when it is not one.
     */
    public JSONObject JSON() {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The document as an array, or null when it is not one.
     */
    public JSONArray jsonArray() {
        try {
            return new JSONArray(json);
        } catch (JSONException e) {
            return null;
        }
    }
}
