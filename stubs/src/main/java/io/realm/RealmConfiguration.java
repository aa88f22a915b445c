// Stand-in for Realm Java's io.realm.RealmConfiguration. Realm keeps one in-memory store per name,
// for the life of the process. Such a store never holds an older schema, so the schema version,
// the migration and deleteRealmIfMigrationNeeded are accepted and have nothing to act on.
package io.realm;

public class RealmConfiguration {
    final String name;

    private RealmConfiguration(String name) {
        this.name = name;
    }

    public static class Builder {
        private String name = "default.realm";

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder schemaVersion(long schemaVersion) {
            return this;
        }

        public Builder migration(RealmMigration migration) {
            return this;
        }

        public Builder deleteRealmIfMigrationNeeded() {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(name);
        }
    }
}
