/*
 * Turns a user's text, image, audio or gift into a stored chat message and takes it through upload
 * and the IM send. For text, image, audio and resends, createMessage first stores a Message in its
 * own transaction, using conversationOf and me to find or make the rows it links to. The caller
 * then gets the message, and send builds a ChatMessage, uploads any local file through
 * AttachmentUploader, and hands off to post, whose answer ends in finish on the main looper. Gifts
 * take a separate path that stores nothing until the server answers. Because createMessage begins
 * a transaction, the Realm passed in must not already be inside one.
 */
package com.lorrato.mgbottle.ui.chat;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lorrato.mgbottle.MyApplication;
import com.lorrato.mgbottle.core.LogUtil;
import com.lorrato.mgbottle.core.network.FileExtension;
import com.lorrato.mgbottle.core.network.RequestError;
import com.lorrato.mgbottle.core.network.UploadAttachment;
import com.lorrato.mgbottle.core.network.UploadedAttachment;
import com.lorrato.mgbottle.fayeim.chat.ChatKit;
import com.lorrato.mgbottle.fayeim.chat.ChatMessage;
import com.lorrato.mgbottle.helpers.UserSharedPreferencesUtil;
import com.lorrato.mgbottle.helpers.attservices.AttachmentUploader;
import com.lorrato.mgbottle.helpers.serviceapis.AttachmentsAPI;
import com.lorrato.mgbottle.models.DiscoveredGift;
import com.lorrato.mgbottle.models.Recipient;
import com.lorrato.mgbottle.realms.Conversation;
import com.lorrato.mgbottle.realms.ConversationHelper;
import com.lorrato.mgbottle.realms.MediaMetaDataHelper;
import com.lorrato.mgbottle.realms.Message;
import com.lorrato.mgbottle.realms.User;
import com.lorrato.mgbottle.realms.UserHelper;

import io.realm.Realm;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends chat messages through the IM (ChatKit). A message is first kept in Realm as Sending (from
 * the local user, in the conversation with the recipient, made if missing); an image or audio file
 * is uploaded first; the server's answer then gives it its server ID and Success, or it becomes
 * Failed and can be sent again with resendMessage. Each change of state is broadcast
 * (BROADCAST_CHAT_MESSAGE_STATE_CHANGED).
 * The callback runs on the main thread: afterCreatedMessage at once with the managed message, then
 * onFailure (on failure) and onCompletion when the server has answered.
 */
public class SendMessageHelper {
    private static final String TAG = "SendMessageHelper";

    /**
     * Implemented by the caller. For text, image, audio and resend, afterCreatedMessage runs on
     * the caller's own thread before any network work starts; every other call, and every gift
     * call, is posted to the main looper.
     */
    public interface Callback {
        /**
         * Gets a Realm-managed message. For text, image, audio and resend it is still Sending and
         * belongs to the Realm the caller passed in.
         */
        void afterCreatedMessage(Message message);

        /**
         * Called once per send that gets past its checks, with true only when the server answered
         * with a message that could be parsed.
         */
        void onCompletion(boolean isSuccess);

        /**
         * Always followed by onCompletion(false).
         */
        void onFailure(RequestError error);
    }

