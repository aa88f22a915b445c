package com.lorrato.mgbottle.realms;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A notice from the server (see NoticeHelper.cache); createdUnixTime is in unix seconds, content
 * its text.
 */
public class Notice extends RealmObject {
    @PrimaryKey
    String ID;
    boolean readed;
    long createdUnixTime;
    String content;

    public String realmGet$ID() {
        return ID;
    }

    public boolean realmGet$readed() {
        return readed;
    }

    public long realmGet$createdUnixTime() {
        return createdUnixTime;
    }

    public String realmGet$content() {
        return content;
    }

    public void realmSet$readed(boolean readed) {
        this.readed = readed;
    }
}
