/*
 * Drives MainActivity's WebView client through failures: host lookup errors, a load that doesn't
 * finish, and a crashed renderer. The first error loads offline.html and then the same page again.
 * The second shows offline.html and a dialog with the status server's answer, which each case sets
 * in status.txt. A timeout counts as an error, but not after the activity is destroyed.
 */
package air.kukulive.mailnow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class WebViewFailureTest extends AppTestBase {

    static final String OFFLINE = "file:///android_asset/offline.html";

    /**
     * Reports a failed name lookup for the current URL, as the WebView does when the host can't be
     * resolved.
     */
    void hostLookupError() {
        webView().getWebViewClient().onReceivedError(MainActivity.myWebView, WebViewClient.ERROR_HOST_LOOKUP,
                "net::ERR_NAME_NOT_RESOLVED", lastUrl());
    }

    /**
     * Returns an empty string when there is no dialog or it isn't showing, so waitFor can poll
     * until the expected text appears.
     */
    static String dialogMessage() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? ""
                : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void errorsShowOfflineRetryOnceThenAskTheStatusServer() throws Exception {
        launch();
        String page = lastUrl();
        String[][] cases = {
            {"maintenance", "The mail service is under maintenance."},
            {"error", "The mail service has a fault."},
            {"ok", "The mail service is running: check your network."},
        };
        // status.txt sits in the folder the stub server reads, so writing it sets the server's
        // answer.
        Path status = Files.createDirectories(Paths.get(System.getProperty("stub.server.dir"))).resolve("status.txt");
        for (String[] c : cases) {
            Files.writeString(status, c[0]);

            hostLookupError();
            assertEquals(OFFLINE, lastUrl());
            idle(0);
            assertEquals(page, lastUrl());

            // A second error in a row asks the status server; its answer comes later, so the
            // dialog text is awaited.
            hostLookupError();
            waitFor(() -> c[1].equals(dialogMessage()));
            assertEquals(OFFLINE, lastUrl());

            ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            // The negative button loads the index page anew, and that URL becomes the page for the
            // next case.
            idle(0);
            assertTrue(lastUrl(), lastUrl().startsWith("https://m.mailapp.example/smphone.app.index.php?"));
            page = lastUrl();
        }
    }

    @Test
    public void loadTimeoutCountsAsAnErrorAndRetryPageReloads() {
        launch();
        String page = lastUrl();

        // At 59 s after the page start no error is counted and by 61 s one is, and the URL is
        // still the page's.
        pageStarted(page);
        idle(59000);
        assertEquals(Integer.valueOf(0), MainActivity.networkerror_count);
        idle(2000);
        assertEquals(Integer.valueOf(1), MainActivity.networkerror_count);
        assertEquals(page, lastUrl());

        // retryPage, reached from JavaScript as Android.retryPage on the offline page, loads the
        // failed page again.
        MainActivity.myWebView.loadUrl(OFFLINE);
        ((MainActivity.WebAppInterface) webView().getJavascriptInterface("Android")).retryPage();
        idle(0);
        assertEquals(page, lastUrl());

        // Once the activity is destroyed, a page start followed by 61 s leaves the URL unchanged.
        controller.pause().stop().destroy();
        pageStarted(page);
        idle(61000);
        assertEquals(page, lastUrl());
    }

    @Test
    public void crashedWebViewIsReplacedAndSetUpAgain() {
        launch();
        WebView old = MainActivity.myWebView;

        // Returning true here keeps the app process alive after the renderer crash; on false the
        // system ends it.
        boolean handled = webView().getWebViewClient().onRenderProcessGone(old, new RenderProcessGoneDetail() {
            @Override
            public boolean didCrash() {
                return true;
            }

            @Override
            public int rendererPriorityAtExit() {
                return 0;
            }
        });

        assertTrue(handled);
        // The crashed WebView is destroyed and a new one is attached with the Android interface
        // and loading.html.
        assertTrue(shadowOf(old).wasDestroyCalled());
        assertNotSame(old, MainActivity.myWebView);
        assertTrue(MainActivity.myWebView.isAttachedToWindow());
        assertTrue(webView().getJavascriptInterface("Android") instanceof MainActivity.WebAppInterface);
        assertEquals("file:///android_asset/loading.html", lastUrl());
    }
}
