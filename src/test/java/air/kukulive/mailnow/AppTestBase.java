/*
 * Shared harness for the app tests: a @Before reset of MainActivity's static state, and launch
 * helpers that build the activity through Robolectric and finish the start page. Other helpers
 * drive the WebView's client callbacks and JavaScript bridge by hand. Each helper that triggers
 * work calls idle, so tasks posted to the main looper run before a test asserts. Tests must call
 * launch first, because controller, activity and MainActivity.myWebView are set only then; waitFor
 * covers results produced on background threads.
 */
package air.kukulive.mailnow;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;



import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

/** Starts MainActivity as the launcher does, and plays the page's part where a test needs it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Set by launch; tests use it for lifecycle steps such as pause, resume, newIntent and
     * configurationChange.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void resetStatics() {
        // The app keeps its state in static fields, which outlive one test in Robolectric's sandbox.
        MainActivity.WebView_firstload = false;
        MainActivity.WebView_inited = false;
        // Default and last page both go back to smphone.app.index.php, so URL checks in every test
        // start from the same page.
        MainActivity.WebView_defaultPage = "smphone.app.index.php";
        MainActivity.WebView_defaultParam = "";
        MainActivity.last_page = "smphone.app.index.php";
        MainActivity.UID = "";
        MainActivity.filterData = new HashMap<String, String>();
        MainActivity.canselTabSelect = false;
        MainActivity.SaveDataKeep_Status = false;
        MainActivity.config_skinid = "";
        MainActivity.networkerror_init = false;
        MainActivity.networkerror_count = 0;
        // Emptied so that tests counting its entries, such as the UID change in BridgeTest, see
        // only what they caused.
        MainActivity.arrayList.clear();
        MainActivity.webview_lasturl = "";
        // Set by name through reflection, so a renamed field fails here at run time rather than at
        // compile time.
        ReflectionHelpers.setStaticField(MainActivity.class, "invoke_mailto_open", "");
    }

    /**
     * The same default preference store that tests seed before launch and read afterwards.
     */
    SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Launches MainActivity with this intent and lets the WebView finish loading.html. */
    MainActivity launch(Intent intent) {
        // setup() runs create, start, postCreate, resume and visible, so the activity is resumed
        // when it returns.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // 600 ms of looper time lets delayed startup tasks run; onPageFinished is then fired by
        // hand because Robolectric's WebView never loads pages itself.
        idle(600);
        pageFinished("file:///android_asset/loading.html");
        return activity;
    }

    MainActivity launch() {
        // Mirrors a home-screen tap: MAIN action, LAUNCHER category and an explicit component.
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("air.kukulive.mailnow", MainActivity.class.getName()));
    }

    /**
     * Shadow of the static MainActivity.myWebView, which exists only after launch.
     */
    ShadowWebView webView() {
        return shadowOf(MainActivity.myWebView);
    }

    String lastUrl() {
        return webView().getLastLoadedUrl();
    }

    /**
     * Calls the installed WebViewClient directly, with a null favicon, then runs the tasks that
     * the callback posted.
     */
    void pageStarted(String url) {
        webView().getWebViewClient().onPageStarted(MainActivity.myWebView, url, null);
        idle(0);
    }

    void pageFinished(String url) {
        webView().getWebViewClient().onPageFinished(MainActivity.myWebView, url);
        idle(0);
    }

    /** Calls the bridge as the page does: Android.FlexCall("action=...;key=value"). */
    void flexCall(String content) {
        ((MainActivity.WebAppInterface) webView().getJavascriptInterface("Android")).FlexCall(content);
        idle(0);
    }

    /**
     * Advances the paused main looper by the given time and runs every task that falls due;
     * idle(0) runs only tasks that are already due.
     */
    void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits up to 10 s for work on other threads (preference writes, the stand-in server). */
    void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds of 50 ms make up the limit, and each round also drains the main looper,
        // because background threads may post their results to it. For example, a condition that
        // becomes true after 1.2 s ends the loop at about round 24.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle(0);
        }
        // The check after the loop lets a condition that turns true during the last round still
        // pass.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not met in time");
        }
    }
}
