/*
 * Runs a car-mode screen that shows up to five favourite stations, plus the current station when
 * it is not among them, as swipeable covers, and starts, polls and stops playback by sending
 * intents to PlayService. onCreate picks a layout and calls initViews, either at once or after
 * polling until PlayerState.refreshStatus is "Done". initViews builds the pager and calls
 * applyCurrentStation, which either polls a station that is already set or calls startStation.
 * startStation runs UrlFetchThread, whose result comes back through IHandler to handleFetchResult,
 * which calls playUrl. State is shared through static fields and PlayerState, and each polling
 * loop lives on playHandler or waitHandler.
 */
package dalrodor.player;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import dalrodor.player.state.PlayerState;
import dalrodor.player.pager.CoverFlowTransformer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity for car mode. Its static fields outlive any one instance, so onCreate resets the ones
 * that must start fresh before initViews reads them.
 */
public class CarModeActivity extends AppCompatActivity {
    /**
     * Most recently started fetch thread. It is replaced on every fetch or retry and is never
     * joined.
     */
    private static Thread ut;
    /**
     * Station JSON objects shown as pager pages. Page i reads its cover from allCoverBitmap at the
     * same index i.
     */
    private static JSONArray ja;
    /**
     * POST endpoint for the stream list. UrlFetchThread moves it to other servers after a failure,
     * and onCreate resets it to the first server.
     */
    private static String urlSubEndpoint;
    /**
     * Holds "auto" between startStation and the next successful fetch, so that exactly one fetch
     * result starts playback. Otherwise it holds "none".
     */
    private static String autoPlayState;
    /**
     * JSON of the station last applied by applyCurrentStation. The pager compares its settled page
     * against it so that an unchanged selection is not re-applied.
     */
    private static String lastStationJson;
    /**
     * Current station JSON when it is not one of the first five favourites, or when playFrom is
     * "M". initViews shows it as an extra first page.
     */
    private static String initialStationJson;
    private static String displayName;
    /**
     * JSON of the page last selected in the pager. It stays null until onPageSelected first runs,
     * which keeps the idle-scroll commit inactive until the user changes pages.
     */
    private static String currentStationJson;
    /**
     * Stream formats parsed from the last fetch. Each entry is read for "format_id" and "url".
     */
    private static JSONArray ftm;
    /**
     * Created while the activity is constructed, so it is bound to the main thread's looper. Fetch
     * threads post here to get back onto the UI thread.
     */
    private final Handler handler = new IHandler(this);
    private ArrayList<Bitmap> allCoverBitmap;
    /**
     * Written by the fetch thread and read by handleFetchResult. True makes handleFetchResult
     * start another fetch instead of playing.
     */
    private boolean fetchFailed;
    private Activity activity;
    private ImageView statusIcon;
    private ImageView playButton;
    private ImageView stopButton;
    private ImageButton favButton;
    private ImageButton locDisabledButton;
    /**
     * Cover of the page the pager last settled on. startStation copies it into
     * PlayerState.coverBitmap.
     */
    private Bitmap currentBitmap;
    private MarqueeText titleView;
    /**
     * True between onStop and onStart. While it is set, the one-second status loops stop
     * rescheduling themselves, and nothing restarts them on onStart.
     */
    private boolean stopped;
    /**
     * Drives the delayed play intent and the one-second status polling. It is reassigned for each
     * new loop so that cancelHandlers reaches the newest one.
     */
    private Handler playHandler;
    /**
     * Polls refreshStatus in onCreate until favourites finish refreshing.
     */
    private Handler waitHandler;
    private InputMethodManager inputMethodManager;
    /**
     * Guard that keeps a second search dialog from opening. It is false while a dialog is open and
     * is restored by cancel or by any submit.
     */
    private boolean searchEnabled;
    /**
     * currentIndex is the selected page. scrollState mirrors the pager scroll state, where 0 means
     * idle.
     */
    private int currentIndex, scrollState;
    /**
     * Set when startStation stopped a different station first. It lengthens the fetch and play
     * delays to 3000 ms, and the first updatePlaybackStatus call clears it.
     */
    private boolean switchingStation;
    /**
     * Counts 500 ms ticks of the refresh wait. The "please wait" toast shows on even ticks, so
     * once a second.
     */
    private int waitCount;

    static String getCurrentStationJson() {
        return currentStationJson;
    }

