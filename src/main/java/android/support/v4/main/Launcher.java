/*
 * Declares one static start method taking an Activity; its body is empty.
 */
package android.support.v4.main;

import android.app.Activity;

public class Launcher {

    public static void start(Activity activity) {
    }
}
