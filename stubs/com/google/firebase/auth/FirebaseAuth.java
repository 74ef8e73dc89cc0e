// Stand-in for Firebase Auth's FirebaseAuth (com.google.firebase.auth), which is not served here.
// Nobody signs in through it in this app, so signing out only logs to android.util.Log.
package com.google.firebase.auth;

import android.util.Log;

public class FirebaseAuth {
    private static FirebaseAuth instance;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    /**
     * Unlike the library, this stub clears no stored user and calls no auth state listeners.
     */
    public void signOut() {
        Log.i("FirebaseAuth", "signed out");
    }
}
