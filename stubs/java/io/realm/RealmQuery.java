package io.realm;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * Stand-in for Realm's query: conditions on the models' own field names join by AND, or() joins
 * the next one by OR, and AND binds tighter, so a.or().b.c matches a, or b and c.
 */
public class RealmQuery<E extends RealmObject> {

    private final List<E> source;
    private final List<List<Predicate<E>>> groups = new ArrayList<>();

    RealmQuery(List<E> source) {
        this.source = source;
        groups.add(new ArrayList<>());
    }

    public RealmQuery<E> equalTo(String field, String value) {
        return add(field, stored -> Objects.equals(stored, value));
    }

    public RealmQuery<E> equalTo(String field, Integer value) {
        return add(field, stored -> same(stored, value));
    }

    public RealmQuery<E> equalTo(String field, Long value) {
        return add(field, stored -> same(stored, value));
    }

    public RealmQuery<E> isNull(String field) {
        return add(field, Objects::isNull);
    }

    public RealmQuery<E> contains(String field, String text, Case casing) {
        return add(field, stored -> stored instanceof String && (casing == Case.INSENSITIVE
                ? ((String) stored).toLowerCase().contains(text.toLowerCase())
                : ((String) stored).contains(text)));
    }

    public RealmQuery<E> or() {
        groups.add(new ArrayList<>());
        return this;
    }

    /**
     * An unknown field name fails only here, and never on an empty table; Realm rejects it as soon
     * as the condition is added.
     */
    public RealmResults<E> findAll() {
        List<E> found = new ArrayList<>();
        for (E object : source) {
            if (groups.stream().anyMatch(group -> group.stream().allMatch(condition -> condition.test(object)))) {
                found.add(object);
            }
        }
        return new RealmResults<>(found);
    }

    public E findFirst() {
        RealmResults<E> found = findAll();
        return found.isEmpty() ? null : found.get(0);
    }

    static boolean same(Object stored, Object value) {
        if (stored instanceof Number && value instanceof Number) {
            return ((Number) stored).longValue() == ((Number) value).longValue();
        }
        return Objects.equals(stored, value);
    }

    private RealmQuery<E> add(String field, Predicate<Object> condition) {
        // Dotted link paths such as a.b are not followed; they throw here.
        groups.get(groups.size() - 1).add(object -> condition.test(Realm.value(object, field)));
        return this;
    }
}
