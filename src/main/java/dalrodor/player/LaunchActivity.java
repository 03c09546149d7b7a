/*
 * Splash screen that decides, from how it was opened and the extras it got, whether to jump
 * straight into MainActivity for an alarm, finish at once, or run the full startup. The full
 * startup checks connectivity, asks for storage permission on Android 6.0 and later, loads the
 * saved login into PlayerState, then calls startUpdate. startUpdate starts a background country
 * lookup and LoginService, and polls PlayerState.updatingStatus until it leaves "Updating" before
 * opening MainActivity. The lookup thread and the activity share static fields, so initialize
 * resets serverFallback and retryCount before any lookup runs. initialize also merges saved preset
 * ids and the favorite set into one JSON list in the favorite preferences.
 */
package dalrodor.player;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import dalrodor.player.state.EmptyStrings;
import dalrodor.player.state.PlayerState;

/**
 * Each start path ends in MainActivity, in finish(), or in a visible refresh button that restarts
 * checkPermissionsAndLoad. Every method swallows its own exceptions, so a failure part way through
 * leaves the screen as it was at that point.
 */
public class LaunchActivity extends Activity {

    /**
     * When true and the device runs Android 6.0 or later, checkPermissionsAndLoad checks storage
     * permission. When false it takes the path that skips the check. onRequestPermissionsResult
     * sets it to false after any denial, so the denial does not re-prompt in a loop.
     */
    private static Boolean permissionRequired;
    /**
     * Country lookup endpoint, set in checkPermissionsAndLoad and replaced by CountryFetchThread
     * when a lookup fails. It is static because the static nested thread class reads and writes
     * it.
     */
    private static String countryUrl;
    /**
     * Value of the "option" extra, or "" when there are no extras. goToMain forwards it as "op"
     * when it contains "alarm".
     */
    private static String lastOption;
    /**
     * Becomes true after the first lookup that throws. A second throwing lookup then switches to
     * the last host and ends the retries.
     */
    private static Boolean serverFallback;
    /**
     * Counts lookup restarts. Retries continue only while it is below 2, and the catch block sets
     * it to 3 to stop them.
     */
    private static int retryCount;
    /**
     * The newest lookup thread. Each retry replaces it, so onDestroy interrupts only the latest
     * attempt.
     */
    private static Thread countryThread;

    private TextView loadText;
    private ProgressBar loadProgress;
    private ImageButton refreshButton;
    /**
     * Holds this activity for use as a Context inside lambdas.
     */
    private Activity self;
    /**
     * Runs the updatingStatus poll. goToMain and onBackPressed clear its pending callbacks so the
     * poll does not fire after navigation.
     */
    private Handler handler;

    /**
     * Lets the static CountryFetchThread read the fallback flag during its retry decision.
     */
    static Boolean getServerFallback() {
        return serverFallback;
    }

