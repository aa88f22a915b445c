/*
 * Parses gift entries with id, name, image path and two prices from a JSON object, a JSON string
 * or a JSON array. The object parser never rejects an entry: missing text keys become empty
 * strings and missing prices become 0.
 */
package com.lorrato.mgbottle.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscoveredGift {
    public String id;
    public String name;
    public String imageURLString;
    public int dcoinPrice;
    public int vipPrice;

    public DiscoveredGift() {}

    static public DiscoveredGift parse(JSONObject json) {
        DiscoveredGift tmp = new DiscoveredGift();
        tmp.id = json.optString("id");
        tmp.name = json.optString("name");
        tmp.imageURLString = json.optString("img");
        tmp.dcoinPrice = json.optInt("dcoin_price");
        tmp.vipPrice = json.optInt("vip_price");
        return tmp;
    }

    /**
     * Malformed text prints the trace and returns null.
     */
    static public DiscoveredGift parse(String jsonString) {
        try {
            JSONObject json = new JSONObject(jsonString);
            return DiscoveredGift.parse(json);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    static public ArrayList<DiscoveredGift> parse(JSONArray gifts) {
        ArrayList<DiscoveredGift> result = new ArrayList<>();
        // Null or empty input gives an empty list, never null.
        if (gifts == null || gifts.length() <= 0) return result;

        for (int i = 0; i < gifts.length(); i++) {
            JSONObject giftJSON = gifts.optJSONObject(i);
            DiscoveredGift gift = DiscoveredGift.parse(giftJSON);
            if (gift != null) result.add(gift);
        }
        return result;
    }
}
