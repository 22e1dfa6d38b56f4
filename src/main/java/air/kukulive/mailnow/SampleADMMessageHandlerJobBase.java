/*
 * Handles Amazon Device Messaging callbacks as a job-based handler, which receives a Context with
 * each call instead of being a service itself. Registration stores the ID under "push_token" in
 * the default shared preferences. A message tagged "mailnow_clearall" cancels notification IDs 0
 * and 1; any other message goes to generateNotification. That method posts notification ID 1 with
 * the "NewMail" channel ID, a tap intent to MainActivity, and the vibration, sound and light
 * options from the "pushconfig_*" preferences. The static MainActivity.sharedPref field is
 * reassigned on registration and on each posted notification.
 */
package air.kukulive.mailnow;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.amazon.device.messaging.ADMMessageHandlerJobBase;

import unnamed.mariodev_2;

/**
 * ADM の service と receiver は ADMMessageReceiver で定義し、<br>
 * ADMMessageHandlerJobBase を継承したジョブをデリゲータとして利用できます。
 *
 */
public class SampleADMMessageHandlerJobBase extends ADMMessageHandlerJobBase
{
	
    /**
     * サービスマネージャがデバイスへのレジストレーションを成功させた際に呼び出されるコールバックメソッドです。<br>
     * レジストレーション ID を push_token として保存します。
     * @param context コンテキスト情報
     * @param newRegistrationId レジストレーション ID     
     * context is application context of ADMMessageHandler.
     */
	@Override
	protected void onRegistered(Context context, final String newRegistrationId) {
		String log = "SampleADMMessageHandlerJobBase:onRegistered: " + newRegistrationId;
		mariodev_2.a();

		mariodev_2.a();

		tokenID = newRegistrationId;

		// Reaches the default preferences through the passed context and stores the handle in the
		// static field that MainActivity reads.
		MainActivity.sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = MainActivity.sharedPref.edit();

		editor.putString("push_token", tokenID);
		// The commit is synchronous, and a new registration overwrites the same "push_token" key.
		editor.commit();

}

    /**
     * サービスマネージャがデバイスからのレジストレーションを登録解除する際に呼び出されるコールバックメソッドです。
     * @param context コンテキスト情報
     * @param oldRegistrationId レジストレーション ID
     * context is application context of ADMMessageHandler.
     */
	@Override
	protected void onUnregistered(Context context, final String oldRegistrationId) {
		mariodev_2.a();
}

    /**
     * onMessage() はアプリケーションサーバからのメッセージの到着と共に呼び出されます。<br>
     * ペイロードから通知を表示、または通知を消去します。
     * @param context コンテキスト情報
     * @param intent 
     */
	@Override
	protected void onMessage(final Context context, final Intent intent) {

		CharSequence msg, tag, mailid;
		String log;

		tag = "";
		// If "msg" is absent, msg is null and msg.toString() below throws; the outer catch absorbs
		// that and nothing is posted.
		msg = intent.getCharSequenceExtra("msg");
		log = "ADM onMessage: msg = " + msg;
		mariodev_2.a();

		try {
			// If this throws, tag stays "". If the extra is absent, tag is null. Either way a normal
			// notification follows.
			tag = intent.getCharSequenceExtra("tag");
			log = "ADM onMessage: tag = " + tag;
			mariodev_2.a();
		} catch (Exception e) {
			mariodev_2.a();
		}

		try {
			mailid = intent.getCharSequenceExtra("mailid");
			log = "ADM onMessage: mailid = " + mailid;
			mariodev_2.a();
		} catch (Exception e) {
			// Used only when reading the extra throws; an absent extra gives null, which becomes
			// "" at the generateNotification call.
			mailid = "";
			mariodev_2.a();
		}

		try {

			// Calling equals on the constant means a null tag is handled as an ordinary message
			// instead of throwing.
			if ("mailnow_clearall".equals(tag)) {
				NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				// This class always posts with ID 1, so these cancels clear its mail notification.
				notificationManager.cancel(0);
				notificationManager.cancel(1);
				return;
			} else {
				generateNotification(context, msg.toString(), mailid == null ? "" : mailid.toString());
			}

		}

		catch (Exception e) {
			log = "ADM onMessage() Error: 2: " + e;
			mariodev_2.a();
		}

	}

