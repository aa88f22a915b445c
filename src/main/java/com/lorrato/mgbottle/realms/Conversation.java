package com.lorrato.mgbottle.realms;

import com.lorrato.mgbottle.models.Recipient;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.annotations.PrimaryKey;

/**
 * A conversation in the list. type is a ConversationType raw value; withFriend is the other user
 * (for Notice, the notice user). The times are unix seconds; stuckUnixTime > 0 pins it.
 * unreadCount counts the friend's new messages not yet seen in the chat.
 */
public class Conversation extends RealmObject {
    public enum ConversationType {
        OneToOne(0),
        Group(1),
        Notice(2);

        private final int rawValue;

        ConversationType(int rawValue) {
            this.rawValue = rawValue;
        }

        public int rawValue() {
            return rawValue;
        }

        /**
         * The recipient type in the server's conversation paths; null for Notice, which the
         * server has no conversation for.
         */
        public String nameForServer() {
            switch (this) {
                case OneToOne:
                    return "private";
                case Group:
                    return "group";
                default:
                    return null;
            }
        }
    }

    @PrimaryKey
    String ID;
    int type;
    User withFriend;
    long updatedUnixTime;
    long stuckUnixTime;
    int unreadCount;

    /**
     * The local ID for type and withFriend, e.g. "0_1234" for a one-to-one chat with user 1234.
     */
    public String fakeID() {
        return type + "_" + withFriend.userID;
    }

    /**
     * The server side of this conversation, or null for a Notice conversation or one without a
     * user.
     */
    public Recipient recipient() {
        if (withFriend == null) return null;
        for (ConversationType conversationType : ConversationType.values()) {
            if (conversationType.rawValue() == type && conversationType != ConversationType.Notice) {
                return new Recipient(conversationType, withFriend.userID);
            }
        }
        return null;
    }

    /**
     * Its messages, oldest first.
     */
    public RealmResults<Message> messages(Realm realm) {
        return realm.where(Message.class)
                .equalTo("conversationID", ID)
                .sort("createdUnixTime", Sort.ASCENDING)
                .findAll();
    }

    public String realmGet$ID() {
        return ID;
    }

    public void realmSet$ID(String ID) {
        this.ID = ID;
    }

    public int realmGet$type() {
        return type;
    }

    public void realmSet$type(int type) {
        this.type = type;
    }

    public User realmGet$withFriend() {
        return withFriend;
    }

    public void realmSet$withFriend(User withFriend) {
        this.withFriend = withFriend;
    }

    public long realmGet$updatedUnixTime() {
        return updatedUnixTime;
    }

    public void realmSet$updatedUnixTime(long updatedUnixTime) {
        this.updatedUnixTime = updatedUnixTime;
    }

    public long realmGet$stuckUnixTime() {
        return stuckUnixTime;
    }

    public void realmSet$stuckUnixTime(long stuckUnixTime) {
        this.stuckUnixTime = stuckUnixTime;
    }

    public int realmGet$unreadCount() {
        return unreadCount;
    }

    public void realmSet$unreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }
}
