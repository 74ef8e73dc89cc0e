// In-memory stand-in for Realm Java's RealmQuery (Realm can't run here: it needs a native library
// and a Gradle bytecode step). Conditions are ANDed; or() joins neighbours, binding looser than
// AND; beginGroup/endGroup nest. Field names may be link paths such as "resource.loadingState".
package io.realm;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E extends RealmModel> {
    private final Realm realm;
    private final Class<E> clazz;
    /** Open groups, innermost first; a group is a list of OR-ed terms, a term a list of AND-ed conditions. */
    private final Deque<List<List<Predicate<Object>>>> groups = new ArrayDeque<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
        groups.push(newGroup());
    }

    private static List<List<Predicate<Object>>> newGroup() {
        List<List<Predicate<Object>>> group = new ArrayList<>();
        group.add(new ArrayList<>());
        return group;
    }

    private RealmQuery<E> add(String path, Predicate<Object> test) {
        RealmStore.checkPath(clazz, path);
        List<List<Predicate<Object>>> group = groups.peek();
        group.get(group.size() - 1).add(o -> test.test(RealmStore.read(o, path)));
        return this;
    }

    private static Predicate<Object> build(List<List<Predicate<Object>>> group) {
        List<List<Predicate<Object>>> terms = new ArrayList<>();
        for (List<Predicate<Object>> term : group) terms.add(new ArrayList<>(term));
        return o -> terms.stream().anyMatch(term -> term.stream().allMatch(p -> p.test(o)));
    }

    /**
     * The field's type is never checked against the value, so a mismatched type simply fails to
     * match, while Realm rejects such a condition with IllegalArgumentException.
     */
    static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number)
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        return Objects.equals(a, b);
    }

    public RealmQuery<E> equalTo(String fieldName, String value) { return add(fieldName, v -> same(v, value)); }
    public RealmQuery<E> equalTo(String fieldName, Integer value) { return add(fieldName, v -> same(v, value)); }
    public RealmQuery<E> equalTo(String fieldName, Long value) { return add(fieldName, v -> same(v, value)); }
    public RealmQuery<E> equalTo(String fieldName, Boolean value) { return add(fieldName, v -> same(v, value)); }
    public RealmQuery<E> notEqualTo(String fieldName, String value) { return add(fieldName, v -> !same(v, value)); }
    public RealmQuery<E> notEqualTo(String fieldName, Integer value) { return add(fieldName, v -> !same(v, value)); }
    public RealmQuery<E> notEqualTo(String fieldName, Boolean value) { return add(fieldName, v -> !same(v, value)); }

    /** Case-sensitive substring match on a String field. */
    public RealmQuery<E> contains(String fieldName, String value) {
        return add(fieldName, v -> v instanceof String && ((String) v).contains(value));
    }

    public RealmQuery<E> beginGroup() {
        groups.push(newGroup());
        return this;
    }

    public RealmQuery<E> or() {
        groups.peek().add(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> endGroup() {
        if (groups.size() < 2) throw new UnsupportedOperationException("endGroup() without beginGroup()");
        Predicate<Object> inner = build(groups.pop());
        List<List<Predicate<Object>>> group = groups.peek();
        group.get(group.size() - 1).add(inner);
        return this;
    }

    public RealmResults<E> findAll() {
        realm.checkOpen();
        if (groups.size() != 1) throw new IllegalStateException("beginGroup() without endGroup()");
        return new RealmResults<>(realm.store, clazz, build(groups.peek()), null);
    }

    /** The first match in insertion order, or null. */
    public E findFirst() {
        List<E> all = findAll().current();
        return all.isEmpty() ? null : all.get(0);
    }

    public long count() {
        return findAll().size();
    }
}
