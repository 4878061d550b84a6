/*
 * Stand-in for Realm's model base class (see Realm in this folder).
 */
package io.realm;

import java.lang.reflect.Field;

public abstract class RealmObject {

    boolean valid = true;

    /**
     * False once the object is deleted from the store.
     */
    public boolean isValid() {
        return valid;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(getClass().getSimpleName()).append(" = proxy[");
        try {
            for (Field field : getClass().getDeclaredFields()) {
                field.setAccessible(true);
                text.append('{').append(field.getName()).append(':').append(field.get(this)).append('}');
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return text.append(']').toString();
    }
}
