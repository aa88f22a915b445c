package com.lorrato.mgbottle.realms;

import android.text.TextUtils;

import com.lorrato.mgbottle.configs.Consts;
import com.lorrato.mgbottle.models.MediaMeta;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageHelper {

    /**
     * Where updated messages go in the chat list: New ones at the bottom, Old (history) ones at
     * the top.
     */
    public enum MessageAge {
        New,
        Old
    }

    /**
     * The duration of an audio message (metadata {"audio_duration": seconds}), or null when the
     * message has none.
     */
    public static MediaMeta audioMetaOfMessage(Message message) {
        JSONObject json = metaDataJSON(message);
        if (json == null || !json.has(Consts.MetaData.audioDuration)) return null;
        MediaMeta meta = new MediaMeta();
        meta.duration = json.optDouble(Consts.MetaData.audioDuration, 0);
        return meta;
    }

    /**
     * The size of an image message (metadata {"width": w, "height": h}), or null when the message
     * has no usable size.
     */
    public static MediaMeta imageMetaOfMessage(Message message) {
        JSONObject json = metaDataJSON(message);
        if (json == null) return null;
        MediaMeta meta = new MediaMeta();
        meta.width = (float) json.optDouble("width", 0);
        meta.height = (float) json.optDouble("height", 0);
        return meta.width > 0 && meta.height > 0 ? meta : null;
    }

    private static JSONObject metaDataJSON(Message message) {
        MediaMetaData mediaMetaData = message.realmGet$mediaMetaData();
        if (mediaMetaData == null || TextUtils.isEmpty(mediaMetaData.realmGet$metaDataString())) return null;
        try {
            return new JSONObject(mediaMetaData.realmGet$metaDataString());
        } catch (JSONException e) {
            return null;
        }
    }
}
