// Stand-in for Realm Java's @PrimaryKey (Realm can't run here: native library and bytecode step).
// Kept at run time so the in-memory store (io.realm.RealmStore) can find the key field.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks the field whose value identifies an object: copyToRealmOrUpdate replaces the stored object with the same key. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