	/**
	 * 特定の状態（インターネット接続の不良時やアカウント障害時など）において、<br>
	 * サービスマネージャが登録を実行できなかった場合に呼び出されるコールバックメソッドです。
	 * @param context コンテキスト情報
	 * @param string ステータスコード
	 */
	@Override
	protected void onRegistrationError(Context context, final String string) {
		String log;

		log = "SampleADMMessageHandlerJobBase:onRegistrationError " + string;
		mariodev_2.a();
	}
	
    /**
     * Builds everything from the context the job passes in, since this handler is not itself a
     * Context.
     */
    private void generateNotification(Context context, String msg, String mailid)
    {
    	mariodev_2.a();
    	
		Intent notificationIntent = new Intent(context, MainActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		notificationIntent.putExtra("Push", "Push");
		notificationIntent.putExtra("mailid", mailid);
		
	    // The fixed request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces
	    // its extras, so a tap opens the latest mailid.
	    PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	    
	    String CHANNEL_ID = "NewMail";
	    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);
	    
	    builder.setTicker(context.getResources().getString(R.string.gcm_getmail));
	    builder.setContentTitle(context.getResources().getString(R.string.app_name));
	    builder.setContentText(msg);
	    builder.setContentInfo("info");
	    builder.setWhen(System.currentTimeMillis());
	    builder.setContentIntent(intent);
	    Bitmap bm = null;

	    // Lollipop 以降のアイコン設定
		if (Build.VERSION.SDK_INT >= 21)
		{
			builder.setSmallIcon(R.drawable.ic_push);
	    
		    builder.setCategory(Notification.CATEGORY_EMAIL);
	    
		    try
		    {
				builder.setColor(0xffffd01f);
				bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
			    builder.setLargeIcon(bm);
		    }
		    catch (Exception e)
		    {
		    	mariodev_2.a();
		    }
		
		}
		else {
			builder.setSmallIcon(R.drawable.ic_launcher);
		}
	    
	    builder.setAutoCancel(true);
	    
	    Notification notification = builder.build();
	    NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	    // タップ時に通知を消去する
	    notification.flags = Notification.FLAG_AUTO_CANCEL;
	    
		MainActivity.sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		// Unset preferences default to true and the sound file to "default", which gives
		// vibration, the default sound and LED blinking.
		Boolean vive = MainActivity.sharedPref.getBoolean("pushconfig_vive", true);
		Boolean sound = MainActivity.sharedPref.getBoolean("pushconfig_sound", true);
		Boolean light = MainActivity.sharedPref.getBoolean("pushconfig_light", true);
		String sound_file = MainActivity.sharedPref.getString("pushconfig_sound_file",  "default");

		String log = "ADM Config: vive=" + vive + ", sound=" + sound + ", sound=" + light;
    	mariodev_2.a();
		
	    if (vive) {
	    	notification.defaults = notification.defaults | Notification.DEFAULT_VIBRATE;
	    }

		if (sound)
		{
	    	if (sound_file.equals("kukusama1"))
	    	{
	    		notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.kukusama1);
	    	}
	    	else if (sound_file.equals("cat1"))
	    	{
	    		notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.cat1);
	    	}
	    	else if (sound_file.equals("cat2"))
	    	{
	    		notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.cat2);
	    	}
	    	else if (sound_file.equals("cat3"))
	    	{
	    		notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.cat3);
	    	}
	    	else if (sound_file.equals("se1"))
	    	{
	    		notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.se1);
	    	}
	    	else
	    	{
	    		notification.defaults = notification.defaults | Notification.DEFAULT_SOUND;
	    	}
		}
		if (light)
		{
			notification.ledARGB = Color.YELLOW;
			notification.ledOnMS = 200;
			notification.ledOffMS = 200;
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;
			// Removing DEFAULT_LIGHTS lets the custom yellow pattern of 200 ms on and 200 ms off
			// take effect.
			notification.defaults = notification.defaults & ~Notification.DEFAULT_LIGHTS;
		}
	    
	    // The fixed ID 1 makes each message replace the previous notification.
	    nm.notify(1, notification);

    }

	/*
	 * 端末の認証Tokenを格納します
	 */
	String tokenID = "";
	private static final String TAG = "MailNow";
	
}