    /**
     * Called from both onCreate and onNewIntent, so every path here must also work on a reused
     * instance.
     */
    private void initialize() {
        serverFallback = false;
        retryCount = 0;
        self = LaunchActivity.this;
        // Shared bitmaps are decoded once at each start and stored in PlayerState for other
        // screens.
        PlayerState.defaultLogoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img_logo_default);
        PlayerState.logoPlaceholderBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img_logo);
        PlayerState.placeholderBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img_logo_preset);
        PlayerState.manualLogoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img_manual_default);
        loadText = findViewById(R.id.tv_load);
        loadProgress = findViewById(R.id.pb_load);

        // Any exception here skips the rest of the method, including the preset migration and the
        // push onto ActivityStack.
        try {
            //获取应用版本信息
            PlayerState.versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

            //设置版本号
            ((TextView) findViewById(R.id.tv_version)).setText(PlayerState.versionName);

            //设置版权信息
            ((TextView) findViewById(R.id.tv_cr)).setText("Copyright\u24b8 " + String.valueOf(Calendar.getInstance().get(Calendar.YEAR)) + " Tunewave. All rights reserved.");

            //刷新按键设置
            refreshButton = findViewById(R.id.btn_refresh);
            // An offline tap is ignored. Otherwise the button swaps for the spinner and the
            // permission check runs again from the start.
            refreshButton.setOnClickListener(v -> {
                if (NetworkUtil.isOffline(self)) return;
                refreshButton.setVisibility(View.GONE);
                loadProgress.setVisibility(View.VISIBLE);
                // Forced back to true so a retry after an earlier denial checks permission again.
                permissionRequired = true;
                LaunchActivity.this.checkPermissionsAndLoad();
            });

            //android版本8.1及以上的配置
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                //锁屏时显示并点亮屏幕
                setShowWhenLocked(true);
                // From Android 8.1 on, the Activity methods do the lock screen and wake-up work
                // that older versions get from the window flags in the else branch.
                setTurnScreenOn(true);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                // A null callback means the result of the dismiss request is ignored.
                km.requestDismissKeyguard(LaunchActivity.this, null);
            }
            //android版本8.1以下的配置
            else ((Activity) self).getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            //首次开启或非加入前台页面取开启指令
            lastOption = "";
            // getIntent() holds the newest intent here, because onNewIntent calls setIntent before
            // it calls initialize.
            Bundle bundles = getIntent().getExtras();
            if (bundles != null) lastOption = bundles.getString("option", "");

            //如果是被带到前台的方式开启
            if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
                // A relaunch that only brought the existing task forward never runs startup again.
                // It opens the alarm screen, or just finishes.
                switch (lastOption) {
                    //闹铃则进入闹铃功能
                    case "alarm":
                        openAlarmScreen();
                        break;
                    // There is no break after startActivity, so execution falls into default and
                    // this screen also finishes after starting MainActivity with op "alarm_check".
                    case "alarm_check":
                        Bundle bundle = new Bundle();
                        bundle.putString("op", "alarm_check");
                        Intent intent = new Intent();
                        intent.setClass(LaunchActivity.this, MainActivity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    // Any other option, including "", simply closes this screen.
                    default:
                        finish();
                        break;
                }
                //已开启过则直接关闭
                return;
            }

            //已有其他页面时的判断
            if (ActivityStack.getInstance().size() > 1) {
                // When other screens are already on ActivityStack, the app is already running, and
                // the same routing as above applies.
                switch (lastOption) {
                    //闹铃则进入闹铃功能
                    case "alarm":
                        openAlarmScreen();
                        break;
                    case "alarm_check":
                        Bundle bundle = new Bundle();
                        bundle.putString("op", "alarm_check");
                        Intent intent = new Intent();
                        intent.setClass(LaunchActivity.this, MainActivity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    default:
                        finish();
                        break;
                }
                //已开启过则直接关闭
                return;
            }

            //判断网络
            if (NetworkUtil.isOffline(this)) {
                // When offline, the spinner is replaced by a message and the refresh button. An
                // alarm launch still continues straight to the alarm screen.
                loadProgress.setVisibility(View.GONE);
                loadText.setText(R.string.no_network);
                refreshButton.setVisibility(View.VISIBLE);
                //网络不可用但为闹铃过来则进入闹铃功能
                if (lastOption.contains("alarm")) openAlarmScreen();
            }
            //有网络则进入
            else {
                //需要的权限
                permissionRequired = true;
                checkPermissionsAndLoad();
            }

            //若有保存preset则移动至favorite
            int preg = 0;
            // Migration of up to five preset slots, p1_id to p5_id, into the favorite storage. It
            // runs on every full start, but it only writes when there is something to move.
            SharedPreferences presetPreferences = getSharedPreferences("preset", Activity.MODE_PRIVATE);
            String p1Id = presetPreferences.getString("p1_id", "");
            String p2Id = presetPreferences.getString("p2_id", "");
            String p3Id = presetPreferences.getString("p3_id", "");
            String p4Id = presetPreferences.getString("p4_id", "");
            String p5Id = presetPreferences.getString("p5_id", "");
            // Guards against a null stored value so the equals checks below cannot throw.
            if (p1Id == null) p1Id = "";
            if (p2Id == null) p2Id = "";
            if (p3Id == null) p3Id = "";
            if (p4Id == null) p4Id = "";
            if (p5Id == null) p5Id = "";

            //宣告favorite存储空间
            SharedPreferences preferences = getSharedPreferences("favorite", Activity.MODE_PRIVATE);
            // Favorites stored as an unordered string set under "data". Their order in the merged
            // list follows the set's iteration order.
            Set tmpSet = preferences.getStringSet("data", new HashSet());
            ArrayList<String> tmpList;

            //若有保存favorite则转为列表
            if (tmpSet != null) tmpList = new ArrayList<>(tmpSet);
            else tmpList = new ArrayList<>();

            ArrayList<String> arrayList = new ArrayList<>();
            // Only non-empty slots are kept, in slot order. For example, p1 "a" and p3 "c" give
            // [a, c].
            if (!p1Id.equals("")) arrayList.add(p1Id);
            if (!p2Id.equals("")) arrayList.add(p2Id);
            if (!p3Id.equals("")) arrayList.add(p3Id);
            if (!p4Id.equals("")) arrayList.add(p4Id);
            if (!p5Id.equals("")) arrayList.add(p5Id);
            JSONArray jsonArray = new JSONArray();
            JSONObject jsonObject = new JSONObject();
            // Preset storage is cleared only when at least one slot held an id, so a later start
            // finds nothing to migrate.
            if (arrayList.size() > 0) {
                //清空preset
                SharedPreferences.Editor presetEditor = presetPreferences.edit();
                presetEditor.clear();
                presetEditor.apply();

                // preg is a running index shared with the favorites loop. Each entry is a one-key
                // object like {"0":"a"}, and the keys stay unique across both lists.
                for (String nodeId : arrayList) {
                    jsonObject = new JSONObject();
                    jsonObject.put(String.valueOf(preg), nodeId);
                    jsonArray.put(jsonObject);
                    preg++;
                }
            }
            // Favorites go after the presets. With presets [a, c] and set {x}, the result is
            // [{"0":"a"},{"1":"c"},{"2":"x"}].
            if (tmpSet != null && tmpList != null) {
                //有list使用list方式合并
                if (tmpList.size() > 0) {
                    //清空favorite
                    SharedPreferences.Editor presetEditor = preferences.edit();
                    presetEditor.clear();
                    presetEditor.apply();

                    // Continues preg where the presets stopped, so a favorite never reuses a
                    // preset's key.
                    for (String nodeId : tmpList) {
                        jsonObject = new JSONObject();
                        jsonObject.put(String.valueOf(preg), nodeId);
                        jsonArray.put(jsonObject);
                        preg++;
                    }
                }
            }

            // The editor's clear() runs before its puts no matter the call order, so the old
            // "data" set is dropped and only "list" is left.
            if (jsonArray.length() > 0) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.clear();
                editor.putString("list", jsonArray.toString());
                editor.apply();
            }

            //加入页面堆栈
            ActivityStack.getInstance().push(LaunchActivity.this);

        } catch (Exception e) {
        }
    }

    /**
     * Sets the two primary endpoints, then either requests permission and returns, or shows a
     * blocking dialog, or goes straight to startUpdate when cached data exists. Every path that
     * reaches startUpdate starts the country lookup with these URLs.
     */
    private void checkPermissionsAndLoad() {
        try {
            new AppSetup(LaunchActivity.this);
            // Resets both URLs to the primary host on every call, which undoes any switch made by
            // an earlier failed lookup.
            countryUrl = "http://file.tunewave.example/embedded/GetCountry.php";
            EmptyStrings.syncUrl = "http://file.tunewave.example/dsp/dspSyncGZ_App.php";

            //提示框设定
            View alertView = View.inflate(self, R.layout.alert, null);
            ImageView alertCancel = alertView.findViewById(R.id.iv_cancel);
            TextView alertTitle = alertView.findViewById(R.id.tv_title);
            TextView alertMsg = alertView.findViewById(R.id.tv_msg);
            TextView tvCancel = alertView.findViewById(R.id.tv_cancel);
            TextView tvSubmit = alertView.findViewById(R.id.tv_submit);

            //提示框
            android.app.Dialog dialog;
            // Android 6.0 and later ask for runtime permission. Earlier versions, or a call with
            // permissionRequired false, take the final else branch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && permissionRequired) {
                if (ContextCompat.checkSelfPermission(LaunchActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(LaunchActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // "check" counts how many times the request has been made. When it is 0, the
                    // first request is allowed even though no rationale is due yet.
                    SharedPreferences preferences = LaunchActivity.this.getSharedPreferences("permission", Activity.MODE_PRIVATE);
                    int perCheck = preferences.getInt("check", 0);
                    // Requests again while the system says a rationale is due, or when permission
                    // was never asked. Otherwise the user is sent to the settings dialog below.
                    if (this.shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE) || this.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE) || perCheck <= 0) {
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putInt("check", perCheck + 1);
                        editor.apply();
                        // The result comes back in onRequestPermissionsResult with the same
                        // request code. Location is asked for here too, but the check above looks
                        // only at storage.
                        androidx.core.app.ActivityCompat.requestPermissions(LaunchActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION}, 74565);
                        return;
                    }
                    //禁止要求权限跳转设定
                    String info = getResources().getString(R.string.storage_unauthorized) + "\n" + getResources().getString(R.string.storage_warning);

                    alertTitle.setText(R.string.warning);
                    alertMsg.setText(info);
                    dialog = new android.app.Dialog(self, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(alertView);
                    if (dialog.getWindow() != null)
                        dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
                    // Closing the warning still continues startup without storage permission.
                    alertCancel.setOnClickListener(v -> {
                        LaunchActivity.this.startUpdate();
                        dialog.dismiss();
                    });
                    tvCancel.setText(R.string.set_permissions);
                    // The settings route leaves this screen showing a restart message and the
                    // refresh button, so startup only resumes when the user taps refresh.
                    tvCancel.setOnClickListener(v -> {
                        loadProgress.setVisibility(View.GONE);
                        loadText.setText(R.string.restart_app);
                        refreshButton.setVisibility(View.VISIBLE);
                        // The package name here must match the app's id, or the settings page
                        // opens for the wrong app.
                        Uri packageURI = Uri.parse("package:dalrodor.player");
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                        startActivity(intent);
                        dialog.dismiss();
                    });
                    tvSubmit.setText(R.string.ok);
                    // Agreeing also continues without permission, the same as closing the dialog.
                    tvSubmit.setOnClickListener(v -> {
                        LaunchActivity.this.startUpdate();
                        dialog.dismiss();
                    });
                } else {
                    //有授权
                    new AppSetup(LaunchActivity.this);
                    // The saved login fields are copied into PlayerState for use by LoginService
                    // and later screens. The "birth" value defaults to 0 when it is missing.
                    SharedPreferences dalroDorPreferences = LaunchActivity.this.getSharedPreferences("myU", Activity.MODE_PRIVATE);
                    PlayerState.loginId = dalroDorPreferences.getString("id", "");
                    PlayerState.loginPassword = dalroDorPreferences.getString("pw", "");
                    PlayerState.loginProvider = dalroDorPreferences.getString("from", "");
                    PlayerState.nickname = dalroDorPreferences.getString("nn", "");
                    PlayerState.gender = dalroDorPreferences.getString("gender", "");
                    PlayerState.birth = dalroDorPreferences.getInt("birth", 0);
                    PlayerState.loginPrefix = "";
                    if (PlayerState.loginProvider == null) PlayerState.loginProvider = "";
                    // The provider code picks an id prefix. "FB" and "GG" get their own prefixes,
                    // and any other value or "" gets none.
                    switch (PlayerState.loginProvider) {
                        case "FB":
                            PlayerState.loginPrefix = "magicFB_";
                            break;
                        case "GG":
                            PlayerState.loginPrefix = "magicGG_";
                            break;
                        default:
                            PlayerState.loginPrefix = "";
                            break;
                    }

                    //如果暂存文件存在直接进入
                    if (PlayerState.genresFile.exists() && PlayerState.locationsFile.exists()
                            && PlayerState.provincesFile.exists() && PlayerState.citiesFile.exists()
                            && PlayerState.topFile.exists() && PlayerState.sleepFile.exists()) {
                        {
                            // All six cache files exist, so no first-run notice is needed. An
                            // unset file field throws here, and the catch then ends the method
                            // with no dialog.
                            startUpdate();
                            return;
                        }
                    }
                    //没有暂存文件则显示提示
                    alertTitle.setText(R.string.app_name);
                    alertMsg.setText(R.string.caution_msg);
                    dialog = new android.app.Dialog(self, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(alertView);
                    if (dialog.getWindow() != null)
                        dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
                    // The first-run notice has only an OK button, and that button starts the
                    // update.
                    alertCancel.setVisibility(View.GONE);
                    tvCancel.setVisibility(View.GONE);
                    tvSubmit.setText(R.string.ok);
                    tvSubmit.setOnClickListener(v -> {
                        LaunchActivity.this.startUpdate();
                        dialog.dismiss();
                    });
                }
            } else {
                //手机版本在6.0版以下或不需要权限
                new AppSetup(LaunchActivity.this);
                // This mirrors the granted branch above. It serves older Android versions and the
                // path taken after a denial.
                SharedPreferences dalroDorPreferences = LaunchActivity.this.getSharedPreferences("myU", Activity.MODE_PRIVATE);
                PlayerState.loginId = dalroDorPreferences.getString("id", "");
                PlayerState.loginPassword = dalroDorPreferences.getString("pw", "");
                PlayerState.loginProvider = dalroDorPreferences.getString("from", "");
                PlayerState.nickname = dalroDorPreferences.getString("nn", "");
                PlayerState.gender = dalroDorPreferences.getString("gender", "");
                PlayerState.birth = dalroDorPreferences.getInt("birth", 0);
                PlayerState.loginPrefix = "";
                if (PlayerState.loginProvider == null) PlayerState.loginProvider = "";
                switch (PlayerState.loginProvider) {
                    case "FB":
                        PlayerState.loginPrefix = "magicFB_";
                        break;
                    case "GG":
                        PlayerState.loginPrefix = "magicGG_";
                        break;
                    default:
                        PlayerState.loginPrefix = "";
                        break;
                }

                //如果暂存文件存在直接进入
                if (PlayerState.genresFile.exists() && PlayerState.locationsFile.exists()
                        && PlayerState.provincesFile.exists() && PlayerState.citiesFile.exists()
                        && PlayerState.topFile.exists() && PlayerState.sleepFile.exists()) {
                    {
                        startUpdate();
                        return;
                    }
                }

                //没有暂存文件则显示提示
                alertTitle.setText(R.string.app_name);
                alertMsg.setText(R.string.caution_msg);
                dialog = new android.app.Dialog(self, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(alertView);
                if (dialog.getWindow() != null)
                    dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
                alertCancel.setVisibility(View.GONE);
                tvCancel.setVisibility(View.GONE);
                tvSubmit.setText(R.string.ok);
                tvSubmit.setOnClickListener(v -> {
                    LaunchActivity.this.startUpdate();
                    dialog.dismiss();
                });
            }
            // Reached only when a dialog was built, because every other path returns first. With
            // cancel disabled, the dialog's own buttons are the only way forward.
            dialog.setCancelable(false);
            dialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Final step of startup, which runs once the poll sees updatingStatus change.
     */
    private void goToMain() {
        try {
            // Stops any pending poll so goToMain cannot run twice.
            if (handler != null) handler.removeCallbacksAndMessages(null);
            // If any cache file field is unset, AppSetup is constructed again before MainActivity
            // starts.
            if (PlayerState.genresFile == null
                    || PlayerState.locationsFile == null
                    || PlayerState.provincesFile == null
                    || PlayerState.citiesFile == null
                    || PlayerState.topFile == null
                    || PlayerState.sleepFile == null)
                new AppSetup(LaunchActivity.this);
            Bundle bundle = new Bundle();
            // Only alarm options are forwarded, so a normal launch opens MainActivity with empty
            // extras.
            if (lastOption.contains("alarm")) bundle.putString("op", lastOption);
            Intent intent = new Intent();
            intent.setClass(LaunchActivity.this, MainActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
        } catch (Exception e) {
        }
    }

    /**
     * Runs the country lookup and LoginService at the same time. The handler poll is the only link
     * from their work back to this screen.
     */
    private void startUpdate() {
        try {
            countryThread = new CountryFetchThread();
            countryThread.start();
            PlayerState.updatingStatus = "Updating";
            Intent intent = new Intent();
            intent.setClass(LaunchActivity.this, LoginService.class);
            // Android 8.0 and later need startForegroundService for a service started while the
            // app may be in the background.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(intent);
            else startService(intent);
            // Set again after the service starts. The poll waits for some other code to change
            // this value.
            PlayerState.updatingStatus = "Updating";
            // A Handler made with no arguments uses this thread's looper, so the poll runs on the
            // UI thread that called startUpdate.
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // First check comes after 200 ms, then every 500 ms. It stops when the status
                    // is anything but "Updating", or when the callbacks are removed.
                    if (!PlayerState.updatingStatus.equals("Updating"))
                        LaunchActivity.this.goToMain();
                    else handler.postDelayed(this, 500);
                }
            }, 200);
        } catch (Exception e) {
        }
    }

    //开启闹铃功能
    private void openAlarmScreen() {
        // Passes op "alarm" to MainActivity and closes this screen, whether or not the network is
        // up.
        try {
            Bundle bundle = new Bundle();
            Intent intent = new Intent();
            bundle.putString("op", "alarm");
            intent.setClass(LaunchActivity.this, MainActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
        } catch (Exception e) {
        }
    }

    /**
     * Does not call super, so Back never just finishes this screen. It stops the poll and
     * LoginService first.
     */
    @Override
    public void onBackPressed() {
        try {
            if (handler != null) handler.removeCallbacksAndMessages(null);
            stopService(new Intent(this, LoginService.class));

            SharedPreferences alarmPreferences = getSharedPreferences("alarm", Activity.MODE_PRIVATE);
            // The process is ended only when the saved alarm is off. With the alarm on, the screen
            // stays open with the poll and service stopped.
            if (!alarmPreferences.getBoolean("enable", false)) {
                //关闭APP
                android.os.Process.killProcess(android.os.Process.myPid());
                ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

                if (am != null) {
                    am.killBackgroundProcesses("dalrodor.player");
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * A new intent for the running instance replaces the stored one, then runs initialize again.
     * That resets the static retry state and routes again by the new flags and extras.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        initialize();
    }

    /**
     * The layout must be set before initialize, because initialize looks up its views.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launch);
        initialize();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Interrupts only the newest lookup thread, so the whole lookup is not stopped.
        if (countryThread != null) {
            if (!countryThread.isInterrupted()) countryThread.interrupt();
        }
    }

    /**
     * Any one denial sets permissionRequired to false and reruns the load on the no-permission
     * path. Only a full grant reruns the check itself.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 74565) {
            try {
                // An empty result array means no denial, so the method falls through to the normal
                // re-check.
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        // A static field written through this. It stays false until the refresh
                        // button sets it back to true.
                        this.permissionRequired = false;
                        checkPermissionsAndLoad();
                        return;
                    }
                }
                checkPermissionsAndLoad();
            } catch (Exception e) {
            }
        }
    }

    //获取国家代码，失败时切换备用服务器并重试
    private static class CountryFetchThread extends Thread {

        /**
         * Each attempt runs on its own thread and may start the next one from its finally block,
         * so retries run one after another, never at the same time.
         */
        @Override
        public void run() {
            super.run();
            try {
                // Cleared first so the finally block sees "" when this attempt throws or reads
                // nothing.
                PlayerState.countryCode = "";
                URL urlCountry = new URL(countryUrl);
                HttpURLConnection ruCountry = (HttpURLConnection) urlCountry.openConnection();
                ruCountry.setDoInput(true);
                // The request is a POST with no body. Only the first line of the response is used.
                ruCountry.setDoOutput(true);
                ruCountry.setRequestMethod("POST");
                ruCountry.setUseCaches(false);
                // A 3 second limit on both connect and read keeps a dead host from holding up the
                // retry chain for long.
                ruCountry.setConnectTimeout(3000);
                ruCountry.setReadTimeout(3000);
                ruCountry.connect();

                BufferedReader countryBr = new BufferedReader(new InputStreamReader(ruCountry.getInputStream()));
                // A null line, meaning an empty response, leaves countryCode at "". The finally
                // block then treats the attempt as failed.
                String countryData = countryBr.readLine();
                if (countryData != null) PlayerState.countryCode = countryData;
                ruCountry.disconnect();
            } catch (Exception e) {
                // A failure moves both URLs to the second host. The sync URL moves with them, so
                // later syncing uses the same host.
                countryUrl = "http://data2.tunewave.example/embedded/GetCountry.php";
                EmptyStrings.syncUrl = "http://data2.tunewave.example/dsp/dspSyncGZ_App.php";
                // A second throwing attempt moves to the third host and sets retryCount to 3,
                // which blocks any more retries in finally.
                if (serverFallback) {
                    countryUrl = "http://backup.tunewave.example/embedded/GetCountry.php";
                    EmptyStrings.syncUrl = "http://backup.tunewave.example/dsp/dspSyncGZ_App.php";
                    retryCount = 3;
                }
                // Recorded for the finally block just below, which then skips its own host switch.
                serverFallback = true;
            } finally {
                // Trace when every attempt throws: with count 0, attempt 1 fails, the host moves
                // to the second URL, count becomes 1 and a retry starts. Attempt 2 fails, the host
                // moves to the third URL, count becomes 3, and no retry follows.
                if (PlayerState.countryCode.equals("") && retryCount < 2) {
                    // This branch handles an attempt that ended without an exception but with an
                    // empty reply, because the catch block did not run to switch hosts.
                    if (!LaunchActivity.getServerFallback()) {
                        countryUrl = "http://data2.tunewave.example/embedded/GetCountry.php";
                        EmptyStrings.syncUrl = "http://data2.tunewave.example/dsp/dspSyncGZ_App.php";
                        // Empty replies step through the hosts. Count 0 moves to the second URL,
                        // count 1 moves to the third, and count 2 stops the chain after three
                        // attempts.
                        if (retryCount > 0) {
                            countryUrl = "http://backup.tunewave.example/embedded/GetCountry.php";
                            EmptyStrings.syncUrl = "http://backup.tunewave.example/dsp/dspSyncGZ_App.php";
                        }
                    }
                    // The count goes up before the new thread starts, so the next attempt's
                    // finally block sees the new value.
                    retryCount++;
                    countryThread = new CountryFetchThread();
                    countryThread.start();
                }
            }
        }
    }
}
