/*
 * Turns incoming push messages into mail notifications, keeps the launcher badge in step, and
 * stores refreshed push tokens. onMessageReceived loads the default SharedPreferences into the
 * static sharedPref and reads the msg, tag, mailid, count and UID keys from the data payload. It
 * drops the message when a payload UID and the stored UID are both present and differ. A tag of
 * mailnow_clearall cancels notifications and sets the badge; any other tag goes to
 * generateNotification, which reads sharedPref for heads-up, vibration, sound and light options
 * and so depends on onMessageReceived having assigned that field first. onNewToken saves the new
 * token and raises a flag so it is sent later.
 */
package air.kukulive.mailnow;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import me.leolin.shortcutbadger.ShortcutBadger;

import unnamed.mariodev_2;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Cancelled together with ID 1 and the mail's own ID when a clear-all message carries a
     * mailid; posted notifications use the mailid as their ID instead.
     */
    private static final int NOTIFICATION_ID = 0;
    /**
     * Static and reassigned on every message and token callback; generateNotification reads it
     * without loading it, so it may only run after onMessageReceived has set it.
     */
    static SharedPreferences sharedPref;
    String tokenID_old = "";
    String tokenID = "";
    Integer nossl_check = 0;

    // Notification
    void generateNotification(String text, String tab, String count, String mailid) {
        // インテントを作成する。
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // NEW_TASK is required because a service context starts the activity; SINGLE_TOP hands the
        // extras to a MainActivity already on top through onNewIntent instead of stacking a second
        // copy.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.putExtra("Push", "Push");
        // Concatenating onto "" makes each extra a String, so a null argument is stored as the
        // text null rather than as a missing extra.
        notificationIntent.putExtra("tag", "" + tab);
        notificationIntent.putExtra("mailid", "" + mailid);
        // The request code is the mailid, as is the notification ID below, so each mail's
        // notification keeps its own PendingIntent and a tap delivers that mail's tag and mailid.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, Integer.parseInt(mailid),
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Pushnotification
        // 通知の作成
        String CHANNEL_ID = "NewMail";
        // On API 26 and above the NewMail channel's own settings, rather than the priority and
        // legacy fields set below, govern sound, vibration and heads-up behaviour.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        builder.setTicker("" + getResources().getString(R.string.gcm_getmail));
        builder.setContentTitle("" + getResources().getString(R.string.app_name));

        Boolean pushconfig_headup = false;
        // Heads-up is opt-in: if the key was never saved, the default false leaves the builder's
        // normal priority.
        pushconfig_headup = sharedPref.getBoolean("pushconfig_headup", false);
        if (pushconfig_headup) {
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        }

        builder.setContentText(text);
        builder.setContentInfo("info");
        builder.setWhen(System.currentTimeMillis());

        builder.setContentIntent(pendingIntent);

        // 8.0以上でアイコンバッヂ数を設定
        if (Build.VERSION.SDK_INT >= 26) {
            // Each notification adds 1 to the launcher badge on API 26 and above; the payload's
            // explicit count is applied separately through ShortcutBadger.
            builder.setNumber(1);
        }

        // ShortcutBadger
        try {
            // An empty count skips the badge update; a non-numeric count such as "3a" makes
            // parseInt throw, the catch skips the badge, and the notification is still posted.
            if (!count.isEmpty()) {
                ShortcutBadger.applyCount(this, Integer.parseInt(count));
            }
        } catch (Exception error) {
            mariodev_2.a();
        }

        // Lollipop and later get the dedicated small icon plus an accent colour and the launcher
        // icon as large icon; earlier versions show the launcher icon as the small icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.drawable.ic_push);
            builder.setCategory(Notification.CATEGORY_EMAIL);
            try {
                builder.setColor(0xFFFFD01F);
                android.graphics.Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
                builder.setLargeIcon(icon);
            } catch (Exception error) {
                mariodev_2.a();
            }
        } else {
            builder.setSmallIcon(R.drawable.ic_launcher);
        }

        builder.setAutoCancel(true); // clickで通知バーを消す

        Notification notification = builder.build();

        // 通知サービスを取得
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Assigning rather than OR-ing leaves only FLAG_AUTO_CANCEL set; FLAG_SHOW_LIGHTS must be
        // ORed in after this line or it would be wiped.
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        // 通知(Config対応)
        Boolean pushconfig_vive = true;
        Boolean pushconfig_sound = true;
        Boolean pushconfig_light = true;
        String pushconfig_sound_file = "default";
        String pushconfig_vive_pattern = "default";

        // Every alert option defaults to on, and both styles to "default", when the user has never
        // saved them.
        pushconfig_vive = sharedPref.getBoolean("pushconfig_vive", true);
        pushconfig_sound = sharedPref.getBoolean("pushconfig_sound", true);
        pushconfig_light = sharedPref.getBoolean("pushconfig_light", true);
        pushconfig_sound_file = sharedPref.getString("pushconfig_sound_file", "default");
        pushconfig_vive_pattern = sharedPref.getString("pushconfig_vive_pattern", "default");

        String log = "GCM Config: vive=" + pushconfig_vive + ", sound=" + pushconfig_sound + ", sound=" + pushconfig_light;
        mariodev_2.a();

        // バイブ
        if (pushconfig_vive) {

            // バイブパターンを設定
            if (pushconfig_vive_pattern.equals("type1")) {
                // Patterns alternate off and on durations in milliseconds, starting with a 0 ms
                // delay; for example, type2 buzzes 500 ms, pauses 300 ms and buzzes 500 ms. Any
                // other value, including "default", falls back to DEFAULT_VIBRATE.
                notification.vibrate = new long[]{0, 500};
            } else if (pushconfig_vive_pattern.equals("type2")) {
                notification.vibrate = new long[]{0, 500, 300, 500};
            } else if (pushconfig_vive_pattern.equals("type3")) {
                notification.vibrate = new long[]{0, 1000};
            } else if (pushconfig_vive_pattern.equals("type4")) {
                notification.vibrate = new long[]{0, 1000, 300, 1000};
            } else if (pushconfig_vive_pattern.equals("type5")) {
                notification.vibrate = new long[]{0, 300, 100, 300};
            } else if (pushconfig_vive_pattern.equals("type6")) {
                notification.vibrate = new long[]{0, 300, 100, 300, 100, 300, 100, 300};
            } else if (pushconfig_vive_pattern.equals("type7")) {
                notification.vibrate = new long[]{0, 3000};
            } else {
                notification.defaults |= Notification.DEFAULT_VIBRATE;
            }
        }

        // サウンド
        if (pushconfig_sound) {

            // サウンドを設定
            if (pushconfig_sound_file.equals("kukusama1")) {
                notification.sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.kukusama1);
            } else if (pushconfig_sound_file.equals("cat1")) {
                notification.sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.cat1);
            } else if (pushconfig_sound_file.equals("cat2")) {
                notification.sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.cat2);
            } else if (pushconfig_sound_file.equals("cat3")) {
                notification.sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.cat3);
            } else if (pushconfig_sound_file.equals("se1")) {
                notification.sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.se1);
            } else if (pushconfig_sound_file.equals("ringtone")) {
                notification.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            } else if (pushconfig_sound_file.equals("alerm")) {
                notification.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            } else {
                // defalt
                notification.defaults |= Notification.DEFAULT_SOUND;
            }
        }

        // ライト
        if (pushconfig_light) {
            notification.ledARGB = 0xFFFFFF00; // Light color:Yellow
            notification.ledOnMS = 200;
            notification.ledOffMS = 200;
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            // Removing DEFAULT_LIGHTS stops the system default from overriding the custom colour
            // and the 200 ms on, 200 ms off blink.
            notification.defaults &= ~Notification.DEFAULT_LIGHTS;
        }

        // 通知 (通知IDはmailid)
        notificationManager.notify(Integer.parseInt(mailid), notification);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // 保存データの取得
        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        // 受信データ
        try {
            String log = "getData(): " + remoteMessage.getData();
            mariodev_2.a();
        } catch (Exception error) {
            String log = "GCM onMessageReceived() remoteMessage.getData(): Error: " + error;
            mariodev_2.a();
        }

        // Get push data
        CharSequence msg = "";
        // Each payload read sits in its own try, so a failure in one leaves only that variable at
        // its initial value; getData().get returns null for an absent key instead of throwing.
        try {
            msg = remoteMessage.getData().get("msg");
            String log = "GCM onMessage: msg = " + msg;
            mariodev_2.a();
        } catch (Exception error) {
            String log = "GCM onMessage(): msg: Error: " + error;
            mariodev_2.a();
        }

        // With no "tag" key, tag is null, and the message is posted as a normal notification.
        CharSequence tag = "";
        try {
            tag = remoteMessage.getData().get("tag");
            String log = "GCM onMessage: tag = " + tag;
            mariodev_2.a();
        } catch (Exception error) {
            String log = "GCM onMessage(): tag: Error: " + error;
            mariodev_2.a();
        }

        // A null mailid stays null here and makes the normal path throw on toString, so a payload
        // without mailid posts no notification.
        CharSequence mailid = "";
        try {
            mailid = remoteMessage.getData().get("mailid");
            String log = "GCM onMessage: mailid = " + mailid;
            mariodev_2.a();
        } catch (Exception error) {
            String log = "GCM onMessage(): mailid: Error: " + error;
            mariodev_2.a();
        }

        CharSequence count = "";
        try {
            count = remoteMessage.getData().get("count");
            String log = "GCM onMessage: count = " + count;
            mariodev_2.a();
        } catch (Exception error) {
            String log = "GCM onMessage(): count: Error: " + error;
            mariodev_2.a();
        }

        try {
            CharSequence get_UID = remoteMessage.getData().get("UID");
            String log = "GCM onMessage: UID = " + get_UID;
            mariodev_2.a();

            // With no UID key, get_UID is null, toString throws, and the catch lets the message
            // through unchecked; the filter applies only when both UIDs are non-empty.
            boolean checkUID = true;
            sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            String UID_sp = sharedPref.getString("UID", "");

            // データが有る場合のみチェック
            if (!get_UID.toString().isEmpty() && !UID_sp.isEmpty()) {
                // Example: payload UID 42 against stored UID 17 returns here, without notifying or
                // touching the badge.
                checkUID = get_UID.toString().equals(UID_sp);
                if (checkUID == false) {
                    // UIDが異なる場合はErrorで処理しない
                    String ret = "GCM onMessage(): checkUID: NG (GCM: " + get_UID.toString() + ", UID: " + UID_sp + ")";
                    mariodev_2.a();
                    return;
                } else {
                    mariodev_2.a();
                }
            }
        } catch (Exception error) {
            String log = "GCM onMessage(): UID: Error: " + error;
            mariodev_2.a();
        }

        // Generate
        try {
            // Clear redirect
            if ("mailnow_clearall".equals(tag)) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                // With a mailid, IDs 0 and 1 are cancelled before the mail's own ID. A non-numeric
                // mailid therefore still clears those two before parseInt throws, and the outer
                // catch skips the badge update. Without a mailid, every notification of the app is
                // cancelled.
                if (mailid != null && !mailid.toString().isEmpty()) {
                    // 通知ID 0と1を消す
                    notificationManager.cancel(NOTIFICATION_ID);
                    notificationManager.cancel(1);
                    // mailidを使って個別に通知を消す
                    notificationManager.cancel(Integer.parseInt(mailid.toString()));
                } else {
                    // 全ての通知を消す
                    notificationManager.cancelAll();
                }

                // ShortcutBadger
                if (count != null && !count.toString().isEmpty()) {
                    // The badge is set only when count is present; for example, count "2" sets it
                    // to 2 even though notifications were just removed.
                    ShortcutBadger.applyCount(this, Integer.parseInt(count.toString()));
                }
            } else {
                // Normal redirect create Notification
                generateNotification(msg.toString(), tag == null ? "" : tag.toString(), count == null ? "" : count.toString(), mailid.toString());
            }
        } catch (Exception error) {
            // Any failure in either path ends up here and the message is dropped; a non-numeric
            // mailid in generateNotification is one example.
            String log = "GCM onMessage() Error: 2: " + error;
            mariodev_2.a();
        }
    }

    // 新しいTokenが発行されたら呼ばれます。
    @Override
    public void onNewToken(String tokenID) {

        // 保存して次回Serverに送信する
        String log = "onNewToken(): " + tokenID;
        mariodev_2.a();

        // 保存データの取得
        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // The token is only stored here; flag_next_tokensend "1" marks it for a later send, and
        // commit writes synchronously, so both values are saved before the callback returns.
        SharedPreferences.Editor resetValue = sharedPref.edit();
        resetValue.putString("push_token", tokenID);

        resetValue.putString("flag_next_tokensend", "1");
        resetValue.commit();
    }
}
