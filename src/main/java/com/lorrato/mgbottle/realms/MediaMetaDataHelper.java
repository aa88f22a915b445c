package com.lorrato.mgbottle.realms;

import android.text.TextUtils;

import io.realm.Realm;

public class MediaMetaDataHelper {

    /**
     * A managed MediaMetaData holding the string, or null for an empty one. Call it inside a
     * transaction.
     */
    public static MediaMetaData mediaMetaDataFromString(String metaDataString, Realm realm) {
        if (TextUtils.isEmpty(metaDataString)) return null;
        MediaMetaData mediaMetaData = new MediaMetaData();
        mediaMetaData.metaDataString = metaDataString;
        return realm.copyToRealm(mediaMetaData);
    }
}
