// Stand-in for Realm Java's RealmModel (Realm can't run here: native library and bytecode step).
package io.realm;

/** Marker of classes the in-memory store keeps; the app's models extend RealmObject. */
public interface RealmModel {
}
