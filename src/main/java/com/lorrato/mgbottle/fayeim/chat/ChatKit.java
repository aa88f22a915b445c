package com.lorrato.mgbottle.fayeim.chat;

import android.util.Log;

import com.lorrato.mgbottle.fayeim.core.FurtherAction;
import com.lorrato.mgbottle.fayeim.core.IMCore;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.RequestBody;

/**
 * Chat over the IM REST API (paths under FayeIM's apiBaseURL). Callbacks and actions run on the
 * IM's background thread.
 */
public class ChatKit {
    private static final String TAG = "ChatKit";
    private static final IMCore core = IMCore.getInstance();

    public interface Callback {
        void onSuccess(JSONObject response);

        /**
         * errorCode: the server's error_code, the HTTP status, or 0 without a connection.
         */
        void onFailure(int errorCode, String errorMessage);
    }

    /**
     * POST /messages: sends the message (recipientType, recipientID, mediaType, text,
     * attachmentURL, metaData, extraData). The server pushes it to the recipient and to this
     * account's other clients; the answer is the message as stored (see ChatMessage.parse).
     */
    public static void sendMessage(ChatMessage message, Callback callback) {
        FormBody.Builder form = new FormBody.Builder()
                .add("recipient_type", message.recipientType.rawValue())
                .add("recipient_id", message.recipientID)
                .add("media_type", message.mediaType)
                .add("text", message.text)
                .add("attachment_url", message.attachmentURL)
                .add("metadata", message.metaData)
                .add("extra", message.extraData);
        String clientId = core.clientId();
        if (clientId != null) {
            form.add("client_id", clientId);
        }
        request("POST", "/messages", form.build(), callback);
    }

    /**
     * DELETE /conversations/<type>/<id>: clears the conversation's messages for this account.
     */
    public static void clearMessages(String recipientID, ChatMessage.RecipientType recipientType, Callback callback) {
        request("DELETE", "/conversations/" + recipientType.rawValue() + "/" + recipientID, null, callback);
    }

    /**
     * First fetches the messages newer than the newest this device has (so that no conversation's
     * newest message hides the ones before it), then GET /conversations, page by page: hands the
     * newest message of each conversation to the receiver, then runs the action (also after a failure).
     */
    public static void syncConversations(final FurtherAction furtherAction) {
        core.background(new Runnable() {
            @Override
            public void run() {
                try {
                    core.fetchNewMessages();
                    String offset = "";
                    do {
                        JSONObject json = core.api("GET", "/conversations?offset=" + offset, null);
                        JSONArray results = json.optJSONArray("results");
                        List<ChatMessage> lastMessages = new ArrayList<>();
                        for (int index = 0; results != null && index < results.length(); ++index) {
                            JSONObject item = results.optJSONObject(index);
                            ChatMessage message = item != null ? ChatMessage.parse(item.optJSONObject("last_message")) : null;
                            if (message != null) {
                                lastMessages.add(message);
                            }
                        }
                        ChatMessageReceiver receiver = core.receiver();
                        if (!lastMessages.isEmpty() && receiver != null) {
                            receiver.onReceived(lastMessages, false);
                        }
                        offset = json.optString("offset");
                    } while (!offset.isEmpty());
                } catch (IOException e) {
                    Log.e(TAG, "syncConversations: " + e);
                }
                if (furtherAction != null) {
                    furtherAction.execute();
                }
            }
        });
    }

    private static void request(final String method, final String path, final RequestBody body, final Callback callback) {
        core.background(new Runnable() {
            @Override
            public void run() {
                JSONObject response;
                try {
                    response = core.api(method, path, body);
                } catch (IMCore.ApiError e) {
                    Log.e(TAG, method + " " + path + ": " + e.errorCode + " " + e.getMessage());
                    if (callback != null) { callback.onFailure(e.errorCode, e.getMessage()); }
                    return;
                } catch (IOException e) {
                    Log.e(TAG, method + " " + path + ": " + e);
                    if (callback != null) { callback.onFailure(0, String.valueOf(e.getMessage())); }
                    return;
                }
                if (callback != null) { callback.onSuccess(response); }
            }
        });
    }
}
