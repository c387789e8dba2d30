package io.realm;

import java.util.AbstractList;
import java.util.List;

/**
 * Stand-in for Realm's results: the matching stored objects, in the store's order.
 */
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

    /** Queries within these results. */
    public RealmQuery<E> where() {
        return new RealmQuery<>(objects);
    }

    public void deleteAllFromRealm() {
        Realm.delete(objects);
        objects.clear();
    }

    /** The sum of the field's non-null values. */
    public Number sum(String field) {
        double sum = 0;
        for (E object : objects) {
            Object value = Realm.value(object, field);
            if (value != null) {
                sum += ((Number) value).doubleValue();
            }
        }
        // Always a Double, where Realm gives a Long for integer fields.
        return sum;
    }
}
