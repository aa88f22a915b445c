// Stand-in for Realm Java's io.realm.RealmObject. A managed object is the very instance the store
// keeps (see Realm), so writing its fields changes the store. After deleteFromRealm it is no longer
// valid. Change listeners are called on the Looper of the thread that added them, after each
// commit that changed one of the object's fields or deleted it.
package io.realm;

import android.os.Handler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class RealmObject implements RealmModel {
    // The store that manages this object; null while unmanaged.
    Realm.Store store;
    volatile boolean deleted;
    private final List<RealmChangeListener<RealmModel>> listeners = new CopyOnWriteArrayList<>();
    private volatile Handler handler;
    private volatile List<Object> snapshot;

    public final void deleteFromRealm() {
        store.delete(this);
    }

    public final boolean isValid() {
        return !deleted;
    }

    @SuppressWarnings({"unchecked", "deprecation"})
    public final <E extends RealmModel> void addChangeListener(RealmChangeListener<E> listener) {
        handler = new Handler();
        snapshot = Realm.Store.snapshot(this);
        listeners.add((RealmChangeListener<RealmModel>) listener);
        store.watch(this, true);
    }

    public final void removeAllChangeListeners() {
        listeners.clear();
        store.watch(this, false);
    }

    // Called after each commit on the store while listeners are registered.
    void committed() {
        List<Object> now = Realm.Store.snapshot(this);
        if (now.equals(snapshot)) return;
        snapshot = now;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (RealmChangeListener<RealmModel> listener : listeners) {
                    listener.onChange(RealmObject.this);
                }
            }
        });
    }
}
