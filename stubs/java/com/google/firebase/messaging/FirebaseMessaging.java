/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging. Auto-init has no Google server to
 * register with here, so the setting has nothing to act on.
 */
package com.google.firebase.messaging;

public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public void setAutoInitEnabled(boolean enable) {
    }
}
