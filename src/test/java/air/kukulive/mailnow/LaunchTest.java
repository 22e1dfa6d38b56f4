/*
 * Checks the first screen after launch: the start URL and its parameters, the JavaScript bridge,
 * the mixed-content policy, the NewMail notification channel and the four action-bar tabs. It also
 * checks that stored preferences choose the start page, UID, passcode flag and skin.
 */
package air.kukulive.mailnow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.webkit.WebSettings;

import androidx.appcompat.app.ActionBar;

import org.junit.Test;

public class LaunchTest extends AppTestBase {

    @Test
    public void launchLoadsTheStartPageWithTheTabs() {
        launch();

        // With no stored UID, the URL has an empty UID, a numeric timestamp t and version 3300.
        assertTrue(lastUrl(), lastUrl().matches(
                "https://m\\.mailapp\\.example/smphone\\.app\\.index\\.php\\?UID=&t=\\d+&version=3300"));
        assertNotNull(webView().getJavascriptInterface("Android"));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, MainActivity.myWebView.getSettings().getMixedContentMode());
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel("NewMail"));
        ActionBar ab = activity.getSupportActionBar();
        assertEquals(4, ab.getTabCount());
        assertEquals("Address", ab.getTabAt(0).getText());
        assertEquals("New", ab.getTabAt(3).getText());
    }

    @Test
    public void storedSettingsChooseTheStartPage() {
        // With UID, skin and last tab stored, launch opens send.php with passcodelock=off and
        // defskin=2.
        prefs().edit().putString("UID", "u9").putString("config_skinid", "2").putString("lasttab", "send").commit();
        launch();
        assertTrue(lastUrl(), lastUrl().matches("https://m\\.mailapp\\.example/smphone\\.app\\.send\\.php"
                + "\\?UID=u9&passcodelock=off&t=\\d+&version=3300&defskin=2"));

        // A second launch in the same test needs the static reset as well; a first-open tab of
        // Inbox then wins over the stored last tab.
        resetStatics();
        prefs().edit().putString("config_firstopentab", "Inbox").commit();
        launch();
        assertTrue(lastUrl(), lastUrl().startsWith("https://m.mailapp.example/smphone.app.recv.php?UID=u9&"));
    }
}
