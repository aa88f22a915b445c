/*
 * Builds a video attachment model tied to the owner ID passed in. It needs a non-empty "file_path"
 * and a "metadata" string that parses as a JSON object, and keeps the raw metadata string rather
 * than any parsed values.
 */
package com.lorrato.mgbottle.models;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DiscoveredVideo {
    public String URLString;
    public String metaDataString;
    public String ownerID;

    public DiscoveredVideo() {}

    public static DiscoveredVideo parse(JSONObject json, String ownerID) {
        if (json == null) return null;

        String attachmentURLString = json.optString("file_path");
        String metadataString = json.optString("metadata");
        if (TextUtils.isEmpty(attachmentURLString)) return null;

        try {
            // only checks that the metadata is valid JSON
            new JSONObject(metadataString);
            DiscoveredVideo tmp = new DiscoveredVideo();
            tmp.ownerID = ownerID;
            tmp.URLString = attachmentURLString;
            tmp.metaDataString = metadataString;
            return tmp;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
