// Stand-in for Realm Java's @LinkingObjects (Realm can't run here: native library and bytecode step).
// Kept at run time so the in-memory store (io.realm.RealmStore) can fill the field.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * On a RealmResults&lt;T&gt; field: once the object is stored, the field lists the stored T objects
 * whose link or list field named by value points to this object.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface LinkingObjects {
    String value();
}
