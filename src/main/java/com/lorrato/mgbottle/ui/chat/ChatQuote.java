package com.lorrato.mgbottle.ui.chat;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a text message quotes, shown as a card under the text (see MessageQuoteHelper): a kind
 * (TYPE_*), a title, a line of info and an optional thumbnail (a data key or URL).
 */
public class ChatQuote {
    public static final int TYPE_BOTTLE = 1;
    public static final int TYPE_PHOTO = 2;

    public int type;
    public String title;
    public String info;
    public String thumbnailURLString;

    /**
     * The label of the quote card for a kind.
     */
    public static String typeName(int type) {
        switch (type) {
            case TYPE_BOTTLE:
                return "漂流瓶";
            case TYPE_PHOTO:
                return "照片";
            default:
                return "引用";
        }
    }

    /**
     * The quote a received message's extra JSON carries, or null.
     */
    static ChatQuote parse(String extraData) {
        JSONObject json = null;
        try {
            json = TextUtils.isEmpty(extraData) ? null : new JSONObject(extraData).optJSONObject("quote");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (json == null) return null;
        ChatQuote quote = new ChatQuote();
        quote.type = json.optInt("type");
        quote.title = json.optString("title");
        quote.info = json.optString("info");
        quote.thumbnailURLString = json.optString("thumbnail", null);
        return quote;
    }

    /**
     * The quote as sent with the message, in its extra JSON under "quote".
     */
    JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", type).put("title", title).put("info", info).put("thumbnail", thumbnailURLString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
