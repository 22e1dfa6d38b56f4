/*
 * Shows the app's settings screen: the activity only places PrefsFragment over its content area,
 * and the fragment builds the screen from the preferences XML. The fragment loads default
 * SharedPreferences into the static sharedPref and tints the action bar from a stored colour. It
 * writes summaries for the passcode, the version and five list preferences, and change listeners
 * keep the list summaries current. Only one of two push-settings categories is kept, chosen by API
 * level, and the newer one leads to the system notification settings. Navigation items store their
 * own key under pref_next and close the activity, while the help, status and terms items open web
 * pages in a Custom Tab.
 */
package air.kukulive.mailnow;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;

import androidx.browser.customtabs.CustomTabsIntent;

import unnamed.mariodev_2;

public class Preferences extends Activity {

    public static final String TAG_NAME = "MailNow";
    /**
     * Shared by the activity and its fragment: PrefsFragment.onCreate assigns it, and
     * finishSetPrefNext relies on that assignment having happened before any click can arrive.
     */
    static SharedPreferences sharedPref;

    /**
     * Static, so it holds the last menu passed to onCreateOptionsMenu across activity instances.
     */
    static Menu menu;


    // TRACE
    public static void trace(String dbg) {
        // The update methods pass the raw list value here, and onCreate passes env:true or
        // env:false from its API 21 check.
        String log = "trace(): " + dbg;
        mariodev_2.a();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // replace rather than add keeps a single PrefsFragment in the content view; the whole
        // preference UI comes from that fragment.
        getFragmentManager().beginTransaction().replace(android.R.id.content,
                new PrefsFragment()).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // メニューの保存
        this.menu = menu;

        // メニュー設定
        getMenuInflater().inflate(R.menu.prefmenu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No item is handled here, so every selection falls through to the default Activity
        // handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Static and nested, so the framework can recreate the fragment with its no-argument
     * constructor without an enclosing Activity instance.
     */
    public static class PrefsFragment extends PreferenceFragment {


        // PrefNextをセットして終了
        private void finishSetPrefNext(Activity act, String prefName) {
            // Records which item was tapped, for example pref_addrsort, under pref_next and then
            // closes the settings. commit writes synchronously, so the value is stored before
            // finish runs. A failure in either step is caught, and if it happens before finish the
            // screen stays open.
            try {
                // pref_nextで設定してメニューに戻る
                SharedPreferences.Editor editor = sharedPref.edit();

                // pref名をセット
                editor.putString("pref_next", "" + prefName);
                editor.commit();

                // 画面を閉じる
                act.finish();
            } catch (Exception error) {
                String log = "finishSetPrefNext error:" + error;
                mariodev_2.a();
            }
        }

        private void updateBrowser(String value, ListPreference listPreference) {

            // trace
            trace(value);

            // Only the exact value BrowserApp gets the run-app summary; every other value shows
            // the in-app summary. A null value makes equals throw, which the try block in onCreate
            // absorbs.
            if (value.equals("BrowserApp")) {
                listPreference.setSummary("" + getActivity().getResources().getString(R.string.browser_runapp));
            } else {
                listPreference.setSummary("" + getActivity().getResources().getString(R.string.browser_inapp));
            }
        }

        private void updateFirstopentab(String value, ListPreference listPreference) {

            // trace
            trace(value);

            // Maps the four known tab values Address, Inbox, Outbox and New to their labels;
            // anything else shows the tab_default label.
            if (value.equals("Address")) {
                listPreference.setSummary("" + getActivity().getResources().getString(R.string.action_tab_address));
            } else if (value.equals("Inbox")) {
                listPreference.setSummary("" + getActivity().getResources().getString(R.string.action_tab_inbox));
            } else if (value.equals("Outbox")) {
                listPreference.setSummary("" + getActivity().getResources().getString(R.string.action_tab_outbox));
            } else if (value.equals("New")) {
                listPreference.setSummary("" + getActivity().getResources().getString(R.string.action_tab_new));
            } else {

                // defalt
                listPreference.setSummary("" + getActivity().getResources().getString(R.string.tab_default));
            }
        }

        // セキュリティの範囲を表示
        private void updateSecuritymethod(String value, ListPreference listPreference) {

            // trace
            trace(value);

            // Only the exact value Only passcode gets its own label; every other value shows the
            // security_method_all label.
            if (value.equals("Only passcode")) {
                listPreference.setSummary("" + getActivity().getResources().getString(R.string.security_method_onlypasscode));
            } else {
                listPreference.setSummary("" + getActivity().getResources().getString(R.string.security_method_all));
            }
        }


        /**
         * Goes to the app's Notification Settings page
         *
         * @param context          The context.
         */
        public void goToNotificationSettings(Context context) {
            String packageName = context.getPackageName();

            // Any failure, such as no activity handling the intent, is swallowed, so the tap
            // simply has no effect.
            try {
                Intent intent = new Intent();
                // Above API 26 the platform action starts with FLAG_ACTIVITY_NEW_TASK; API 26
                // itself starts the same action without that flag.
                if (Build.VERSION.SDK_INT > 26) {
                    // Go to app notification settings
                    intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else if (Build.VERSION.SDK_INT == 26) {
                    // Go to app notification settings
                    intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName);
                    startActivity(intent);
                } else if (Build.VERSION.SDK_INT >= 21) {
                        // API 21 to 25 pass the package and uid as app_package and app_uid extras.
                        // API 19 opens the app details page instead, and API 20 or anything below
                        // 19 matches no branch and does nothing.
                        intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                        intent.putExtra("app_package", packageName);
                        intent.putExtra("app_uid", context.getApplicationInfo().uid);
                        startActivity(intent);
                } else if (Build.VERSION.SDK_INT == 19) {
                    intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.setData(Uri.parse("package:" + packageName));
                        startActivity(intent);
                }
            } catch (Exception e) {
                // Do nothing
            }
        }


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Must come first: every findPreference call below looks up keys defined in
            // R.xml.preferences.
            addPreferencesFromResource(R.xml.preferences);        // xmlを入れる

            // control bar
            sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());         // セーブデータを取得

            // getActionBar can return null, and a malformed stored colour makes parseColor throw;
            // either is caught, and the bar keeps its theme look.
            try {
                ActionBar actbar = getActivity().getActionBar();
                actbar.setDisplayShowTitleEnabled(false);

                // The colour is stored without the hash, so FF8800 becomes #FF8800; an empty value
                // leaves the theme's colours.
                String configColor = sharedPref.getString("config_bgcolor", "");
                if (!configColor.isEmpty()) {
                    actbar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#" + configColor)));
                    actbar.setStackedBackgroundDrawable(new ColorDrawable(Color.parseColor("#" + configColor)));
                }
            } catch (Exception error) {
                String log = "PrefsFragment:actionbar_design error:" + error;
                mariodev_2.a();
            }

            // パスコード設定を表示
            if (!sharedPref.getString("passcode", "").isEmpty()) {
                // The summary reflects only whether a passcode is stored and is computed once
                // here, so it does not refresh while this screen stays open.
                findPreference("pref_configpasscodelock").setSummary("ON");
            } else {
                findPreference("pref_configpasscodelock").setSummary("OFF");
            }

            // version
            try {
                PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                // Produces text such as Version: 1.4 (14) from versionName and versionCode; if the
                // lookup fails, the summary is left unchanged.
                findPreference("pref_versioninfo").setSummary("Version: " + packageInfo.versionName + " (" + packageInfo.versionCode + ")");
            } catch (Exception error) {
                String log = "PrefsFragment:getAppVersion error:" + error;
                mariodev_2.a();
            }

            // トップ画面の表示を選択
            try {
                ListPreference listPreference = (ListPreference) findPreference("config_firstopentab");
                // If the list has neither a stored nor a default value, getValue returns null, the
                // summary update throws, and the catch also skips registering the listener.
                String value = listPreference.getValue();

                // Update summary
                updateFirstopentab(value, listPreference);

                // ListPreferenceの値に変化があった時に呼ばれる処理を指定できる
                listPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    // Runs before the new value is saved; returning true lets the ListPreference
                    // persist it, so the summary and the stored value stay in step.
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {

                        // Update summary
                        updateFirstopentab(newValue.toString(), (ListPreference) preference);

                        return true;
                    }
                });
            } catch (Exception error) {
                String log = "PrefsFragment:config_firstopentab error:" + error;
                mariodev_2.a();
            }

