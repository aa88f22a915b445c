/*
 * Parses profile photo entries with id, URL and privacy flag. An entry missing id or URL is
 * dropped, and the array overload skips elements that are not objects.
 */
package com.lorrato.mgbottle.models;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiscoveredPhoto {
    public String id;
    public String photoURL;
    public boolean isPrivate;

    public DiscoveredPhoto() {}

    public static DiscoveredPhoto parse(JSONObject json) {
        String ID = json.optString("id");
        String URL = json.optString("url");
        // Defaults to false when the key is absent.
        boolean isPrivate = json.optBoolean("is_private");
        if (TextUtils.isEmpty(ID) || TextUtils.isEmpty(URL)) return null;

        DiscoveredPhoto tmp = new DiscoveredPhoto();
        tmp.id = ID;
        tmp.photoURL = URL;
        tmp.isPrivate = isPrivate;
        return tmp;
    }

    public static ArrayList<DiscoveredPhoto> parse(JSONArray jsonArray) {
        ArrayList<DiscoveredPhoto> result = new ArrayList<>();
        if (jsonArray == null || jsonArray.length() <= 0) return result;

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject json = jsonArray.optJSONObject(i);
            // The object parser reads its argument without a null check, so non-object elements
            // are filtered out here first.
            DiscoveredPhoto photo = json == null ? null : DiscoveredPhoto.parse(json);
            if (photo != null) result.add(photo);
        }
        return result;
    }
}
