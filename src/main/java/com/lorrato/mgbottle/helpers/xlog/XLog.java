/*
 * Realm-stored row holding one log entry as a JSON string, empty until set.
 */
package com.lorrato.mgbottle.helpers.xlog;

import io.realm.RealmObject;

public class XLog extends RealmObject {
    String log;

    public XLog() {
        this.log = "";
    }
}
