package air.kukulive.mailnow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;

import androidx.appcompat.app.ActionBar;

import org.junit.Test;

public class LaunchTest extends AppTestBase {

    @Test
    public void launchLoadsTheStartPageWithTheTabs() {
        launch();

        assertTrue(lastUrl(), lastUrl().matches(
                "https://m\\.mailapp\\.example/smphone\\.app\\.index\\.php\\?UID=&t=\\d+&version=3300"));
        assertNotNull(webView().getJavascriptInterface("Android"));
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel("NewMail"));
        ActionBar ab = activity.getSupportActionBar();
        assertEquals(4, ab.getTabCount());
        assertEquals("Address", ab.getTabAt(0).getText());
        assertEquals("New", ab.getTabAt(3).getText());
    }
}
