package air.kukulive.mailnow;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.main.Launcher;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentTransaction;

import com.amazon.device.messaging.ADM;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import unnamed.Hook;

public class MainActivity extends AppCompatActivity {

    /**
     * Set to the activity itself in onCreate.
     */
    public Context maincontext = null;

    /**
     * Banner view created by setupAdMob, rebuilt in onConfigurationChanged, and paused, resumed
     * and destroyed with the activity lifecycle.
     */
    private AdView adView = null;
    /**
     * Created with the activity on the main thread, so work posted here, including from the push
     * and JS bridge threads, runs on the UI thread.
     */
    Handler mHandler = new Handler();

    public static final String TAG_NAME = "MailNow";
    public static final String SENDER_ID = "YOUR_SENDER_ID";
    /**
     * Default preferences, assigned in onCreate. It is static so that static helpers such as
     * getWebViewURL and writeSharedPrefThread can read it; getWebViewURL dereferences it without a
     * null check, so it must run after onCreate.
     */
    static SharedPreferences sharedPref;
    /**
     * Sent to the pages both as the version query parameter and inside the custom user-agent
     * suffix.
     */
    static String webview_version = "3300";

    /**
     * False until the first loadSuccess call from a page. It decides whether loadSuccess always
     * runs setupPush and whether onPageStarted arms a 60 or 40 second timeout.
     */
    static boolean WebView_firstload;
    /**
     * Becomes true when the local loading page finishes or a page reports loadSuccess. Before
     * that, intents, mailto requests and tab handling only store WebView_defaultPage/Param instead
     * of loading a page.
     */
    static boolean WebView_inited;
    /**
     * Page file loaded once the local loading page finishes, together with WebView_defaultParam.
     * onCreate picks it from saved tab settings, and checkInvoke, openMailto and the tab listener
     * replace it while the WebView is not yet ready.
     */
    static String WebView_defaultPage = "smphone.app.index.php";
    static String WebView_defaultParam = "";
    /**
     * Page file most recently passed to setWebViewURL. reloadWebViewURLNow reloads it with a fresh
     * URL but without the extra parameters it was first loaded with.
     */
    static String last_page = "smphone.app.index.php";
    String lastpage_url = "";
    /**
     * Shown in onCreate and dismissed in the first initWebView run.
     */
    ProgressDialog waitdialog;
    ActionBar ab;
    String lasttab = "";
    /**
     * Account identifier put into every page URL and every token registration. It is read from
     * preferences, replaced by the changeUID command, or taken from a MAIL_NOW_NEW_UID parameter
     * while it is still empty.
     */
    static String UID = "";
    /**
     * Filter name-to-value pairs set by the updateFilter command. getWebViewURL appends every
     * entry to page URLs, except URLs that request a specific mail.
     */
    static Map<String, String> filterData = new HashMap<String, String>();
    /**
     * The single WebView; static so that the static loaders can reach it. It is replaced when the
     * render process dies and initWebView runs again.
     */
    static WebView myWebView;
    /**
     * Set just before code selects a tab so that the tab listener ignores exactly the next
     * selection callback instead of loading that tab's page again.
     */
    static boolean canselTabSelect = false;
    /**
     * While true, the page has unsaved input, so navigation asks it through confirmSaveDataKeep
     * instead of loading. The page sets it with the SaveDataKeep command and every finished page
     * load clears it.
     */
    static boolean SaveDataKeep_Status = false;
    /**
     * URL parameter of the last openMailto request. The tab listener replays it on the next
     * selection, and a finished new.php load clears it.
     */
    private static String invoke_mailto_open = "";
    /**
     * Set in onCreate from checkPlayServices. When false, page URLs carry kindle_googleplay=off
     * and ad setup and ad rebuilding are skipped.
     */
    private static boolean enable_googleplayservice = false;
    static String config_skinid = "";
    /**
     * True after a network error has triggered a service status check. Further errors then only
     * show the offline page until the dialog is closed or a page reports loadSuccess.
     */
    static boolean networkerror_init = false;
    /**
     * Counts consecutive network errors: the first retries the last URL, the second starts the
     * status check and resets the count to 0.
     */
    static Integer networkerror_count = 0;

    /**
     * Navigation history of full page URLs, oldest first. setWebViewURL pushes entries; goback and
     * the back key pop them; changeUID clears it.
     */
    public static ArrayList<String> arrayList = new ArrayList<String>();

    private static final String AD_UNIT_ID = "YOUR_AD_UNIT_ID";
    private static final int REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS = 10;
    /**
     * Guards lockPasscode against running twice while the lock is already showing.
     */
    boolean lockedPasscode = false;
    /**
     * Set when device-credential confirmation fails, so that the next lock uses the numeric
     * passcode dialog instead of reopening the credential screen.
     */
    boolean failedDeviceAuth = false;
    AlertDialog passcodeDialog = null;

    /**
     * When true, the next user tab selection opens the inbox instead of the selected tab, and the
     * flag is cleared.
     */
    static boolean invoke_push_open = false;
    /**
     * Seconds left before the current page load counts as a network error; -1 disables the check.
     * onPageStarted arms it, page finish, JS calls and errors disarm it, and checkWebViewTimeout
     * counts it down.
     */
    int Timer_ViewTimeout = -1;
    /**
     * Last non-JavaScript URL given to loadUrlProxy. networkError and the page's retryPage reload
     * it.
     */
    static String webview_lasturl = "";
    /**
     * Sent as token_old with a token registration only when it is not empty.
     */
    String tokenID_old = "";
    Runnable checkWebViewTimeout;
    Handler checkWebViewTimeoutHandler;
    /**
     * Both flags are derived from the window size relative to the screen in
     * onConfigurationChanged.
     */
    Boolean lock_admob_hide = false;
    Boolean lock_admob_banner = false;
    private FrameLayout adContainerView;
    /**
     * False until the first onResume, which sets up the ad view; later onResume calls only resume
     * it.
     */
    boolean AdMobInitFirst = false;
    static Menu menu = null;
    /**
     * Time of the last onPause in milliseconds. onResume uses the time passed since then to decide
     * on relocking and renewing push; 0 skips that check.
     */
    long DeactivateTime = 0;

    /**
     * Tab handles that onPageStarted selects so that the highlighted tab matches the page being
     * loaded.
     */
    public static ActionBar.Tab handle_tab_address;
    public static ActionBar.Tab handle_tab_inbox;
    public static ActionBar.Tab handle_tab_outbox;
    public static ActionBar.Tab handle_tab_new;

    /**
     * Diagnostic hook used throughout the class, including from static helpers and background
     * threads.
     */
    public static void trace(String str) {
        String msg = "trace(): " + str;
        Hook.call();
    }

    /**
     * Builds the full page URL for a page file. Example: page smphone.app.recv.php, param
     * "&mailid=5", UID "abc", a stored passcode and no skin give the service host's
     * smphone.app.recv.php?UID=abc&passcodelock=on&t=<millis>&mailid=5&version=3300. Because
     * mailid is present, no filters are added.
     */
    public static String getWebViewURL(String phpfilename, String param){
        // param is appended directly after the t value, so it must be empty or start with '&'.
        String new_param = param + "&version=" + webview_version;

        if(enable_googleplayservice == false){
            new_param = new_param + "&kindle_googleplay=off";
        }

        // Tells the page whether a local passcode is set; any non-empty stored passcode counts as
        // on.
        String now_passcode_status = "on";
        String now_passcode = sharedPref.getString("passcode", "");
        if (now_passcode.equals("")) {
            now_passcode_status = "off";
        } else {
            now_passcode_status = "on";
        }
        if (!config_skinid.isEmpty()) {
            new_param = new_param + "&defskin=" + config_skinid;
        }
        // The millisecond timestamp in t makes every generated URL differ from the previous ones.
        String ret = "https://m.mailapp.example/" + phpfilename + "?UID=" + UID + "&passcodelock=" + now_passcode_status + "&t=" + (new Date()).getTime() + new_param;
        // Without a UID, the URL carries an empty UID and no passcodelock flag.
        if (UID.equals("")) {
            ret = "https://m.mailapp.example/" + phpfilename + "?UID=&t=" + (new Date()).getTime() + new_param;
        }

        //append filter parameters unless a specific mail is requested
        if (ret.indexOf("&mailid=") == -1) {
            try {
                // Each entry with a non-empty key is added as &key=value. The value is URL-encoded
                // as UTF-8, the key is not, and the order follows the HashMap's unspecified
                // iteration.
                if (filterData != null) {
                    for (Map.Entry<String, String> entry : filterData.entrySet()) {
                        if (!entry.getKey().equals("")) {
                            ret = ret + "&" + entry.getKey() + "=" + URLEncoder.encode(entry.getValue(), "UTF-8");
                        }
                    }
                }
            } catch (Exception e) {
                // If encoding fails, the URL built up to that point is returned.
                trace("getWebViewURL Error:" + e);
            }
        }
        return ret;
    }

    /**
     * Applies the stored background color to the action bar 500 ms later, posting once more to the
     * main handler. The preference holds hex digits without '#'; an empty value falls back to
     * "000000". A malformed color makes Color.parseColor throw, and a null action bar makes the
     * call throw; both are caught and logged.
     */
    void updateThermeColor() {
        final Runnable DLTask = new Runnable() {
            @Override
            public void run() {
                mHandler.post(new Runnable() {
                    public void run() {
                        try {
                            String config_bgcolor = sharedPref.getString("config_bgcolor", "");
                            if (config_bgcolor.isEmpty()) {
                                config_bgcolor = "000000";
                            }
                            if (!config_bgcolor.isEmpty()) {
                                trace("updateThermeColor(): #" + config_bgcolor);
                                ab.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#" + config_bgcolor)));
                                ab.setSplitBackgroundDrawable(new ColorDrawable(Color.parseColor("#" + config_bgcolor)));
                                ab.setStackedBackgroundDrawable(new ColorDrawable(Color.parseColor("#" + config_bgcolor)));
                                ab.setDisplayShowTitleEnabled(true);
                                ab.setDisplayShowTitleEnabled(false);
                            }
                        } catch (Exception e) {
                            trace("updateThermeColor() error: " + e);
                        }
                    }
                });
            }
        };
        mHandler.postDelayed(DLTask, 500);
    }

