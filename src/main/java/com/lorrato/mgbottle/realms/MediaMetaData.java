package com.lorrato.mgbottle.realms;

import io.realm.RealmObject;

/**
 * The media meta data of a message's attachment, as the JSON string it came in (image width and
 * height, audio duration).
 */
public class MediaMetaData extends RealmObject {
    String metaDataString;

    public void realmSet$metaDataString(String metaDataString) {
        this.metaDataString = metaDataString;
    }

    public String realmGet$metaDataString() {
        return metaDataString;
    }
}