    /**
     * Runs on the main thread through IHandler after each fetch attempt. It either retries the
     * fetch or picks one stream URL from ftm and plays it.
     */
    private void handleFetchResult() {
        try {
            if (fetchFailed) {
                // The endpoint was already advanced by the failed attempt, so this retry goes to
                // another server.
                ut = new UrlFetchThread();
                ut.start();
            } else {
                SharedPreferences sd = getSharedPreferences("quality", Context.MODE_PRIVATE);

                String bitRate = sd.getString("bit_rate", "High");
                // getString returns the default only when the key is missing, so this covers a
                // stored null.
                if (bitRate == null) {
                    bitRate = "High";
                }

                int size = ftm.length();
                String[] strArray = new String[size];
                String[] urlArray = new String[size];

                // Splits the format list into parallel arrays of format ids and URLs, with empty
                // strings for missing keys. An empty ftm makes the urlArray[0] read below throw,
                // and the catch swallows it, so nothing plays.
                for (int i = 0; i < size; i++) {
                    JSONObject jsonObject = ftm.getJSONObject(i);
                    String format_id = jsonObject.optString("format_id");
                    strArray[i] = format_id;
                    String url = jsonObject.optString("url");
                    urlArray[i] = url;
                }
                // High quality, which is also the default preference, uses the first entry.
                String playUrl = urlArray[0];
                String br = strArray[0];

                // Low quality uses the last entry. With three formats, index 2 is picked, and with
                // one format both settings give the same stream.
                if (bitRate.equals("Low")) {
                    playUrl = urlArray[urlArray.length - 1];
                    br = strArray[strArray.length - 1];
                }

                PlayerState.streamFormatId = br;
                // An entry without a URL falls back to a page URL built from the station id.
                if (playUrl.equals("")) {
                    playUrl = "http://www.streamhub.example/embedded/playURL.php?id=" + PlayerState.stationId;
                }

                // Plays only when startStation armed auto-play, and disarms it first so that a
                // later fetch result for the same station does not restart the stream.
                if (autoPlayState.equals("auto")) {
                    autoPlayState = "none";
                    playUrl(playUrl);
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Switches the buttons to the stopped look and cancels polling before asking PlayService to
     * stop. Without the cancel, the next status poll would flip the buttons back to the playing
     * look.
     */
    private void stopPlayback() {
        try {
            playButton.setVisibility(View.VISIBLE);
            stopButton.setVisibility(View.GONE);
            statusIcon.setVisibility(View.INVISIBLE);
            cancelHandlers();

            Intent intent = new Intent();
            intent.setClass(activity, PlayService.class);
            intent.putExtra("option", "stop");
            // "no" is passed so the service is told not to reconnect after this stop.
            intent.putExtra("reconnect", "no");
            intent.putExtra("from", PlayerState.playFrom);

            // On API level O and above the service is started as a foreground service, and on
            // earlier levels a plain start is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Removes every pending post on both handlers, which ends the self-rescheduling loops. The
     * null checks cover handlers that have not been created yet.
     */
    private void cancelHandlers() {
        if (playHandler != null) {
            playHandler.removeCallbacksAndMessages(null);
        }
        if (waitHandler != null) {
            waitHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Stops polling before finishing so that no queued runnable touches views after the activity
     * closes.
     */
    private void exitCarMode() {
        cancelHandlers();
        finish();
        overridePendingTransition(R.anim.down_in, R.anim.top_out);
    }

    /**
     * Opens the car-mode list screen. option is one of "fav", "history", "local" or "search", and
     * key carries the search text. This activity finishes so the list screen replaces it.
     */
    private void openListActivity(String option, String key) {
        try {
            cancelHandlers();

            Bundle bundle = new Bundle();
            bundle.putString("option", option);
            bundle.putString("key", key);

            Intent intent = new Intent();
            intent.setClass(activity, CarModeListActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
            overridePendingTransition(R.anim.left_in, R.anim.left_out);
        } catch (Exception ex) {
        }
    }

    /**
     * Makes the given station current in PlayerState and schedules a stream-list fetch. The fetch
     * waits 500 ms, or 3000 ms when a different, already set station had to be stopped first. It
     * also sets autoPlayState to "auto", so that the fetch result is played.
     */
    private void startStation(String stationId, String stationName, String locId, String stationJson) {
        try {
            fetchFailed = false;
            switchingStation = false;
            int delay = 500;

            // A stop is sent only when a station is already set and its id differs from the new
            // one. Re-selecting the same station, or starting from nothing, skips the stop and
            // keeps the short delay.
            if (!PlayerState.stationJson.equals("") && !stationId.equals(PlayerState.stationId) && !PlayerState.stationId.equals("")) {
                cancelHandlers();

                Intent intent = new Intent();
                intent.setClass(activity, PlayService.class);
                intent.putExtra("option", "stop");
                intent.putExtra("from", PlayerState.playFrom);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(intent);
                } else {
                    startService(intent);
                }

                switchingStation = true;
                delay = 3000;
            }

            autoPlayState = "auto";

            PlayerState.stationId = stationId;
            PlayerState.stationName = stationName;
            PlayerState.stationLocId = locId;
            PlayerState.stationJson = stationJson;
            PlayerState.playbackState = "wait";

            // Carries the cover of the selected page over as the playing cover, and clears any
            // poster so a stale one is not shown.
            if (currentBitmap != null) {
                PlayerState.coverBitmap = currentBitmap;
                PlayerState.posterBitmap = null;
            }

            titleView.setText(PlayerState.stationName);
            titleView.setSingleLine(true);
            if (!titleView.isFocused()) {
                titleView.setFocusable(true);
            }

            // Posted on its own Handler, so cancelHandlers does not remove it and the fetch still
            // runs after a cancel.
            new Handler().postDelayed(() -> {
                PlayerState.playbackState = "wait";
                ut = new UrlFetchThread();
                ut.start();
            }, delay);
        } catch (Exception ex) {
        }
    }

    /**
     * Wires every control and rebuilds the pager from PlayerState, then applies the current
     * station. It is called again after a refresh wait and after a configuration change, because
     * setContentView replaces all views.
     */
    private void initViews() {
        try {
            ImageView bluetoothButton = findViewById(R.id.iv_bluetooth);
            bluetoothButton.setOnClickListener(v -> {
                try {
                    // A null default adapter means the device has no Bluetooth. Otherwise it turns
                    // Bluetooth on when needed and opens the system Bluetooth settings, and any
                    // exception is swallowed.
                    BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
                    if (ba == null) {
                        Toast.makeText(activity, "Device doesn't support bluetooth!", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(activity, R.string.turn_on_bluetooth_car, Toast.LENGTH_LONG).show();
                        if (!ba.isEnabled()) {
                            ba.enable();
                        }
                        startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
                    }
                } catch (Exception ex) {
                }
            });

            ImageView exitButton = findViewById(R.id.iv_exit);
            exitButton.setOnClickListener(v -> exitCarMode());

            LinearLayout favLayout = findViewById(R.id.ll_fav);
            favLayout.setOnClickListener(v -> openListActivity("fav", ""));

            LinearLayout historyLayout = findViewById(R.id.ll_history);
            historyLayout.setOnClickListener(v -> openListActivity("history", ""));

            LinearLayout localLayout = findViewById(R.id.ll_local);
            localLayout.setOnClickListener(v -> openListActivity("local", ""));

            LinearLayout searchLayout = findViewById(R.id.ll_search);
            searchLayout.setOnClickListener(v -> {
                try {
                    // Clearing the flag first makes repeated taps ignored until the dialog is
                    // closed or submitted.
                    if (searchEnabled) {
                        searchEnabled = false;

                        final View dialogView = View.inflate(activity, R.layout.edit_text, null);

                        final ImageView cancelButton = dialogView.findViewById(R.id.iv_cancel);
                        final TextView titleText = dialogView.findViewById(R.id.tv_title);
                        final EditText editText = dialogView.findViewById(R.id.edit_text);
                        final TextView clearText = dialogView.findViewById(R.id.tv_reset);
                        final TextView submitText = dialogView.findViewById(R.id.tv_save);

                        titleText.setText(R.string.search);
                        editText.setHint(R.string.pls_enter_word);
                        submitText.setText(R.string.submit);

                        final Dialog dialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(dialogView);
                        if (dialog.getWindow() != null) {
                            dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
                        }

                        cancelButton.setOnClickListener(v14 -> {
                            if (inputMethodManager != null) {
                                inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                            }
                            dialog.dismiss();
                            searchEnabled = true;
                        });

                        clearText.setOnClickListener(v13 -> editText.setText(""));

                        submitText.setOnClickListener(v12 -> {
                            try {
                                String searchText = editText.getText().toString();
                                String message = getResources().getString(R.string.pls_enter_word);
                                boolean containsKeyword = false;
                                // Inputs are rejected only on an exact match of the whole text
                                // with one of these words. For example, "fm" is rejected but "fm
                                // 99" is searched.
                                Set<String> words = new HashSet<>();
                                words.add(".");
                                words.add(",");
                                words.add("am");
                                words.add("fm");
                                words.add("radio");

                                Set<String> words2 = new HashSet<>();
                                words2.add("..");
                                words2.add("''");

                                for (String word : words) {
                                    if (word.equals(searchText)) {
                                        containsKeyword = true;
                                        break;
                                    }
                                }

                                // Empty input keeps the dialog open and shows the hint text with
                                // "*" replaced by the station word.
                                if (searchText.length() == 0) {
                                    editText.requestFocus();
                                    message = message.replace("*", getResources().getString(R.string.station));
                                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                                } else if (words2.contains(searchText) || containsKeyword) {
                                    Toast.makeText(activity, R.string.search_msg, Toast.LENGTH_SHORT).show();
                                } else {
                                    if (inputMethodManager != null) {
                                        inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                                    }

                                    openListActivity("search", searchText);
                                    dialog.dismiss();
                                }
                            } catch (Exception ex4) {
                                dialog.dismiss();
                                Toast.makeText(activity, R.string.error_msg, Toast.LENGTH_SHORT).show();
                            } finally {
                                searchEnabled = true;
                            }
                        });

                        // Because the dialog is not cancelable, back or an outside tap cannot
                        // close it, so searchEnabled is only restored through cancel or submit.
                        dialog.setCancelable(false);
                        dialog.show();

                        editText.requestFocus();
                        // The keyboard is requested 100 ms after show, once the dialog window
                        // exists and the field can take focus.
                        editText.postDelayed(() -> {
                            editText.requestFocus();
                            inputMethodManager.showSoftInput(editText, 0);
                        }, 100);
                    }
                } catch (Exception ex3) {
                }
            });

            LinearLayout playerArea = findViewById(R.id.ll_player);
            ProgressBar progressBar = findViewById(R.id.pb);
            // The spinner stays visible only while favourites exist and their refresh has not
            // reached "Done".
            if (PlayerState.refreshStatus.equals("Done") || PlayerState.favoriteStations.length() == 0) {
                progressBar.setVisibility(View.GONE);
            } else {
                progressBar.setVisibility(View.VISIBLE);
            }

            statusIcon = findViewById(R.id.iv_cm_stu);
            statusIcon.setVisibility(View.INVISIBLE);

            titleView = findViewById(R.id.mt_playing);

            // The player area is hidden only when there is neither a current station nor any
            // favourite.
            if (PlayerState.stationJson.equals("") && PlayerState.favoriteStations.length() <= 0) {
                playerArea.setVisibility(View.GONE);
            } else {
                playerArea.setVisibility(View.VISIBLE);

                if (PlayerState.stationName.equals("")) {
                    displayName = getResources().getString(R.string.car_mode);
                    titleView.setText(R.string.car_mode);
                } else {
                    displayName = PlayerState.stationName;
                    titleView.setText(PlayerState.stationName);
                    titleView.setSingleLine(true);
                    if (!titleView.isFocused()) {
                        titleView.setFocusable(true);
                    }
                }
            }

            // Both lists are rebuilt on every call, so the pager always matches the current
            // PlayerState.
            ja = new JSONArray();
            allCoverBitmap = new ArrayList<>();

            // The extra page goes first with the current cover, so the favourite logos added below
            // start at index 1, in step with their ja entries.
            if (!initialStationJson.equals("")) {
                JSONObject jsonObject2 = new JSONObject(initialStationJson);

                ja.put(jsonObject2);
                allCoverBitmap.add(PlayerState.coverBitmap);
            }

            if (PlayerState.favoriteStations.length() > 0) {
                for (int i = 0; i < PlayerState.favoriteStations.length(); i++) {
                    // Only favourites 0 to 4 become pages. When no station is current, the first
                    // favourite becomes the current station.
                    if (i <= 4) {
                        JSONObject jsonObject = PlayerState.favoriteStations.getJSONObject(i);
                        if (i == 0 && PlayerState.stationJson.equals("")) {
                            PlayerState.stationJson = jsonObject.toString();
                        }

                        ja.put(jsonObject);
                    }
                }

                if (PlayerState.favoriteLogos.size() > 0) {
                    // Every favourite logo is added, including those past the fifth, and pages
                    // read covers by position only.
                    allCoverBitmap.addAll(PlayerState.favoriteLogos);
                }
            } else if (!PlayerState.stationJson.equals("")) {
                JSONObject jsonObject2 = new JSONObject(PlayerState.stationJson);

                ja.put(jsonObject2);
                allCoverBitmap.add(PlayerState.coverBitmap);
            }

            // Selects the last page whose JSON string equals the current station JSON, or page 0
            // when none does. The match is on exact strings, so JSON that differs only in
            // whitespace or key order does not match.
            currentIndex = 0;
            for (int i = 0; i < ja.length(); i++) {
                JSONObject jsonObject = ja.getJSONObject(i);

                if (PlayerState.stationJson.equals(jsonObject.toString())) {
                    currentIndex = i;
                }
            }

            ViewPager viewPager = findViewById(R.id.vp);
            viewPager.setAdapter(new PagerAdapter() {
                @Override
                public boolean isViewFromObject(View view, Object object) {
                    return view == object;
                }

                @Override
                public void destroyItem(ViewGroup container, int position, Object object) {
                    container.removeView((View) object);
                }

                @Override
                public int getCount() {
                    return ja.length();
                }

                @Override
                public int getItemPosition(Object object) {
                    // POSITION_NONE makes the pager drop and recreate every page whenever the
                    // adapter is notified of a change.
                    return POSITION_NONE;
                }

                @Override
                public Object instantiateItem(ViewGroup container, int position) {
                    ImageView imageView = new ImageView(CarModeActivity.this);
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);

                    Bitmap bitmap = null;

                    // A position past the end of allCoverBitmap throws here. The page is then
                    // added with no image at all, not the default logo.
                    try {
                        if (allCoverBitmap.size() > 0) {
                            bitmap = allCoverBitmap.get(position);
                        }

                        if (bitmap == null) {
                            imageView.setImageResource(R.drawable.img_logo_default);
                        } else {
                            imageView.setImageBitmap(bitmap);
                        }
                    } catch (Exception ex) {
                    }

                    container.addView(imageView);
                    imageView.setAdjustViewBounds(true);
                    // Tapping a side cover scrolls the pager to it and hides the status icon until
                    // that station is applied.
                    imageView.setOnClickListener(v1 -> {
                        try {
                            viewPager.setCurrentItem(position);
                            statusIcon.setVisibility(View.INVISIBLE);
                        } catch (Exception ex2) {
                        }
                    });

                    return imageView;
                }
            });
            viewPager.setCurrentItem(currentIndex);
            viewPager.setPageTransformer(true, new CoverFlowTransformer());
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    scrollState = state;
                    // When scrolling goes idle, the selection is committed 2 s later, but only if
                    // scrolling is still idle then. For example, a swipe to page 2 that rests for
                    // 2 s makes page 2 current and applies it, while a new swipe within those 2 s
                    // skips the commit.
                    if (scrollState == 0) {
                        new Handler().postDelayed(() -> {
                            if (scrollState == 0 && getCurrentStationJson() != null) {
                                PlayerState.stationJson = getCurrentStationJson();
                                currentBitmap = allCoverBitmap.get(currentIndex);

                                // Settling back on the station that was already applied only
                                // updates the cover and does not restart anything.
                                if (!lastStationJson.equals(getCurrentStationJson())) {
                                    applyCurrentStation();
                                }
                            }
                        }, 2000);
                    }
                }

                @Override
                public void onPageSelected(int position) {
                    // Only the title and the selection fields change here. Playback waits for the
                    // idle commit in onPageScrollStateChanged.
                    try {
                        JSONObject jObject = ja.getJSONObject(position);
                        displayName = jObject.getString("rad_name");

                        // When both lan_code and rad_ename are present, lan_code differs from
                        // PlayerState.defaultLanguage, and rad_ename is not empty, the title shows
                        // rad_ename in place of rad_name.
                        if (!jObject.isNull("lan_code") && !jObject.isNull("rad_ename")) {
                            String lanCode = jObject.optString("lan_code", "");
                            String eName = jObject.optString("rad_ename", "");

                            if (!lanCode.equals(PlayerState.defaultLanguage) && !eName.equals("")) {
                                displayName = eName;
                            }
                        }

                        currentStationJson = jObject.toString();
                        currentIndex = position;
                        titleView.setText(displayName);
                        titleView.setSingleLine(true);
                        if (!titleView.isFocused()) {
                            titleView.setFocusable(true);
                        }
                    } catch (Exception ex) {
                    }
                }
            });

            playButton = findViewById(R.id.iv_play);
            stopButton = findViewById(R.id.iv_stop);

            // Play restarts the last stream URL kept in PlayerState and does not fetch a new list.
            playButton.setOnClickListener(view -> playUrl(PlayerState.lastStreamUrl));
            stopButton.setOnClickListener(view -> stopPlayback());

            favButton = findViewById(R.id.ib_fav);
            locDisabledButton = findViewById(R.id.ib_loc_disabled);

            // Offline forces state "5" and the stopped look. Online, the icon and buttons follow
            // the playbackState codes the same way updatePlaybackStatus does.
            if (NetworkUtil.isOffline(this)) {
                PlayerState.playbackState = "5";
                playButton.setVisibility(View.VISIBLE);
                stopButton.setVisibility(View.GONE);
                statusIcon.setVisibility(View.INVISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
                stopButton.setVisibility(View.VISIBLE);
                statusIcon.setVisibility(View.VISIBLE);
                switch (PlayerState.playbackState) {
                    case "1":
                    case "2":
                        statusIcon.setEnabled(true);
                        break;
                    case "3":
                        statusIcon.setPressed(true);
                        break;
                    case "5":
                        statusIcon.setEnabled(false);
                        playButton.setVisibility(View.VISIBLE);
                        stopButton.setVisibility(View.GONE);
                        break;
                    default:
                        // While a switch is in progress, or auto-play is armed, the playing look
                        // is kept. Otherwise the screen shows Play.
                        if (switchingStation) {
                            statusIcon.setEnabled(true);
                        } else {
                            if (autoPlayState.equals("auto")) {
                                PlayerState.isAutoPlay = true;
                                statusIcon.setEnabled(true);
                            } else {
                                statusIcon.setVisibility(View.INVISIBLE);
                                playButton.setVisibility(View.VISIBLE);
                                stopButton.setVisibility(View.GONE);
                            }
                        }
                        break;
                }

                locDisabledButton.setVisibility(View.GONE);
            }

            // Runs last so that the current station is started or polled with all views already
            // bound.
            applyCurrentStation();
        } catch (Exception ex) {
        }
    }

    /**
     * Applies PlayerState.stationJson. It either keeps polling a station with the same id or
     * starts the new one through startStation, then shows the location and favourite markers.
     * Parse errors and missing views are swallowed.
     */
    public void applyCurrentStation() {
        try {
            favButton.setVisibility(View.GONE);

            if (!PlayerState.stationJson.equals("")) {
                String locId, stationName, stationId, playType = "";
                int count = 0;

                PlayerState.playbackState = "wait";
                // Trimming before storing it in lastStationJson keeps the later string comparisons
                // from failing on leading or trailing whitespace.
                PlayerState.stationJson = PlayerState.stationJson.trim();
                lastStationJson = PlayerState.stationJson;
                searchEnabled = true;

                if (NetworkUtil.isOffline(this)) {
                    PlayerState.playbackState = "5";
                } else {
                    JSONObject jsonObject = new JSONObject(PlayerState.stationJson);
                    stationId = jsonObject.optString("rad_id", "");

                    // A JSON object without rad_id stops here, before any playback or button
                    // change.
                    if (stationId.equals("")) {
                        return;
                    } else {
                        stationName = jsonObject.optString("rad_name", "");
                        locId = "";
                        if (!jsonObject.isNull("loc_id")) {
                            locId = jsonObject.optString("loc_id", "");
                        }
                        playType = jsonObject.optString("play_type", "");
                    }

                    // Keep polling the status if this station is already playing, otherwise start it
                    if (stationId.equals(PlayerState.stationId) && !PlayerState.playbackState.equals("stop")) {
                        // Checks status once a second and reschedules itself until stopped is set
                        // or cancelHandlers clears the handler.
                        playHandler = new Handler();
                        playHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!stopped) {
                                    updatePlaybackStatus();
                                    playHandler.postDelayed(this, 1000);
                                }
                            }
                        }, 1000);
                    } else {
                        statusIcon.setVisibility(View.INVISIBLE);
                        startStation(stationId, stationName, locId, jsonObject.toString());
                    }

                    // Check current location
                    boolean isMatch = locId.equals(PlayerState.countryCode);

                    // The restriction marker shows only when play_type is "O", loc_id differs from
                    // PlayerState.countryCode, and playFrom is not "M". For example, play_type "O"
                    // with another country and playFrom "F" shows the toast and the button.
                    if (!playType.equals("O") || isMatch
                            || PlayerState.playFrom.equals("M")) {
                        locDisabledButton.setVisibility(View.GONE);
                    } else {
                        // Station is restricted to another location
                        Toast.makeText(this, R.string.loc_ng, Toast.LENGTH_LONG).show();
                        locDisabledButton.setVisibility(View.VISIBLE);
                        locDisabledButton.setOnClickListener(v -> Toast.makeText(activity, R.string.loc_ng, Toast.LENGTH_LONG).show());
                    }

                    // Look the station up in the metadata list
                    if (PlayerState.favoriteStations.length() > 0 && !PlayerState.playFrom.equals("M")) {
                        // Matches by rad_id across all favourites, not only the five shown. It
                        // returns early when there are no favourites or playFrom is "M", which
                        // leaves the favourite button hidden.
                        for (int i = 0; i < PlayerState.favoriteStations.length(); i++) {
                            JSONObject jObject = PlayerState.favoriteStations.getJSONObject(i);

                            if (jObject.getString("rad_id").equals(stationId)) {
                                count = 1;
                                break;
                            }
                        }
                    } else {
                        return;
                    }

                    // A match marks the station as played from favourites and shows the favourite
                    // button. A station that is no longer a favourite changes from "F" to "D".
                    if (count != 0) {
                        PlayerState.playFrom = "F";
                        favButton.setVisibility(View.VISIBLE);
                    } else {
                        if (PlayerState.playFrom.equals("F")) {
                            PlayerState.playFrom = "D";
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Shows the playing look at once, saves the current station to history on a background thread,
     * then sends the play intent after 1000 ms (3000 ms when switching) and starts one-second
     * status polling.
     */
    public void playUrl(String url) {
        titleView.setText(PlayerState.stationName);
        titleView.setSingleLine(true);
        if (!titleView.isFocused()) {
            titleView.setFocusable(true);
        }

        statusIcon.setEnabled(true);
        statusIcon.setPressed(false);
        playButton.setVisibility(View.GONE);
        stopButton.setVisibility(View.VISIBLE);
        statusIcon.setVisibility(View.VISIBLE);
        PlayerState.isAutoPlay = true;

        // Rewrites the "history" preferences as a JSON array: older entries with this rad_id are
        // removed and the current station is appended with a timestamp. Any exception clears the
        // whole history file.
        Runnable r = () -> {
            JSONArray historyList = new JSONArray();
            SharedPreferences sp = getSharedPreferences("history", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();

            try {
                String history = sp.getString("data", "");

                if (history != null) {
                    if (!history.equals("")) {
                        historyList = new JSONArray(history);

                        // Remove old data
                        for (int i = 0; i < historyList.length(); i++) {
                            JSONObject jObject = historyList.getJSONObject(i);
                            String id = jObject.getString("rad_id");

                            if (id.equals(PlayerState.stationId)) {
                                historyList.remove(i);
                            }
                        }
                    }
                }

                // Save history list
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                String currentTime = sdf.format(new Date());
                JSONObject jObject = new JSONObject(PlayerState.stationJson);
                jObject.put("time", currentTime);
                historyList.put(jObject);

                int limit = 30;
                int len = historyList.length();
                // The check runs after the append. With 29 stored entries, the new one makes 30,
                // which drops the oldest entry at index 0 and leaves 29.
                if (len >= limit) {
                    historyList.remove(0);
                }

                edit.putString("data", historyList.toString());
                edit.apply();
            } catch (Exception ex) {
                edit.clear();
                edit.apply();
            }
        };

        new Thread(r).start();

        try {
            // Cancels any running poll first so that two loops never update the buttons at the
            // same time.
            cancelHandlers();
            int interval = 1000;

            if (switchingStation) {
                interval = 3000;
            }

            playHandler = new Handler();
            playHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // isAutoPlay is set to true just above, but it is read again when the delay
                    // ends, so a change made in the meantime can suppress the play intent.
                    if (PlayerState.isAutoPlay) {
                        Intent intent = new Intent();
                        intent.setClass(activity, PlayService.class);
                        intent.putExtra("option", "play");
                        intent.putExtra("from", PlayerState.playFrom);
                        intent.putExtra("url", url);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            startForegroundService(intent);
                        } else {
                            startService(intent);
                        }
                    }

                    updatePlaybackStatus();
                    // The poll gets its own new handler so that cancelHandlers reaches this loop.
                    playHandler = new Handler();
                    playHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!stopped) {
                                updatePlaybackStatus();
                                playHandler.postDelayed(this, 1000);
                            }
                        }
                    }, 1000);
                }
            }, interval);
        } catch (Exception ex) {
        }
    }

    /**
     * Maps PlayerState.playbackState onto the status icon and the play and stop buttons. Offline,
     * it leaves the views unchanged. An exception cancels all polling.
     */
    private void updatePlaybackStatus() {
        try {
            if (!NetworkUtil.isOffline(this)) {
                playButton.setVisibility(View.GONE);
                stopButton.setVisibility(View.VISIBLE);
                statusIcon.setVisibility(View.VISIBLE);

                switch (PlayerState.playbackState) {
                    case "1":
                    case "2":
                        statusIcon.setEnabled(true);
                        statusIcon.setPressed(false);
                        break;
                    case "3":
                        statusIcon.setPressed(true);
                        break;
                    case "5":
                        statusIcon.setEnabled(false);
                        playButton.setVisibility(View.VISIBLE);
                        stopButton.setVisibility(View.GONE);
                        break;
                    default:
                        // While switching stations, an unknown state keeps the playing look set
                        // above, so the stop of the old station does not show Play.
                        if (!switchingStation) {
                            if (autoPlayState.equals("auto")) {
                                PlayerState.isAutoPlay = true;
                                statusIcon.setEnabled(true);
                            } else {
                                statusIcon.setVisibility(View.INVISIBLE);
                                playButton.setVisibility(View.VISIBLE);
                                stopButton.setVisibility(View.GONE);
                            }
                        }
                        break;
                }
            }

            // Cleared on the first poll, so the longer delays apply to one switch only.
            if (switchingStation) {
                switchingStation = false;
            }
        } catch (Exception ex) {
            cancelHandlers();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        int orientation = newConfig.orientation;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.car_mode_landscape);
        } else {
            setContentView(R.layout.car_mode);
        }

        initViews();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            activity = this;
            inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            autoPlayState = "none";
            lastStationJson = "";
            initialStationJson = "";
            urlSubEndpoint = "http://file.streamhub.example/embedded/GetUrlSub.php";
            searchEnabled = true;

            // The loop stops at index 5 to match the five favourite pages built in initViews. For
            // example, a station that is favourite number seven, or any station when playFrom is
            // "M", gets the extra page.
            if (PlayerState.favoriteStations.length() > 0
                    && !PlayerState.stationJson.equals("")) {
                boolean isMatch = false;
                if (!PlayerState.playFrom.equals("M")) {
                    for (int i = 0; i < PlayerState.favoriteStations.length(); i++) {
                        if (i == 5) {
                            break;
                        }
                        JSONObject jObject = PlayerState.favoriteStations.getJSONObject(i);
                        if (jObject.toString().equals(PlayerState.stationJson)) {
                            isMatch = true;
                            break;
                        }
                    }
                }

                if (!isMatch) {
                    initialStationJson = PlayerState.stationJson;
                }
            }

            DisplayMetrics metrics = getResources().getDisplayMetrics();

            if (metrics.widthPixels > metrics.heightPixels) {
                // Landscape
                setContentView(R.layout.car_mode_landscape);
            } else {
                // Portrait
                setContentView(R.layout.car_mode);
            }

            // While favourites are still updating, refreshStatus is checked every 500 ms, with a
            // toast every second tick. initViews runs once it reads "Done". The wait does not
            // check stopped, and only cancelHandlers ends it.
            if (PlayerState.favoriteStations.length() > 0 && PlayerState.refreshStatus.equals("Updating")) {
                if (waitHandler != null) {
                    waitHandler.removeCallbacksAndMessages(null);
                }

                waitCount = 0;
                waitHandler = new Handler();
                waitHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        waitCount += 1;
                        if (PlayerState.refreshStatus.equals("Done")) {
                            if (waitHandler != null) {
                                waitHandler.removeCallbacksAndMessages(null);
                            }
                            initViews();
                        } else {
                            if (waitCount % 2 == 0) {
                                Toast.makeText(activity, R.string.pls_wait, Toast.LENGTH_SHORT).show();
                            }

                            waitHandler.postDelayed(this, 500);
                        }
                    }
                }, 500);
            } else {
                initViews();
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelHandlers();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (audioManager != null) {
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                }
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (audioManager != null) {
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                }
                return true;
            case KeyEvent.KEYCODE_BACK:
                exitCarMode();
                return true;
        }

        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        stopped = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopped = true;
    }

    /**
     * Static handler holding only a weak reference, so a pending fetch message does not keep a
     * finished activity alive. A message that arrives after the activity is collected is dropped.
     */
    private static class IHandler extends Handler {
        private final WeakReference<CarModeActivity> mInstance;

        IHandler(CarModeActivity instance) {
            mInstance = new WeakReference<>(instance);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            CarModeActivity instance = mInstance.get();
            if (instance != null) {
                instance.handleFetchResult();
            }
        }
    }

    /**
     * Background POST of "id=<stationId>&os=Android" to the current endpoint. The whole body is
     * parsed as a JSON array into ftm, and the main thread is signalled after each attempt.
     */
    private class UrlFetchThread extends Thread {
        @Override
        public void run() {
            super.run();
            try {
                URL url = new URL(urlSubEndpoint);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setDoInput(true);
                // Output must be enabled for the form body to be written.
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setUseCaches(false);
                conn.setConnectTimeout(3000);
                conn.connect();

                DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
                String param = "id=" + PlayerState.stationId + "&os=Android";
                dos.write(param.getBytes());
                dos.flush();
                dos.close();

                InputStreamReader in = new InputStreamReader(conn.getInputStream());
                BufferedReader reader = new BufferedReader(in);

                StringBuilder sb = new StringBuilder();
                String str;

                // Lines are joined without separators, which is enough for the body to be parsed
                // as JSON.
                while ((str = reader.readLine()) != null) {
                    sb.append(str);
                }

                String response = sb.toString();
                ftm = new JSONArray(response);

                // An empty array leaves fetchFailed as startStation set it (false), so
                // handleFetchResult then fails on the empty list and does not retry.
                if (ftm.length() > 0) {
                    fetchFailed = false;
                }
            } catch (Exception ex) {
                // Fall back to the next server
                fetchFailed = true;
                if (urlSubEndpoint.contains("http://file.streamhub.example")) {
                    urlSubEndpoint = "http://data2.streamhub.example/embedded/GetUrlSub.php";
                }
            } finally {
                // Trace: a failure on the first server sets the second server in the catch, and
                // this finally then moves it on to the backup. So the retry goes to the backup,
                // and a failure there is reported as not failed, which ends the retries after two
                // attempts.
                if (urlSubEndpoint.contains("http://backup.streamhub.example")) {
                    fetchFailed = false;
                }
                if (urlSubEndpoint.contains("http://data2.streamhub.example")) {
                    urlSubEndpoint = "http://backup.streamhub.example/embedded/GetUrlSub.php";
                }

                // Sent from finally, so the main thread handles the outcome of every attempt,
                // success or failure.
                Message message = new Message();
                handler.sendMessage(message);
            }
        }
    }
}
