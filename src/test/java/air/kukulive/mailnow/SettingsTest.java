/*
 * Checks the Preferences screen opened from MainActivity's menu: summaries for defaults and after
 * changes, and entries that close Settings so MainActivity opens a page or runs page script on
 * resume. It also covers entries that open help, status, rules or the system notification
 * settings. openSettings builds Preferences from the intent the menu started and finds its
 * PreferenceFragment in android.R.id.content.
 */
package air.kukulive.mailnow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingsTest extends AppTestBase {

    Preferences settings;
    PreferenceFragment fragment;

    /** Menu > Settings, as the user opens it from MainActivity. */
    void openSettings() {
        // Uses the static MainActivity.menu, so launch must run first; the settings intent is
        // taken from the activity's started intents.
        MainActivity.menu.performIdentifierAction(R.id.action_menu_config, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        settings = Robolectric.buildActivity(Preferences.class, intent).setup().get();
        fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    Preference pref(String key) {
        return fragment.findPreference(key);
    }

    void click(String key) {
        // performClick takes the preference screen, as a real tap on the list passes it.
        pref(key).performClick(fragment.getPreferenceScreen());
    }

    /** Picks a list value, as the list dialog hands it to the change listener. */
    void choose(String key, String value) {
        // Calls the change listener directly, so only its handling, including the summary update,
        // runs here.
        pref(key).getOnPreferenceChangeListener().onPreferenceChange(pref(key), value);
    }

    /** Closes Preferences and brings MainActivity back, as the Back stack does. */
    void returnToMain() {
        // Page entries must finish Settings; pause and resume then replay the return to
        // MainActivity.
        assertTrue(settings.isFinishing());
        controller.pause().resume();
        idle(0);
    }

    @Test
    public void summariesShowAndFollowChanges() {
        launch();
        openSettings();

        assertEquals("OFF", pref("pref_configpasscodelock").getSummary());
        // The summary shows both version name and code: 3.3.0 and 3300, the same code as
        // version=3300 in page URLs.
        assertEquals("Version: 3.3.0 (3300)", pref("pref_versioninfo").getSummary());
        assertEquals("Default tab", pref("config_firstopentab").getSummary());
        assertEquals("In-app browser", pref("config_browser").getSummary());
        assertEquals("Only passcode", pref("config_securitymethod2").getSummary());

        // Stored values are internal names while summaries show labels, so BrowserApp appears as
        // "Browser app".
        choose("config_firstopentab", "Inbox");
        choose("config_browser", "BrowserApp");
        choose("config_securitymethod2", "DeviceLock and Passcode");

        assertEquals("Inbox", pref("config_firstopentab").getSummary());
        assertEquals("Browser app", pref("config_browser").getSummary());
        assertEquals("Device lock and passcode", pref("config_securitymethod2").getSummary());
    }

    @Test
    public void pageEntryClosesSettingsAndMainOpensThatPage() {
        launch();
        openSettings();
        click("pref_addrsort");
        returnToMain();
        assertTrue(lastUrl(), lastUrl().startsWith("https://m.mailapp.example/smphone.app.addrsort.php?UID="));

        openSettings();
        click("pref_detailconf");
        returnToMain();
        assertTrue(lastUrl(), lastUrl().startsWith("https://m.mailapp.example/smphone.app.config.php?"));
        // The detail entry opens the config page with pagemode_detail=1 added.
        assertTrue(lastUrl(), lastUrl().contains("&pagemode_detail=1&"));

        openSettings();
        click("pref_saveaccounts");
        returnToMain();
        // The accounts entry runs the page's viewAcccountList() instead of loading a page.
        assertEquals("viewAcccountList();", webView().getLastEvaluatedJavascript());
    }

    @Test
    public void helpStatusRulesAndNotificationSettingsOpen() {
        launch();
        openSettings();

        click("pref_helpandsupport");
        // Help, status and rules links are started from Settings itself, with these URLs as their
        // data.
        assertEquals("https://m.mailhost.example/smphone.app.help.php", shadowOf(settings).getNextStartedActivity().getDataString());
        click("pref_systemstatus");
        assertEquals("https://status.statushost.example/?site=MailNow", shadowOf(settings).getNextStartedActivity().getDataString());
        click("pref_rule");
        assertEquals("https://m.mailhost.example/smphone.app.rule.php", shadowOf(settings).getNextStartedActivity().getDataString());
        // The notification entry opens the system's per-app notification settings for this
        // package.
        click("pref_configpushalert_androido");
        Intent notificationSettings = shadowOf(settings).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notificationSettings.getAction());
        assertEquals("air.kukulive.mailnow", notificationSettings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }
}
