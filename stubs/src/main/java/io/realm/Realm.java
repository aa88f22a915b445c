// Stand-in for Realm Java's io.realm.Realm: an in-memory object store per RealmConfiguration name,
// living as long as the process. copyToRealm / copyToRealmOrUpdate keep the very instance they are
// given (and the objects it links to, lists included), so that instance is the managed object;
// copyToRealmOrUpdate merges into the object of the same @PrimaryKey when there is one. Writes are
// serialized: beginTransaction takes the store's lock and commitTransaction releases it, after the
// live RealmResults and the objects' change listeners have been told. Fields are read and written
// by reflection.
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public class Realm {
    private static final Map<String, Store> stores = new HashMap<>();
    private static volatile RealmConfiguration defaultConfiguration;

    final Store store;
    private final List<RealmResults<?>> liveResults = new ArrayList<>();

    private Realm(Store store) {
        this.store = store;
    }

    /**
     * The context is ignored in this stub, unlike Realm Java, which needs it to reach the app's
     * files before any Realm can be opened.
     */
    public static void init(Context context) {
        setDefaultConfiguration(new RealmConfiguration.Builder().build());
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        return getInstance(defaultConfiguration);
    }

    /**
     * Each call gives a new Realm over the shared store here, unlike Realm Java, which caches one
     * instance per thread and configuration and counts opens until close.
     */
    public static Realm getInstance(RealmConfiguration configuration) {
        synchronized (stores) {
            Store store = stores.get(configuration.name);
            if (store == null) {
                store = new Store();
                stores.put(configuration.name, store);
            }
            return new Realm(store);
        }
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    /**
     * No check for a transaction already open: the lock is reentrant, so a second call on the same
     * thread just nests, whereas Realm Java throws IllegalStateException.
     */
    public void beginTransaction() {
        store.lock.lock();
    }

    public void commitTransaction() {
        try {
            store.committed();
        } finally {
            store.lock.unlock();
        }
    }

    // Its RealmResults stop following the store.
    public void close() {
        // Only the live results are unregistered, and the Realm stays usable afterwards, unlike
        // Realm Java, where an instance whose last open is closed throws on further use.
        synchronized (store) {
            for (RealmResults<?> results : liveResults) {
                store.live.remove(results);
            }
            liveResults.clear();
        }
    }

    /**
     * No open write transaction is required here and a duplicate primary key is simply added,
     * while Realm Java throws in both cases.
     */
    public <E extends RealmModel> E copyToRealm(E object) {
        return store.manage(object, false);
    }

    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        return store.manage(object, true);
    }

    // A detached deep copy: links and lists are copied too.
    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E copyFromRealm(E object) {
        // Any object is copied here, managed, unmanaged or deleted, whereas Realm Java throws
        // IllegalArgumentException for objects that are not valid managed ones.
        return (E) Store.detach(object, new IdentityHashMap<Object, Object>());
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> objects) {
        Map<Object, Object> copies = new IdentityHashMap<>();
        List<E> result = new ArrayList<>();
        for (E object : objects) {
            result.add((E) Store.detach(object, copies));
        }
        return result;
    }

    /**
     * This runs without a write transaction here, while Realm Java requires one and throws
     * otherwise.
     */
    public void deleteAll() {
        store.deleteAll();
    }

    void register(RealmResults<?> results) {
        synchronized (store) {
            liveResults.add(results);
            store.live.add(results);
        }
    }

    // The objects of one configuration name. Tables and registrations are guarded by the store's
    // monitor; lock serializes write transactions.
    static class Store {
        final ReentrantLock lock = new ReentrantLock();
        private final Map<Class<?>, List<RealmObject>> tables = new HashMap<>();
        final Set<RealmResults<?>> live = Collections.newSetFromMap(new IdentityHashMap<RealmResults<?>, Boolean>());
        private final Set<RealmObject> watched = Collections.newSetFromMap(new IdentityHashMap<RealmObject, Boolean>());

        synchronized List<RealmObject> table(Class<?> clazz) {
            List<RealmObject> table = tables.get(clazz);
            return table == null ? new ArrayList<RealmObject>() : new ArrayList<>(table);
        }

        @SuppressWarnings("unchecked")
        <E> E manage(E model, boolean update) {
            RealmObject object = (RealmObject) model;
            if (object.store == this) return model;
            Class<?> clazz = object.getClass();
            if (update) {
                Field key = primaryKey(clazz);
                if (key != null) {
                    Object keyValue = get(object, key);
                    for (RealmObject existing : table(clazz)) {
                        if (keyValue != null && keyValue.equals(get(existing, key))) {
                            for (Field field : fields(clazz)) {
                                set(existing, field, managed(get(object, field), true));
                            }
                            return (E) existing;
                        }
                    }
                }
            }
            object.store = this;
            synchronized (this) {
                List<RealmObject> table = tables.get(clazz);
                if (table == null) {
                    table = new ArrayList<>();
                    tables.put(clazz, table);
                }
                table.add(object);
            }
            for (Field field : fields(clazz)) {
                set(object, field, managed(get(object, field), update));
            }
            return model;
        }

        // A linked object or the objects of a list, put in the store as well.
        @SuppressWarnings("unchecked")
        private Object managed(Object value, boolean update) {
            if (value instanceof RealmObject) return manage(value, update);
            if (value instanceof RealmList) {
                RealmList<Object> list = (RealmList<Object>) value;
                for (int i = 0; i < list.size(); i++) {
                    list.set(i, managed(list.get(i), update));
                }
            }
            return value;
        }

        synchronized void delete(RealmObject object) {
            List<RealmObject> table = tables.get(object.getClass());
            if (table != null) table.remove(object);
            object.deleted = true;
        }

        synchronized void deleteAll() {
            for (List<RealmObject> table : tables.values()) {
                for (RealmObject object : table) {
                    object.deleted = true;
                }
            }
            tables.clear();
        }

        synchronized void watch(RealmObject object, boolean on) {
            if (on) watched.add(object);
            else watched.remove(object);
        }

        // Runs on the committing thread while it still holds the write lock.
        void committed() {
            List<RealmResults<?>> results;
            List<RealmObject> objects;
            synchronized (this) {
                results = new ArrayList<>(live);
                objects = new ArrayList<>(watched);
            }
            for (RealmResults<?> result : results) {
                result.committed();
            }
            for (RealmObject object : objects) {
                object.committed();
            }
        }

        // The persisted fields: those of the model class and its superclasses below RealmObject,
        // without static and transient ones.
        static List<Field> fields(Class<?> clazz) {
            List<Field> result = new ArrayList<>();
            for (Class<?> c = clazz; c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if ((field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) != 0) continue;
                    field.setAccessible(true);
                    result.add(field);
                }
            }
            return result;
        }

        static Field primaryKey(Class<?> clazz) {
            for (Field field : fields(clazz)) {
                if (field.isAnnotationPresent(PrimaryKey.class)) return field;
            }
            return null;
        }

        // The value at a field path such as "fromFriend.userID"; null when a link on the way is
        // null or deleted.
        static Object valueAt(Object object, String path) {
            for (String name : path.split("\\.")) {
                if (object == null || !((RealmObject) object).isValid()) return null;
                Field found = null;
                for (Field field : fields(object.getClass())) {
                    if (field.getName().equals(name)) found = field;
                }
                if (found == null) throw new IllegalArgumentException("Invalid field name: " + path);
                object = get(object, found);
            }
            return object;
        }

        // Whether the object is still valid, then its field values (lists copied), to tell whether
        // a commit changed it.
        static List<Object> snapshot(RealmObject object) {
            List<Object> result = new ArrayList<>();
            result.add(object.isValid());
            for (Field field : fields(object.getClass())) {
                Object value = get(object, field);
                result.add(value instanceof List ? new ArrayList<>((List<?>) value) : value);
            }
            return result;
        }

        @SuppressWarnings("unchecked")
        static Object detach(Object value, Map<Object, Object> copies) {
            if (value instanceof RealmObject) {
                Object copy = copies.get(value);
                if (copy == null) {
                    try {
                        Constructor<?> constructor = value.getClass().getDeclaredConstructor();
                        constructor.setAccessible(true);
                        copy = constructor.newInstance();
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                    copies.put(value, copy);
                    for (Field field : fields(value.getClass())) {
                        set(copy, field, detach(get(value, field), copies));
                    }
                }
                return copy;
            }
            if (value instanceof RealmList) {
                RealmList<Object> list = new RealmList<>();
                for (Object element : (RealmList<Object>) value) {
                    list.add(detach(element, copies));
                }
                return list;
            }
            return value;
        }

        static Object get(Object object, Field field) {
            try {
                return field.get(object);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        static void set(Object object, Field field, Object value) {
            try {
                field.set(object, value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
