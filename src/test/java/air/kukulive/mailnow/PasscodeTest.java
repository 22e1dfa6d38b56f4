package air.kukulive.mailnow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class PasscodeTest extends AppTestBase {

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Types into the latest dialog's field and, where asked, taps OK. */
    void type(String text, boolean ok) {
        AlertDialog dialog = dialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        if (ok) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        idle(0);
    }

    void chooseFromSettings() {
        prefs().edit().putString("pref_next", "pref_configpasscodelock").commit();
        controller.pause().resume();
        idle(0);
    }

    @Test
    public void setChangeAndClearThePasscode() {
        launch();

        chooseFromSettings();
        type("1234", true);
        assertEquals("1234", prefs().getString("passcode", ""));
        assertEquals("Passcode changed", ShadowToast.getTextOfLatestToast());

        chooseFromSettings();
        type("9999", true);
        assertEquals("Wrong passcode", ShadowToast.getTextOfLatestToast());
        assertEquals("1234", prefs().getString("passcode", ""));

        chooseFromSettings();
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
        type("12", true);
        assertEquals(View.INVISIBLE, MainActivity.myWebView.getVisibility());
        assertNotSame(first, dialog());

        type("1234", false);
        assertEquals(View.VISIBLE, MainActivity.myWebView.getVisibility());
    }

    @Test
    public void locksAgainAfterThreeMinutesAway() {
        prefs().edit().putString("passcode", "1234").commit();
        launch();
        type("1234", false);

        controller.pause();
        activity.DeactivateTime -= 2 * 60 * 1000;
        controller.resume();
        idle(0);
        assertEquals(View.VISIBLE, MainActivity.myWebView.getVisibility());

        controller.pause();
        activity.DeactivateTime -= 3 * 60 * 1000 + 1000;
        controller.resume();
        idle(0);
        assertEquals(View.INVISIBLE, MainActivity.myWebView.getVisibility());
    }
}
