package com.lorrato.mgbottle.realms;

import io.realm.RealmObject;

/**
 * What a message quotes (shown as a card above its text). type is the quote's kind, as
 * ChatQuote.typeName names it.
 */
public class MessageQuote extends RealmObject {
    int type;
    String title;
    String info;
    String thumbnailURLString;

    public int realmGet$type() {
        return type;
    }

    public String realmGet$title() {
        return title;
    }

    public String realmGet$info() {
        return info;
    }

    public String realmGet$thumbnailURLString() {
        return thumbnailURLString;
    }
}
