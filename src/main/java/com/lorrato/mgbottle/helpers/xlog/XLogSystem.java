/*
 * Buffers usage and bug events as JSON strings in a dedicated local Realm file and sends them in
 * batches through SystemAPI. Page, event, end and bug calls each build one JSON object, and save
 * writes it as an XLog row in its own transaction. flush reads every stored row, copies it out of
 * Realm, deletes the stored rows and returns the copies. start and submit wrap those copies in a
 * JSON array of strings and send it. Each call opens and closes its own Realm instance built from
 * the same configuration.
 */
package com.lorrato.mgbottle.helpers.xlog;

import com.lorrato.mgbottle.helpers.serviceapis.SystemAPI;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XLogSystem {
    /**
     * These strings fill the "type" field: UTS for usage entries, BUG for bug entries.
     */
    static class Type {
        static String UTS = "uts";
        static String BUG = "bug";
    }
    /**
     * The raw strings are written into the "behavior" field of usage entries.
     */
    enum Behavior {
        Start("start"), PageIn("page_in"), PageOut("page_out"), Event("event"), End("end");
        private String value;
        Behavior(String value) {
            this.value = value;
        }
        public String rawValue() {
            return this.value;
        }
    }

    public static void start() {

        // Sends whatever entries are still stored under the Start log type; the store is emptied
        // first, so the start entry saved below is not in this batch.
        List<XLog> logs = XLogSystem.flush();
        JSONArray array = new JSONArray();
        if (logs != null && !logs.isEmpty()) {
            for (final XLog log : logs) {
                array.put(log.log);
            }
        }
        SystemAPI.log(SystemAPI.LogType.Start, array.toString(), null);
        // Saved after the flush, so it waits in the store for the next submit.
        XLogSystem.log("start", Behavior.Start, "");
    }

    public static void onResume(Object page) {
        // The tag is the page's simple class name; page must not be null.
        XLogSystem.log(page.getClass().getSimpleName(), Behavior.PageIn, "");
    }

    public static void onPause(Object page) {
        XLogSystem.log(page.getClass().getSimpleName(), Behavior.PageOut, "");
    }

    public static void event(String tag, String data) {
        XLogSystem.log(tag, Behavior.Event, data);
    }

    public static void end() {
        // The end entry is saved before submit runs, so it is included in the batch sent.
        XLogSystem.log("end",  Behavior.End, "");
        XLogSystem.submit();
    }

    /**
     * Bug entries carry no behavior field and use the key "created" instead of "created_at" for
     * their timestamp.
     */
    public static void bug(String tag, String data) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", Type.BUG);
            json.put("tag", tag);
            json.put("data", data);
            json.put("created", System.currentTimeMillis() / 1000L);
        } catch (JSONException e) {
            // If a put fails, the partly filled object is still saved.
            e.printStackTrace();
        }
        XLogSystem.save(json.toString());
    }

    public static void submit() {
        List<XLog> logs = XLogSystem.flush();
        JSONArray array = new JSONArray();
        if (logs != null && !logs.isEmpty()) {
            for (final XLog log : logs) {
                array.put(log.log);
            }
        }
        // With nothing stored this still sends the string "[]".
        SystemAPI.log(SystemAPI.LogType.Normal, array.toString(), null);
    }

    private static void log(String tag, Behavior behavior, String data) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", Type.UTS);
            json.put("tag", tag);
            json.put("behavior", behavior.rawValue());
            json.put("data", data);
            // Whole seconds since the epoch, e.g. 1,234,567 ms becomes 1,234.
            json.put("created_at", System.currentTimeMillis() / 1000L);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        XLogSystem.save(json.toString());
    }

    /**
     * The new XLog is unmanaged; copyToRealm stores a managed copy inside the transaction, and the
     * instance is closed afterwards.
     */
    private static void save(final String logJSON) {
        XLog log = new XLog();
        log.log = logJSON;
        Realm realm = XLogSystem.getRealm();
        realm.beginTransaction();
        realm.copyToRealm(log);
        realm.commitTransaction();
        realm.close();
    }
    
    private static List<XLog> flush() {
        List<XLog> result = new ArrayList<>();
        Realm realm = XLogSystem.getRealm();
        // copyFromRealm detaches the rows so they stay readable after they are deleted and the
        // Realm is closed; the copy must happen before deleteAllFromRealm.
        RealmResults<XLog> stored = realm.where(XLog.class).findAll();
        if (stored != null) {
            result.addAll(realm.copyFromRealm(stored));
            realm.beginTransaction();
            stored.deleteAllFromRealm();
            realm.commitTransaction();
        }
        // Closed whether or not any rows were read.
        realm.close();
        return result;
    }

    /**
     * Every call rebuilds the same configuration; when the schema changes,
     * deleteRealmIfMigrationNeeded discards the buffered logs instead of migrating them.
     */
    private static Realm getRealm() {
        RealmConfiguration realmConfiguration = new RealmConfiguration.Builder()
                .name("xlog.realm")
                .schemaVersion(1)
                .deleteRealmIfMigrationNeeded()
                .build();
        return Realm.getInstance(realmConfiguration);
    }
}
