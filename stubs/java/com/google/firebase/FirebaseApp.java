/*
 * Stand-in for Firebase's FirebaseApp. No Firebase project or Google server can be reached here,
 * so there is nothing to set up: the push stand-ins beside it work without it.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    public static FirebaseApp initializeApp(Context context) {
        return new FirebaseApp();
    }
}
