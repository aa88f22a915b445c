/*
 * Builds and cancels one notification per conversation from Realm data.
 * autoShowMessageNotification reads the conversation, its friend and its newest message or notice
 * from the default Realm and turns them into a title and a line of text. It hands these to
 * NotificationHelper with the conversation ID as the tag, so cancelMessageNotification with the
 * same ID removes that notification.
 */
package com.lorrato.mgbottle.helpers;

import android.text.TextUtils;

import com.lorrato.mgbottle.MyApplication;
import com.lorrato.mgbottle.R;
import com.lorrato.mgbottle.realms.Conversation;
import com.lorrato.mgbottle.realms.ConversationHelper;
import com.lorrato.mgbottle.realms.Message;
import com.lorrato.mgbottle.realms.Notice;
import com.lorrato.mgbottle.realms.User;

import io.realm.Realm;
import io.realm.Sort;

/**
 * One notification per conversation, tagged with its ID.
 */
public class NotificationUtils {

    /**
     * Shows (or replaces) the conversation's notification: the friend's name and the newest
     * message, or the newest notice for the Notice conversation. Nothing when there is neither.
     */
    public static void autoShowMessageNotification(String conversationID) {
        String title = null, text = null;
        // The instance is closed below, after the title and text have been copied into plain
        // strings, because managed Realm objects cannot be read once it is closed.
        Realm realm = Realm.getDefaultInstance();
        Conversation conversation = ConversationHelper.conversationWithID(conversationID, realm);
        if (conversation != null) {
            User friend = conversation.realmGet$withFriend();
            // Falls back to the app name when there is no friend or the nickname is empty.
            title = friend != null && !TextUtils.isEmpty(friend.realmGet$nickname())
                    ? friend.realmGet$nickname() : MyApplication.getContext().getString(R.string.app_name);
            if (conversation.realmGet$type() == Conversation.ConversationType.Notice.rawValue()) {
                // Takes the newest of all stored notices; this query does not filter by
                // conversation.
                Notice notice = realm.where(Notice.class).sort("createdUnixTime", Sort.DESCENDING).findFirst();
                if (notice != null) {
                    text = notice.realmGet$content();
                }
            } else {
                Message message = realm.where(Message.class).equalTo("conversationID", conversationID)
                        .sort("createdUnixTime", Sort.DESCENDING, "serverID", Sort.DESCENDING).findFirst();
                if (message != null) {
                    text = messageText(message);
                }
            }
        }
        realm.close();

        // Returning here leaves any earlier notification for this conversation as it is, because
        // notify is never called.
        if (TextUtils.isEmpty(text)) { return; }
        new NotificationHelper(MyApplication.getContext()).notify(conversationID, title, text);
    }

    public static void cancelMessageNotification(String conversationID) {
        new NotificationHelper(MyApplication.getContext()).cancel(conversationID);
    }

    /**
     * Image, audio and gift messages get a fixed bracketed label instead of their text. Any other
     * type shows textContent, which may be empty and then suppresses the notification.
     */
    private static String messageText(Message message) {
        int mediaType = message.realmGet$mediaType();
        if (mediaType == Message.MessageMediaType.Image.rawValue()) {
            return "[图片]";
        } else if (mediaType == Message.MessageMediaType.Audio.rawValue()) {
            return "[语音]";
        } else if (mediaType == Message.MessageMediaType.Gift.rawValue()) {
            return "[礼物]";
        }
        return message.realmGet$textContent();
    }
}
