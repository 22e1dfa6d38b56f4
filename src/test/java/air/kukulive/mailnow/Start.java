package air.kukulive.mailnow;

import androidx.appcompat.app.ActionBar;

import org.junit.Test;

/**
 * Starts MailNow under Robolectric as the launcher does (README: the start command). The WebView
 * shadow loads no page, so this finishes loading.html as the WebView would, then prints the page
 * that MainActivity loads and its tabs. Left out of the test run.
 */
public class Start extends AppTestBase {

    @Test
    public void start() {
        launch();
        System.out.println("Page loaded: " + lastUrl());
        ActionBar ab = activity.getSupportActionBar();
        for (int i = 0; i < ab.getTabCount(); i++) {
            System.out.println("Tab " + (i + 1) + ": " + ab.getTabAt(i).getText());
        }
    }
}
