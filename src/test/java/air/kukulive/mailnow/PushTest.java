/*
 * Checks push setup and incoming push messages. Registration tests launch, send loadSuccess and
 * wait for a token in push_token. They then scan the file the push server writes under the
 * stub.server.dir system property for a post with the right platform, token, current UID and a
 * language. The other tests start MyFirebaseMessagingService or broadcast the ADM receive action,
 * then inspect which notifications were posted, cancelled or skipped.
 */
package air.kukulive.mailnow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class PushTest extends AppTestBase {

    /** The registToken posts that the stand-in push server recorded, each as its form fields. */
    static boolean serverRecorded(String platform, String token) {
        // Each line holds one form-encoded post; the file appears only with the first post, so a
        // missing file means nothing has been recorded yet.
        Path posts = Paths.get(System.getProperty("stub.server.dir"), "push_posts.txt");
        if (!Files.exists(posts)) {
            return false;
        }
        try {
            for (String line : Files.readAllLines(posts)) {
                Map<String, String> form = new HashMap<String, String>();
                for (String field : line.split("&")) {
                    String[] pair = field.split("=", 2);
                    // Splitting with a limit of 2 keeps any '=' inside the value; values are
                    // decoded as UTF-8 before they are compared.
                    form.put(pair[0], URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
                }
                // The UID is compared with MainActivity.UID at the time of the call, so a post
                // made before a UID change does not match.
                if (platform.equals(form.get("platform")) && token.equals(form.get("token"))
                        && MainActivity.UID.equals(form.get("UID")) && !form.get("lang").isEmpty()) {
                    return true;
                }
            }
            return false;
        } catch (IOException e) {
            // A read error fails the test instead of counting as "not recorded".
            throw new AssertionError(e);
        }
    }

    @Test
    public void firstLoadSuccessRegistersTheFirebaseToken() throws Exception {
        launch();

        // loadSuccess on the first load starts the token fetch and registration.
        flexCall("action=loadSuccess");

        waitFor(() -> !prefs().getString("push_token", "").isEmpty());
        String token = prefs().getString("push_token", "");
        waitFor(() -> serverRecorded("Android2", token));
    }

    @Test
    public void kindleRegistersWithAdm() throws Exception {
        // An Amazon maker with a KF model sends the app down the ADM path, which registers as
        // Kindle. The extra 4000 ms of looper time lets its delayed step run.
        ShadowBuild.setManufacturer("Amazon");
        ShadowBuild.setModel("KFTHWI");
        launch();

        flexCall("action=loadSuccess");

        waitFor(() -> !prefs().getString("push_token", "").isEmpty());
        String token = prefs().getString("push_token", "");
        idle(4000);
        waitFor(() -> serverRecorded("Kindle", token));
    }

    @Test
    public void pushIsSetUpAgainWhenFlaggedOrAfterAnHourAway() throws Exception {
        launch();
        // With WebView_firstload already true, loadSuccess alone does not register; the 300 ms
        // sleep gives a background fetch time to show up if one had started.
        MainActivity.WebView_firstload = true;

        flexCall("action=loadSuccess");
        Thread.sleep(300);
        idle(0);
        assertEquals("", prefs().getString("push_token", ""));

        // flag_next_tokensend set to "1" forces registration on the next loadSuccess.
        prefs().edit().putString("flag_next_tokensend", "1").commit();
        flexCall("action=loadSuccess");
        waitFor(() -> !prefs().getString("push_token", "").isEmpty());

        prefs().edit().putString("push_token", "").commit();
        controller.pause();
        // 61 minutes away, more than an hour, makes resume register again.
        activity.DeactivateTime -= 61 * 60 * 1000;
        controller.resume();
        waitFor(() -> !prefs().getString("push_token", "").isEmpty());
    }

    @Test
    public void newTokenIsStoredForTheNextSend() {
        Intent intent = new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "token-2");

        // ACTION_NEW_TOKEN with a token extra stores the token and flags it for the next send.
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);

        assertEquals("token-2", prefs().getString("push_token", ""));
        assertEquals("1", prefs().getString("flag_next_tokensend", ""));
    }

    /**
     * Builds a Firebase message intent with msg, tag, mailid, count and UID extras and runs it
     * through the service at once.
     */
    static void firebaseMessage(String uid, String tag, String mailid) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("msg", "Hello")
                .putExtra("tag", tag).putExtra("mailid", mailid).putExtra("count", "3").putExtra("UID", uid);
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void firebaseMessagePostsClearsAndChecksUid() {
        // Sound cat1 and vibration type2 are chosen; the notification then uses raw resource cat1
        // and the pattern 0, 500, 300, 500 ms.
        prefs().edit().putString("UID", "u1").putString("pushconfig_sound_file", "cat1")
                .putString("pushconfig_vive_pattern", "type2").commit();

        firebaseMessage("u1", "inbox", "42");
        // The notification id is the mailid, 42 here.
        Notification posted = shadowOf(notifications()).getNotification(42);
        assertNotNull(posted);
        assertEquals("NewMail", posted.getChannelId());
        assertEquals(Uri.parse("android.resource://air.kukulive.mailnow/" + R.raw.cat1), posted.sound);
        assertArrayEquals(new long[]{0, 500, 300, 500}, posted.vibrate);

        // Without tag and count, a message still posts under its mailid, 44, and mail 42's tap
        // intent keeps its own mailid.
        Intent noTagNoCount = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("msg", "Hi")
                .putExtra("mailid", "44").putExtra("UID", "u1");
        Robolectric.buildService(MyFirebaseMessagingService.class, noTagNoCount).create().startCommand(0, 1);
        assertNotNull(shadowOf(notifications()).getNotification(44));
        assertEquals("42", shadowOf(posted.contentIntent).getSavedIntent().getStringExtra("mailid"));

        // A message for a UID other than the stored one posts nothing.
        firebaseMessage("someone-else", "inbox", "43");
        assertNull(shadowOf(notifications()).getNotification(43));

        // The mailnow_clearall tag removes mail 42's notification.
        firebaseMessage("u1", "mailnow_clearall", "42");
        assertNull(shadowOf(notifications()).getNotification(42));
    }

    @Test
    public void admMessagePostsNotificationOne() {
        Intent intent = new Intent("com.amazon.device.messaging.intent.RECEIVE")
                .setPackage("air.kukulive.mailnow").putExtra("msg", "Hello").putExtra("tag", "inbox").putExtra("mailid", "7");

        // ADM messages arrive as broadcasts to the app's package and post under id 1, here with
        // mailid 7.
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        idle(0);

        Notification posted = shadowOf(notifications()).getNotification(1);
        assertNotNull(posted);
        assertEquals("NewMail", posted.getChannelId());

        // Cancelling everything first shows that a message carrying only msg still posts id 1.
        notifications().cancelAll();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.amazon.device.messaging.intent.RECEIVE")
                .setPackage("air.kukulive.mailnow").putExtra("msg", "Hi"));
        idle(0);
        assertNotNull(shadowOf(notifications()).getNotification(1));
    }
}
