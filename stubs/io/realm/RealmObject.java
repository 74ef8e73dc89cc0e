// In-memory stand-in for Realm Java's RealmObject (Realm can't run here: it needs a native library
// and a Gradle bytecode step). A stored ("managed") object is the very instance the store keeps.
package io.realm;

public abstract class RealmObject implements RealmModel {
    /** The store that keeps this object, null while unmanaged. */
    transient RealmStore realmStore;
    transient boolean realmDeleted;

    /** False once the object was deleted from its store; unmanaged objects are always valid. */
    public final boolean isValid() {
        return !realmDeleted;
    }

    public final boolean isManaged() {
        return realmStore != null;
    }

    /** Deletes the object (inside a write transaction); links to it become null and lists drop it. */
    public final void deleteFromRealm() {
        if (realmStore == null) throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        realmStore.delete(this);
    }
}
