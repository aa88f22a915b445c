// Stand-in for Realm Java's io.realm.RealmQuery: conditions on field paths (links followed, as in
// "fromFriend.userID"), all of which must hold, and an optional sort, run over the store's objects
// of one class.
package io.realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

public class RealmQuery<E extends RealmModel> {
    private interface Condition {
        boolean holds(Object value);
    }

    private final Realm realm;
    private final Class<E> clazz;
    private final List<String> fields = new ArrayList<>();
    private final List<Condition> conditions = new ArrayList<>();
    private final List<String> sortFields = new ArrayList<>();
    private final List<Sort> sortOrders = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    /**
     * Field names are not checked when a condition is added, unlike Realm, which throws
     * IllegalArgumentException for a field the class does not have.
     */
    private RealmQuery<E> add(String field, Condition condition) {
        fields.add(field);
        conditions.add(condition);
        return this;
    }

    public RealmQuery<E> equalTo(String field, final String value) {
        return add(field, v -> value == null ? v == null : value.equals(v));
    }

    public RealmQuery<E> equalTo(String field, final Integer value) {
        return add(field, v -> value == null ? v == null : value.equals(v));
    }

    public RealmQuery<E> equalTo(String field, final Long value) {
        return add(field, v -> value == null ? v == null : value.equals(v));
    }

    public RealmQuery<E> equalTo(String field, final Boolean value) {
        return add(field, v -> value == null ? v == null : value.equals(v));
    }

    public RealmQuery<E> greaterThan(String field, final long value) {
        return add(field, v -> v != null && ((Number) v).longValue() > value);
    }

    // Case-sensitive; "*" matches any run of characters and "?" any one character.
    public RealmQuery<E> like(String field, String value) {
        StringBuilder regex = new StringBuilder();
        for (char c : value.toCharArray()) {
            if (c == '*') regex.append(".*");
            else if (c == '?') regex.append('.');
            else regex.append(Pattern.quote(String.valueOf(c)));
        }
        final Pattern pattern = Pattern.compile(regex.toString(), Pattern.DOTALL);
        return add(field, v -> v != null && pattern.matcher((String) v).matches());
    }

    public RealmQuery<E> sort(String field, Sort sortOrder) {
        sortFields.add(field);
        sortOrders.add(sortOrder);
        return this;
    }

    public RealmQuery<E> sort(String field1, Sort sortOrder1, String field2, Sort sortOrder2) {
        return sort(field1, sortOrder1).sort(field2, sortOrder2);
    }

    public long count() {
        return run().size();
    }

    public E findFirst() {
        List<E> rows = run();
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * No thread check is made here, unlike Realm, which throws IllegalStateException when a query
     * runs on a thread other than the one that opened the Realm.
     */
    public RealmResults<E> findAll() {
        RealmResults<E> results = new RealmResults<>(this);
        realm.register(results);
        return results;
    }

    // The matching objects, sorted; RealmResults runs this again after each commit.
    @SuppressWarnings("unchecked")
    List<E> run() {
        List<E> rows = new ArrayList<>();
        for (RealmObject object : realm.store.table(clazz)) {
            boolean matches = true;
            for (int i = 0; i < conditions.size() && matches; i++) {
                matches = conditions.get(i).holds(Realm.Store.valueAt(object, fields.get(i)));
            }
            if (matches) rows.add((E) object);
        }
        Collections.sort(rows, new Comparator<E>() {
            @Override
            public int compare(E a, E b) {
                for (int i = 0; i < sortFields.size(); i++) {
                    String field = sortFields.get(i);
                    int result = compareValues(Realm.Store.valueAt(a, field), Realm.Store.valueAt(b, field));
                    if (result != 0) return sortOrders.get(i) == Sort.ASCENDING ? result : -result;
                }
                return 0;
            }
        });
        return rows;
    }

    // null sorts first.
    @SuppressWarnings("unchecked")
    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        return ((Comparable<Object>) a).compareTo(b);
    }
}
