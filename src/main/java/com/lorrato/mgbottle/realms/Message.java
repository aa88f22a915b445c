/*
 * Stores one chat message as a Realm object, with two enums that map send state and media kind to
 * the int raw values its fields hold. deleteInRealm removes the message together with the quote
 * and media meta data it links to, so deleting a message leaves neither of them stored. The
 * realmGet$/realmSet$ pairs read and write the fields directly.
 */
package com.lorrato.mgbottle.realms;

import io.realm.Realm;
import io.realm.RealmObject;

/**
 * A chat message of the conversation whose ID is conversationID. fromFriend is the sender (the
 * local user for one's own messages); createdUnixTime is in unix seconds. sendState and mediaType
 * hold MessageSendState and MessageMediaType raw values. serverID is the IM server's ID of the
 * message, 0 until the server has it.
 */
public class Message extends RealmObject {
    /**
     * Its raw values are what sendState stores; valueOf turns a stored int back into a state.
     */
    public enum MessageSendState {
        Sending(0),
        Success(1),
        Failed(2);

        private final int rawValue;

        MessageSendState(int rawValue) {
            this.rawValue = rawValue;
        }

        public int rawValue() {
            return rawValue;
        }

        /**
         * The state with that raw value, or null.
         */
        public static MessageSendState valueOf(int rawValue) {
            // A linear scan over the three states, so an unknown stored value such as 5 yields
            // null and a caller that switches on the result has to check for null first.
            for (MessageSendState state : values()) {
                if (state.rawValue == rawValue) return state;
            }
            return null;
        }
    }

    /**
     * Its raw values are what mediaType stores; there is no lookup from int back to a type here,
     * so callers compare against rawValue().
     */
    public enum MessageMediaType {
        Text(0),
        Image(1),
        Audio(2),
        Gift(3);

        private final int rawValue;

        MessageMediaType(int rawValue) {
            this.rawValue = rawValue;
        }

        public int rawValue() {
            return rawValue;
        }
    }

    long serverID;
    String conversationID;
    User fromFriend;
    long createdUnixTime;
    String textContent;
    /**
     * Both ints start at 0 on a new Message, which reads as Sending and Text until they are set.
     */
    int sendState;
    int mediaType;
    String extraData;
    String attachmentURLString;
    String localAttachmentName;
    /**
     * Linked objects that deleteInRealm deletes with the message; sharing one between two messages
     * would make deleting either remove it from both.
     */
    MediaMetaData mediaMetaData;
    MessageQuote quoteObject;

    /**
     * Deletes the message with its quote and media meta data; call it inside a transaction.
     */
    public void deleteInRealm(Realm realm) {
        // The linked objects go first, because once the message itself is deleted its fields can
        // no longer be read.
        if (quoteObject != null) quoteObject.deleteFromRealm();
        if (mediaMetaData != null) mediaMetaData.deleteFromRealm();
        deleteFromRealm();
    }

    /**
     * Plain field accessors; a write on a managed Message needs an open transaction.
     */
    public long realmGet$serverID() {
        return serverID;
    }

    public void realmSet$serverID(long serverID) {
        this.serverID = serverID;
    }

    public void realmSet$conversationID(String conversationID) {
        this.conversationID = conversationID;
    }

    public void realmSet$fromFriend(User fromFriend) {
        this.fromFriend = fromFriend;
    }

    public void realmSet$createdUnixTime(long createdUnixTime) {
        this.createdUnixTime = createdUnixTime;
    }

    public void realmSet$textContent(String textContent) {
        this.textContent = textContent;
    }

    public void realmSet$sendState(int sendState) {
        this.sendState = sendState;
    }

    public int realmGet$mediaType() {
        return mediaType;
    }

    public void realmSet$extraData(String extraData) {
        this.extraData = extraData;
    }

    public void realmSet$attachmentURLString(String attachmentURLString) {
        this.attachmentURLString = attachmentURLString;
    }

    public User realmGet$fromFriend() {
        return fromFriend;
    }

    public long realmGet$createdUnixTime() {
        return createdUnixTime;
    }

    public String realmGet$textContent() {
        return textContent;
    }

    public int realmGet$sendState() {
        return sendState;
    }

    public void realmSet$mediaType(int mediaType) {
        this.mediaType = mediaType;
    }

    public String realmGet$extraData() {
        return extraData;
    }

    public String realmGet$attachmentURLString() {
        return attachmentURLString;
    }

    public void realmSet$localAttachmentName(String localAttachmentName) {
        this.localAttachmentName = localAttachmentName;
    }

    public void realmSet$mediaMetaData(MediaMetaData mediaMetaData) {
        this.mediaMetaData = mediaMetaData;
    }

    public MessageQuote realmGet$quoteObject() {
        return quoteObject;
    }

    public void realmSet$quoteObject(MessageQuote quoteObject) {
        this.quoteObject = quoteObject;
    }

    public String realmGet$conversationID() {
        return conversationID;
    }

    public String realmGet$localAttachmentName() {
        return localAttachmentName;
    }

    public MediaMetaData realmGet$mediaMetaData() {
        return mediaMetaData;
    }
}
