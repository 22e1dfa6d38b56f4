/*
 * Checks the passcode lock: setting, changing and clearing it from its settings entry, and keeping
 * the WebView INVISIBLE until the right code is entered. It also checks locking again after more
 * than three minutes away, and unlocking through the device credential screen when that method is
 * chosen. Dialogs are found as the latest AlertDialog. Time away is simulated by moving the
 * activity's DeactivateTime back between pause and resume, so resume sees a longer absence.
 */
package air.kukulive.mailnow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class PasscodeTest extends AppTestBase {

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Types into the latest dialog's field and, where asked, taps OK. */
    void type(String text, boolean ok) {
        // Acts on the newest dialog, so each call must come after the step that opened it.
        AlertDialog dialog = dialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        if (ok) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        idle(0);
    }

    void chooseFromSettings() {
        // pref_next names the settings entry that was chosen; pause and resume make MainActivity
        // act on it as if returning from Settings.
        prefs().edit().putString("pref_next", "pref_configpasscodelock").commit();
        controller.pause().resume();
        idle(0);
    }

    @Test
    public void setChangeAndClearThePasscode() {
        launch();

        chooseFromSettings();
        // With no passcode stored, the first code entered becomes the passcode.
        type("1234", true);
        assertEquals("1234", prefs().getString("passcode", ""));
        assertEquals("Passcode changed", ShadowToast.getTextOfLatestToast());

        chooseFromSettings();
        // Once a passcode is set, the dialog first asks for the current one; a wrong code shows a
        // toast and changes nothing.
        type("9999", true);
        assertEquals("Wrong passcode", ShadowToast.getTextOfLatestToast());
        assertEquals("1234", prefs().getString("passcode", ""));

        chooseFromSettings();
        // The right code followed by an empty new code turns the lock off.
        type("1234", true);
        type("", true);
        assertEquals("", prefs().getString("passcode", ""));
        assertEquals("Passcode lock disabled", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void webViewStaysHiddenUntilTheRightPasscode() {
        prefs().edit().putString("passcode", "1234").commit();
        launch();
        assertEquals(View.INVISIBLE, MainActivity.myWebView.getVisibility());

        AlertDialog first = dialog();
        // A wrong code replaces the dialog with a new one and keeps the WebView hidden.
        type("12", true);
        assertEquals(View.INVISIBLE, MainActivity.myWebView.getVisibility());
        assertNotSame(first, dialog());

        // Without a tap on OK, entering the full code unlocks, so the field is checked as its text
        // changes.
        type("1234", false);
        assertEquals(View.VISIBLE, MainActivity.myWebView.getVisibility());
    }

    @Test
    public void locksAgainAfterThreeMinutesAway() {
        prefs().edit().putString("passcode", "1234").commit();
        launch();
        type("1234", false);

        controller.pause();
        // 2 * 60 * 1000 = 120000 ms away is under the limit, so the WebView stays visible.
        activity.DeactivateTime -= 2 * 60 * 1000;
        controller.resume();
        idle(0);
        assertEquals(View.VISIBLE, MainActivity.myWebView.getVisibility());

        controller.pause();
        // Moving the time 181000 ms back from the value this pause left gives more than three
        // minutes away, which hides the WebView again.
        activity.DeactivateTime -= 3 * 60 * 1000 + 1000;
        controller.resume();
        idle(0);
        assertEquals(View.INVISIBLE, MainActivity.myWebView.getVisibility());
    }

    @Test
    public void deviceCredentialUnlocksWhereChosen() {
        // Both keyguard flags are set so that the device-credential method counts as available.
        prefs().edit().putString("passcode", "1234").putString("config_securitymethod2", "DeviceLock and Passcode").commit();
        KeyguardManager keyguard = (KeyguardManager) RuntimeEnvironment.getApplication().getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(keyguard).setIsKeyguardSecure(true);
        shadowOf(keyguard).setIsDeviceSecure(true);
        launch();

        // Launch asks for the device credential with startActivityForResult, and RESULT_OK shows
        // the WebView.
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, asked.getAction());
        assertEquals(View.INVISIBLE, MainActivity.myWebView.getVisibility());
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, MainActivity.myWebView.getVisibility());

        controller.pause();
        // Four minutes away asks for the credential again; cancelling it keeps the WebView hidden
        // and falls back to the passcode dialog.
        activity.DeactivateTime -= 4 * 60 * 1000;
        controller.resume();
        idle(0);
        asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(asked, Activity.RESULT_CANCELED, null);
        idle(0);
        assertEquals(View.INVISIBLE, MainActivity.myWebView.getVisibility());
        type("1234", false);
        assertEquals(View.VISIBLE, MainActivity.myWebView.getVisibility());
    }
}
