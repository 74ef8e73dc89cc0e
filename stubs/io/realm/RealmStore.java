// In-memory stand-in for the storage engine behind Realm Java (the real one can't run here: it needs
// a native library and a Gradle bytecode step). One store per configuration name holds the stored
// model instances per class; fields are read and written by reflection (the backing fields of the
// Kotlin properties), transactions are serialised by a lock, and RealmResults listeners are told
// after each commit that changed what they show.
package io.realm;

import android.os.Handler;
import android.os.Looper;
import io.reactivex.FlowableEmitter;
import io.realm.annotations.LinkingObjects;
import io.realm.annotations.PrimaryKey;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Predicate;

final class RealmStore {
    private static final Map<String, RealmStore> STORES = new HashMap<>();
    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();

    final ReentrantLock writeLock = new ReentrantLock();
    final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /** Moves on every change and commit; live RealmResults run their query again when it moved. */
    long version;
    private final Map<Class<?>, List<RealmObject>> tables = new LinkedHashMap<>();
    // state before the open transaction, for a rollback
    private Map<Class<?>, List<RealmObject>> undoTables;
    private Map<RealmObject, Object[]> undoValues;
    private Map<RealmList<?>, List<Object>> undoLists;

    static synchronized RealmStore of(String name) {
        return STORES.computeIfAbsent(name, n -> new RealmStore());
    }

    // ---- reflection on the models' fields ----

