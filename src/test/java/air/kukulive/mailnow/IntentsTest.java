/*
 * Checks how MainActivity turns incoming intents into pages: mailto launches, ACTION_SEND with
 * text or a file stream, mailnow: scheme links, and notification taps carrying Push extras.
 * Intents that arrive after launch go through controller.newIntent. assertLoaded checks the page
 * name and that the encoded parameter is followed by another one.
 */
package air.kukulive.mailnow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class IntentsTest extends AppTestBase {

    /**
     * Hands the intent to the running activity as a new intent, then runs the load it causes.
     */
    void deliver(Intent intent) {
        controller.newIntent(intent);
        idle(0);
    }

    void assertLoaded(String page, String param) {
        assertTrue(lastUrl(), lastUrl().startsWith("https://m.mailapp.example/" + page + "?"));
        // Requiring '&' after the parameter makes sure the whole value matched, not just a prefix
        // of a longer one.
        assertTrue(lastUrl(), lastUrl().contains(param + "&"));
    }

    @Test
    public void mailtoLaunchOpensTheComposePage() {
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:a@b.example")).setClass(
                RuntimeEnvironment.getApplication(), MainActivity.class));

        // On launch, the whole mailto URI, scheme included, is encoded into mailto_query.
        assertLoaded("smphone.app.new.php", "&mailto_query=mailto%3Aa%40b.example");
    }

    @Test
    public void sendAndSchemeIntentsOpenTheirPages() {
        launch();

        deliver(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_EMAIL, new String[]{"a@b.example"})
                .putExtra(Intent.EXTRA_SUBJECT, "Hi there").putExtra(Intent.EXTRA_TEXT, "Body"));
        // Subject and text are built into a mailto query that is then encoded again, so the space
        // in "Hi there" turns into + and then %2B.
        assertLoaded("smphone.app.new.php", "&mailto_query=a%40b.example%3Fsubject%3DHi%2Bthere%26body%3DBody");

        deliver(new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://files/1")));
        assertLoaded("smphone.app.new.php", "&stream_upload=content%3A%2F%2Ffiles%2F1");

        deliver(new Intent(Intent.ACTION_VIEW, Uri.parse("mailnow://x=1")));
        assertLoaded("smphone.app.index.php", "&x=1");

        // The double quote in the scheme link reaches the page encoded as %22.
        deliver(new Intent(Intent.ACTION_VIEW, Uri.parse("mailnow://x=1&y=a\"b")));
        assertLoaded("smphone.app.index.php", "&x=1&y=a%22b");
    }

    @Test
    public void notificationTapOpensThatMailOrItsLink() {
        launch();

        deliver(new Intent().putExtra("Push", "Push").putExtra("tag", "inbox").putExtra("mailid", "77"));
        assertLoaded("smphone.app.recv.php", "&mailid=77");

        // An openbrowser@@@ tag opens the URL after the separator in another app and leaves the
        // WebView on the earlier mail page.
        deliver(new Intent().putExtra("Push", "Push").putExtra("tag", "openbrowser@@@https://example.org/news")
                .putExtra("mailid", "78"));
        assertEquals("https://example.org/news", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(lastUrl(), lastUrl().contains("&mailid=77&"));
    }
}
