// Stand-in for Realm Java's io.realm.RealmResults: the rows of a query, kept live. After each
// commit on the store the query runs again: at once when the commit is on the thread that made the
// results (or that thread has no Looper), otherwise on that thread's Looper. Change listeners are
// then called on the Looper of the thread that added them.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.util.AbstractList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RealmResults<E extends RealmModel> extends AbstractList<E> {
    private final RealmQuery<E> query;
    private final Thread thread = Thread.currentThread();
    private final Looper looper = Looper.myLooper();
    private final List<RealmChangeListener<RealmResults<E>>> listeners = new CopyOnWriteArrayList<>();
    private Handler listenerHandler;
    // Replaced whole, never changed in place, so readers on other threads see one run or the next.
    private volatile List<E> rows;

    RealmResults(RealmQuery<E> query) {
        this.query = query;
        this.rows = Collections.unmodifiableList(query.run());
    }

    @Override
    public E get(int location) {
        return rows.get(location);
    }

    @Override
    public int size() {
        return rows.size();
    }

    @Override
    public Iterator<E> iterator() {
        return rows.iterator();
    }

    @SuppressWarnings("deprecation")
    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        listenerHandler = new Handler();
        listeners.add(listener);
    }

    public void removeAllChangeListeners() {
        listeners.clear();
    }

    public boolean deleteAllFromRealm() {
        List<E> deleted = rows;
        for (E object : deleted) {
            ((RealmObject) object).deleteFromRealm();
        }
        return !deleted.isEmpty();
    }

    // Called on the committing thread after each commit on the store.
    void committed() {
        if (Thread.currentThread() == thread || looper == null) {
            refresh();
        } else {
            new Handler(looper).post(new Runnable() {
                @Override
                public void run() {
                    refresh();
                }
            });
        }
    }

    private void refresh() {
        rows = Collections.unmodifiableList(query.run());
        if (listeners.isEmpty()) return;
        listenerHandler.post(new Runnable() {
            @Override
            public void run() {
                for (RealmChangeListener<RealmResults<E>> listener : listeners) {
                    listener.onChange(RealmResults.this);
                }
            }
        });
    }
}
