/*
 * Received batches go into the Realm inside one transaction; the broadcasts and notifications go
 * out only after it is committed and closed, so listeners that read the Realm find the new rows.
 * lastMessageID opens its own Realm instance and reports the highest server ID kept. mediaType
 * maps the IM media name onto the stored media type.
 */
package com.lorrato.mgbottle.ui.chat;

import android.content.Intent;

import com.lorrato.mgbottle.MyApplication;
import com.lorrato.mgbottle.core.LogUtil;
import com.lorrato.mgbottle.fayeim.chat.ChatMessage;
import com.lorrato.mgbottle.fayeim.chat.ChatMessageReceiver;
import com.lorrato.mgbottle.helpers.NotificationUtils;
import com.lorrato.mgbottle.helpers.UserSharedPreferencesUtil;
import com.lorrato.mgbottle.models.Recipient;
import com.lorrato.mgbottle.realms.Conversation;
import com.lorrato.mgbottle.realms.MediaMetaData;
import com.lorrato.mgbottle.realms.Message;
import com.lorrato.mgbottle.realms.MessageQuoteHelper;
import com.lorrato.mgbottle.realms.User;
import com.lorrato.mgbottle.realms.UserHelper;

import io.realm.Realm;
import io.realm.Sort;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps what the IM client receives in the default Realm: each message in the one-to-one
 * conversation with the other user, the sender, or the recipient for this account's own messages
 * sent from elsewhere. A message already kept (same server ID) is skipped. New messages from others
 * raise the conversation's unread count. Then the lists are told, and new messages from others are
 * notified.
 */
public class MyChatMessageReceiver implements ChatMessageReceiver {
    private static final String TAG = "MyChatMessageReceiver";

    @Override
    public void onReceived(List<ChatMessage> chatMessages, boolean isNew) {
        // If no user ID is stored, senderID.equals(null) is false, so every message counts as from
        // another user.
        String myID = UserSharedPreferencesUtil.getInstance().getUserID();
        // A LinkedHashSet keeps one entry per conversation in order of first arrival, so three new
        // messages in one chat give one notification.
        Set<String> notifyIDs = new LinkedHashSet<>();
        // created decides the conversation-list broadcast; stored decides whether anything is
        // broadcast or notified at all.
        boolean created = false, stored = false;

        Realm realm = Realm.getDefaultInstance();
        // The serverID lookup below runs inside this open transaction, so a message repeated
        // within the same batch is also skipped after its first copy.
        realm.beginTransaction();
        for (ChatMessage chatMessage : chatMessages) {
            // Only one-to-one chats have a conversation model here.
            if (chatMessage.recipientType != ChatMessage.RecipientType.OneToOne
                    || realm.where(Message.class).equalTo("serverID", chatMessage.ID).findFirst() != null) {
                // An empty or all-skipped batch still commits an empty transaction, and stored
                // stays false.
                continue;
            }
            boolean mine = chatMessage.senderID.equals(myID);
            User fromFriend = UserHelper.cache(chatMessage.sender, realm, false);
            // For this account's own messages the other side is the recipient; for the others'
            // messages the sender is both author and chat partner.
            User withFriend = mine ? UserHelper.cache(chatMessage.recipient, realm, false) : fromFriend;
            if (fromFriend == null || withFriend == null) {
                LogUtil.e(TAG, "message " + chatMessage.ID + " without its users");
                // The message is dropped without marking the batch as stored.
                continue;
            }

            Conversation conversation = new Recipient(Conversation.ConversationType.OneToOne, withFriend.userID).conversationInRealm(realm);
            if (conversation == null) {
                Conversation temporaryConversation = new Conversation();
                temporaryConversation.realmSet$type(Conversation.ConversationType.OneToOne.rawValue());
                temporaryConversation.realmSet$withFriend(withFriend);
                temporaryConversation.realmSet$ID(temporaryConversation.fakeID());
                // The ID is set on the unmanaged object before copying, so the managed
                // conversation and every message's conversationID share it.
                conversation = realm.copyToRealm(temporaryConversation);
                created = true;
            }

            Message message = new Message();
            message.realmSet$serverID(chatMessage.ID);
            message.realmSet$conversationID(conversation.realmGet$ID());
            message.realmSet$fromFriend(fromFriend);
            message.realmSet$createdUnixTime(chatMessage.createdUnixTime);
            // Messages from the server are already delivered, so they are stored as Success and
            // never resent.
            message.realmSet$sendState(Message.MessageSendState.Success.rawValue());
            message.realmSet$mediaType(mediaType(chatMessage.mediaType).rawValue());
            message.realmSet$textContent(chatMessage.text);
            message.realmSet$attachmentURLString(chatMessage.attachmentURL);
            message.realmSet$extraData(chatMessage.extraData);
            // ChatQuote.parse gives null when extraData is empty, not JSON, or has no "quote"
            // object.
            message.realmSet$quoteObject(MessageQuoteHelper.saveChatQuote(ChatQuote.parse(chatMessage.extraData), realm));
            if (!chatMessage.metaData.isEmpty()) {
                MediaMetaData mediaMetaData = new MediaMetaData();
                mediaMetaData.realmSet$metaDataString(chatMessage.metaData);
                // The unmanaged MediaMetaData is copied into the Realm together with the message
                // by copyToRealm.
                message.realmSet$mediaMetaData(mediaMetaData);
            }
            realm.copyToRealm(message);
            stored = true;

            // updatedUnixTime only moves forward: with 1000 stored, a message at 900 leaves it at
            // 1000.
            if (chatMessage.createdUnixTime > conversation.realmGet$updatedUnixTime()) {
                conversation.realmSet$updatedUnixTime(chatMessage.createdUnixTime);
            }
            // History (isNew false) and own messages neither raise the unread count nor notify.
            if (isNew && !mine) {
                conversation.realmSet$unreadCount(conversation.realmGet$unreadCount() + 1);
                notifyIDs.add(conversation.realmGet$ID());
            }
        }
        realm.commitTransaction();
        realm.close();

        if (!stored) { return; }
        if (created) {
            MyApplication.getContext().sendBroadcast(new Intent("android.intent.action.BROADCAST_CHAT_CHANGED_CONVERSATION"));
            LogUtil.d(TAG, "sendBroadcast: android.intent.action.BROADCAST_CHAT_CHANGED_CONVERSATION");
        }
        // The open chat screen reloads its list on this broadcast and, when in front, clears the
        // unread count just raised.
        MyApplication.getContext().sendBroadcast(new Intent("android.intent.action.BROADCAST_CHAT_NEW_MESSAGES"));
        LogUtil.d(TAG, "sendBroadcast: android.intent.action.BROADCAST_CHAT_NEW_MESSAGES");

        for (String conversationID : notifyIDs) {
            NotificationUtils.autoShowMessageNotification(conversationID);
        }
    }

    @Override
    public long lastMessageID() {
        Realm realm = Realm.getDefaultInstance();
        // Sorting by serverID descending gives the largest ID; with no messages the result is 0.
        Message last = realm.where(Message.class).sort("serverID", Sort.DESCENDING).findFirst();
        long lastID = last != null ? last.realmGet$serverID() : 0;
        realm.close();
        return lastID;
    }

    /**
     * Any other name, such as an unknown kind, is stored as Text.
     */
    private static Message.MessageMediaType mediaType(String name) {
        switch (name) {
            case "image":
                return Message.MessageMediaType.Image;
            case "audio":
                return Message.MessageMediaType.Audio;
            case "gift":
                return Message.MessageMediaType.Gift;
            default:
                return Message.MessageMediaType.Text;
        }
    }
}
