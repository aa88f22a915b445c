package com.lorrato.mgbottle.realms;

import com.lorrato.mgbottle.ui.chat.ChatQuote;

import io.realm.Realm;

public class MessageQuoteHelper {

    /**
     * A managed MessageQuote with the quote's type, title, info and thumbnail, or null without a
     * quote. Call it inside a transaction.
     */
    public static MessageQuote saveChatQuote(ChatQuote chatQuote, Realm realm) {
        if (chatQuote == null) return null;
        MessageQuote messageQuote = new MessageQuote();
        messageQuote.type = chatQuote.type;
        messageQuote.title = chatQuote.title;
        messageQuote.info = chatQuote.info;
        messageQuote.thumbnailURLString = chatQuote.thumbnailURLString;
        return realm.copyToRealm(messageQuote);
    }
}
