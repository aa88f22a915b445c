/*
 * Represents a tag as an ID and a name, built from server JSON or from stored UserTag Realm
 * objects. JSON entries missing either field are rejected, while the Realm conversion copies every
 * entry as it is.
 */
package com.lorrato.mgbottle.models;

import android.text.TextUtils;

import com.lorrato.mgbottle.realms.UserTag;

import io.realm.RealmList;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiscoveredTag {
    public String ID;
    public String name;

    public DiscoveredTag() {}

    static public DiscoveredTag parse(JSONObject json) {
        if (json == null) return null;

        DiscoveredTag tag = new DiscoveredTag();
        tag.ID = json.optString("id");
        tag.name = json.optString("name");
        // e.g. {"id":"3"} with no name gives null, and the array parser skips it.
        if (TextUtils.isEmpty(tag.ID) || TextUtils.isEmpty(tag.name)) return null;
        return tag;
    }

    /**
     * Returns an empty list, never null, for null or empty input.
     */
    static public List<DiscoveredTag> parse(JSONArray jsonArray) {
        ArrayList<DiscoveredTag> result = new ArrayList<>();
        if (jsonArray == null || jsonArray.length() <= 0) return result;
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject json = jsonArray.optJSONObject(i);
            DiscoveredTag tag = DiscoveredTag.parse(json);
            if (tag != null) result.add(tag);
        }
        return result;
    }

    /**
     * Null or empty input gives an empty list; each entry is copied field by field without checks.
     */
    static public List<DiscoveredTag> from(RealmList<UserTag> userTags) {
        List<DiscoveredTag> result = new ArrayList<>();
        if (userTags == null || userTags.size() <= 0) return result;

        for (UserTag userTag : userTags) {
            DiscoveredTag tag = new DiscoveredTag();
            tag.ID = userTag.ID;
            tag.name = userTag.name;
            result.add(tag);
        }
        return result;
    }
}
