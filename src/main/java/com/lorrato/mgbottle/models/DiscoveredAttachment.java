/*
 * Holds one attachment's file path and metadata string read from JSON; parse returns null for null
 * input or a missing or empty "file_path", while missing metadata becomes an empty string.
 */
package com.lorrato.mgbottle.models;

import android.text.TextUtils;

import org.json.JSONObject;

public class DiscoveredAttachment {
    public String URLString;
    public String metadata;

    public DiscoveredAttachment() {}

    public static DiscoveredAttachment parse(JSONObject json) {
        if (json == null) return null;
        
        String attachmentURLString = json.optString("file_path");
        String metadata = json.optString("metadata");
        if (TextUtils.isEmpty(attachmentURLString)) return null;
        
        DiscoveredAttachment tmp = new DiscoveredAttachment();
        tmp.metadata = metadata;
        tmp.URLString = attachmentURLString;
        return tmp;
    }
}
