// In-memory stand-in for Realm Java's RealmResults (Realm can't run here: it needs a native library
// and a Gradle bytecode step). Live like Realm's: the query runs again whenever the store changed.
package io.realm;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

public class RealmResults<E extends RealmModel> extends AbstractList<E> {
    final RealmStore store;
    private final Class<E> clazz;
    private final Predicate<Object> where;
    private final String sortField;
    private List<E> rows;
    private long seenVersion = -1;

    RealmResults(RealmStore store, Class<E> clazz, Predicate<Object> where, String sortField) {
        this.store = store;
        this.clazz = clazz;
        this.where = where;
        this.sortField = sortField;
    }

    /**
     * Rows rerun as soon as any thread moves the store's version, while Realm's results see
     * another thread's commit only after their Realm refreshes.
     */
    List<E> current() {
        synchronized (store) {
            if (seenVersion != store.version) {
                rows = Collections.unmodifiableList(store.find(clazz, where, sortField));
                seenVersion = store.version;
            }
            return rows;
        }
    }

    @Override public E get(int index) { return current().get(index); }

    @Override public int size() { return current().size(); }

    /** Iterates the rows as they are now, so deleting while iterating skips nothing. */
    @Override public Iterator<E> iterator() { return current().iterator(); }

    /** The same query, ascending by the field (a link path works too); nulls first. */
    public RealmResults<E> sort(String fieldName) {
        RealmStore.checkPath(clazz, fieldName);
        return new RealmResults<>(store, clazz, where, fieldName);
    }

    /** Deletes every object in the results (inside a write transaction). */
    public boolean deleteAllFromRealm() {
        store.checkWrite();
        List<E> all = new ArrayList<>(current());
        for (E e : all) if (((RealmObject) e).isValid()) ((RealmObject) e).deleteFromRealm();
        return !all.isEmpty();
    }

    /**
     * Emits these results on subscription and again after each committed transaction that changed
     * them (which objects match, or a field of a matching object or of the objects it links to).
     * Emissions arrive on the subscribing thread's Looper when it has one.
     */
    public Flowable<RealmResults<E>> asFlowable() {
        // With no Looper this emits from the committing thread, while Realm throws
        // IllegalStateException when listeners are added on such a thread.
        return Flowable.create(emitter -> {
            RealmStore.Listener listener = store.listen(this, emitter);
            emitter.setCancellable(() -> store.listeners.remove(listener));
            emitter.onNext(this);
        }, BackpressureStrategy.LATEST);
    }
}
