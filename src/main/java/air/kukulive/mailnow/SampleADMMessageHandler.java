/*
 * Receives Amazon Device Messaging callbacks in a service-style handler. A successful registration
 * stores the ID under "push_token" in the default shared preferences. Each incoming message either
 * clears this app's notifications or is passed to generateNotification. That method posts a mail
 * notification that opens MainActivity and applies the vibration, sound and light choices from the
 * "pushconfig_*" preferences. The static MainActivity.sharedPref field is reassigned on
 * registration and on each posted notification.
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

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;

import java.util.Locale;

import unnamed.mariodev_2;

/**
 * ADM の service と receiver は ADMMessageReceiver で定義し、<br>
 * ADMMessageHandlerBase を継承した Service をデリゲータとして利用できます。
 *
 */
public class SampleADMMessageHandler extends ADMMessageHandlerBase
{

    /**
     * ADMMessageHandlerBase ではクラス名を引数として渡す必要があります。
     */
	public SampleADMMessageHandler()
	{
		// The base class requires a name, so the no-argument constructor passes this class's fully
		// qualified name.
		super(SampleADMMessageHandler.class.getName());
	}

    /**
     * ADMMessageHandlerBase ではクラス名を引数として渡す必要があります。 
     * @param className
     */
	public SampleADMMessageHandler(String className)
	{
		super(className);
	}
	
    /**
     * ADM サービス登録時のインテントリダイレクトを処理します。
     *
     */	
	public static class MessageAlertReceiver extends ADMMessageReceiver {
        public  MessageAlertReceiver() {
        	// Binds this receiver to SampleADMMessageHandler, so the intents it receives are
        	// delegated to this handler class.
        	super(SampleADMMessageHandler.class);
        }
    }
	

    /**
     * サービスマネージャがデバイスへのレジストレーションを成功させた際に呼び出されるコールバックメソッドです。<br>
     * レジストレーション ID を push_token として保存します。
     * @param newRegistrationId レジストレーション ID
     */
	@Override
    protected void onRegistered(final String newRegistrationId)
    {
		String log;
		
    	log = "ADMMessageHandler:onRegistered(): " + newRegistrationId;
    	mariodev_2.a();
    	
    	log = "lang: " + Locale.getDefault();
    	mariodev_2.a();
    	
    	tokenID = newRegistrationId;
		
		// Points the shared static preference handle at the same default preferences that receive
		// the token.
		MainActivity.sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = MainActivity.sharedPref.edit();
		
		editor.putString("push_token", tokenID);
		// commit writes synchronously, and a later registration overwrites the same key.
		editor.commit();                                          
		
    }

    /**
     * サービスマネージャがデバイスからのレジストレーションを登録解除する際に呼び出されるコールバックメソッドです。
     * @param oldRegistrationId レジストレーション ID
     
     */
	@Override
    protected void onUnregistered(final String oldRegistrationId)
    {
		String log = "ADMMessageHandler:onRegistered(): " + oldRegistrationId;
		mariodev_2.a();
    }

    /**
     * onMessage() はアプリケーションサーバからのメッセージの到着と共に呼び出されます。<br>
     * ペイロードから通知を表示、または通知を消去します。
     * @param intent 
     */
	@Override
    protected void onMessage(final Intent intent)
    {

		CharSequence msg, tag, mailid;
		String log;
		 
		tag = "";
		// If "msg" is absent, msg is null and msg.toString() below throws; the outer catch absorbs
		// that and no notification is posted.
		msg = intent.getCharSequenceExtra("msg");
		log = "ADM onMessage: msg = " + msg;
    	mariodev_2.a();
    	
    	try
    	{
    		// If this throws, tag keeps its "" default. If the extra is absent, tag becomes null.
    		// Either way the message is treated as a normal notification.
    		tag = intent.getCharSequenceExtra("tag");
    		log = "ADM onMessage: tag = " + tag;
        	mariodev_2.a();
    	}
    	catch (Exception e)
    	{
    		mariodev_2.a();
    	}
    	
    	try
    	{
    		mailid = intent.getCharSequenceExtra("mailid");
    		log = "ADM onMessage: mailid = " + mailid;
        	mariodev_2.a();
    	}
    	catch (Exception e)
    	{
    		// Applies only when reading the extra throws; an absent extra yields null instead,
    		// which becomes "" at the call below.
    		mailid = "";
    		mariodev_2.a();
    	}
    	
    	try
    	{
    		
			// With the constant on the left, a null tag compares false instead of throwing.
			if ("mailnow_clearall".equals(tag))
			{
				NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				// generateNotification always posts with ID 1, so these cancels remove the mail
				// notification this handler shows.
				notificationManager.cancel(0);
				notificationManager.cancel(1);
				return;
			}
			else 
			{
					generateNotification(msg.toString(), mailid == null ? "" : mailid.toString());
			}
    		
    	}

    	catch (Exception e)
    	{
    		log = "ADM onMessage() Error: 2: " + e;
    		mariodev_2.a();
    	}
    	
    }

    private void generateNotification(String msg, String mailid)
    {
    	mariodev_2.a();
    	
		Context context = getApplicationContext();
		Intent notificationIntent = new Intent(context, MainActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.putExtra("Push", "Push");
        notificationIntent.putExtra("mailid", mailid);
	    // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one PendingIntent
	    // whose extras are replaced, so a tap opens the latest mailid.
	    PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	    
	    NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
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
		// Every switch defaults to true and the sound file to "default", so with nothing saved the
		// notification vibrates, plays the default sound and blinks.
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
	    	// A recognized name selects a raw resource through an android.resource URI built from
	    	// the package name and resource ID; any other name, "default" included, falls back to
	    	// DEFAULT_SOUND.
	    	if (sound_file.equals("kukusama1"))
	    	{
	    		notification.sound = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.kukusama1);
	    	}
	    	else if (sound_file.equals("cat1"))
	    	{
	    		notification.sound = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.cat1);
	    	}
	    	else if (sound_file.equals("cat2"))
	    	{
	    		notification.sound = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.cat2);
	    	}
	    	else if (sound_file.equals("cat3"))
	    	{
	    		notification.sound = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.cat3);
	    	}
	    	else if (sound_file.equals("se1"))
	    	{
	    		notification.sound = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.se1);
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
			// Clearing DEFAULT_LIGHTS keeps the device default from overriding the yellow pattern
			// of 200 ms on and 200 ms off.
			notification.defaults = notification.defaults & ~Notification.DEFAULT_LIGHTS;
		}
	    
	    // Because the ID is always 1, each new message replaces the previous notification rather
	    // than stacking.
	    nm.notify(1, notification);

    }
    
    
    /**
     * 特定の状態（インターネット接続の不良時やアカウント障害時など）において、<br>
     * サービスマネージャが登録を実行できなかった場合に呼び出されるコールバックメソッドです。
     * @param string ステータスコード
     */
	@Override
    protected void onRegistrationError(final String string)
    {
    	String log;
    	
    	log = "ADMMessageHandler:onRegistrationError " + string;
    	mariodev_2.a();
    	
    }

	/*
	 * 端末の認証Tokenを格納します
	 */
	String tokenID = "";
	private static final String TAG = "MailNow";
	
}
