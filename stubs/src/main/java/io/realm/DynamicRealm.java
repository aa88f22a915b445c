// Stand-in for Realm Java's io.realm.DynamicRealm. Only the type is used, as the first argument of
// RealmMigration.migrate, which the in-memory store never calls (its schema never changes).
package io.realm;

public class DynamicRealm {
    private DynamicRealm() {
    }
}
