// In-memory stand-in for Realm Java's RealmList (Realm can't run here: it needs a native library and
// a Gradle bytecode step). A plain list until its owner is stored; then objects added to it are
// stored too, and deleting an object removes it from every stored list.
package io.realm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * Only adding objects checks for a write transaction here, while Realm throws on any change to a
 * managed list made outside one.
 */
public class RealmList<E> extends ArrayList<E> {
    /** The stored object whose field holds this list, null while unmanaged. */
    transient RealmObject owner;

    public RealmList() {
    }

    /** False once the owning object was deleted. */
    public boolean isValid() {
        return owner == null || owner.isValid();
    }

    @SuppressWarnings("unchecked")
    private E manage(E e) {
        if (owner != null && owner.realmStore != null && e instanceof RealmObject)
            return (E) owner.realmStore.copy((RealmObject) e, true, new IdentityHashMap<>());
        return e;
    }

    @Override public boolean add(E e) { return super.add(manage(e)); }

    @Override public void add(int index, E e) { super.add(index, manage(e)); }

    @Override public E set(int index, E e) { return super.set(index, manage(e)); }

    @Override public boolean addAll(Collection<? extends E> c) {
        for (E e : new ArrayList<>(c)) add(e);
        return !c.isEmpty();
    }

    /** Empties the list and deletes its stored objects from the Realm. */
    public boolean deleteAllFromRealm() {
        // An unmanaged list is just emptied here, while Realm throws UnsupportedOperationException
        // for this call on an unmanaged list.
        if (owner != null && owner.realmStore != null) owner.realmStore.checkWrite();
        List<E> all = new ArrayList<>(this);
        super.clear();
        for (E e : all)
            if (e instanceof RealmObject && ((RealmObject) e).isManaged() && ((RealmObject) e).isValid())
                ((RealmObject) e).deleteFromRealm();
        return !all.isEmpty();
    }

    void removeIdentical(Object o) {
        for (int i = size() - 1; i >= 0; i--) if (get(i) == o) super.remove(i);
    }

    void restore(List<?> items) {
        super.clear();
        for (Object o : items) super.add(uncheckedCast(o));
    }

    @SuppressWarnings("unchecked")
    private E uncheckedCast(Object o) { return (E) o; }
}
