// In-memory stand-in for Realm Java's Realm (Realm can't run here: it needs a native library and a
// Gradle bytecode step). Every instance of one configuration name shares one in-memory store
// (RealmStore); writes happen inside transactions, one thread at a time, and a cancelled or failed
// transaction is rolled back.
package io.realm;

import android.content.Context;
import java.io.Closeable;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

public class Realm implements Closeable {
    private static RealmConfiguration defaultConfiguration;

    final RealmStore store;
    private boolean closed;
    private boolean inTransaction;

    public interface Transaction {
        void execute(Realm realm);
    }

    private Realm(RealmConfiguration configuration) {
        store = RealmStore.of(configuration.name);
    }

    public static synchronized void init(Context context) {
        if (context == null) throw new IllegalArgumentException("Non-null context required.");
        if (defaultConfiguration == null) defaultConfiguration = new RealmConfiguration.Builder().build();
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        defaultConfiguration = configuration;
    }

    public static synchronized Realm getDefaultInstance() {
        if (defaultConfiguration == null) throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        // Each call builds a new instance over the shared store. Realm instead hands back the
        // thread's cached instance and counts references, so here one close() ends only this
        // object.
        return new Realm(defaultConfiguration);
    }

    /**
     * Only closing is checked here. Realm also throws when an instance is used from a thread other
     * than the one that opened it, and this stub has no such check.
     */
    void checkOpen() {
        if (closed) throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, clazz);
    }

    public void beginTransaction() {
        checkOpen();
        if (store.writeLock.isHeldByCurrentThread()) throw new IllegalStateException("The Realm is already in a write transaction.");
        store.writeLock.lock();
        inTransaction = true;
        store.begin();
    }

    public void commitTransaction() {
        store.checkWrite();
        inTransaction = false;
        store.finish(false);
    }

    public void cancelTransaction() {
        store.checkWrite();
        inTransaction = false;
        store.finish(true);
    }

    /** Runs the transaction and commits it; if it throws, the changes are rolled back and the error rethrown. */
    public void executeTransaction(Transaction transaction) {
        if (transaction == null) throw new IllegalArgumentException("Transaction should not be null");
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } catch (RuntimeException | Error e) {
            if (inTransaction) cancelTransaction();
            throw e;
        }
    }

    /** Stores the object (and the objects it links to); it fails if its primary key is already stored. */
    public <E extends RealmModel> E copyToRealm(E object) {
        checkOpen();
        return store.copy(object, false, new IdentityHashMap<>());
    }

    /** Stores the object, or with a @PrimaryKey overwrites the stored object with the same key, which is returned. */
    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        checkOpen();
        if (RealmStore.primaryKey(object.getClass()) == null)
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + object.getClass());
        return store.copy(object, true, new IdentityHashMap<>());
    }

    public <E extends RealmModel> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        List<E> out = new ArrayList<>();
        for (E e : objects) out.add(copyToRealmOrUpdate(e));
        return out;
    }

    /** A detached copy (links and lists copied too) that stays readable after the Realm is closed. */
    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E copyFromRealm(E object) {
        checkOpen();
        RealmObject o = (RealmObject) object;
        if (!o.isManaged() || !o.isValid()) throw new IllegalArgumentException("Only valid managed objects can be copied from Realm.");
        synchronized (store) {
            return (E) RealmStore.detach(o, new IdentityHashMap<>());
        }
    }

    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> objects) {
        List<E> out = new ArrayList<>();
        for (E e : objects) out.add(copyFromRealm(e));
        return out;
    }

    public void deleteAll() {
        checkOpen();
        store.deleteAll();
    }

    /** A transaction this instance began and did not end is cancelled. */
    @Override
    public void close() {
        if (closed) return;
        if (inTransaction) cancelTransaction();
        closed = true;
    }
}