    /**
     * Pushes a page URL onto arrayList unless it starts with the part before '?' of the current
     * top entry. Example: if the top is host/smphone.app.recv.php?UID=abc&t=1 and the new URL is
     * host/smphone.app.recv.php?UID=abc&t=2&mailid=5, it is not pushed, so reloads of the same
     * page do not pile up. The check applies only when the top entry contains '?'.
     */
    static public void historyWebViewPush(String mycurrentpage) {
        try {
            String lastpage = "";
            if (arrayList.size() >= 1) {
                lastpage = "" + arrayList.get(arrayList.size() - 1);
                String[] lastpage_param = lastpage.split("\\?");
                if (lastpage_param.length >= 2) {
                    if (mycurrentpage.indexOf("" + lastpage_param[0]) == 0) {
                        //同じページは履歴に積まない
                        return;
                    }
                }
            }
        } catch (Exception e) {
            trace("historyWebViewPush: error1: " + e);
        }

        try {
            arrayList.add(mycurrentpage);
            trace("historyWebViewPush(" + arrayList.size() + "): " + stripUID(mycurrentpage));
        } catch (Exception e) {
            trace("historyWebViewPush error2:" + e);
        }
    }

    /**
     * Rounds half up: 2 dp at density 2.75 gives 5.5 + 0.5 = 6 px.
     */
    public static int convertDpToPx(Context ctx, int dp) {
        float scale = ctx.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5d);
    }

    /**
     * Inverse of convertDpToPx with the same rounding: 6 px at density 2.75 gives 2.18 + 0.5,
     * truncated to 2 dp.
     */
    private static int convertPxToDp(Context context, int pixel) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pixel / scale + 0.5d);
    }

    /**
     * Uses the older text-only clipboard service. The string concatenation turns a null argument
     * into the text "null".
     */
    public void copyClipboard(String text) {
        try {
            ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboardManager.setText(text + "");
        } catch (Exception e) {
            trace("copyClipboard error:" + e);
        }
    }

    /**
     * Object exposed to page JavaScript under the name Android. Its methods are called on a
     * WebView background thread, not the UI thread, which is why goback uses runOnUiThread and
     * page loads go through loadUrlProxy, which posts to the WebView.
     */
    public class WebAppInterface {

        @JavascriptInterface
        public void ActionWinOpen(String in_url) {
            trace("ActionWinOpen: " + in_url);
            if (in_url.indexOf("_dummy_flexcall_data_") != -1) {
                try{
                    String[] array = in_url.split("_dummy_flexcall_data_");
                    if (array[1] != null && !array[1].equals("")) {
                        openMailto(array[1]);
                    }
                }catch (Exception e){
                    trace("ActionWinOpen(1) Error: " + e);
                }
            } else {
                try {
                    openBrowser(in_url);
                } catch (Exception e) {
                    trace("ActionWinOpen(2) Error: " + e);
                }
            }
        }

        /**
         * Command entry point for pages. in_content is parsed by parseValue into key=value pairs
         * separated by ';', for example "action=clipboardCopy;text=hello", and handled according
         * to its action. An unknown action does nothing; a missing action makes get return null,
         * and the resulting exception is logged by the outer catch.
         */
        @JavascriptInterface
        public void FlexCall(String in_content){
            trace("FlexCall: " + in_content);
            // Any call from the page shows that a page is running, so the load timeout is
            // disarmed.
            Timer_ViewTimeout = -1;
            Map<String,String> FlexCallParam = parseValue(in_content);

            try {
                if (FlexCallParam.get("action").equals("clipboardCopy")) {
                    copyClipboard(FlexCallParam.get("text"));
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.clipboardcopy) + " " + FlexCallParam.get("text"), Toast.LENGTH_LONG).show();
                    trace("copy: " +  FlexCallParam.get("text"));
                    return;
                }
                // The text is URI-decoded before being handed to the system share sheet; empty
                // text is ignored.
                if (FlexCallParam.get("action").equals("shareText")) {
                    try {
                        String share_text = Uri.decode(FlexCallParam.get("text"));
                        if(!share_text.isEmpty()){
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, share_text);
                            startActivity(sendIntent);
                        }
                    } catch (Exception e) {
                        Hook.call();
                    }
                    return;
                }
                // Stores the decoded value under filter_name, then reports the three known filters
                // back to the page, each left empty when unset. Example:
                // filter_name=filter_mailtype and filter_value=recv give
                // "&filter_mailaddr=&filter_mailtype=recv&filter_mailfilter=". Every stored entry
                // is also appended to later page URLs by getWebViewURL.
                if (FlexCallParam.get("action").equals("updateFilter")) {
                    trace("lastpage_url: " + lastpage_url);
                    filterData.put("" + FlexCallParam.get("filter_name"), "" + Uri.decode("" + FlexCallParam.get("filter_value")));
                    String filterParams = "";
                    if (filterData.containsKey("filter_mailaddr")) {
                        filterParams = "&filter_mailaddr=" + URLEncoder.encode("" + filterData.get("filter_mailaddr"), "UTF-8");
                    } else {
                        filterParams = filterParams + "&filter_mailaddr=";
                    }
                    if (filterData.containsKey("filter_mailtype")) {
                        filterParams = filterParams + "&filter_mailtype=" + URLEncoder.encode("" + filterData.get("filter_mailtype"), "UTF-8");
                    } else {
                        filterParams = filterParams + "&filter_mailtype=";
                    }
                    if (filterData.containsKey("filter_mailfilter")) {
                        filterParams = filterParams + "&filter_mailfilter=" + URLEncoder.encode("" + filterData.get("filter_mailfilter"), "UTF-8");
                    } else {
                        filterParams = filterParams + "&filter_mailfilter=";
                    }
                    // The parameter string is passed to the page's updateFilterComplete inside a
                    // single-quoted JavaScript string.
                    loadUrlProxy("javascript:updateFilterComplete('" + filterParams + "');");
                    return;
                }
                if (FlexCallParam.get("action").equals("clearFilter")) {
                    // A new empty map, so later page URLs carry no filter parameters.
                    filterData = new HashMap<String, String>();
                    loadUrlProxy("javascript:updateFilterComplete('');");
                    return;
                }
                // Loads the address list again and then offers actions for the newly created
                // address. The item positions 0 to 3 in onClick must match the order of this
                // array; position 4, the close item, matches no branch, so the chooser just
                // closes.
                if (FlexCallParam.get("action").equals("newAddress")) {
                    trace("new address: " + FlexCallParam.get("address"));
                    final String _newaddress = FlexCallParam.get("address");

                    setWebViewURL("smphone.app.index.php", "");
                    //IMPORTANT: get localize strings
                    String items[] = {"" + getResources().getString(R.string.newaddress_copy), "" + getResources().getString(R.string.newaddress_newmail), "" + getResources().getString(R.string.newaddress_alias), "" + getResources().getString(R.string.newaddress_qrcode), "" + getResources().getString(R.string.newaddress_close)};

                    AlertDialog infoDialog = new AlertDialog.Builder(MainActivity.this)
                            .setTitle(getResources().getString(R.string.addr_new_complete_title) + ": " + _newaddress)
                            .setItems(items, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int item) {
                                    trace("PopupMenu-push: item=" + item);
                                    if (item == 0) {
                                        //Copy Clipboard
                                        copyClipboard(_newaddress);
                                        Toast.makeText(MainActivity.this, getResources().getString(R.string.clipboardcopy) + " " + _newaddress, Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                    if (item == 1) {
                                        //send mail
                                        try {
                                            setWebViewURL("smphone.app.new.php", "&sendmail_from=" + URLEncoder.encode("" + _newaddress, "UTF-8"));
                                        } catch (UnsupportedEncodingException e) {
                                            trace("urlencode error!");
                                        }
                                        return;
                                    }
                                    if (item == 2) {
                                        //registAlias
                                        try {
                                            setWebViewURL("smphone.app.aliaslist.php", "&address=" + URLEncoder.encode("" + _newaddress, "UTF-8") + "&mode=new_dialog");
                                        } catch (UnsupportedEncodingException e) {
                                            trace("urlencode error!");
                                        }
                                        return;
                                    }
                                    if (item == 3) {
                                        //View QR Code
                                        try {
                                            loadUrlProxy("javascript:viewQRCode('" + URLEncoder.encode("" + _newaddress, "UTF-8") + "');");
                                        } catch (UnsupportedEncodingException e) {
                                            trace("urlencode error!");
                                        }
                                        return;
                                    }
                                }
                            }).show();
                    return;
                }
                // Switches account: saves the new UID synchronously, clears the history so back
                // cannot return to the previous account's pages, reloads the address list, and
                // registers the push token again under the new UID.
                if (FlexCallParam.get("action").equals("changeUID")) {
                    UID = "" + FlexCallParam.get("new_UID");
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString("UID", UID);
                    editor.commit();

                    arrayList.clear();
                    setWebViewURL("smphone.app.index.php", "");
                    setupPush();
                    return;
                }
                // Saves the color and skin and applies the color 500 ms later. The bgcolor value
                // must be hex digits without '#'. The in-memory skin becomes "" when absent, and
                // getWebViewURL then adds no defskin parameter.
                if (FlexCallParam.get("action").equals("setColor")) {
                    config_skinid = FlexCallParam.get("skinid") == null ? "" : FlexCallParam.get("skinid");
                    SharedPreferences.Editor editor2 = sharedPref.edit();
                    editor2.putString("config_bgcolor", FlexCallParam.get("bgcolor"));
                    editor2.putString("config_skinid", FlexCallParam.get("skinid"));
                    editor2.commit();
                    updateThermeColor();
                    return;
                }
                if (FlexCallParam.get("action").equals("openBrowser")){
                    String js_accessurl = Uri.decode(FlexCallParam.get("url"));
                    openBrowser(js_accessurl);
                    return;
                }
                // Unlike openBrowser, this always hands the decoded URL to an external app through
                // ACTION_VIEW and never uses a custom tab.
                if (FlexCallParam.get("action").equals("openBrowserOutside")){
                    String js_accessurl = Uri.decode(FlexCallParam.get("url"));
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(js_accessurl));
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        trace("ERROR: openBrowser(RunBrowser):" + e);
                    }
                    return;
                }
                if (FlexCallParam.get("action").equals("openDeviceConfig")){
                    goToNotificationSettings(MainActivity.this);
                    return;
                }
                // On the first success after start, push is set up. Later successes register again
                // only when flag_next_tokensend is "1", which setupPush writes after obtaining a
                // token and sendTokenToServer clears. Success also marks the WebView ready and
                // resets the network-error state.
                if (FlexCallParam.get("action").equals("loadSuccess")) {
                    if (!WebView_firstload) {
                        WebView_firstload = true;
                        setupPush();
                    } else {
                        try {
                            sharedPref = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                            String flag_next_tokensend = sharedPref.getString("flag_next_tokensend", "");
                            if (flag_next_tokensend.equals("1")) {
                                setupPush();
                            }
                        } catch (Exception e) {
                            trace("FlexCall: loadSuccess: error: " + e);
                        }
                    }
                    WebView_inited = true;
                    networkerror_init = false;
                    networkerror_count = 0;
                    return;
                }
                if (FlexCallParam.get("action").equals("selectAttachFiles")) {
                    return;
                }
                // Only the mode "on" enables the guard; any other value turns it off. A missing
                // mode throws, and the exception is logged by the outer catch.
                if (FlexCallParam.get("action").equals("SaveDataKeep")) {
                    if (FlexCallParam.get("mode").equals("on")) {
                        SaveDataKeep_Status = true;
                        trace("SaveDataKeep_Status = on");
                    } else {
                        SaveDataKeep_Status = false;
                        trace("SaveDataKeep_Status = off");
                    }
                    return;
                }
                // Sets the launcher icon badge to cnt. A non-numeric count throws inside the inner
                // try and leaves the badge unchanged.
                if (FlexCallParam.get("action").equals("updateUnreadCnt")) {
                    if(!FlexCallParam.get("cnt").isEmpty()){
                        try{
                            ShortcutBadger.applyCount(MainActivity.this, Integer.parseInt(FlexCallParam.get("cnt")));
                        } catch(Exception e){
                            Hook.call();
                        }
                    }
                    return;
                }
            } catch (Exception e) {
                trace("webview-flexpass error:" + e);
            }
        }

        /**
         * Back navigation requested by the page. It acts only when the WebView has its own
         * history. With the save guard on, the page is asked first; otherwise the top history
         * entry is dropped and the previous one is loaded again. Example: [index, recv,
         * recv&mailid=5] becomes [index, recv] and recv is loaded. At least two entries are
         * needed.
         */
        @JavascriptInterface
        public void goback (){
            MainActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    if (myWebView.canGoBack()) {
                        if (SaveDataKeep_Status) {
                            loadUrlProxy("javascript:confirmSaveDataKeep('backpage');");
                        } else {
                            try {
                                if (arrayList.size() >= 2) {
                                    String backpage = arrayList.get(arrayList.size() - 2);
                                    arrayList.remove(arrayList.size() - 1);
                                    loadUrlProxy(backpage + "");
                                }
                            } catch (Exception e) {
                                Hook.call();
                            }
                        }
                    }
                }
            });
        }

        @JavascriptInterface
        public void showToast (String toast){
            Toast.makeText(MainActivity.this, toast, Toast.LENGTH_SHORT).show();
        }

        /**
         * Reloads the last real page URL, for a retry control on the offline page.
         */
        @JavascriptInterface
        public void retryPage (){
            loadUrlProxy(webview_lasturl);
        }
    }

    /**
     * Opens the app's notification settings using the intent form that fits the API level. Above
     * 26 it adds FLAG_ACTIVITY_NEW_TASK, 21 to 25 use the app_package and app_uid extras, and 19
     * opens the app details screen. API 20 and anything below 19 return without opening anything.
     */
    public void goToNotificationSettings(Context context) {
        String appPackageName = context.getPackageName();
        try {
            Intent intent = new Intent();

            //for API27 or more
            if (Build.VERSION.SDK_INT > 26) {
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, appPackageName);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            //for Android 8.0(API26)
            else if (Build.VERSION.SDK_INT == 26) {
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, appPackageName);
            }
            //for Android 5-7.1(API21-25)
            else if (Build.VERSION.SDK_INT >= 21) {
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra("app_package", appPackageName);
                intent.putExtra("app_uid", context.getApplicationInfo().uid);
            }
            //for Android 4.4(API19)
            else if (Build.VERSION.SDK_INT == 19) {
                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse("package:" + appPackageName));
            }
            //for other versions
            else {
                return;
            }
            startActivity(intent);
        } catch (Exception e) {
            trace("goToNotificationSettings Error:" + e);
        }
    }

    /**
     * Parses "a=1;b=2" into {a=1, b=2}. Pieces without '=' or with an empty key are skipped, as is
     * "k=", because split drops the trailing empty value. For "k=v=w" only v is kept, and a
     * repeated key keeps its last value. q must not be null, because the empty check runs outside
     * the try.
     */
    public Map<String,String> parseValue(String q){
        Map<String,String> ret = new HashMap<String,String>();
        if(q.equals("")){
            return ret;
        }
        try{
            String[] query_array = q.split(";");
            for(int i=0;i < query_array.length;i++){
                String[] s = query_array[i].split("=");
                if(s.length >= 2) {
                    if (s[0] != null && !s[0].equals("")) {
                        ret.put("" + s[0], "" + s[1]);
                    }
                }
            }
        }catch(Exception e){
            trace("parseValue(): Error: " + e);
        }
        return ret;
    }

    /**
     * Parses "a=1&b=2" into a map. A piece without '=' throws at s[1], and the catch ends parsing:
     * "a=1&b&c=3" returns only {a=1}.
     */
    public Map<String,String> parseURLParam(String q){
        Map<String,String> ret = new HashMap<String,String>();
        if(q.equals("")){
            return ret;
        }
        try{
            String[] query_array = q.split("\\&");
            for(int i=0;i < query_array.length;i++){
                String[] s = query_array[i].split("=");
                if(s[0] != null && !s[0].equals("")){
                    ret.put(""+s[0],""+s[1]);
                }
            }
        }catch(Exception e){
            trace("parseURLParam(): Error: " + e);
        }
        return ret;
    }

    /**
     * True only when the manufacturer string matches exactly and the model is the listed name or
     * starts with KF or AF. The result chooses the ADM or Firebase path in setupPush and the
     * platform value sent with the token.
     */
    public static boolean isKindleFire() {
        return (Build.MANUFACTURER.equals("Amazon")  &&
                (Build.MODEL.equals("Kindle Fire")
                        || Build.MODEL.startsWith("KF")
                        || Build.MODEL.startsWith("AF")));
    }

    /**
     * Returns true regardless of showError, so onCreate always turns enable_googleplayservice on.
     */
    private boolean checkPlayServices(Boolean showError) {
        trace("checkPlayServices()");
        return true;
    }

    /**
     * Stores whatever number is entered as the new passcode. An empty entry turns locking off,
     * because lockPasscode and getWebViewURL treat an empty passcode as unset. Cancel leaves the
     * stored value unchanged.
     */
    public void changePasscode(){
        final EditText editView = new EditText(this);
        editView.setInputType(EditorInfo.TYPE_CLASS_NUMBER);
        AlertDialog changePasscodeDialog = new AlertDialog.Builder(MainActivity.this)
                .setTitle(getResources().getString(R.string.passcode_pleasenew))
                .setView(editView)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String passcode_new=editView.getText().toString();
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putString("passcode",""+passcode_new);
                        editor.commit();
                        if(passcode_new.isEmpty()){
                            Toast.makeText(MainActivity.this, getResources().getString(R.string.passcode_disable), Toast.LENGTH_SHORT).show();
                        }else{
                            Toast.makeText(MainActivity.this, getResources().getString(R.string.passcode_changed), Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(getResources().getString(R.string.popupmenu_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                .show();
    }

    /**
     * Hides the WebView until the user proves identity; does nothing when already locked or when
     * no passcode is stored. On API 21 and above, with the device-lock method chosen, no earlier
     * failure and a secure keyguard, it opens the device credential screen, and onActivityResult
     * handles the result. Otherwise a non-cancellable numeric dialog is shown.
     */
    public void lockPasscode(){
        if(lockedPasscode){
            return;
        }
        final String now_passcode = sharedPref.getString("passcode","");
        if(now_passcode.equals("")){
            //passcode not set.
        }else{
            //ロック
            lockedPasscode = true;
            myWebView.setVisibility(View.INVISIBLE);

            //Category: 端末認証モード
            if(Build.VERSION.SDK_INT >= 21){
                final String now_securitymethod = sharedPref.getString("config_securitymethod2","");
                if(now_securitymethod.equals("DeviceLock and Passcode") && failedDeviceAuth == false){
                    KeyguardManager mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                    if(mKeyguardManager.isKeyguardSecure()){
                        Intent intent = mKeyguardManager.createConfirmDeviceCredentialIntent(null, null);
                        if(intent != null){
                            startActivityForResult(intent, REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS);
                            return;
                        }
                    }
                }
            }
            //Category: パスコード入力
            final EditText editView = new EditText(this);
            editView.setInputType(EditorInfo.TYPE_CLASS_NUMBER);
            try {
                // Removes any earlier passcode dialog so that only one is ever showing.
                if (passcodeDialog != null) {
                    passcodeDialog.cancel();
                    passcodeDialog = null;
                }
            }catch(Exception e){
                trace("lockPasscode() error: " + e);
            }
            passcodeDialog = new AlertDialog.Builder(MainActivity.this)
                    .setTitle(getResources().getString(R.string.passcode_pleasenow))
                    .setView(editView)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String passcode_input=editView.getText().toString();
                            // Cleared before the comparison so that a wrong code can call
                            // lockPasscode again without being stopped by the already-locked
                            // check.
                            lockedPasscode = false;
                            try {
                                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                            }catch(Exception e){
                                trace("lockPasscode() error: " + e);
                            }
                            if(passcode_input.equals(now_passcode)){
                                //パスコード一致→解除
                                unlockPasscode();
                            }else{
                                //パスコード不一致
                                lockPasscode();
                            }
                        }
                    })
                    .setCancelable(false)
                    .show();

            // Unlocks as soon as the typed text equals the passcode, without waiting for OK. The
            // dialog is cancelled first so it does not stay on top of the unlocked WebView.
            editView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    String passcode_input = s.toString();
                    if(passcode_input.equals(now_passcode)){
                        //パスコード一致→解除
                        try {
                            if (passcodeDialog != null) {
                                passcodeDialog.cancel();
                                passcodeDialog = null;
                            }
                        }catch(Exception e){
                            trace("lockPasscode() error: " + e);
                        }
                        unlockPasscode();
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            editView.requestFocus();
            // Forces the soft keyboard open 100 ms after the dialog is shown, once the text field
            // has focus.
            final Runnable DLTask = new Runnable() {
                @Override
                public void run() {
                    mHandler.post(new Runnable() {
                        public void run() {
                            try {
                                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                            }catch(Exception e){
                                trace("lockPasscode() error: " + e);
                            }
                        }
                    });
                }
            };
            mHandler.postDelayed(DLTask, 100);
        }
    }

    /**
     * On success the WebView is shown again. On failure failedDeviceAuth is set before relocking,
     * so lockPasscode falls back to the numeric dialog instead of reopening the credential screen
     * in a loop.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS){
            try {
                if (resultCode == Activity.RESULT_OK) {
                    //unlock
                    lockedPasscode = false;
                    failedDeviceAuth = false;
                    myWebView.setVisibility(View.VISIBLE);
                }else{
                    //変わらずロック
                    lockedPasscode = false;
                    failedDeviceAuth = true;
                    lockPasscode();
                }
            } catch (Exception e) {
                Hook.call();
            }
        }
    }

    /**
     * Ends the lock. Clearing failedDeviceAuth lets the next lock try the device credential screen
     * again.
     */
    public void unlockPasscode(){
        lockedPasscode = false;
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        }catch(Exception e){
            trace("lockPasscode() error: " + e);
        }
        failedDeviceAuth = false;
        myWebView.setVisibility(View.VISIBLE);
        try {
            myWebView.requestFocus(View.FOCUS_DOWN);
        }catch(Exception e){
            trace("myWebView.requestFocus(): error: " + e);
        }
    }

    /**
     * Runs the action the settings screen left in pref_next, which onResume reads. Most keys load
     * a settings page in the WebView. pref_saveaccounts calls a page function,
     * pref_configpasscodelock changes the passcode, and pref_cancel or any unknown key does
     * nothing.
     */
    void prefActions(String action){

        if(action.equals("pref_addrsort")){
            setWebViewURL("smphone.app.addrsort.php","");
        }
        if(action.equals("pref_addrdelete")){
            setWebViewURL("smphone.app.addrdelete.php","");
        }
        if(action.equals("pref_addrreserve")){
            setWebViewURL("smphone.app.addrreserve.php","");
        }
        if(action.equals("pref_maildeny")){
            setWebViewURL("smphone.app.denylist.php","");
        }
        if(action.equals("pref_aliaslist")){
            setWebViewURL("smphone.app.aliaslist.php","");
        }
        if(action.equals("pref_mailform")){
            setWebViewURL("smphone.app.mailformgen.php","");
        }
        if(action.equals("pref_transaddr")){
            setWebViewURL("smphone.app.addrtransfer.php","");
        }
        if(action.equals("pref_detailconf")){
            setWebViewURL("smphone.app.config.php","&pagemode_detail=1");
        }
        if(action.equals("pref_saveaccounts")){
            loadUrlProxy("javascript:viewAcccountList();");
        }
        // A stored passcode must be entered before it can be changed; with none stored, the change
        // dialog opens directly.
        if(action.equals("pref_configpasscodelock")){
            final String now_passcode = sharedPref.getString("passcode","");
            if (!now_passcode.isEmpty()) {
                final EditText editView = new EditText(this);
                editView.setInputType(EditorInfo.TYPE_CLASS_NUMBER);
                AlertDialog passcodeInputDialog = new AlertDialog.Builder(MainActivity.this)
                        .setTitle(getResources().getString(R.string.passcode_pleasenow))
                        .setView(editView)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String passcode_input = editView.getText().toString();
                                if (passcode_input.equals(now_passcode)) {
                                    //パスコード一致→変更
                                    changePasscode();
                                } else {
                                    //パスコード不一致
                                    Toast.makeText(MainActivity.this, getResources().getString(R.string.passcode_missmatch), Toast.LENGTH_SHORT).show();
                                }
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.popupmenu_cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                        .show();
            }else{
                changePasscode();
            }
        }
        if(action.equals("pref_cancel")){
        }
    }

    /**
     * Writes one string preference on its own thread so that commit's disk write does not block
     * the caller. Separate instances run in no guaranteed order relative to each other. Nothing is
     * written when the preferences are not loaded yet.
     */
    static class writeSharedPrefThread extends Thread {
        String _key = "";
        String _val = "";
        public writeSharedPrefThread (String key, String val) {
            this._key = key;
            this._val = val;
        }
        public void run() {
            if(sharedPref == null){
                return;
            }
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(_key, _val);
            editor.commit();
        }
    }

    /**
     * Reloads last_page with a fresh URL that has a new timestamp and the current UID and filters,
     * dropping extra parameters such as a mailid. It requires a WebView and a previously loaded
     * URL.
     */
    public static void reloadWebViewURLNow(){
        if(myWebView != null && webview_lasturl != ""){
            setWebViewURL(last_page, "");
        }
    }

    /**
     * Masks the UID in URLs before logging: "...UID=abc&t=1" becomes "...UID=[UID]&t=1".
     * replaceAll treats the UID as a regular expression; if that pattern is invalid, the exception
     * is caught and the URL is returned unchanged.
     */
    public static String stripUID(String loadingurl){
        try{
            String newloadingurl = loadingurl;
            if(!UID.isEmpty()) {
                newloadingurl = loadingurl.replaceAll(UID, "[UID]");
            }
            return newloadingurl;
        }catch(Exception e){
            return loadingurl;
        }
    }

    /**
     * Loads a URL or runs script on the WebView from any thread by posting to it, so myWebView
     * must exist. Any string containing "javascript:" is treated as script: on API 19 and above
     * the text between the first and second occurrence runs through evaluateJavascript, so
     * "javascript:foo();" runs "foo();". Other URLs are recorded in webview_lasturl before loading
     * but are not added to the history; callers handle that.
     */
    public static void loadUrlProxy(final String accessurl){
        if(accessurl.indexOf("javascript:") == -1) {
            webview_lasturl = accessurl;
        }
        myWebView.post(new Runnable() {
            @Override
            public void run() {
                if(accessurl.indexOf("javascript:") != -1){
                    if(Build.VERSION.SDK_INT >= 19) {
                        String[] jsarray = accessurl.split("javascript:");
                        myWebView.evaluateJavascript(jsarray[1], new ValueCallback<String>() {

                            @Override
                            public void onReceiveValue(String s) {
                                //Dummy Callback
                            }
                        });
                    }else{
                        myWebView.loadUrl(accessurl);
                    }
                }else{
                    trace("loadUrlProxy: " + stripUID(accessurl));
                    myWebView.loadUrl(accessurl);
                    try {
                        myWebView.requestFocus(View.FOCUS_DOWN);
                    }catch(Exception e){
                        Hook.call();
                    }
                }
            }
        });
    }

    /**
     * Records the page file and, when the WebView exists, loads getWebViewURL's result and pushes
     * it onto the history. While the save guard is on, the page's confirmSaveDataKeep receives the
     * URL in double quotes instead, and neither a load nor a push happens.
     */
    public static void setWebViewURL(String _last_page, String param){
        last_page = _last_page;
        if(myWebView != null) {
            String loadingurl = getWebViewURL(last_page, param);
            trace("setWebViewURL: loadUrl=" + stripUID(loadingurl));
            if(SaveDataKeep_Status){
                loadUrlProxy("javascript:confirmSaveDataKeep(\"" + loadingurl + "\");" );
            }else{
                loadUrlProxy(loadingurl);
                historyWebViewPush(loadingurl);
            }
        }else{
            trace("setWebViewURL: myWebView=null");
        }
    }

    /**
     * Sets up the WebView and, on its first run, the tabs, lock and timeout timer. It runs 500 ms
     * after onCreate and again with a new layout after a render process crash; the ab null check
     * keeps the tabs, wait dialog and timer from being set up twice. The local loading page is
     * loaded first, and its finish triggers the real default page.
     */
    private void initWebView(){
        trace("initWebView()");
        final int webview_proresswidth = 2;
        myWebView = findViewById(R.id.WebView);
        // Passing false clears only the in-memory cache and keeps cached files on disk.
        myWebView.clearCache(false);

        if(Build.VERSION.SDK_INT >= 19){
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // WebView設定
        WebSettings webSettings = myWebView.getSettings();
        webSettings.setLayoutAlgorithm(android.webkit.WebSettings.LayoutAlgorithm.NORMAL);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // The suffix tells the pages that they run inside this app and which version it is.
        String external_useragent = webSettings.getUserAgentString()+ " AndroidMailNowNativeVer=2;MailNowApp=" + webview_version + ";";
        webSettings.setUserAgentString(external_useragent);

        try {
            if (Build.VERSION.SDK_INT >= 21) {
                webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            }
        }catch(Exception e){
            trace("error: webview: " + "WebSettings.MIXED_CONTENT_NEVER_ALLOW");
        }

        myWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // Page scripts reach WebAppInterface through the global Android object.
        myWebView.addJavascriptInterface(new WebAppInterface(), "Android");

        // Page alerts and confirms become native dialogs. They cannot be cancelled, so the
        // JsResult is always completed by a button, and returning true tells the WebView the
        // dialog is handled here.
        myWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                try {
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle("Notice")
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            result.confirm();
                                        }
                                    })
                            .setCancelable(false)
                            .create()
                            .show();
                }catch(Exception e){
                    trace("onJsAlert(): error: " + e);
                }
                return true;
            }
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("Confirm")
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                })
                        .setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.cancel();
                                    }
                                })
                        .setCancelable(false)
                        .create()
                        .show();
                return true;
            }

            // The bar width is the display width times the progress: 45% of a 1080 px display
            // gives 486 px, with a height of 2 dp. The bar is hidden from 99% on.
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                Display disp = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
                View progress = findViewById(R.id.WebView_loadingbar);
                double progress_payload = (newProgress / 100.0);
                progress.setLayoutParams(new LinearLayout.LayoutParams((int) (disp.getWidth() * progress_payload), MainActivity.convertDpToPx(MainActivity.this,webview_proresswidth)));
                if(progress_payload*100 >= 99){
                    findViewById(R.id.WebView_loadingbar).setVisibility(View.INVISIBLE);
                }else{
                    findViewById(R.id.WebView_loadingbar).setVisibility(View.VISIBLE);
                }
            }
        });

        myWebView.setWebViewClient(new WebViewClient() {
            // Arms the load timeout: 40 seconds once a page has reported loadSuccess, 60 seconds
            // before that. The tab matching the page file is selected with canselTabSelect set
            // first. Reselecting the current tab also reaches onTabSelected through
            // onTabReselected, so the flag is used up either way.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                trace("onPageStarted!");
                lastpage_url = "" + Uri.parse(url).toString();

                if(WebView_firstload == true){
                    Timer_ViewTimeout = 40;
                }else{
                    Timer_ViewTimeout = 60;
                }

                try {
                    if (Uri.parse(url).toString().indexOf("smphone.app.index.") != -1) {
                        canselTabSelect = true;
                        getSupportActionBar().selectTab(handle_tab_address);
                    }else if (Uri.parse(url).toString().indexOf("smphone.app.recv.") != -1) {
                        canselTabSelect = true;
                        getSupportActionBar().selectTab(handle_tab_inbox);
                    }else if (Uri.parse(url).toString().indexOf("smphone.app.send.") != -1) {
                        canselTabSelect = true;
                        getSupportActionBar().selectTab(handle_tab_outbox);
                    }else if (Uri.parse(url).toString().indexOf("smphone.app.new.") != -1) {
                        canselTabSelect = true;
                        getSupportActionBar().selectTab(handle_tab_new);
                    }
                } catch (Exception e) {
                    trace("onPageStarted error:" + e);
                }
            }

            // Disarms the timeout and clears the save guard for every finished load. Only the
            // finish of the local loading page, whose URL lacks "http", marks the WebView ready
            // and loads the default page and parameters chosen by then.
            @Override
            public void onPageFinished(final WebView view, final String url) {
                trace("onPageFinished " + stripUID(url));
                try {
                    Timer_ViewTimeout = -1;
                    SaveDataKeep_Status = false;
                    if (Uri.parse(url).toString().indexOf("new.php") != -1) {
                        invoke_mailto_open = "";
                    }
                    if (Uri.parse(url).toString().indexOf("http") != -1) {
                        lastpage_url = "" + Uri.parse(url).toString();
                    } else if (Uri.parse(url).toString().indexOf("android_asset/loading.html") != -1) {
                        WebView_inited = true;
                        setWebViewURL("" + WebView_defaultPage, "" + WebView_defaultParam);
                    }
                } catch (Exception e) {
                    trace("Error: onPageFinished():" + e);
                }
            }

            // Host lookup, connection, authentication-scheme, authentication and SSL handshake
            // failures are all handled as network errors; other error codes are only logged.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                trace("webview onReceivedError: " + stripUID(failingUrl) + " ("+errorCode+": " + description +")");
                if (errorCode == WebViewClient.ERROR_HOST_LOOKUP || errorCode == WebViewClient.ERROR_CONNECT) {
                    Timer_ViewTimeout = -1;
                    networkError();
                }
                if (errorCode == WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME
                        || errorCode == WebViewClient.ERROR_AUTHENTICATION
                        || errorCode == WebViewClient.ERROR_FAILED_SSL_HANDSHAKE) {
                    //接続エラーとして扱う
                    Timer_ViewTimeout = -1;
                    networkError();
                }
            }

            // From API 26 on, the dead WebView is removed and destroyed, the layout is inflated
            // again and initWebView runs, so the app keeps running with a new view. The parent
            // found through mainLayout only supplies layout parameters for the inflation.
            // Returning the default result instead lets the system end the app.
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    String detailed_error = "Low memory";
                    if (detail.didCrash()) {
                        detailed_error = "Process Crashed";
                    }
                    trace("RenderProcessGone: " + detailed_error);
                    Toast.makeText(MainActivity.this, "Chrome has gone" + ": " + detailed_error, Toast.LENGTH_SHORT).show();
                    if (view != null && view.getParent() != null) {
                        ViewGroup parent = (ViewGroup) MainActivity.this.findViewById(R.id.mainLayout).getParent();
                        ((ViewGroup) view.getParent()).removeView(view);

                        view.destroy();
                        View v = MainActivity.this.getLayoutInflater().inflate(R.layout.webview, parent, false);
                        setContentView(v);
                        initWebView();
                    }
                    return true;
                }
                return super.onRenderProcessGone(view, detail);
            }

            // Links to the two service hosts stay in the WebView (false). When no UID is known
            // yet, one is taken from the link: "...?MAIL_NOW_NEW_UID=abc&x=1" gives "abc", which
            // is saved and used for push setup. Any URL containing "mailto:" goes to openMailto;
            // every other URL opens outside the WebView. Returning true stops the WebView from
            // loading it, including when an exception occurs.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    if ("m.mailapp.example".equals(Uri.parse(url).getHost()) || "x.mailapp.example".equals(Uri.parse(url).getHost())) {
                        lastpage_url = "" + Uri.parse(url).toString();
                        if (UID.equals("")) {
                            if (lastpage_url.indexOf("MAIL_NOW_NEW_UID") != -1) {
                                String[] new_uid_array = lastpage_url.split("MAIL_NOW_NEW_UID=");
                                String[] uid_array = new_uid_array[1].split("&");
                                if (uid_array[0] != "") {
                                    UID = "" + uid_array[0];
                                    new writeSharedPrefThread("UID", UID).start();
                                }
                                try {
                                    setupPush();
                                } catch (Exception e) {
                                    Hook.call();
                                }
                            }
                        }
                        return false;
                    }
                    if (Uri.parse(url).toString().indexOf("mailto:") != -1) {
                        try {
                            String[] addresslist = url.split("mailto:");
                            if(addresslist[1] != null) {
                                if (!addresslist[1].equals("")) {
                                    openMailto(addresslist[1]);
                                }
                            }
                        }catch(Exception e){
                            trace("shouldOverrideUrlLoading: mailto: error:" + e);
                        }
                        return true;
                    }
                    openBrowser(url);
                    return true;
                } catch (Exception e) {
                    Hook.call();
                }
                return true;
            }
        });

        // loadUrl returns before the page finishes, so the launch intent processed next can still
        // change the default page that the loading page's finish will load.
        myWebView.loadUrl("file:///android_asset/loading.html");
        try {
            onNewIntent(getIntent());
        }catch(Exception e){
            trace("error: first-get-intent");
        }

        // Runs only on the first call; after a render process crash the existing tabs, timer and
        // dialog state are kept.
        if(ab == null) {
            ab = getSupportActionBar();
            ab.setDisplayShowTitleEnabled(false);
            ab.setDisplayShowHomeEnabled(true);
            ab.setIcon(R.drawable.ic_push);
            ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

            // タブリスナー
            MainTabListener tl = new MainTabListener(this);

            // タブをセット
            ActionBar.Tab tab1 = ab.newTab().setText(R.string.action_tab_address).setTabListener(tl);
            // Tab order must match the positions 0 to 3 used by MainTabListener: addresses, inbox,
            // outbox, new mail.
            ab.addTab(tab1);
            handle_tab_address = tab1;

            ActionBar.Tab tab2 = ab.newTab().setText(R.string.action_tab_inbox).setTabListener(tl);
            ab.addTab(tab2);
            handle_tab_inbox = tab2;

            ActionBar.Tab tab3 = ab.newTab().setText(R.string.action_tab_outbox).setTabListener(tl);
            ab.addTab(tab3);
            handle_tab_outbox = tab3;

            ActionBar.Tab tab4 = ab.newTab().setText(R.string.action_tab_new).setTabListener(tl);
            ab.addTab(tab4);
            handle_tab_new = tab4;

            updateThermeColor();

            trace("onCreate()@finish");

            //IMPORTANT: dialog dismiss_1
            waitdialog.dismiss();

            //check_passcode
            lockPasscode();

            // Ticks every second for the activity's lifetime until onDestroy removes it. Each tick
            // lowers an armed timeout; when it reaches 0 it is set to -1 and networkError runs 100
            // ms later. Example: onPageStarted arms 40, and with no finish, JS call or error in
            // between, the error fires about 40 seconds later.
            checkWebViewTimeoutHandler = new Handler();
            checkWebViewTimeout = new Runnable() {
                public void run() {
                    if(Timer_ViewTimeout > 0){
                        //debug to log
                        trace("checkWebViewTimeout: " + Timer_ViewTimeout);
                    }

                    if(Timer_ViewTimeout > 0){
                        Timer_ViewTimeout = Timer_ViewTimeout - 1;
                        if(Timer_ViewTimeout == 0) {
                            //Networkerror Trigger
                            trace("WebViewTimeout!");
                            Timer_ViewTimeout = -1;
                            try {
                                final Runnable DLTask = new Runnable() {
                                    @Override
                                    public void run() {
                                        mHandler.post(new Runnable() {
                                            public void run() {
                                                networkError();
                                            }
                                        });
                                    }
                                };
                                mHandler.postDelayed(DLTask, 100);
                            } catch (Exception e) {
                                trace("networkErrorCall Error:" + e);
                            }
                        }
                    }

                    checkWebViewTimeoutHandler.postDelayed(checkWebViewTimeout, 1000);
                }
            };
            checkWebViewTimeoutHandler.postDelayed(checkWebViewTimeout, 1000);
        }
    }

    /**
     * Shows the local offline page at once. While a status check is pending, nothing more happens.
     * Otherwise the first consecutive error retries the last URL, and the second resets the count
     * and POSTs an empty form to the status service. The response is parsed with parseValue:
     * status=error and status=maintenance pick those dialogs, and any other status picks
     * service_ok.
     */
    private void networkError(){
        runOnUiThread(new Runnable() {
            public void run() {
                myWebView.loadUrl("file:///android_asset/offline.html");
            }
        });

        // If the status request fails or returns no status, no dialog appears and this stays true
        // until a later loadSuccess resets it.
        if(networkerror_init == true){
            return;
        }

        networkerror_count = networkerror_count + 1;
        if(networkerror_count <= 1){
            trace("networkError() retry: " + webview_lasturl);
            loadUrlProxy(webview_lasturl);
            return;
        }

        trace("networkError() networkerror_count: " + networkerror_count);
        networkerror_count = 0;
        networkerror_init = true;

        String _url = "https://status.statuspage.example/?ajax=1&service=MailNow";
        String _ua = "MailNow_Android_Client_OkHttp";
        FormBody.Builder _form = new FormBody.Builder();

        Request request = new Request.Builder()
                .url(_url)
                .header("User-Agent", _ua)
                .post(_form.build())
                .build();

        OkHttpClient client = new OkHttpClient.Builder()
                .build();

        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                trace("sendTokenToServer(): onFailure: " + e);
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The callback runs on a background thread, so the dialog is shown through
                // runOnUiThread.
                final String body = response.body().string();
                trace("sendTokenToServer(): success: " + body);
                try {
                    if (body.indexOf("status=") != -1) {
                        Map<String,String> sp = parseValue(body);
                        if (sp.get("status") != null) {
                            trace("networkError(): service check: status: " + sp.get("status"));
                            if (sp.get("status").equals("error")) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        networkErrorDialog("service_error");
                                    }
                                });
                            } else {
                                if (sp.get("status").equals("maintenance")) {
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            networkErrorDialog("service_maintenance");
                                        }
                                    });
                                } else {
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            networkErrorDialog("service_ok");
                                        }
                                    });
                                }
                            }
                        }
                    }
                }catch(Exception e){
                    trace("onPostExecute(): error: " + e);
                }
            }
        });
    }

    /**
     * Reloads the offline page and explains the failure. Each mode selects a message, and unknown
     * modes keep the generic one. Each button, and cancelling, clears networkerror_init so that
     * the next error can check the status again; the reconnect button reloads the last page file.
     */
    private void networkErrorDialog(String mode) {
        trace("networkErrorDialog(): " + mode);
        try {
            myWebView.loadUrl("file:///android_asset/offline.html");

            //IMPORTANT: get localize strings
            String errormsg = "" + getResources().getString(R.string.networkerror_msg);
            if (mode.equals("error")) {
                errormsg = "" + getResources().getString(R.string.networkerror_lostconnect);
            } else if (mode.equals("service_error")) {
                errormsg = "" + getResources().getString(R.string.networkerror_serviceerror);
            } else if (mode.equals("service_maintenance")) {
                errormsg = "" + getResources().getString(R.string.networkerror_servicemaintenance);
            } else if (mode.equals("service_ok")) {
                errormsg = "" + getResources().getString(R.string.networkerror_serviceok);
            }

            new AlertDialog.Builder(this)
                    .setTitle("" + getResources().getString(R.string.networkerror_title))
                    .setMessage("" + errormsg)
                    .setPositiveButton("" + getResources().getString(R.string.networkerror_statusopen), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            networkerror_init = false;
                            openBrowser("https://status.statuspage.example/?site=MailNow");
                        }
                    })
                    .setNegativeButton("" + getResources().getString(R.string.networkerror_reconnect), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            networkerror_init = false;
                            reloadWebViewURLNow();
                        }
                    })
                    .setOnCancelListener(new AlertDialog.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            networkerror_init = false;
                        }
                    })
                    .show();
        } catch (Exception e) {
            trace("networkError(): Error: " + e);
        }
    }

    /**
     * Registers a push token with the service for the current UID. flag_next_tokensend is cleared
     * first so that loadSuccess will not send again. The form carries the UID, a platform value,
     * the locale in Locale.toString form such as ja_JP, the token and, when present, token_old.
     * The request is queued asynchronously and its result is only logged.
     */
    public void sendTokenToServer(String refreshedToken) throws IOException{
        //disable 2-retry push locker
        new writeSharedPrefThread("flag_next_tokensend", "").start();
        trace("sendTokenToServer(): init... ver3");
        String path = "_push_server.php";
        FormBody.Builder bodyBuilder = new FormBody.Builder();
        bodyBuilder.add("UID", UID+"");
        if(isKindleFire()){
            bodyBuilder.add("platform", "Kindle");
        }else{
            bodyBuilder.add("platform", "Android2");
        }
        bodyBuilder.add("action", "registToken");
        bodyBuilder.add("lang", Locale.getDefault() + "");

        bodyBuilder.add("token", refreshedToken+"");

        bodyBuilder.add("debug", "aaa");
        if(!tokenID_old.equals("")) {
            bodyBuilder.add("token_old", tokenID_old + "");
        }

        String url = "https://m.mailapp.example/" + path;
        String user_agent = "MailNow_Android_Client_OkHttp";

        Request request = new Request.Builder()
                .url(url)
                .header("User-Agent", user_agent)
                .post(bodyBuilder.build())
                .build();

        OkHttpClient client = new OkHttpClient.Builder()
                .build();

        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                trace("sendTokenToServer(): onFailure: " + e);
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String body = response.body().string();
                trace("sendTokenToServer(): success!");
            }
        });
    }

    /**
     * Opens a URL outside the WebView. Unless the config_browser preference is "BrowserApp", it
     * uses a custom tab with the page title. If no app can handle the custom tab, or the external
     * browser is chosen, a plain ACTION_VIEW intent is used. Only ActivityNotFoundException is
     * caught here, so callers catch other failures.
     */
    void openBrowser(final String in_fileurl){
        String browser = "";
        try {
            browser = sharedPref.getString("config_browser", "");
            trace("openBrowser: " + browser + ", " + in_fileurl);
        }catch(Exception e){
            trace("ERROR: openBrowser:" + e);
        }
        try {
            if (!browser.equals("BrowserApp")) {
                //NEW: InAppBrowser-Webview
                CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder();
                intentBuilder.setShowTitle(true);
                CustomTabsIntent customTabsIntent = intentBuilder.build();
                customTabsIntent.launchUrl(this, Uri.parse(in_fileurl));
                return;
            }
        }catch(ActivityNotFoundException e){
            trace("ERROR: openBrowser(InAppBrowser):" + e);
        }
        //OLD: BrowserApp
        try{
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(in_fileurl));
            startActivity(intent);
        }catch(ActivityNotFoundException e){
            trace("ERROR: openBrowser(RunBrowser):" + e);
        }
    }

    public void openMailto(String str){
        trace("openMailto: " + str);
        String url_param = "&mailto_query=";
        try {
            url_param = "&mailto_query=" + URLEncoder.encode(str, "UTF-8");
        } catch (Exception e) {
            trace("setWebViewURL Error:" + e);
        }
        trace("openMailto: param=" + url_param);

        if (WebView_inited == false) {
            WebView_defaultPage = "smphone.app.new.php";
            WebView_defaultParam = "" + url_param;
        }else{
            setWebViewURL("smphone.app.new.php", "" + url_param);
        }
        //パラメータの保存
        invoke_mailto_open = "" + url_param;
    }

    public void checkInvoke(Intent new_Intent){
        if(new_Intent != null) {
            trace("invoke: " + new_Intent);
            String gcmMessage = "";

            try {
                gcmMessage = new_Intent.getStringExtra("Push");
                trace("gcmMessage: " + gcmMessage);
                if(gcmMessage != null){
                    try {
                        CharSequence tag_data = new_Intent.getCharSequenceExtra("tag");
                        trace("GCM onMessage: tag = " + tag_data);
                        if (tag_data.toString().indexOf("openbrowser") == 0) {
                            String[] data_array = tag_data.toString().split("@@@");
                            if (data_array.length == 2) {
                                openBrowser(data_array[1]);
                                return;
                            }
                        }
                    }catch(Exception e){
                        trace("GCM onMessage() Error: 1: " + e);
                    }
                    CharSequence data_json = "";
                    try {
                        data_json = new_Intent.getCharSequenceExtra("mailid");
                        trace("GCM onMessage: mailid = " + data_json);
                    }catch(Exception e){
                        trace("GCM onMessage() Error: 1: " + e);
                    }
                    try {
                        if(WebView_inited == true){
                            trace("checkInvoke-gcmMessage: WebView_inited = true");
                            //GCM-byMessage::
                            setWebViewURL("smphone.app.recv.php","&mailid=" + data_json.toString());
                        }else{
                            trace("checkInvoke-gcmMessage: WebView_inited = false");
                            //depends: initWebView
                            WebView_defaultPage = "smphone.app.recv.php";
                            WebView_defaultParam = "&mailid=" + data_json.toString();
                        }
                    }catch(Exception e){
                        trace("error! checkInvoke-gcmMessage(inside)");
                    }
                }
            }catch(Exception e){
                trace("error! checkInvoke-gcmMessage");
            }

            try {
                String scheme = new_Intent.getScheme();
                trace("invoke scheme: " + scheme);

                if(scheme != null) {
                    String data = new_Intent.getDataString();
                    if (data != null) {
                        trace("data: " + data);

                        if(scheme.toLowerCase().indexOf("mailnow") != -1){
                            String[] scheme_params_array = data.split("://");
                            if(scheme_params_array.length >= 2) {
                                String scheme_params = "";
                                for (String scheme_param : scheme_params_array[1].split("&")) {
                                    String[] key_value = scheme_param.split("=", 2);
                                    scheme_params = scheme_params + "&" + Uri.encode(Uri.decode(key_value[0])) + (key_value.length == 2 ? "=" + Uri.encode(Uri.decode(key_value[1])) : "");
                                }
                                setWebViewURL("smphone.app.index.php", scheme_params);
                            }
                        }else {
                            openMailto(data);
                        }
                    }
                }else{
                    if("android.intent.action.SEND".equals(new_Intent.getAction()) ){
                        Bundle extras	= new_Intent.getExtras();
                        trace("" + extras.toString());
                        if (extras != null) {
                            boolean new_intent_parse=false;
                            String input_addr = "";
                            String input_subject = "";
                            String input_text = "";

                            if (extras.getCharSequenceArray(Intent.EXTRA_EMAIL) != null) {
                                input_addr = extras.getCharSequenceArray(Intent.EXTRA_EMAIL)[0].toString();
                                input_subject = extras.getCharSequence(Intent.EXTRA_SUBJECT,"").toString();
                                input_text = extras.getCharSequence(Intent.EXTRA_TEXT,"").toString();
                                new_intent_parse = true;
                            }else{
                                if (!extras.getCharSequence(Intent.EXTRA_EMAIL,"").equals("")) {
                                    input_addr = extras.getCharSequence(Intent.EXTRA_EMAIL,"").toString();
                                    input_subject = extras.getCharSequence(Intent.EXTRA_SUBJECT,"").toString();
                                    input_text = extras.getCharSequence(Intent.EXTRA_TEXT,"").toString();
                                    new_intent_parse = true;
                                }else{
                                    if (!extras.getCharSequence(Intent.EXTRA_TEXT,"").equals("")) {
                                        //content data
                                        input_text = extras.getCharSequence(Intent.EXTRA_TEXT,"").toString();
                                        new_intent_parse = true;
                                    }else{
                                        if(extras.get(Intent.EXTRA_STREAM) != null){
                                            Uri fileUri = (Uri)extras.get(Intent.EXTRA_STREAM);
                                            trace("stream: " + fileUri.toString());
                                            String stream_param = URLEncoder.encode("" + fileUri.toString(), "UTF-8");
                                            if(!stream_param.isEmpty()){
                                                if (WebView_inited) {
                                                    setWebViewURL("smphone.app.new.php", "&stream_upload=" + stream_param);
                                                }else{
                                                    WebView_defaultPage = "smphone.app.new.php";
                                                    WebView_defaultParam = "&stream_upload=" + stream_param;
                                                }
                                            }
                                        }else{
                                            trace("non-supported invoke style.");
                                        }
                                    }
                                }
                            }

                            if(new_intent_parse) {
                                if (!input_addr.isEmpty() || !input_subject.isEmpty() || !input_text.isEmpty()) {
                                    openMailto("" + input_addr+"?subject=" + URLEncoder.encode("" + input_subject, "UTF-8")+"&body=" + URLEncoder.encode("" + input_text, "UTF-8"));
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                trace("error! checkInvoke-mailto(): " + e);
            }
        }
    }

    /**
     * setIntent makes getIntent return this latest intent; initWebView also calls this method
     * directly for the launch intent.
     */
    @Override
    protected void onNewIntent(Intent new_Intent){
        trace("onNewIntent!");
        super.onNewIntent(new_Intent);
        setIntent(new_Intent);
        checkInvoke(new_Intent);
    }

    /**
     * Creates the banner view in the ad container, sized by getAdSize, and logs how long the setup
     * blocked the main thread.
     */
    public void setupAdMob(){
        long currentTimeMillis = System.currentTimeMillis();
        try {
            trace("onCreate@AdMob loadAd: Start");
            adContainerView = findViewById(R.id.ad_view_container);
            adView = new AdView(MainActivity.this);
            adView.setAdUnitId(AD_UNIT_ID);
            adContainerView.addView(adView);

            AdRequest adRequest = new AdRequest.Builder().build();
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                }
            });

            AdSize adSize = getAdSize();
            adView.setAdSize(adSize);
        }catch(Exception e){
            trace("setupAdMob Error:" + e);
        }
        //IMPORTANT: AdMob初期化時間測定
        trace("setupAdMob() Block Time: " + (System.currentTimeMillis() - currentTimeMillis) + "ms");
    }

    /**
     * Sets up the activity. If a bundled drawable cannot be found, the activity shows a toast and
     * finishes before anything else. Otherwise it creates the notification channel and layout,
     * shows the wait dialog, initialises Firebase, loads preferences, chooses the first page,
     * loads the UID and schedules initWebView 500 ms later.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Launcher.start(this);

        super.onCreate(savedInstanceState);
        trace("onCreate(): " + Locale.getDefault());
        try {
            ResourcesCompat.getDrawable(getResources(), R.drawable.ic_reload, null);
            trace("onCreate(): resource check ok");
        } catch (Resources.NotFoundException e) {
            trace("onCreate(): resource check ng");
            Toast.makeText(this, "This apk is corrupted and can't be launched. Please, re-install original version from GooglePlay.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        maincontext = this;

        try {
            trace("createChannelIfNeeded()");
            createChannelIfNeeded();
        } catch (Exception e) {
            trace("onCreate: createChannelIfNeeded: error:" + e);
        }

        setContentView(R.layout.webview);

        //IMPORTANT: dialog show_1
        waitdialog = new ProgressDialog(this);
        waitdialog.setTitle("Initialize");
        waitdialog.setMessage("Please wait...");
        waitdialog.setCancelable(false);
        waitdialog.show();

        FirebaseApp.initializeApp(this);

        //read config
        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        //init: first
        config_skinid = sharedPref.getString("config_skinid", "");
        // recv, send and new map to their pages. config_firstopentab is checked afterwards, so
        // when it is set it overrides the last tab.
        lasttab = sharedPref.getString("lasttab", "");
        if(lasttab.equals("recv")){
            WebView_defaultPage = "smphone.app.recv.php";
        }
        if(lasttab.equals("send")){
            WebView_defaultPage = "smphone.app.send.php";
        }
        if(lasttab.equals("new")) {
            WebView_defaultPage = "smphone.app.new.php";
        }
        try {
            String config_firstopentab = sharedPref.getString("config_firstopentab", "");
            if(config_firstopentab.equals("Address")) {
                WebView_defaultPage = "smphone.app.index.php";
            }
            if(config_firstopentab.equals("Inbox")) {
                WebView_defaultPage = "smphone.app.recv.php";
            }
            if(config_firstopentab.equals("Outbox")) {
                WebView_defaultPage = "smphone.app.send.php";
            }
            if(config_firstopentab.equals("New")) {
                WebView_defaultPage = "smphone.app.new.php";
            }
            trace("sharedPref:getString:config_firstopentab:" + config_firstopentab);
        }catch(Exception e){
            trace("sharedPref:getString:config_firstopentab error:" + e);
        }
        UID = sharedPref.getString("UID", "");

        //GCM-onCreate
        if (checkPlayServices(true)) {
            trace("Google Play Servicesが正常に利用できます。");
            enable_googleplayservice = true;
        } else {
            trace("Google Play Servicesが見つかりません");
        }

        // The logged time covers only posting the task, because initWebView runs 500 ms later on
        // the main looper.
        long currentTimeMillis = System.currentTimeMillis();
        final Runnable DLTask = new Runnable() {
            @Override
            public void run() {
                mHandler.post(new Runnable() {
                    public void run() {
                        try {
                            initWebView();
                        }catch (Exception e) {
                            trace("initWebView@Call Error:" + e);
                        }
                    }
                });
            }
        };
        mHandler.postDelayed(DLTask, 500);
        //IMPORTANT: initWebViewは時間測定
        trace("initWebView Block Time: " + (System.currentTimeMillis() - currentTimeMillis) + "ms");
    }

    /**
     * Keeps the menu in a static field and inflates the main menu resource into it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu_a) {
        menu = menu_a;
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu_a);

        return true;
    }

    /**
     * Stops the timeout timer so that it no longer reschedules itself, and destroys the ad view
     * 200 ms later through its own message queue.
     */
    @Override
    protected void onDestroy() {
        trace("onDestroy!");
        if (checkWebViewTimeoutHandler != null) {
            checkWebViewTimeoutHandler.removeCallbacks(checkWebViewTimeout);
        }
        try{
            if(adView != null) {
                adView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        adView.destroy();
                    }
                }, 200);
            }
        }catch(Exception e){
            trace("onDestroy@AdMob Error:" + e);
        }

        super.onDestroy();
    }

    /**
     * Items are matched by their localized titles. Reload reloads the current page file. Config
     * opens the settings screen, whose chosen action comes back through pref_next in onResume, and
     * then falls through to the superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getTitle().equals(getResources().getString(R.string.action_menu_reload))) {
            trace("Menu-push: action_menu_reload");
            reloadWebViewURLNow();
            return true;
        }
        if (item.getTitle().equals(getResources().getString(R.string.action_menu_config))) {
            trace("Menu-push: action_menu_config");
            try {
                Intent intent = new Intent(this, Preferences.class);
                startActivity(intent);
            } catch (Exception e) {
                Hook.call();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Derives the ad flags from the window size: an app height of at most half the screen hides
     * ads, at most 80% asks for a small banner, and a width of at most 80% also asks for a banner.
     * Example: a 1080x2340 screen in split view with an app height of 1100 px is under 1170, so
     * ads are hidden. The ad view is then rebuilt on the main thread and its container stays
     * hidden until an ad loads.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        trace("onConfigurationChanged!");
        super.onConfigurationChanged(newConfig);

        if (Build.VERSION.SDK_INT >= 17) {
            //App-appSize
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int appWidth = size.x;
            int appHeight = size.y;
            trace("onConfigurationChanged: appSize=" + appWidth + "x" + appHeight);

            //Device-proSize
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display disp = wm.getDefaultDisplay();
            Point deviceSize = new Point();
            disp.getRealSize(deviceSize);

            trace("onConfigurationChanged: deviceSize=" + deviceSize.x + "x" + deviceSize.y);
            if(appHeight <= (deviceSize.y * 0.5)) {
                //NO ADMOB
                trace("onConfigurationChanged: height 0.5");
                lock_admob_hide = true;
            }else if(appHeight <= (deviceSize.y * 0.8)) {
                //SMALL ADMOB
                trace("onConfigurationChanged: height 0.8");
                lock_admob_hide = false;
                lock_admob_banner = true;
            }else{
                //BIG ADMOB
                trace("onConfigurationChanged: height full");
                lock_admob_hide = false;
                lock_admob_banner = false;
            }
            if(appWidth <= (deviceSize.x * 0.8)) {
                trace("onConfigurationChanged: width 0.8");
                lock_admob_banner = true;
            }
        }

        if(enable_googleplayservice == true) {
            try {
                if (adView != null) {
                    long currentTimeMillis = System.currentTimeMillis();
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            mHandler.post(new Runnable() {
                                public void run() {
                                    try {
                                        adContainerView.removeView(adView);
                                        adView.destroy();
                                        adView = new AdView(getApplicationContext());
                                        adView.setAdUnitId(AD_UNIT_ID);
                                        adContainerView.setVisibility(View.GONE);
                                        adContainerView.addView(adView);
                                        adView.setAdListener(new AdListener() {
                                            @Override
                                            public void onAdLoaded() {
                                                adContainerView.setVisibility(View.VISIBLE);
                                            }
                                        });

                                        AdRequest adRequest = new AdRequest.Builder().build();
                                        AdSize adSize = getAdSize();
                                        adView.setAdSize(adSize);
                                        trace("onConfigurationChanged@AdMob loadAd");
                                    } catch (Exception e) {
                                        trace("onConfigurationChanged@AdMob Error:" + e);
                                    }
                                }
                            });
                        }
                    });
                    thread.start();
                    trace("onConfigurationChanged@AdMob Block Time: " + (System.currentTimeMillis() - currentTimeMillis) + "ms");
                }
            } catch (Exception e) {
                trace("setupAdmob() global-error:" + e);
            }
        }
    }

    /**
     * Records when the app left the foreground, then pauses the ad view and the WebView, including
     * its JavaScript timers.
     */
    @Override
    public void onPause(){
        trace("onPause!");
        try{
            if(adView != null) {
                adView.pause();
            }
        }catch(Exception e){
            trace("onPause@AdMob Error:" + e);
        }
        //IMPORTANT: return Passcode Intent
        DeactivateTime = (new Date()).getTime();

        super.onPause();
        try {
            if (myWebView != null) {
                myWebView.onPause();
                myWebView.pauseTimers();
            }
        }catch(Exception e){
            trace("onPause@WebView Error:" + e);
        }
    }

    /**
     * Resumes the WebView and clears notifications with ids 0 and 1. It sets up ads 100 ms after
     * the first resume and only resumes them afterwards. A pending settings action runs with
     * DeactivateTime reset, so returning from settings does not relock. Otherwise, time away
     * decides: more than 180 s relocks, more than 3600 s also renews push. Example: 200 s away
     * only relocks; 4000 s does both.
     */
    @Override
    protected void onResume() {
        trace("onResume!");
        super.onResume();
        try {
            if(myWebView != null) {
                myWebView.resumeTimers();
                myWebView.onResume();
            }
        }catch(Exception e){
            trace("onResume@WebView Error:" + e);
        }
        try {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(0);
            nm.cancel(1);
        }catch(Exception e){
            trace("onResume@NotificationCancel Error:" + e);
        }
        try{
            if(AdMobInitFirst == false){
                AdMobInitFirst = true;
                if (enable_googleplayservice) {
                    Runnable DLTask = new Runnable() {
                        @Override
                        public void run() {
                            mHandler.post(new Runnable() {
                                public void run() {
                                    setupAdMob();
                                }
                            });
                        }
                    };
                    mHandler.postDelayed(DLTask, 100);
                }
            }else{
                if(adView != null) {
                    adView.resume();
                }
            }
        }catch(Exception e){
            trace("onResume@AdMob Error:" + e);
        }
        try{
            //設定画面に飛んだ
            String pref_next = sharedPref.getString("pref_next", "");
            if(!pref_next.isEmpty()){
                //戻り時間の初期化
                DeactivateTime = 0;
                //IMPORTANT: write clear pref
                new writeSharedPrefThread("pref_next","").start();
                prefActions(pref_next);
            }
        }catch(Exception e){
            trace("onResume@return_pref_activity_check Error:" + e);
        }
        try{
            if(DeactivateTime > 0) {
                Date date = new Date();
                // Integer division already drops the milliseconds: 185400 ms gives 185 seconds.
                double passcode_offtime_pass = Math.floor((date.getTime() - DeactivateTime) / 1000);
                trace("スリープ時間: " + passcode_offtime_pass);
                if (passcode_offtime_pass > 60 * 60) {
                    //スリープ60分
                    setupPush();
                }
                if (passcode_offtime_pass > 60 * 3) {
                    //スリープ3分
                    trace("再パスコード");
                    lockPasscode();
                }
            }
        }catch(Exception e){
            trace("onResume@deactivetime Error:" + e);
        }
    }

    /**
     * The back key is consumed only with at least two history entries; otherwise default handling
     * applies. With the save guard on, the page is asked first; otherwise the top entry is dropped
     * and the previous URL is loaded again, as in goback.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (arrayList.size() >= 2)){
            if(SaveDataKeep_Status){
                loadUrlProxy("javascript:confirmSaveDataKeep('backpage');");
            }else {
                try {
                    trace("arrayList.size(): " + arrayList.size());
                    if (arrayList.size() >= 2) {
                        String lastpage = arrayList.get(arrayList.size() - 2);
                        arrayList.remove(arrayList.size() - 1);
                        loadUrlProxy("" + lastpage);
                    }
                } catch (Exception e) {
                    Hook.call();
                }
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The ad width in dp is the screen width in pixels divided by the density: 1080 / 2.625 gives
     * 411. It is used to request an anchored adaptive banner for the current orientation.
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        int adWidth = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Maps user tab choices to pages and saves the chosen tab. Checks run in order: a pending
     * code-driven selection is ignored once; nothing happens before the WebView is ready without a
     * UID; a pending push or mailto request wins. The first selection of position 0, which addTab
     * makes automatically, is skipped. Otherwise the tab's page is loaded and its name saved as
     * lasttab; a position outside 0 to 3 saves "".
     */
    public static class MainTabListener implements ActionBar.TabListener {
        Boolean firsttabselect = false;
        private final Activity mActivity;

        public MainTabListener(Activity activity) {
            mActivity = activity;
        }

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            trace("onTabSelected position => " + tab.getPosition());
            if(canselTabSelect == true){
                //コードからのタブ選択は無視
                trace("onTabSelected canselTabSelect=true");
                canselTabSelect = false;
                return;
            }
            if(WebView_inited == false){
                trace("WebView_firstload == false");
                if(UID.equals("")) {
                    return;
                }
            }
            //1: ProcessPush-Invoke-outside
            if(invoke_push_open == true) {
                invoke_push_open = false;
                if (WebView_inited == false) {
                    WebView_defaultPage = "smphone.app.recv.php";
                } else {
                    setWebViewURL("smphone.app.recv.php", "");
                }
                return;
            }
            //2: ProcessMailto-Invoke-outside
            if(!invoke_mailto_open.equals("")) {
                if (WebView_inited == false) {
                    WebView_defaultPage = "smphone.app.new.php";
                    WebView_defaultParam = "" + invoke_mailto_open;
                    trace("invoke_mailto_open: 1");
                }else{
                    setWebViewURL("smphone.app.new.php", "" + invoke_mailto_open);
                    trace("invoke_mailto_open: 2");
                }
                invoke_mailto_open = "";
                return;
            }

            String temp_tab = "";
            if(firsttabselect == false && tab.getPosition() == 0){
                firsttabselect = true;
                trace("onTabSelected cancel(first)");
                return;
            }
            firsttabselect = true;

            if(tab.getPosition() == 0){
                setWebViewURL("smphone.app.index.php","");
                temp_tab = "index";
            }else if(tab.getPosition() == 1){
                setWebViewURL("smphone.app.recv.php","");
                temp_tab = "recv";
            }else if(tab.getPosition() == 2){
                setWebViewURL("smphone.app.send.php","");
                temp_tab = "send";
            }else if(tab.getPosition() == 3){
                setWebViewURL("smphone.app.new.php","");
                temp_tab = "new";
            }
            new writeSharedPrefThread("lasttab",temp_tab).start();
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }

        /**
         * Tapping the current tab loads its page again through onTabSelected.
         */
        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
            trace("onTabReselected " + tab.getText() + " : position => " + tab.getPosition());
            onTabSelected(tab, ft);
        }
    }

    /**
     * On API 26 and above, creates the high-importance NewMail channel with lights and vibration.
     * Calling it again for an existing channel does not reset the user's settings.
     */
    private void createChannelIfNeeded() {
        try{
            if(Build.VERSION.SDK_INT >= 26){
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                NotificationChannel mChannel = new NotificationChannel("NewMail", getResources().getString(R.string.getmail), NotificationManager.IMPORTANCE_HIGH);
                mChannel.enableLights(true);
                mChannel.setLightColor(Color.YELLOW);
                mChannel.enableVibration(true);
                mNotificationManager.createNotificationChannel(mChannel);
            }
        }catch(Exception e){
            trace("onCreate: createChannelIfNeeded: error:" + e);
        }
    }

    /**
     * Obtains a push token on a new thread and sends it to the service. On ADM devices an existing
     * registration id is saved and sent; without one, registration is only started. On other
     * devices the Firebase token is fetched asynchronously, saved with flag_next_tokensend set to
     * "1" and sent. Both paths resend the stored push_token 4 seconds later, so a token can be
     * sent twice.
     */
    public void setupPush(){
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                trace("setupPush(): start!");
                long currentTimeMillis = System.currentTimeMillis();
                if(isKindleFire()){
                    trace("setupPush(): isKindleFire: true");
                    try{
                        final ADM adm = new ADM(MainActivity.this);
                        if(adm.isSupported()){
                            // Without a registration id, only startRegister runs here, and the
                            // 4-second resend uses any push_token saved earlier.
                            if (adm.getRegistrationId() == null) {
                                trace("setupPush() adm.startRegister");
                                adm.startRegister();
                            }else{
                                trace("setupPush() adm.getRegistrationId");
                                final String registrationId = adm.getRegistrationId();
                                if (!registrationId.isEmpty()) {
                                    trace("setupPush() setupPushSendServer: " + registrationId);
                                    new writeSharedPrefThread("push_token",registrationId).start();
                                    sendTokenToServer(registrationId);
                                }
                            }
                            //FallBackGCM
                            long DLTime = 4000;
                            final Runnable DLTask = new Runnable() {
                                @Override
                                public void run() {
                                    Thread thread = new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                String push_token = sharedPref.getString("push_token", "");
                                                if (!push_token.isEmpty()) {
                                                    sendTokenToServer(push_token);
                                                }
                                            } catch (Exception e) {
                                                trace("setupPush(): gcm-global-error: " + e);
                                            }
                                        }
                                    });
                                    thread.start();
                                }
                            };
                            // mHandler belongs to the main looper, so posting from this worker
                            // thread is allowed; the resend starts yet another thread.
                            mHandler.postDelayed(DLTask, DLTime);
                        }else{
                            trace("setupPush(): isSupported: false!");
                        }
                    }catch(Exception e){
                        trace("setupPush(): adm-global-error: " + e);
                    }
                }else{
                    trace("setupPush(): isKindleFire: false");
                    try{
                        FirebaseMessaging.getInstance().setAutoInitEnabled(true);

                        // To retrieve the current token
                        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                            @Override
                            public void onComplete(Task<InstanceIdResult> task) {
                                if (!task.isSuccessful()) {
                                    Hook.call();
                                    return;
                                }
                                try {
                                    // Get the Instance ID token//
                                    final String refreshedToken = task.getResult().getToken();
                                    //IMPORTANT: writeSharedPref-Alter
                                    sharedPref = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                                    SharedPreferences.Editor editor = sharedPref.edit();
                                    editor.putString("push_token", refreshedToken);
                                    editor.putString("flag_next_tokensend", "1");
                                    editor.commit();
                                    sendTokenToServer(refreshedToken);
                                }catch(Exception e){
                                    trace("setupPush(): FirebaseInstanceId.getInstance().getInstanceId(): error: " + e);
                                }
                            }
                        });

                        //FallBackGCM
                        long DLTime = 4000;
                        final Runnable DLTask = new Runnable() {
                            @Override
                            public void run() {
                                Thread thread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            String push_token = sharedPref.getString("push_token", "");
                                            if (!push_token.isEmpty()) {
                                                sendTokenToServer(push_token);
                                            }
                                        } catch (Exception e) {
                                            trace("setupPush(): gcm-global-error: " + e);
                                        }
                                    }
                                });
                                thread.start();
                            }
                        };
                        mHandler.postDelayed(DLTask, DLTime);
                    } catch (Exception e) {
                        trace("setupPush(): gcm-global-error: " + e);
                    }
                }
            }
        });
        thread.start();
    }
}
