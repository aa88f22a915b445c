package com.lorrato.mgbottle.realms;

import android.text.TextUtils;

import io.realm.Realm;

import org.json.JSONObject;

public class NoticeHelper {

    public static Notice noticeWithID(String ID, Realm realm) {
        return realm.where(Notice.class).equalTo("ID", ID).findFirst();
    }

    /**
     * json is a notice: id, created_at (unix seconds), content and readed (boolean). Returns the
     * managed Notice, or null without an id. An existing notice is updated with the keys present.
     * With ownTransaction the write is wrapped in its own transaction; without it the caller must
     * be inside one.
     */
    public static Notice cache(JSONObject json, Realm realm, boolean ownTransaction) {
        if (json == null) return null;
        String ID = json.optString("id");
        if (TextUtils.isEmpty(ID)) return null;

        if (ownTransaction) realm.beginTransaction();
        Notice notice = noticeWithID(ID, realm);
        if (notice == null) {
            Notice temporaryNotice = new Notice();
            temporaryNotice.ID = ID;
            notice = realm.copyToRealm(temporaryNotice);
        }
        if (json.has("created_at")) notice.createdUnixTime = json.optLong("created_at");
        if (json.has("content")) notice.content = json.optString("content");
        if (json.has("readed")) notice.readed = json.optBoolean("readed");
        if (ownTransaction) realm.commitTransaction();
        return notice;
    }
}
