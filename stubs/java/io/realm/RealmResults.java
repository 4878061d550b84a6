/*
 * Stand-in for Realm's query results (see Realm in this folder).
 */
package io.realm;

import java.util.AbstractList;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final List<E> objects;

    RealmResults(List<E> objects) {
        this.objects = objects;
    }

    @Override
    public E get(int index) {
        return objects.get(index);
    }

    @Override
    public int size() {
        return objects.size();
    }

    public E first() {
        if (objects.isEmpty()) {
            throw new IndexOutOfBoundsException("No results were found.");
        }
        return objects.get(0);
    }

    public boolean deleteAllFromRealm() {
        // No write transaction is checked here, unlike Realm, which throws IllegalStateException
        // when this is called outside one.
        synchronized (Realm.class) {
            for (E object : objects) {
                Realm.table(object.getClass()).remove(object);
                object.valid = false;
            }
        }
        boolean deleted = !objects.isEmpty();
        objects.clear();
        return deleted;
    }
}
