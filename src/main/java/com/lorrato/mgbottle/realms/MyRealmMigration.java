package com.lorrato.mgbottle.realms;

import io.realm.DynamicRealm;
import io.realm.RealmMigration;

/**
 * Migrates the user database between schema versions (see MyApplication.realmConfig).
 */
public class MyRealmMigration implements RealmMigration {

    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        // Schema version 1 is the first one, so there is nothing to migrate yet.
    }
}
