/*
 * Drives MainActivity's page bridge and WebViewClient and checks what follows: pages loaded,
 * JavaScript handed back to the page, started intents, toasts, dialogs, preferences and
 * broadcasts. Each test launches first. It then acts through flexCall strings of the form
 * action=...;key=value, tab selection, key events or direct WebViewClient calls. Results are read
 * from the shadow WebView's last loaded URL or last evaluated script. The UID tests also wait for
 * background push registration, which PushTest.serverRecorded checks.
 */
package air.kukulive.mailnow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.webkit.WebViewClient;

import androidx.browser.customtabs.CustomTabsIntent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class BridgeTest extends AppTestBase {

    /**
     * Selecting an action-bar tab makes the app load that tab's page; idle(0) lets the load run
     * before lastUrl is read.
     */
    void selectTab(int position) {
        activity.getSupportActionBar().getTabAt(position).select();
        idle(0);
    }

    @Test
    public void backReturnsToThePreviousPage() {
        launch();
        selectTab(1);
        // Tab 1's URL is kept so that later steps can check that going back returns to it.
        String recv = lastUrl();
        selectTab(2);

        // After tab 1 and then tab 2, a hardware Back must load tab 1's URL again.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle(0);
        assertEquals(recv, lastUrl());

        selectTab(2);
        // canGoBack is forced true so the bridge's goback() runs with WebView history present.
        webView().setCanGoBack(true);
        ((MainActivity.WebAppInterface) webView().getJavascriptInterface("Android")).goback();
        idle(0);
        assertEquals(recv, lastUrl());

        // With SaveDataKeep on, Back calls the page's confirmSaveDataKeep('backpage') instead of
        // navigating, so the last loaded URL stays the same.
        flexCall("action=SaveDataKeep;mode=on");
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle(0);
        assertEquals("confirmSaveDataKeep('backpage');", webView().getLastEvaluatedJavascript());
        assertEquals(recv, lastUrl());
    }

    @Test
    public void copyAndShare() {
        launch();

        // clipboardCopy puts the text on the clipboard and shows a toast that starts with "Copied:
        // ".
        flexCall("action=clipboardCopy;text=hello");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("hello", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied: hello", ShadowToast.getTextOfLatestToast());

        // The value arrives URL-encoded (%20 for a space) and is decoded before it goes into the
        // ACTION_SEND extra.
        flexCall("action=shareText;text=good%20news");
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("good news", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void filterIsKeptHandedBackAndCleared() {
        launch();

        // The page gets back a query fragment with all three filter fields, unset ones empty. The
        // next tab's URL ends with just the one filter that was set.
        flexCall("action=updateFilter;filter_name=filter_mailaddr;filter_value=a%40b.example");
        assertEquals("updateFilterComplete('&filter_mailaddr=a%40b.example&filter_mailtype=&filter_mailfilter=');",
                webView().getLastEvaluatedJavascript());
        selectTab(1);
        assertTrue(lastUrl(), lastUrl().endsWith("&filter_mailaddr=a%40b.example"));

        // clearFilter reports an empty fragment, and later tab URLs carry no filter_ parameter.
        flexCall("action=clearFilter");
        assertEquals("updateFilterComplete('');", webView().getLastEvaluatedJavascript());
        selectTab(2);
        assertFalse(lastUrl(), lastUrl().contains("filter_"));
    }

    /**
     * Each call opens a new dialog, so every item click below acts on a dialog of its own.
     */
    AlertDialog newAddressDialog() {
        flexCall("action=newAddress;address=x@y.example");
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void newAddressDialogOffersItsFiveChoices() {
        launch();
        // In order, the items copy the address, compose from it, open the alias list in new_dialog
        // mode, and call viewQRCode. The fifth item leaves the dialog no longer showing.
        assertEquals(5, newAddressDialog().getListView().getCount());

        shadowOf(newAddressDialog()).clickOnItem(0);
        assertEquals("Copied: x@y.example", ShadowToast.getTextOfLatestToast());

        shadowOf(newAddressDialog()).clickOnItem(1);
        idle(0);
        // The address goes into sendmail_from URL-encoded, with @ as %40.
        assertTrue(lastUrl(), lastUrl().startsWith("https://m.mailapp.example/smphone.app.new.php?")
                && lastUrl().contains("&sendmail_from=x%40y.example&"));

        shadowOf(newAddressDialog()).clickOnItem(2);
        idle(0);
        assertTrue(lastUrl(), lastUrl().startsWith("https://m.mailapp.example/smphone.app.aliaslist.php?")
                && lastUrl().contains("&address=x%40y.example&mode=new_dialog&"));

        shadowOf(newAddressDialog()).clickOnItem(3);
        idle(0);
        assertEquals("viewQRCode('x%40y.example');", webView().getLastEvaluatedJavascript());

        AlertDialog dialog = newAddressDialog();
        shadowOf(dialog).clickOnItem(4);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void changeUidReloadsAndSetsUpPushAgain() throws Exception {
        launch();

        // changeUID stores the UID, reloads the index page with it and leaves one entry in
        // arrayList. The push token is fetched and posted off the main thread, hence waitFor.
        flexCall("action=changeUID;new_UID=uid42");

        assertEquals("uid42", prefs().getString("UID", ""));
        assertTrue(lastUrl(), lastUrl().startsWith("https://m.mailapp.example/smphone.app.index.php?UID=uid42&"));
        assertEquals(1, MainActivity.arrayList.size());
        waitFor(() -> !prefs().getString("push_token", "").isEmpty());
        waitFor(() -> PushTest.serverRecorded("Android2", prefs().getString("push_token", "")));
    }

    @Test
    public void newUidLinkStoresTheUidAndSetsUpPush() throws Exception {
        launch();
        WebViewClient client = webView().getWebViewClient();

        // A URL carrying MAIL_NOW_NEW_UID is not overridden, so the WebView still loads it. The
        // UID is taken from its query string; the preference write and push registration finish
        // later.
        assertFalse(client.shouldOverrideUrlLoading(MainActivity.myWebView,
                "https://m.mailapp.example/smphone.app.index.php?MAIL_NOW_NEW_UID=fresh7&x=1"));

        assertEquals("fresh7", MainActivity.UID);
        waitFor(() -> "fresh7".equals(prefs().getString("UID", "")));
        waitFor(() -> PushTest.serverRecorded("Android2", prefs().getString("push_token", "")));
    }

    @Test
    public void setColorRecoloursAndSkinsLaterPages() {
        launch();

        // The colour is six hex digits without '#' and is applied as opaque: FF8800 becomes
        // 0xFFFF8800. The 500 ms idle lets the action bar recolour.
        flexCall("action=setColor;bgcolor=FF8800;skinid=3");
        idle(500);

        assertEquals("FF8800", prefs().getString("config_bgcolor", ""));
        assertEquals("3", prefs().getString("config_skinid", ""));
        Object bar = activity.findViewById(androidx.appcompat.R.id.action_bar_container);
        // The bar container's background is read by reflection from its mBackground field.
        ColorDrawable background = ReflectionHelpers.getField(bar, "mBackground");
        assertEquals(0xFFFF8800, background.getColor());
        selectTab(1);
        assertTrue(lastUrl(), lastUrl().contains("&defskin=3"));

        // A setColor without skinid drops the skin, so later pages carry no defskin parameter.
        flexCall("action=setColor;bgcolor=112233");
        selectTab(2);
        assertTrue(lastUrl(), lastUrl().startsWith("https://m.mailapp.example/smphone.app.send.php?")
                && !lastUrl().contains("&defskin="));
    }

    /**
     * Custom Tabs intents always carry the EXTRA_SESSION key, even with a null value, so its
     * presence marks an in-app tab rather than a plain browser intent.
     */
    static boolean isCustomTab(Intent intent) {
        return intent.hasExtra(CustomTabsIntent.EXTRA_SESSION);
    }

    @Test
    public void linksOpenWhereConfigBrowserSays() {
        launch();
        WebViewClient client = webView().getWebViewClient();

        // With config_browser unset, openBrowser and outside links open in a Custom Tab;
        // openBrowserOutside uses a plain intent.
        flexCall("action=openBrowser;url=https%3A%2F%2Fexample.org%2Fa");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://example.org/a", opened.getDataString());
        assertTrue(isCustomTab(opened));

        assertTrue(client.shouldOverrideUrlLoading(MainActivity.myWebView, "https://example.org/b"));
        assertTrue(isCustomTab(shadowOf(activity).getNextStartedActivity()));

        flexCall("action=openBrowserOutside;url=https%3A%2F%2Fexample.org%2Fc");
        opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://example.org/c", opened.getDataString());
        assertFalse(isCustomTab(opened));

        // commit writes synchronously, so the browser setting is in place before the next call.
        prefs().edit().putString("config_browser", "BrowserApp").commit();
        flexCall("action=openBrowser;url=https%3A%2F%2Fexample.org%2Fd");
        assertFalse(isCustomTab(shadowOf(activity).getNextStartedActivity()));

        // A link to the app's own host stays in the WebView and starts no activity.
        assertFalse(client.shouldOverrideUrlLoading(MainActivity.myWebView, "https://m.mailapp.example/smphone.app.recv.php"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void mailtoLinksOpenTheComposePage() {
        launch();

        // A mailto link becomes the compose page, with the address encoded as mailto_query.
        webView().getWebViewClient().shouldOverrideUrlLoading(MainActivity.myWebView, "mailto:a@b.example");
        idle(0);
        assertTrue(lastUrl(), lastUrl().startsWith("https://m.mailapp.example/smphone.app.new.php?")
                && lastUrl().contains("&mailto_query=a%40b.example&"));

        ((MainActivity.WebAppInterface) webView().getJavascriptInterface("Android"))
                .ActionWinOpen("about:blank_dummy_flexcall_data_c@d.example?subject=Hi");
        idle(0);
        assertTrue(lastUrl(), lastUrl().contains("&mailto_query=c%40d.example%3Fsubject%3DHi&"));
    }

    @Test
    public void unreadCountSetsTheLauncherBadge() {
        // A home activity and a receiver for BADGE_COUNT_UPDATE are registered before launch, so
        // the app finds a launcher to send the badge count to.
        ComponentName home = new ComponentName("com.example.launcher", "com.example.launcher.Home");
        ComponentName badge = new ComponentName("com.example.launcher", "com.example.launcher.Badge");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        IntentFilter homeFilter = new IntentFilter(Intent.ACTION_MAIN);
        homeFilter.addCategory(Intent.CATEGORY_HOME);
        homeFilter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addActivityIfNotPresent(home);
        pm.addIntentFilterForActivity(home, homeFilter);
        pm.addReceiverIfNotPresent(badge);
        pm.addIntentFilterForReceiver(badge, new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));
        launch();

        flexCall("action=updateUnreadCnt;cnt=5");

        // The badge broadcast is picked out from all the app's broadcasts by its action; get()
        // fails the test if none was sent.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction())).findFirst().get();
        assertEquals(5, sent.getIntExtra("badge_count", -1));
        assertEquals("air.kukulive.mailnow", sent.getStringExtra("badge_count_package_name"));
    }
}