            // ブラウザを表示
            try {
                // Follows the same pattern as the tab list: a summary from the current value, then
                // a listener that refreshes it on each change.
                ListPreference listPreference = (ListPreference) findPreference("config_browser");
                String value = listPreference.getValue();

                // Update summary
                updateBrowser(value, listPreference);

                // ListPreferenceの値に変化があった時に呼ばれる処理を指定できる
                listPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {

                        // Update summary
                        updateBrowser(newValue.toString(), (ListPreference) preference);

                        return true;
                    }
                });
            } catch (Exception error) {
                String log = "PrefsFragment:config_browser error:" + error;
                mariodev_2.a();
            }

            // セキュリティの範囲を設定
            try {
                // This list is looked up again further down and disabled below API 21, after its
                // summary and listener are set here.
                ListPreference listPreference = (ListPreference) findPreference("config_securitymethod2");
                String value = listPreference.getValue();

                // Update summary
                updateSecuritymethod(value, listPreference);

                // ListPreferenceの値に変化があった時に呼ばれる処理を指定できる
                listPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {

                        // Update summary
                        updateSecuritymethod(newValue.toString(), (ListPreference) preference);

                        return true;
                    }
                });
            } catch (Exception error) {
                String log = "PrefsFragment:config_securitymethod2 error:" + error;
                mariodev_2.a();
            }

            // サウンド
            try {
                ListPreference listPreference = (ListPreference) findPreference("pushconfig_sound_file");
                // The summary shows the raw entry value, such as cat1 or default, not a display
                // label.
                listPreference.setSummary("" + listPreference.getValue());

                // ListPreferenceの値に変化があった時に呼ばれる処理を指定できる
                listPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {

                        // Update summary
                        findPreference("pushconfig_sound_file").setSummary("" + newValue.toString());

                        return true;
                    }
                });
            } catch (Exception error) {
                String log = "PrefsFragment:pushsound error:" + error;
                mariodev_2.a();
            }

            // バイブパターン
            try {
                ListPreference listPreference = (ListPreference) findPreference("pushconfig_vive_pattern");
                // Shows the raw pattern value, such as type3 or default, which is the string
                // generateNotification in the messaging service matches on.
                listPreference.setSummary("" + listPreference.getValue());

                // ListPreferenceの値に変化があった時に呼ばれる処理を指定できる
                listPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {

                        // Update summary
                        findPreference("pushconfig_vive_pattern").setSummary("" + newValue.toString());

                        return true;
                    }
                });
            } catch (Exception error) {
                String log = "PrefsFragment:vive_pattern error:" + error;
                mariodev_2.a();
            }

            // プッシュ通知
            try {
                // Only one push category stays on screen. From API 19 the legacy
                // popupmenu_configpushalert is removed and the newer category's item opens the
                // system settings; below 19 the newer category is removed instead.
                PreferenceScreen root = this.getPreferenceScreen();

                // Android 4.4以上
                if (Build.VERSION.SDK_INT >= 19) {
                    PreferenceCategory originalPreferencecategory = (PreferenceCategory) findPreference("popupmenu_configpushalert");
                    root.removePreference(originalPreferencecategory);

                    // カテゴリ内の設定
                    findPreference("pref_configpushalert_androido").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        // Returning true marks the click as handled; goToNotificationSettings
                        // itself chooses the intent for the running API level.
                        @Override
                        public boolean onPreferenceClick(Preference e) {

                            // 通知設定を開く
                            goToNotificationSettings(getActivity());

                            return true;
                        }
                    });

                } else {
                    PreferenceCategory originalPreferencecategory = (PreferenceCategory) findPreference("popupmenu_configpushalert_androido");
                    root.removePreference(originalPreferencecategory);
                }

                // All steps share one try, so a failure in the category handling above also skips
                // this API 21 check.
                if (Build.VERSION.SDK_INT >= 21) {
                    trace("env:true");
                } else {
                    trace("env:false");


                    // lollipop未満はセキュリティの範囲を設定不可
                    ListPreference listPreference = (ListPreference) findPreference("config_securitymethod2");
                    // Below API 21 the security scope list stays visible with its summary but
                    // cannot be changed.
                    listPreference.setEnabled(false);
                }
            } catch (Exception error) {
                String log = "PrefsFragment: error:" + error;
                mariodev_2.a();
            }

            // タップすると前画面に戻る
            findPreference("pref_addrsort").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                // Each navigation item passes its own key, so tapping this one stores
                // pref_addrsort under pref_next and closes the activity.
                @Override
                public boolean onPreferenceClick(Preference e) {

                    finishSetPrefNext(getActivity(), e.getKey());

                    return true;
                }
            });
            findPreference("pref_addrdelete").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference e) {

                    finishSetPrefNext(getActivity(), e.getKey());

                    return true;
                }
            });
            findPreference("pref_addrreserve").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference e) {

                    finishSetPrefNext(getActivity(), e.getKey());

                    return true;
                }
            });

            // Handled like the address items; pref_next ends up holding pref_maildeny.
            findPreference("pref_maildeny").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference e) {

                    finishSetPrefNext(getActivity(), e.getKey());

                    return true;
                }
            });
            findPreference("pref_aliaslist").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference e) {

                    finishSetPrefNext(getActivity(), e.getKey());

                    return true;
                }
            });
            findPreference("pref_mailform").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference e) {

                    finishSetPrefNext(getActivity(), e.getKey());

                    return true;
                }
            });
            findPreference("pref_transaddr").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference e) {

                    finishSetPrefNext(getActivity(), e.getKey());

                    return true;
                }
            });
            findPreference("pref_detailconf").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference e) {

                    finishSetPrefNext(getActivity(), e.getKey());

                    return true;
                }
            });
            findPreference("pref_saveaccounts").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference e) {

                    finishSetPrefNext(getActivity(), e.getKey());

                    return true;
                }
            });
            // Handled like the other navigation items; the ON/OFF summary set above is recomputed
            // only when this screen is created again.
            findPreference("pref_configpasscodelock").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference e) {

                    finishSetPrefNext(getActivity(), e.getKey());

                    return true;
                }
            });

            // Cancel
            findPreference("pref_cancel").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                // Cancel goes through the same path, so pref_next is overwritten with pref_cancel
                // instead of keeping the previously chosen key.
                @Override
                public boolean onPreferenceClick(Preference e) {

                    finishSetPrefNext(getActivity(), e.getKey());

                    return true;
                }
            });

            // HelpandSupport
            findPreference("pref_helpandsupport").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                // The help, status and terms pages all go through openBrowser, so each opens in a
                // Custom Tab over this activity.
                @Override
                public boolean onPreferenceClick(Preference e) {

                    // Browser
                    openBrowser("https://m.mailhost.example/smphone.app.help.php");

                    return true;
                }
            });

            // SystemStatus
            findPreference("pref_systemstatus").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference e) {

                    // InAppBrowserで開く
                    openBrowser("https://status.statushost.example/?site=MailNow");

                    return true;
                }
            });

            // ざっくり利用規約
            findPreference("pref_rule").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference e) {

                    // InAppBrowserで開く
                    openBrowser("https://m.mailhost.example/smphone.app.rule.php");

                    return true;
                }
            });
        }

        // ブラウザを表示
        void openBrowser(String url) {
            // InApp
            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                    .setShowTitle(true)
                    .build();
            // setShowTitle(true) shows the page title in the tab toolbar along with its address;
            // launchUrl starts the tab from the hosting activity.
            customTabsIntent.launchUrl(getActivity(), Uri.parse(url));
        }
    }
}
