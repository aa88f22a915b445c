package com.lorrato.mgbottle.core.network;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * The server's record of an uploaded file: its ID and its URL (a data path or an absolute URL).
 */
public class UploadedAttachment {
    public String ID;
    public String URLString;

    /**
     * Returns null when id or url is missing.
     */
    public static UploadedAttachment parse(JSONObject json) {
        if (json == null || TextUtils.isEmpty(json.optString("id")) || TextUtils.isEmpty(json.optString("url"))) {
            return null;
        }
        UploadedAttachment attachment = new UploadedAttachment();
        attachment.ID = json.optString("id");
        attachment.URLString = json.optString("url");
        return attachment;
    }
}