    /** Stored fields, declared below RealmObject: not static, not transient, not @LinkingObjects. */
    static List<Field> fields(Class<?> c) {
        return FIELDS.computeIfAbsent(c, k -> {
            List<Field> out = new ArrayList<>();
            for (Class<?> t = k; t != null && t != RealmObject.class && t != Object.class; t = t.getSuperclass())
                for (Field f : t.getDeclaredFields()) {
                    int m = f.getModifiers();
                    if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic()) continue;
                    f.setAccessible(true);
                    out.add(f);
                }
            return out;
        });
    }

    static boolean isBacklink(Field f) { return f.isAnnotationPresent(LinkingObjects.class); }

    static Field field(Class<?> c, String name) {
        for (Field f : fields(c)) if (f.getName().equals(name)) return f;
        throw new IllegalArgumentException("Invalid field name: '" + name + "' in " + c.getSimpleName());
    }

    static Field primaryKey(Class<?> c) {
        for (Field f : fields(c)) if (f.isAnnotationPresent(PrimaryKey.class)) return f;
        return null;
    }

    static Object get(Object o, Field f) {
        try { return f.get(o); } catch (IllegalAccessException e) { throw new IllegalStateException(e); }
    }

    static void set(Object o, Field f, Object v) {
        try { f.set(o, v); } catch (IllegalAccessException e) { throw new IllegalStateException(e); }
    }

    /** Checks that a (link) path such as "resource.loadingState" names fields of the class. */
    static void checkPath(Class<?> c, String path) {
        for (String name : path.split("\\.")) c = field(c, name).getType();
    }

    /** The value at the path; null when a link on the way is null. */
    static Object read(Object o, String path) {
        for (String name : path.split("\\.")) {
            if (o == null) return null;
            o = get(o, field(o.getClass(), name));
        }
        return o;
    }

    // ---- reading ----

    private List<RealmObject> table(Class<?> c) {
        return tables.computeIfAbsent(c, k -> new ArrayList<>());
    }

    @SuppressWarnings("unchecked")
    synchronized <E> List<E> find(Class<E> c, Predicate<Object> where, String sortField) {
        List<E> out = new ArrayList<>();
        for (RealmObject o : table(c)) if (where.test(o)) out.add((E) o);
        if (sortField != null)
            out.sort(Comparator.comparing(o -> (Comparable<Object>) read(o, sortField), Comparator.nullsFirst(Comparator.naturalOrder())));
        return out;
    }

    /** A detached deep copy: links and lists are copied too, backlinks stay empty. */
    static Object detach(Object v, Map<Object, Object> done) {
        if (done.containsKey(v)) return done.get(v);
        if (v instanceof RealmObject) {
            try {
                java.lang.reflect.Constructor<?> ctor = v.getClass().getDeclaredConstructor();
                ctor.setAccessible(true);
                Object copy = ctor.newInstance();
                done.put(v, copy);
                for (Field f : fields(v.getClass())) if (!isBacklink(f)) set(copy, f, detach(get(v, f), done));
                return copy;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot copy " + v.getClass() + ": it needs a no-argument constructor", e);
            }
        }
        if (v instanceof RealmList) {
            RealmList<Object> copy = new RealmList<>();
            done.put(v, copy);
            for (Object e : (List<?>) v) copy.add(detach(e, done));
            return copy;
        }
        return v;
    }

    // ---- writing (inside a transaction of the current thread) ----

    void checkWrite() {
        // Only calls into the store reach this check, so setting a field of a stored object
        // outside a transaction goes unnoticed, while Realm throws IllegalStateException.
        if (!writeLock.isHeldByCurrentThread())
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
    }

    /**
     * Stores the object and, recursively, the objects its fields link to. An object whose primary key
     * is already stored overwrites that stored object's fields (update) or fails; otherwise the very
     * instance becomes the stored one. Returns the stored object.
     */
    @SuppressWarnings("unchecked")
    synchronized <E> E copy(E object, boolean update, Map<Object, Object> done) {
        checkWrite();
        RealmObject o = (RealmObject) object;
        if (o.realmStore == this) {
            if (!o.isValid()) throw new IllegalArgumentException("The object was deleted from Realm.");
            return object;
        }
        if (done.containsKey(o)) return (E) done.get(o);
        if (!o.isValid()) throw new IllegalArgumentException("The object was deleted from Realm.");
        Field pk = primaryKey(o.getClass());
        RealmObject target = o;
        if (pk != null) {
            Object key = get(o, pk);
            for (RealmObject s : table(o.getClass())) if (RealmQuery.same(get(s, pk), key)) target = s;
            if (target != o && !update)
                throw new IllegalArgumentException("Primary key value already exists: " + key + " in " + o.getClass().getSimpleName());
        }
        done.put(o, target);
        // The argument itself becomes the stored object here, while Realm's copyToRealm returns a
        // separate managed copy and leaves the argument unmanaged.
        if (target == o) {
            o.realmStore = this;
            table(o.getClass()).add(o);
        }
        for (Field f : fields(o.getClass())) {
            if (isBacklink(f)) {
                if (target == o) set(o, f, backlinks(o, f));
                continue;
            }
            Object v = get(o, f);
            if (v instanceof RealmObject) v = copy(v, update, done);
            else if (v instanceof RealmList) {
                RealmList<Object> list = new RealmList<>();
                for (Object e : (List<?>) v) list.add(e instanceof RealmObject ? copy(e, update, done) : e);
                list.owner = target;
                v = list;
            }
            set(target, f, v);
        }
        version++;
        return (E) target;
    }

    /** Live results of the stored objects whose field named by @LinkingObjects points to o. */
    @SuppressWarnings("unchecked")
    private <T extends RealmModel> RealmResults<T> backlinks(RealmObject o, Field f) {
        Class<T> from = (Class<T>) ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0];
        String name = f.getAnnotation(LinkingObjects.class).value();
        return new RealmResults<>(this, from, s -> {
            Object v = get(s, field(s.getClass(), name));
            return v == o || (v instanceof List && ((List<?>) v).stream().anyMatch(e -> e == o));
        }, null);
    }

    /** Deletes the object; stored links to it become null and stored lists drop it. */
    synchronized void delete(RealmObject o) {
        checkWrite();
        if (!o.isValid()) throw new IllegalStateException("Object is no longer valid to operate on. Was it deleted by another thread?");
        table(o.getClass()).removeIf(s -> s == o);
        o.realmDeleted = true;
        for (List<RealmObject> t : tables.values())
            for (RealmObject s : t)
                for (Field f : fields(s.getClass())) {
                    if (isBacklink(f)) continue;
                    Object v = get(s, f);
                    if (v == o) set(s, f, null);
                    else if (v instanceof RealmList) ((RealmList<?>) v).removeIdentical(o);
                }
        version++;
    }

    synchronized void deleteAll() {
        checkWrite();
        for (List<RealmObject> t : tables.values()) for (RealmObject o : t) o.realmDeleted = true;
        tables.clear();
        version++;
    }

    // ---- transactions ----

    /** Remembers the stored objects, their field values and list contents, for a rollback. */
    synchronized void begin() {
        undoTables = new HashMap<>();
        undoValues = new IdentityHashMap<>();
        undoLists = new IdentityHashMap<>();
        tables.forEach((c, t) -> undoTables.put(c, new ArrayList<>(t)));
        for (List<RealmObject> t : tables.values())
            for (RealmObject o : t) {
                List<Field> fs = fields(o.getClass());
                Object[] values = new Object[fs.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = get(o, fs.get(i));
                    if (values[i] instanceof RealmList) undoLists.put((RealmList<?>) values[i], new ArrayList<>((List<?>) values[i]));
                }
                undoValues.put(o, values);
            }
    }

    /** Ends the transaction (rolled back when cancelled), then tells the listeners whose results changed. */
    void finish(boolean rollback) {
        List<Listener> due = new ArrayList<>();
        synchronized (this) {
            if (rollback) {
                for (List<RealmObject> t : tables.values())
                    for (RealmObject o : t) if (!undoValues.containsKey(o)) o.realmStore = null; // stored in this transaction
                tables.clear();
                tables.putAll(undoTables);
                undoValues.forEach((o, values) -> {
                    o.realmDeleted = false;
                    List<Field> fs = fields(o.getClass());
                    for (int i = 0; i < values.length; i++) set(o, fs.get(i), values[i]);
                });
                undoLists.forEach(RealmList::restore);
            }
            undoTables = null;
            undoValues = null;
            undoLists = null;
            version++;
            for (Listener l : listeners) {
                List<Object> now = fingerprint(l.results.current());
                if (!now.equals(l.last)) {
                    l.last = now;
                    due.add(l);
                }
            }
        }
        writeLock.unlock();
        for (Listener l : due) l.emit();
    }

    // ---- change listeners of RealmResults.asFlowable ----

    final class Listener {
        final RealmResults<?> results;
        final FlowableEmitter<Object> emitter;
        final Looper looper = Looper.myLooper();
        List<Object> last;

        Listener(RealmResults<?> results, FlowableEmitter<Object> emitter) {
            this.results = results;
            this.emitter = emitter;
        }

        void emit() {
            Runnable send = () -> { if (!emitter.isCancelled()) emitter.onNext(results); };
            if (looper == null || looper == Looper.myLooper()) send.run();
            else new Handler(looper).post(send);
        }
    }

    @SuppressWarnings("unchecked")
    synchronized Listener listen(RealmResults<?> results, FlowableEmitter<?> emitter) {
        Listener l = new Listener(results, (FlowableEmitter<Object>) emitter);
        l.last = fingerprint(results.current());
        listeners.add(l);
        return l;
    }

    /** What the results show: the objects, their field values and those of linked objects (a few links deep). */
    private static List<Object> fingerprint(List<?> rows) {
        List<Object> out = new ArrayList<>();
        addPrint(rows, out, 0);
        return out;
    }

    private static void addPrint(Object v, List<Object> out, int depth) {
        if (v instanceof RealmObject) {
            out.add(System.identityHashCode(v));
            if (depth < 4) for (Field f : fields(v.getClass())) if (!isBacklink(f)) addPrint(get(v, f), out, depth + 1);
        } else if (v instanceof List) {
            out.add(((List<?>) v).size());
            for (Object e : (List<?>) v) addPrint(e, out, depth + 1);
        } else out.add(v instanceof byte[] ? System.identityHashCode(v) : v);
    }
}
