// Stand-in for Realm Java's io.realm.RealmList: a plain list. Objects in it are added to the store
// with the object that holds the list (Realm.copyToRealm / copyToRealmOrUpdate).
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {
}
