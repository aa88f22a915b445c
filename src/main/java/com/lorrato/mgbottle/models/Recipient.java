package com.lorrato.mgbottle.models;

import com.lorrato.mgbottle.realms.Conversation;

import io.realm.Realm;

/**
 * Whom a conversation is with, as the server names it: a type and the other side's ID (a user ID
 * for OneToOne).
 */
public class Recipient {
    public Conversation.ConversationType type;
    public String ID;

    public Recipient(Conversation.ConversationType type, String ID) {
        this.type = type;
        this.ID = ID;
    }

    /**
     * The local conversation with this recipient, or null.
     */
    public Conversation conversationInRealm(Realm realm) {
        return realm.where(Conversation.class)
                .equalTo("type", type.rawValue())
                .equalTo("withFriend.userID", ID)
                .findFirst();
    }
}
