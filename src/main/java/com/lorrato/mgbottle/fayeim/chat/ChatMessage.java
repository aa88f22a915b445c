package com.lorrato.mgbottle.fayeim.chat;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A message as the IM server keeps it: "id", "created_at" (unix seconds), "sender_id", "sender"
 * (the sender's user JSON), "recipient_type" ("private" or "group"), "recipient_id", "recipient"
 * (the recipient's user JSON), "media_type" ("text", "image", "audio", "gift"), "text",
 * "attachment_url", "metadata" and "extra" (JSON texts). To send one, fill in the recipient and
 * the content and pass it to ChatKit.sendMessage.
 */
public class ChatMessage {
    public enum RecipientType {
        OneToOne("private"),
        Group("group");

        private final String rawValue;

        RecipientType(String rawValue) {
            this.rawValue = rawValue;
        }

        public String rawValue() {
            return rawValue;
        }
    }

    public long ID;
    public long createdUnixTime;
    public String senderID;
    public JSONObject sender;
    public RecipientType recipientType = RecipientType.OneToOne;
    public String recipientID;
    public JSONObject recipient;
    public String mediaType = "text";
    public String text = "";
    public String attachmentURL = "";
    public String metaData = "";
    public String extraData = "";

    /**
     * Null when json is null or has no id.
     */
    public static ChatMessage parse(JSONObject json) {
        if (json == null || json.optLong("id") == 0) return null;
        ChatMessage message = new ChatMessage();
        message.ID = json.optLong("id");
        message.createdUnixTime = json.optLong("created_at");
        message.senderID = json.optString("sender_id");
        message.sender = json.optJSONObject("sender");
        message.recipientType = RecipientType.Group.rawValue().equals(json.optString("recipient_type"))
                ? RecipientType.Group : RecipientType.OneToOne;
        message.recipientID = json.optString("recipient_id");
        message.recipient = json.optJSONObject("recipient");
        message.mediaType = json.optString("media_type", "text");
        message.text = json.optString("text");
        message.attachmentURL = json.optString("attachment_url");
        message.metaData = json.optString("metadata");
        message.extraData = json.optString("extra");
        return message;
    }

    /**
     * The messages among the items that parse.
     */
    public static List<ChatMessage> parse(JSONArray jsons) {
        List<ChatMessage> messages = new ArrayList<>();
        for (int index = 0; jsons != null && index < jsons.length(); ++index) {
            ChatMessage message = parse(jsons.optJSONObject(index));
            if (message != null) {
                messages.add(message);
            }
        }
        return messages;
    }
}