    /**
     * The quote, if any, goes with the message in its extra JSON under "quote".
     */
    public static void sendText(Realm realm, String text, ChatQuote quote, Recipient recipient, Callback callback) {
        // Stays empty when there is no quote or the quote cannot be serialized, so the text still
        // goes out without it.
        String extraData = "";
        if (quote != null) {
            try {
                // Gives extra JSON of the form {"quote": {...}}, with the quote's own JSON nested
                // inside.
                extraData = new JSONObject().put("quote", quote.toJSON()).toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Message message = createMessage(realm, recipient, Message.MessageMediaType.Text, text, extraData, null);
        // Runs before send starts, so the caller can show the pending row before any network
        // answer arrives.
        callback.afterCreatedMessage(message);
        send(message, recipient, "", callback);
    }

    /**
     * The caller sets the message's media meta data from metaDataString in afterCreatedMessage.
     */
    public static void sendImageInFilePath(Realm realm, String filePath, String metaDataString, Recipient recipient, Callback callback) {
        // The message keeps filePath as its local attachment name with an empty attachment URL,
        // which makes send upload the file before posting.
        Message message = createMessage(realm, recipient, Message.MessageMediaType.Image, "", "", filePath);
        callback.afterCreatedMessage(message);
        // metaDataString goes both to the upload and to the IM message's metaData field.
        send(message, recipient, metaDataString, callback);
    }

    /**
     * metaDataString: {"audio_duration": seconds}.
     */
    static void sendAudioInFilePath(Realm realm, String filePath, String metaDataString, Recipient recipient, Callback callback) {
        Message message = createMessage(realm, recipient, Message.MessageMediaType.Audio, "", "", filePath);
        // The meta data is stored in a second transaction after createMessage has committed.
        // afterCreatedMessage therefore already sees it, and resendMessage can read it back later.
        realm.beginTransaction();
        message.realmSet$mediaMetaData(MediaMetaDataHelper.mediaMetaDataFromString(metaDataString, realm));
        realm.commitTransaction();
        callback.afterCreatedMessage(message);
        send(message, recipient, metaDataString, callback);
    }

    /**
     * Sends a failed message again; afterCreatedMessage gets the same message, Sending again.
     */
    public static void resendMessage(Realm realm, Message message, Callback callback) {
        // The recipient is rebuilt from the stored conversation, because the message keeps only
        // its conversation ID.
        Conversation conversation = ConversationHelper.conversationWithID(message.realmGet$conversationID(), realm);
        Recipient recipient = conversation != null ? conversation.recipient() : null;
        // With no conversation or recipient, nothing is changed or broadcast and no callback
        // method is called.
        if (recipient == null) {
            LogUtil.e(TAG, "resendMessage: no recipient for " + message.realmGet$conversationID());
            return;
        }
        // The state is set back to Sending and broadcast before sending, so lists redraw the
        // message as pending.
        realm.beginTransaction();
        message.realmSet$sendState(Message.MessageSendState.Sending.rawValue());
        realm.commitTransaction();
        broadcastStateChanged();
        callback.afterCreatedMessage(message);

        // Empty when no meta data is stored on the message.
        String metaDataString = message.realmGet$mediaMetaData() != null ? message.realmGet$mediaMetaData().realmGet$metaDataString() : "";
        // If an earlier try uploaded the file, attachmentURLString is already set and send skips
        // the upload; otherwise the local file is uploaded again.
        send(message, recipient, metaDataString, callback);
    }

    /**
     * A gift costs the sender the gift's price, which the server may refuse; so the message is
     * kept only once the server has taken it (afterCreatedMessage then gets it, already a
     * Success). Its extra JSON has gift_id, gift_image, gift_price and name.
     */
    static void sendGift(DiscoveredGift gift, Recipient recipient, final Callback callback) {
        ChatMessage chatMessage = chatMessageTo(recipient);
        // The media type is set directly here, because this path does not go through send's
        // mapping.
        chatMessage.mediaType = "gift";
        try {
            // Gives {"gift_id":…,"gift_image":…,"gift_price":…,"name":…}. If building the JSON
            // throws, extraData is left unset.
            chatMessage.extraData = new JSONObject().put("gift_id", gift.id).put("gift_image", gift.imageURLString)
                    .put("gift_price", gift.dcoinPrice).put("name", gift.name).toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ChatKit.sendMessage(chatMessage, new ChatKit.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
                // Parsed on whatever thread ChatKit answers on; all Realm work and callbacks are
                // then posted to the main looper.
                final ChatMessage sent = ChatMessage.parse(response);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // An unreadable answer is reported as an error with code 0, and no message
                        // is stored.
                        if (sent == null) {
                            callback.onFailure(new RequestError(0, "bad answer", ""));
                            callback.onCompletion(false);
                            return;
                        }
                        // A fresh instance on the main thread, because the caller's Realm is not
                        // available here and Realm instances are tied to their thread.
                        Realm realm = Realm.getDefaultInstance();
                        Message message = createMessage(realm, recipient, Message.MessageMediaType.Gift, sent.text, sent.extraData, null);
                        // createMessage commits the message as Sending. This second transaction
                        // replaces its state, server ID and time with the server's before
                        // afterCreatedMessage sees it.
                        realm.beginTransaction();
                        message.realmSet$serverID(sent.ID);
                        message.realmSet$createdUnixTime(sent.createdUnixTime);
                        message.realmSet$sendState(Message.MessageSendState.Success.rawValue());
                        realm.commitTransaction();
                        // Runs before realm.close, while this instance is still open.
                        callback.afterCreatedMessage(message);
                        realm.close();
                        // No state broadcast is sent on the gift path.
                        callback.onCompletion(true);
                    }
                });
            }

            @Override
            public void onFailure(final int errorCode, final String errorMessage) {
                // Failures are posted to the main thread like successes, so both callbacks run on
                // the same thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(new RequestError(errorCode, errorMessage, ""));
                        callback.onCompletion(false);
                    }
                });
            }
        });
    }

    /**
     * The conversation with the recipient, made (with its user) if missing. Call it inside a
     * transaction.
     */
    static Conversation conversationOf(Recipient recipient, Realm realm) {
        // Uses the conversation already in this Realm when there is one.
        Conversation conversation = recipient.conversationInRealm(realm);
        if (conversation != null) {
            return conversation;
        }
        // Reuses a stored user with the recipient's ID, or else stores a new user carrying only
        // that ID.
        User friend = UserHelper.userWithUserID(recipient.ID, realm);
        if (friend == null) {
            User temporaryUser = new User();
            temporaryUser.realmSet$userID(recipient.ID);
            friend = realm.copyToRealm(temporaryUser);
        }
        Conversation temporaryConversation = new Conversation();
        temporaryConversation.realmSet$type(recipient.type.rawValue());
        temporaryConversation.realmSet$withFriend(friend);
        temporaryConversation.realmSet$ID(temporaryConversation.fakeID());
        // copyToRealm needs the caller's open transaction. The managed copy is returned, not
        // temporaryConversation.
        return realm.copyToRealm(temporaryConversation);
    }

    /**
     * Stores a new Sending message from the local user in one transaction and returns the managed
     * copy. The caller's Realm must be outside a transaction.
     */
    private static Message createMessage(Realm realm, Recipient recipient, Message.MessageMediaType mediaType,
                                         String text, String extraData, String localAttachmentName) {
        // Unix seconds by integer division, e.g. 12,345 ms gives 12. The same value stamps the
        // message and the conversation's updatedUnixTime; on success the server's time replaces
        // the message's value.
        long now = System.currentTimeMillis() / 1000;
        realm.beginTransaction();
        // Must run inside the transaction, because conversationOf and me may copy new rows into
        // Realm.
        Conversation conversation = conversationOf(recipient, realm);
        Message message = new Message();
        message.realmSet$conversationID(conversation.realmGet$ID());
        message.realmSet$fromFriend(me(realm));
        message.realmSet$createdUnixTime(now);
        message.realmSet$sendState(Message.MessageSendState.Sending.rawValue());
        message.realmSet$mediaType(mediaType.rawValue());
        message.realmSet$textContent(text);
        message.realmSet$extraData(extraData);
        message.realmSet$attachmentURLString("");
        message.realmSet$localAttachmentName(localAttachmentName);
        // Reassigned so that the managed copy, not the plain object, is returned and later updated
        // by finish.
        message = realm.copyToRealm(message);
        conversation.realmSet$updatedUnixTime(now);
        realm.commitTransaction();
        return message;
    }

    /**
     * The local user, made from the preferences if Realm does not have it yet.
     */
    private static User me(Realm realm) {
        // Runs inside createMessage's transaction, which the copyToRealm below needs.
        UserSharedPreferencesUtil preferences = UserSharedPreferencesUtil.getInstance();
        User user = UserHelper.userWithUserID(preferences.getUserID(), realm);
        if (user == null) {
            User temporaryUser = new User();
            temporaryUser.realmSet$userID(preferences.getUserID());
            temporaryUser.nickname = preferences.getNickname();
            temporaryUser.avatarURLString = preferences.getAvatarUrl();
            // A user made here is stored with friend state Me, plus the nickname and avatar from
            // the preferences.
            temporaryUser.realmSet$friendState(User.UserFriendState.Me.rawValue());
            user = realm.copyToRealm(temporaryUser);
        }
        return user;
    }

    private static ChatMessage chatMessageTo(Recipient recipient) {
        ChatMessage chatMessage = new ChatMessage();
        // Group maps to Group; every other conversation type is sent as OneToOne.
        chatMessage.recipientType = recipient.type == Conversation.ConversationType.Group
                ? ChatMessage.RecipientType.Group : ChatMessage.RecipientType.OneToOne;
        chatMessage.recipientID = recipient.ID;
        return chatMessage;
    }

    /**
     * Uploads the message's local file first when it has no attachment URL yet.
     */
    private static void send(final Message message, Recipient recipient, String metaDataString, final Callback callback) {
        final ChatMessage chatMessage = chatMessageTo(recipient);
        int mediaType = message.realmGet$mediaType();
        // Maps the stored media type to the IM's name; any type not listed goes out as "text".
        chatMessage.mediaType = mediaType == Message.MessageMediaType.Image.rawValue() ? "image"
                : mediaType == Message.MessageMediaType.Audio.rawValue() ? "audio"
                : mediaType == Message.MessageMediaType.Gift.rawValue() ? "gift" : "text";
        // Null fields become empty strings, so the IM message never carries null and the isEmpty
        // check below cannot throw.
        chatMessage.text = nonNull(message.realmGet$textContent());
        chatMessage.extraData = nonNull(message.realmGet$extraData());
        chatMessage.metaData = nonNull(metaDataString);
        chatMessage.attachmentURL = nonNull(message.realmGet$attachmentURLString());

        String localFile = message.realmGet$localAttachmentName();
        // Posts at once when a URL is already stored or there is no local file, as for text. For
        // example, an image whose upload worked but whose post failed skips the upload on resend.
        if (!chatMessage.attachmentURL.isEmpty() || TextUtils.isEmpty(localFile)) {
            post(chatMessage, message, null, callback);
            return;
        }
        // Audio is uploaded as MP3; any other media type with a local file is uploaded as JPEG.
        FileExtension extension = mediaType == Message.MessageMediaType.Audio.rawValue() ? FileExtension.MP3 : FileExtension.JPEG;
        AttachmentUploader uploader = new AttachmentUploader(new UploadAttachment("message", localFile, extension, metaDataString));
        uploader.setCallback(new AttachmentsAPI.UploadAttachmentCallback() {
            @Override
            public void onProgress(long bytesWritten, long totalSize) {
            }

            @Override
            public void onFailure(RequestError error) {
                // On upload failure the message becomes Failed with no URL stored, so a resend
                // uploads again.
                finish(message, null, null, error, callback);
            }

            @Override
            public void onSuccess(UploadedAttachment uploadedAttachment) {
                // The new URL goes into the IM message and, through post, into finish, which
                // stores it even if the post then fails.
                chatMessage.attachmentURL = uploadedAttachment.URLString;
                post(chatMessage, message, uploadedAttachment.URLString, callback);
            }
        });
        uploader.startUpload(true);
    }

    /**
     * attachmentURL is null when nothing was uploaded on this try, and finish then leaves the
     * stored URL unchanged.
     */
    private static void post(ChatMessage chatMessage, final Message message, final String attachmentURL, final Callback callback) {
        ChatKit.sendMessage(chatMessage, new ChatKit.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
                ChatMessage sent = ChatMessage.parse(response);
                // An answer that cannot be parsed becomes error code 0, so the message is marked
                // Failed.
                finish(message, attachmentURL, sent, sent == null ? new RequestError(0, "bad answer", "") : null, callback);
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                finish(message, attachmentURL, null, new RequestError(errorCode, errorMessage, ""), callback);
            }
        });
    }

    /**
     * On the main thread: keeps the outcome on the message (unless it was deleted meanwhile), then
     * tells the lists and the callback.
     */
    private static void finish(final Message message, final String attachmentURL, final ChatMessage sent,
                               final RequestError error, final Callback callback) {
        // The message is read and written on the main looper, so it must come from a Realm opened
        // on the main thread; Realm objects cannot be used across threads.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Realm realm = Realm.getDefaultInstance();
                realm.beginTransaction();
                // A message deleted while it was sending is skipped, but the transaction still
                // commits and the broadcast and callbacks still run.
                if (message.isValid()) {
                    if (attachmentURL != null) {
                        message.realmSet$attachmentURLString(attachmentURL);
                    }
                    if (error == null) {
                        // sent is non-null here, because post passes a null error only together
                        // with a parsed message, and an upload failure always carries an error.
                        message.realmSet$serverID(sent.ID);
                        message.realmSet$createdUnixTime(sent.createdUnixTime);
                        message.realmSet$sendState(Message.MessageSendState.Success.rawValue());
                    } else {
                        message.realmSet$sendState(Message.MessageSendState.Failed.rawValue());
                    }
                }
                realm.commitTransaction();
                realm.close();
                // Broadcast after the commit, so receivers read the new state.
                broadcastStateChanged();

                // onFailure always runs before onCompletion(false).
                if (error != null) {
                    LogUtil.e(TAG, "send failed: " + error);
                    callback.onFailure(error);
                }
                callback.onCompletion(error == null);
            }
        });
    }

    /**
     * Sent on resend and after every finish, but not on the gift path.
     */
    private static void broadcastStateChanged() {
        MyApplication.getContext().sendBroadcast(new Intent("android.intent.action.BROADCAST_CHAT_MESSAGE_STATE_CHANGED"));
        LogUtil.d(TAG, "sendBroadcast: android.intent.action.BROADCAST_CHAT_MESSAGE_STATE_CHANGED");
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }
}
