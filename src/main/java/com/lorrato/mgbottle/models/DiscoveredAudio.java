/*
 * Builds an audio attachment model from JSON and ties it to the owner ID passed in. It needs a
 * non-empty "file_path" and a "metadata" string that parses as a JSON object; the duration is read
 * from that object, and samples starts as one zero.
 */
package com.lorrato.mgbottle.models;

import android.text.TextUtils;

import com.lorrato.mgbottle.configs.Consts;

import org.json.JSONException;
import org.json.JSONObject;

public class DiscoveredAudio {
    public String URLString;
    public String metaDataString;
    public String ownerID;
    public long duration;
    public float[] samples;

    public DiscoveredAudio() {}

    public static DiscoveredAudio parse(JSONObject json, String ownerID) {
        if (json == null) return null;

        String attachmentURLString = json.optString("file_path");
        String metadataString = json.optString("metadata");
        if (TextUtils.isEmpty(attachmentURLString)) return null;

        try {
            JSONObject metaDataJSON = new JSONObject(metadataString);
            // optInt gives 0 when the duration key is absent or not numeric.
            int duration = metaDataJSON.optInt(Consts.MetaData.audioDuration);
            DiscoveredAudio tmp = new DiscoveredAudio();
            tmp.ownerID = ownerID;
            tmp.URLString = attachmentURLString;
            tmp.metaDataString = metadataString;
            tmp.duration = duration;
            tmp.samples = new float[]{0};
            return tmp;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
