/*
 * Stand-in for Realm (realm-android-library), whose native engine and bytecode transformer cannot
 * run here: an in-memory store, one for the process, with only the members this app calls.
 */
package io.realm;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Realm {

    private static Map<Class<?>, List<RealmObject>> tables = new HashMap<>();

    /**
     * Opens the app's default store, empty as a new install's.
     */
    public static synchronized void init(Context context) {
        tables = new HashMap<>();
    }

    public static Realm getDefaultInstance() {
        return new Realm();
    }

    static synchronized List<RealmObject> table(Class<?> clazz) {
        return tables.computeIfAbsent(clazz, key -> new ArrayList<>());
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz);
    }

    public <E extends RealmObject> E createObject(Class<E> clazz) {
        try {
            E object = clazz.getDeclaredConstructor().newInstance();
            List<RealmObject> table = table(clazz);
            synchronized (Realm.class) {
                table.add(object);
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(clazz + " is not a model class", e);
        }
    }

    public void beginTransaction() {
    }

    public void commitTransaction() {
    }

    public void close() {
    }
}
