/*
 * Checks, after launch, that choosing a tab loads that tab's page and stores its name under
 * lasttab, that a page start for a tab's URL selects that tab without loading anything, and that
 * the reload and settings menu items reload the index page or start Preferences.
 */
package air.kukulive.mailnow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.appcompat.app.ActionBar;

import org.junit.Test;

public class TabsAndMenuTest extends AppTestBase {

    @Test
    public void tabClickLoadsItsPageAndStoresLastTab() throws Exception {
        launch();
        ActionBar ab = activity.getSupportActionBar();

        ab.getTabAt(1).select();
        idle(0);
        assertTrue(lastUrl(), lastUrl().startsWith("https://m.mailapp.example/smphone.app.recv.php?UID="));
        // The stored tab is polled with waitFor rather than asserted at once, since the preference
        // can be written after the page load.
        waitFor(() -> "recv".equals(prefs().getString("lasttab", "")));

        ab.getTabAt(3).select();
        idle(0);
        assertTrue(lastUrl(), lastUrl().startsWith("https://m.mailapp.example/smphone.app.new.php?"));
        waitFor(() -> "new".equals(prefs().getString("lasttab", "")));
    }

    @Test
    public void pageLoadedByUrlSelectsItsTabWithoutReloading() {
        launch();
        String loaded = lastUrl();

        pageStarted("https://m.mailapp.example/smphone.app.send.php?UID=&t=1");

        assertEquals(2, activity.getSupportActionBar().getSelectedNavigationIndex());
        assertEquals(loaded, lastUrl());
        // The flag is expected to be cleared once the tab has been selected from the URL.
        assertFalse(MainActivity.canselTabSelect);
    }

    @Test
    public void reloadMenuReloadsThePage() throws Exception {
        launch();
        String loaded = lastUrl();
        // A few milliseconds pass before the reload so that its URL, with the t parameter the
        // check below expects, can differ from the first load's.
        Thread.sleep(5);

        MainActivity.menu.performIdentifierAction(R.id.action_menu_reload, 0);
        idle(0);

        assertNotEquals(loaded, lastUrl());
        assertTrue(lastUrl(), lastUrl().startsWith("https://m.mailapp.example/smphone.app.index.php?UID=&t="));
    }

    @Test
    public void settingsMenuOpensPreferences() {
        launch();

        MainActivity.menu.performIdentifierAction(R.id.action_menu_config, 0);

        // The settings item starts an activity, whose intent names Preferences as its component.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Preferences.class.getName(), started.getComponent().getClassName());
    }
}
