/*
 * Looks up a stored conversation by its primary key ID and returns null when none matches.
 */
package com.lorrato.mgbottle.realms;

import io.realm.Realm;

public class ConversationHelper {

    public static Conversation conversationWithID(String ID, Realm realm) {
        return realm.where(Conversation.class).equalTo("ID", ID).findFirst();
    }
}
