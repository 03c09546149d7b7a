/*
 * Shows one car-mode station list, chosen by the "option" extra: favorites, play history, a local
 * list read from a cached JSON file, or server search results. A tapped row becomes the current
 * station, and the screen then returns to CarModeActivity. handleIntent hands each mode to its own
 * builder, and each builder fills the static stationRows and a SimpleAdapter whose click listener
 * passes the row's stored JSON to playStation. The static nested LoadTask reads and filters the
 * local list and shares the static region, filter and file-path fields with the activity; the DAB,
 * FM and HD panels reload that list under a filter. Search runs on SearchThread and moves to the
 * next server when a request fails, and its result and the outcome of playStation reach the UI
 * thread through ResultHandler and FailHandler.
 */
package dalrodor.player;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import dalrodor.player.state.PlayerState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarModeListActivity extends AppCompatActivity {
    /**
     * Value of the "option" extra: "fav", "history", "local" or "search". onBackPressed restores
     * the unfiltered list only when it is "local".
     */
    private static String mode;
    /**
     * Trimmed, lower-cased search text, which SearchThread URL-encodes into the kw parameter.
     */
    private static String keyword;
    /**
     * Full id stored under "id" in the "city" preferences, e.g. "44-7". filterStations compares
     * each station's prov_id or city_id with it.
     */
    private static String locationId;
    /**
     * For the "prov" and "city" options this is the part of locationId before the first '-'; for
     * "loc" it is all of it. It names the cache file and is passed as the location id of every
     * local-list play.
     */
    private static String regionId;
    /**
     * Title bar text restored when a filter is cleared; an active filter shows it with the filter
     * name in parentheses.
     */
    private static String title;
    /**
     * "" for the full local list, or "DAB", "FM" or "HD" while a panel filter is active. LoadTask
     * reads it both in the background and on the main thread to choose sorting, names, the info
     * column and filtering.
     */
    private static String filterType;
    /**
     * "loc", "prov" or "city" from the "city" preferences; only "city" offers the DAB and FM
     * panels.
     */
    private static String option;
    /**
     * Cache file of the unfiltered local list; the HD panel and every filter reset reload this
     * path.
     */
    private static String filePath;
    /**
     * Station field that must equal locationId for the station to be kept, or "" to keep stations
     * from every location.
     */
    private static String locationKey;
    /**
     * Rows behind the list on screen. Click listeners index into it at click time, so whichever
     * builder ran last decides what a tap plays.
     */
    private static ArrayList<HashMap<String, String>> stationRows;
    /**
     * Cleared in LoadTask.onPreExecute and set by filterStations when any station has an HD
     * rad_type, even one the location filter drops; it controls the HD panel.
     */
    private static boolean hasHd;
    /**
     * When false, onDestroy leaves the notification alone. onBackPressed clears it before
     * switching to CarModeActivity.
     */
    private static boolean showNotification;
    /**
     * Current search endpoint; SearchThread replaces it with the next host after a failed request.
     */
    private static String searchUrl;
    /**
     * Set once the first retry has started, so that the next failure moves to the backup host. The
     * shown code never sets it back to false, so in a later search a failed first request goes
     * straight to the backup host.
     */
    private static boolean useBackupServer;
    private TextView titleView;
    private ListView listView;

    private ProgressBar progressBar;
    private Activity activity;
    /**
     * Created during construction on the main thread, so the Handler is bound to the main looper
     * and onPlayStationResult runs on the UI thread.
     */
    private final Handler failHandler = new FailHandler(this);
    /**
     * Created only when loadLocalList has to wait for a sync; both the poll itself and onDestroy
     * clear its callbacks.
     */
    private Handler pollHandler;
    private SharedPreferences prefs;
    /**
     * Delivers SearchThread's response text to showSearchResults on the main thread.
     */
    private Handler resultHandler = new ResultHandler(this);

    /**
     * Registers the activity with ActivityStack, resets the mode and the notification flag, builds
     * the list from the intent extras, then sets up the banner ad.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_car_mode);
        ActivityStack.getInstance().push(this);
        activity = this;
        // Both fields are static and outlive an instance, so each create starts with no mode and
        // with the notification set to be cancelled on destroy.
        mode = "";
        showNotification = true;
        Bundle args;
        if ((args = getIntent().getExtras()) != null) {
            handleIntent(args);
        }

        TextView adLabel = this.findViewById(R.id.tv_ad);
        // The text label stands in for the ad while none is loaded. Tapping it opens the app's
        // store page through the market scheme; if no app handles that scheme, startActivity
        // throws and the web store page opens instead.
        adLabel.setOnClickListener(v -> {
            try {
                startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=dalrodor.player")));
            } catch (Exception e) {
                startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://play.google.com/store/apps/details?id=dalrodor.player")));
            }
        });
        // The initialization callback is empty, and the ad request below is issued without waiting
        // for it.
        MobileAds.initialize(this, initializationStatus -> {
        });
        final AdView adView = this.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        // After each load attempt the listener shows exactly one of the fallback label and the ad
        // view.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                adLabel.setVisibility(View.VISIBLE);
                adView.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                adLabel.setVisibility(View.GONE);
                adView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Reuses this instance for a new launch. setIntent makes getIntent return the new extras, and
     * the same reset and dispatch as in onCreate run again, without rebuilding the ad.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        activity = this;
        mode = "";
        showNotification = true;
        Bundle args;
        if ((args = getIntent().getExtras()) != null) {
            handleIntent(args);
        }

    }

    /**
     * Reads "option" and "key", binds the toolbar, title, back control, list and progress bar, and
     * starts the builder for the mode. An unknown mode leaves the list empty. Any exception ends
     * setup silently, so the view fields must be bound before a builder uses them.
     */
    public void handleIntent(Bundle args) {
        try {
            // An AppSetup is constructed when any of the four lookup files in PlayerState has no
            // value yet.
            if ((PlayerState.genresFile == null) || (PlayerState.locationsFile == null) || (PlayerState.provincesFile == null) || (PlayerState.citiesFile == null)) {
                new AppSetup(this);
            }
            mode = args.getString("option", "");
            String key = args.getString("key", "");
            setSupportActionBar((Toolbar) findViewById(R.id.tb));

            LinearLayout titleLayout = this.findViewById(R.id.ll_title);
            // The title area and the back button both call onBackPressed, which either clears a
            // local filter or returns to CarModeActivity. LoadTask.onPreExecute rebinds both while
            // a filter is active.
            titleLayout.setOnClickListener(v -> onBackPressed());
            ImageButton backButton = this.findViewById(R.id.ib_back);
            backButton.setOnClickListener(v -> onBackPressed());
            titleView = this.findViewById(R.id.tv_title);
            listView = this.findViewById(R.id.lv);
            progressBar = this.findViewById(R.id.pb);

            switch (mode) {
                case "fav":
                    titleView.setText(R.string.fav);
                    showFavorites();
                    break;
                case "history":
                    titleView.setText(R.string.history);
                    showHistory();
                    break;
                case "local":
                    titleView.setText(R.string.local);
                    loadLocalList();
                    break;
                case "search":
                    if (key == null) {
                        titleView.setText(R.string.search);
                    } else {
                        titleView.setText(key);
                        // The title keeps the text as given, while the keyword is trimmed and
                        // lower-cased: " Jazz FM " is shown as it came and searched as "jazz fm".
                        key = key.trim().toLowerCase();
                        // Every search starts at the first host; SearchThread moves searchUrl on
                        // to the other hosts on failure.
                        searchUrl = "http://file.stations.example/embedded/SearchGZ_App.php";
                        keyword = key;
                        new SearchThread().start();
                    }
                    break;
                default:
                    break;
            }

        } catch (Exception ignored) {

        }
    }

    /**
     * Builds the local list. It derives the region, title and location filter from the "city"
     * preferences, then loads the cached list file, first starting LoginSyncService to fetch the
     * file when it does not exist. An exception ends the method silently and leaves the list as it
     * was.
     */
    private void loadLocalList() {
        try {
            prefs = this.getSharedPreferences("city", Context.MODE_PRIVATE);
            // Without a stored id, the country code from PlayerState is used with option "loc".
            locationId = prefs.getString("id", PlayerState.countryCode);
            option = prefs.getString("option", "loc");
            if (option == null) {
                option = "loc";
            }

            regionId = locationId;
            title = this.getString(R.string.local);
            filterType = "";
            locationKey = "";
            // Example: id "44-7" with option "city" gives regionId "44", locationKey "city_id" and
            // cache file "Country_44.json", and LoadTask then keeps only stations whose city_id is
            // "44-7".
            String[] regionParts = locationId.split("-");
            switch (option) {
                case "prov":
                    regionId = regionParts[0];
                    ProvinceNameLookup provinceLookup = new ProvinceNameLookup();
                    title = provinceLookup.getProvinceName(locationId);
                    // For region "230" a province choice leaves locationKey empty, so no province
                    // filter is applied.
                    if (!regionId.equals("230")) {
                        locationKey = "prov_id";
                    }
                    break;
                case "city":
                    regionId = regionParts[0];
                    CityNameLookup cityLookup = new CityNameLookup();
                    title = cityLookup.getCityName(locationId);
                    locationKey = "city_id";
                    break;
                default:
                    break;
            }
            titleView.setText(title);
            String cacheName = "Country_" + regionId + ".json";
            String syncParams = "&type=Country&id=" + regionId;
            // Region "230" uses per-id files: id "230-5" gives cache file "USA_230-5.json" and
            // sync parameters "&type=USA&id=230-5". This branch reads regionParts[1], so the
            // stored id must contain a '-'.
            if (regionId.equals("230")) {
                String usaId = "230-" + regionParts[1];
                cacheName = "USA_" + usaId + ".json";
                syncParams = "&type=USA&id=" + usaId;
            }
            File statusFile = new File(PlayerState.radioDirectory, cacheName);
            filePath = statusFile.toString();
            if (!statusFile.exists()) {
                progressBar.setVisibility(View.VISIBLE);
                Intent intent = new Intent();
                intent.setClass(activity, LoginSyncService.class);
                intent.putExtra("sync", syncParams);
                intent.putExtra("file", filePath);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(intent);
                } else {
                    startService(intent);
                }
                // Setting the status before the first poll makes the poll wait for the status to
                // change. The file is read only once the status is no longer "Updating".
                PlayerState.updatingStatus = "Updating";
                pollHandler = new Handler();
                // Poll until the sync service has finished writing the list file
                pollHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Checked every 500 ms on the main thread with no limit; the chain stops
                        // only when the status changes or onDestroy removes the callbacks.
                        if (!PlayerState.updatingStatus.equals("Updating")) {
                            if (pollHandler != null) {
                                // Clears any other queued poll so that none runs after the load
                                // has started.
                                pollHandler.removeCallbacksAndMessages(null);
                            }
                            new LoadTask(activity).execute(filePath);
                        } else {
                            pollHandler.postDelayed(this, 500);
                        }
                    }
                }, 500);
            } else {
                new LoadTask(activity).execute(filePath);
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Builds the history list from the JSON array stored under "data" in the "history"
     * preferences. It iterates from the last array entry to the first, so the last stored entry is
     * the top row, and the play time fills the info column.
     */
    private void showHistory() {
        progressBar.setVisibility(View.GONE);
        try {
            prefs = this.getSharedPreferences("history", Context.MODE_PRIVATE);
            String raw = prefs.getString("data", "");
            JSONArray stations = new JSONArray();
            // A missing or empty string leaves an empty array, which shows the no data row.
            if ((raw != null) && (!raw.equals(""))) {
                stations = new JSONArray(raw);
            }
            if (stations.length() == 0) {
                showNoData();
            } else {
                stationRows = new ArrayList<>();
                for (int i = stations.length() - 1; i >= 0; i--) {
                    JSONObject station = stations.getJSONObject(i);
                    String radId = station.getString("rad_id");
                    String radName = station.getString("rad_name");
                    String timePlayed = station.getString("time");
                    // Rule shared by every builder here: rad_ename replaces rad_name when lan_code
                    // and rad_ename are both present, lan_code differs from
                    // PlayerState.defaultLanguage and rad_ename is not empty.
                    if (!station.isNull("lan_code") && (!station.isNull("rad_ename"))) {
                        String lanCode = station.optString("lan_code", "");
                        String altName = station.optString("rad_ename", "");
                        if ((!lanCode.equals(PlayerState.defaultLanguage)) && (!altName.equals(""))) {
                            radName = altName;
                        }
                    }
                    String locId = "";
                    if (!station.isNull("loc_id")) {
                        locId = station.getString("loc_id");
                    }
                    // "time" is removed before the station is serialized, so the JSON handed to
                    // playStation carries no play time; the time stays only in the row, for
                    // display.
                    station.remove("time");
                    String jsonData = station.toString();
                    HashMap<String, String> row = new HashMap<>();
                    row.put("id", radId);
                    row.put("radio", radName);
                    row.put("loc_id", locId);
                    row.put("time", timePlayed);
                    row.put("data", jsonData);
                    stationRows.add(row);
                }
                SimpleAdapter adapter = new SimpleAdapter(activity, stationRows, R.layout.item_dark, new String[]{"radio", "time"}, new int[]{R.id.tv_radio, R.id.tv_info});
                listView.setAdapter(adapter);
                // History plays are tagged "H" and pass the row's loc_id, which is "" when the
                // entry had none.
                listView.setOnItemClickListener((adapterView, view, i, l) -> playStation("H", stationRows.get(i).get("loc_id"), stationRows.get(i).get("data")));
            }
        } catch (Exception e) {
            // A station without rad_id, rad_name or time makes getString throw, and the whole list
            // is replaced by the no data row.
            showNoData();
        }
    }

    /**
     * Builds the favorites list from PlayerState.favoriteStations in stored order, with the
     * station's location name as info, and marks the first five rows with the favorite icon.
     */
    private void showFavorites() {
        progressBar.setVisibility(View.GONE);
        try {
            if (PlayerState.favoriteStations.length() == 0) {
                showNoData();
            } else {
                stationRows = new ArrayList<>();
                for (int i = 0; i < PlayerState.favoriteStations.length(); i++) {
                    JSONObject station = PlayerState.favoriteStations.getJSONObject(i);
                    String radId = station.getString("rad_id");
                    String radName = station.getString("rad_name");
                    if (!station.isNull("lan_code") && (!station.isNull("rad_ename"))) {
                        String lanCode = station.optString("lan_code", "");
                        String altName = station.optString("rad_ename", "");
                        if ((!lanCode.equals(PlayerState.defaultLanguage)) && (!altName.equals(""))) {
                            radName = altName;
                        }
                    }
                    String locId = "";
                    String locName = "";
                    if (!station.isNull("loc_id")) {
                        locId = station.getString("loc_id");
                        if (!locId.equals("")) {
                            // Location id "197" takes its name from the io string resource instead
                            // of LocationLookup.
                            if (locId.equals("197")) {
                                locName = this.getResources().getString(R.string.io);
                            } else {
                                LocationLookup locLookup = new LocationLookup();
                                locName = locLookup.getLocationName(locId);
                            }
                        }
                    }
                    String icon = "";
                    // Only indexes 0 to 4 get the marker: with 8 favorites, rows 1 to 5 show the
                    // icon and rows 6 to 8 hide it.
                    if (i < 5) {
                        icon = "fav";
                    }
                    String jsonData = station.toString();
                    HashMap<String, String> row = new HashMap<>();
                    row.put("icon", icon);
                    row.put("id", radId);
                    row.put("radio", radName);
                    row.put("loc", locName);
                    row.put("loc_id", locId);
                    row.put("data", jsonData);
                    stationRows.add(row);
                }
                SimpleAdapter adapter = new SimpleAdapter(activity, stationRows, R.layout.item_dark, new String[]{"icon", "radio", "loc"}, new int[]{R.id.iv_icon, R.id.tv_radio, R.id.tv_info});
                // The binder handles only the icon view. It shows the favorite drawable for the
                // marker value, hides the icon otherwise, and returns true so SimpleAdapter skips
                // that view; returning false for the text views lets SimpleAdapter set their text.
                adapter.setViewBinder((view, data, textRepresentation) -> {
                    try {
                        if (view.getId() == R.id.iv_icon) {
                            ImageView icon = (ImageView) view;
                            if (data == "fav") {
                                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_fav_added));
                                icon.setVisibility(View.VISIBLE);
                            } else {
                                icon.setVisibility(View.GONE);
                            }
                            return true;
                        }
                    } catch (Exception e1) {
                        return false;
                    }
                    return false;
                });
                listView.setAdapter(adapter);
                // Favorite plays are tagged "F" and pass the station's loc_id.
                listView.setOnItemClickListener((adapterView, view, i, l) -> playStation("F", stationRows.get(i).get("loc_id"), stationRows.get(i).get("data")));
            }
        } catch (Exception e) {
            showNoData();
        }
    }

    /**
     * Replaces the list with a single no data row. The row has no "data" key, so a tap through a
     * listener left by an earlier builder passes null to playStation, which ends in the error
     * toast.
     */
    private void showNoData() {
        try {
            progressBar.setVisibility(View.GONE);
            HashMap<String, String> row = new HashMap<>();
            row.put("name", this.getResources().getString(R.string.no_data));
            stationRows = new ArrayList<>();
            stationRows.add(row);
            SimpleAdapter adapter = new SimpleAdapter(activity, stationRows, R.layout.item_dark, new String[]{"name"}, new int[]{R.id.tv_radio});
            listView.setAdapter(adapter);
        } catch (Exception ignored) {

        }
    }

    /**
     * Builds the search list from the raw response. "Error", an empty body, any text containing
     * "NONE", a body that is not a JSON array and an empty array all give the no data row.
     */
    private void showSearchResults(String raw) {
        try {
            if ((!raw.equals("Error")) && (!raw.equals("")) && (!raw.contains("NONE"))) {
                JSONArray stations = new JSONArray(raw);
                int total = stations.length();
                stationRows = new ArrayList<>();

                for (int i = 0; i < total; i++) {
                    JSONObject station = stations.getJSONObject(i);
                    String radId = station.optString("rad_id", "");
                    String radName = station.optString("rad_name", "");
                    String location = station.optString("locate", "");
                    String locId = station.optString("loc_id", "");
                    String icon = "";
                    // The first five results get the "top" marker with no minimum count, unlike
                    // the local list, which needs more than ten stations.
                    if (i < 5) {
                        icon = "top";
                    }

                    String stationJson = station.toString();
                    HashMap<String, String> sRow = new HashMap<>();
                    sRow.put("icon", icon);
                    sRow.put("rad_id", radId);
                    sRow.put("rad_name", radName);
                    sRow.put("loc_id", locId);
                    sRow.put("plus", location);
                    // "plus" holds the station's locate text, which fills the info column.
                    sRow.put("data", stationJson);
                    stationRows.add(sRow);
                }
                if (stationRows.size() > 0) {
                    progressBar.setVisibility(View.GONE);
                    SimpleAdapter simpleAdapter = new SimpleAdapter(activity, stationRows, R.layout.item_dark, new String[]{"icon", "rad_name", "plus"}, new int[]{R.id.iv_icon, R.id.tv_radio, R.id.tv_info});
                    simpleAdapter.setViewBinder((view, data, textRepresentation) -> {
                        try {
                            if (view.getId() == R.id.iv_icon) {
                                ImageView sIcon = (ImageView) view;
                                if (data == "top") {
                                    sIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_top));
                                    sIcon.setVisibility(View.VISIBLE);
                                } else {
                                    sIcon.setVisibility(View.GONE);
                                }
                                return true;
                            }
                        } catch (Exception e) {
                            return false;
                        }
                        return false;
                    });

                    listView.setAdapter(simpleAdapter);
                    // Search plays are tagged "S" and pass the result's loc_id.
                    listView.setOnItemClickListener((adapterView, view, i, l) -> playStation("S", stationRows.get(i).get("loc_id"), stationRows.get(i).get("data")));
                    return;
                }
            }
            showNoData();
        } catch (Exception e) {
            showNoData();
        }
    }

    /**
     * Runs on the main thread and passes the "result" string of each message to showSearchResults;
     * the weak reference drops results that arrive after the activity has been collected.
     */
    private static class ResultHandler extends Handler {
        private WeakReference<CarModeListActivity> activityRef;

        ResultHandler(CarModeListActivity c) {
            activityRef = new WeakReference<>(c);
        }

        @Override
        public void handleMessage(Message handleMessage) {
            super.handleMessage(handleMessage);
            CarModeListActivity listActivity;
            if ((listActivity = activityRef.get()) != null) {
                Object handleData;
                if ((handleData = handleMessage.getData()) != null) {
                    listActivity.showSearchResults(((Bundle) handleData).getString("result", ""));
                }
            }
        }
    }

    /**
     * mode is the source tag ("H" history, "F" favorites, "S" search, "L" local) stored in
     * PlayerState.playFrom. It shadows the static field of the same name.
     */
    public void playStation(String mode, String locId, String info) {
        // The progress bar stays visible until onPlayStationResult hides it, on either outcome.
        progressBar.setVisibility(View.VISIBLE);
        // Clearing stationJson first means that any failure before the assignment further down
        // ends in the error toast, not in navigation.
        PlayerState.stationJson = null;
        // Null or empty station JSON skips the thread and goes straight to onPlayStationResult,
        // which shows the error toast because stationJson was just cleared.
        if ((info == null) || (info.equals(""))) {
            onPlayStationResult();
        } else {

            // The work runs on a plain thread because it opens network connections. Its results
            // come back only through PlayerState and a message to failHandler, which calls
            // onPlayStationResult on the main thread.
            Runnable r = (() -> {
                try {
                    JSONObject station = new JSONObject(info);
                    String radId = station.optString("rad_id", "");
                    if (radId.equals("")) {
                        Message emptyMessage = new Message();
                        failHandler.sendMessage(emptyMessage);
                    } else {
                        // The logo is tried on three hosts in turn, each with a 2-second connect
                        // timeout and a 2-second read timeout. An unreachable logo can therefore
                        // add roughly 12 seconds (3 hosts × (2 s + 2 s)) before the result, yet
                        // the play still succeeds with image left null.
                        Bitmap image = null;
                        String imageUrl;
                        try {
                            imageUrl = "http://file.stations.example/logo/radio/" + radId + ".png";
                            URL imageURL = new URL(imageUrl);
                            HttpURLConnection conn = (HttpURLConnection) imageURL.openConnection();
                            conn.setConnectTimeout(2000);
                            conn.setReadTimeout(2000);
                            conn.setDoInput(true);
                            conn.connect();
                            InputStream is = conn.getInputStream();
                            image = BitmapFactory.decodeStream(is);
                        } catch (Exception ignored) {

                        }
                        // Tried only when the first host gave no bitmap; an exception and a body
                        // BitmapFactory cannot decode both leave image null.
                        if (image == null) {
                            try {
                                imageUrl = "http://data2.stations.example/logo/radio/" + radId + ".png";
                                URL imageURL = new URL(imageUrl);
                                HttpURLConnection conn = (HttpURLConnection) imageURL.openConnection();
                                conn.setConnectTimeout(2000);
                                conn.setReadTimeout(2000);
                                conn.setDoInput(true);
                                conn.connect();
                                InputStream is = conn.getInputStream();
                                image = BitmapFactory.decodeStream(is);
                            } catch (Exception ignored) {

                            }
                        }
                        if (image == null) {
                            try {
                                imageUrl = "http://backup.stations.example/logo/radio/" + radId + ".png";
                                URL imageURL = new URL(imageUrl);
                                HttpURLConnection conn = (HttpURLConnection) imageURL.openConnection();
                                conn.setConnectTimeout(2000);
                                conn.setReadTimeout(2000);
                                conn.setDoInput(true);
                                conn.connect();
                                InputStream is = conn.getInputStream();
                                image = BitmapFactory.decodeStream(is);
                            } catch (Exception ignored) {

                            }
                        }
                        // mode here is the parameter, so the stored tag is the caller's source
                        // tag, not the static list mode.
                        PlayerState.playFrom = mode;
                        PlayerState.stationLocId = locId;
                        // The station JSON is stored in stationJson. A non-null value here is
                        // what onPlayStationResult treats as success, and it then leaves this screen
                        // through onBackPressed.
                        PlayerState.stationJson = info;
                        // coverBitmap is null when no host returned a decodable image.
                        PlayerState.coverBitmap = image;
                    }
                } catch (Exception ignored) {

                } finally {
                    // This runs on every path, including after the empty rad_id message above.
                    // onPlayStationResult tells the outcomes apart only by PlayerState.stationJson: null
                    // shows an error toast, and non-null leaves this screen.
                    Message localMessage = new Message();
                    failHandler.sendMessage(localMessage);
                }
            });

            new Thread(r).start();
        }
    }

    /**
     * Inside the local list with a filter active, back clears the filter and reloads the full list
     * from filePath. Otherwise it clears showNotification, opens CarModeActivity, finishes this
     * screen and applies the slide animation.
     */
    @Override
    public void onBackPressed() {
        try {
            if ((mode.equals("local")) && (!filterType.equals(""))) {
                filterType = "";
                titleView.setText(title);
                new LoadTask(activity).execute(filePath);
            } else {
                // Cleared so that onDestroy, which runs after finish, keeps the notification while
                // the app moves to CarModeActivity.
                showNotification = false;
                Intent carIntent = new Intent();
                carIntent.setClass(activity, CarModeActivity.class);
                this.startActivity(carIntent);
                finish();
                // Called right after startActivity and finish, so these animations replace the
                // default transition.
                overridePendingTransition(R.anim.right_in, R.anim.right_out);
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Stops a pending sync poll so it cannot start a LoadTask for a destroyed screen, and cancels
     * the notification unless the screen was left through onBackPressed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (pollHandler != null) {
            pollHandler.removeCallbacksAndMessages(null);
        }
        if (showNotification) {
            NotificationManager manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                // The notification id is read from PlayerState.notificationId.
                manager.cancel(PlayerState.notificationId);
            }
        }
    }

    /**
     * Back goes through onBackPressed, and the volume keys change the music stream and show the
     * system volume panel. Returning true consumes these three keys; any other key returns false
     * without calling the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                onBackPressed();
                return true;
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
            default:
                break;
        }
        return false;
    }

    /**
     * Called on the main thread for every playStation outcome, and directly when the station JSON
     * is empty.
     */
    public void onPlayStationResult() {
        progressBar.setVisibility(View.GONE);
        if (PlayerState.stationJson == null) {
            Toast.makeText(this.getApplicationContext(), R.string.error_msg, Toast.LENGTH_LONG).show();
        } else {
            // a station was chosen: leave the screen, not just the local list's filter
            filterType = "";
            onBackPressed();
        }
    }

    /**
     * Every playStation outcome arrives here. The handler only forwards it to onPlayStationResult, which
     * decides between a toast and leaving the screen.
     */
    private static class FailHandler extends Handler {
        /**
         * The weak reference lets a destroyed activity be collected while messages are still
         * queued; a cleared reference drops the message.
         */
        private final WeakReference<CarModeListActivity> activityRef;

        FailHandler(CarModeListActivity c) {
            activityRef = new WeakReference<>(c);
        }

        @Override
        public void handleMessage(Message handleMessage) {
            super.handleMessage(handleMessage);
            CarModeListActivity listActivity;
            if ((listActivity = activityRef.get()) != null) {
                listActivity.onPlayStationResult();
            }
        }
    }

    /**
     * Loads a station list file off the main thread and shows it in the activity's list. It reads
     * and writes the outer static fields filterType, hasHd, locationKey, locationId, option,
     * title, filePath, regionId and stationRows, so these must be set before execute, and each run
     * replaces the rows on screen.
     */
    static class LoadTask extends AsyncTask<String, Integer, JSONArray> {
        private WeakReference<Activity> activityRef;

        LoadTask(Activity a) {
            activityRef = new WeakReference<>(a);
        }

        @Override
        protected JSONArray doInBackground(String... args) {
            try {
                String path = args[0];
                File file = new File(path);
                if (file.exists()) {
                    FileReader fr = new FileReader(path);
                    BufferedReader br = new BufferedReader(fr);
                    StringBuilder sb = new StringBuilder();
                    String line;

                    // Lines are joined with no separator, which JSON parsing does not need.
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                    String content = sb.toString();
                    fr.close();
                    // A file containing the exact text "status" : "NG" is deleted, so the next
                    // loadLocalList finds no file and starts a fresh sync.
                    if (content.contains("\"status\" : \"NG\"")) {
                        file.delete();
                        return null;
                    } else {
                        JSONArray stations = new JSONArray(content);
                        try {
                            // Files whose path contains "SF_" skip filterStations and keep every
                            // station; for other files a filtering error returns the unfiltered
                            // array rather than nothing.
                            if (!path.contains("SF_")) {
                                stations = filterStations(stations);
                            }
                            return stations;
                        } catch (Exception e) {
                            return stations;
                        }
                    }
                }
            } catch (Exception ignored) {

            }
            return null;
        }

        @Override
        protected void onPostExecute(JSONArray result) {
            super.onPostExecute(result);
            Activity act;
            if (((act = activityRef.get()) != null) && (!act.isFinishing())) {
                TextView pageTile = act.findViewById(R.id.tv_title);
                FrameLayout panel1 = act.findViewById(R.id.fl_DAB);
                FrameLayout panel2 = act.findViewById(R.id.fl_FM);
                FrameLayout panel3 = act.findViewById(R.id.fl_HD);
                ListView list = act.findViewById(R.id.lv);
                ProgressBar progressBar = act.findViewById(R.id.pb);
                stationRows = new ArrayList<>();
                try {
                    JSONObject station;
                    int total = result.length();
                    // An empty array shows the no data row and returns early. The finally block
                    // still hides the progress bar, but the FM panel keeps its earlier visibility.
                    if (total == 0) {
                        HashMap<String, String> row = new HashMap<>();
                        row.put("name", act.getResources().getString(R.string.no_data));
                        stationRows.add(row);
                        SimpleAdapter simpleAdapter = new SimpleAdapter(act, stationRows, R.layout.item_dark, new String[]{"name"}, new int[]{R.id.tv_radio});
                        list.setAdapter(simpleAdapter);
                        return;
                    }

                    JSONArray sorted = result;
                    // FM and DAB lists keep the file's order, while the full and HD lists go
                    // through RadioSorter.sortRadios.
                    if ((!filterType.equals("FM")) && (!filterType.equals("DAB"))) {
                        RadioSorter radioSorter = new RadioSorter();
                        sorted = radioSorter.sortRadios(sorted, false);
                    }
                    String infoLabel = "genre";
                    for (int i = 0; i < total; i++) {
                        station = sorted.getJSONObject(i);
                        String radId = station.optString("rad_id");
                        String radName = station.getString("rad_name");
                        String dabName = station.optString("dab_name", "");
                        String freq = station.optString("frequency", "");
                        if (!station.isNull("lan_code") && (!station.isNull("rad_ename"))) {
                            String lanCode = station.optString("lan_code", "");
                            String altName = station.optString("rad_ename", "");
                            if ((!lanCode.equals(PlayerState.defaultLanguage)) && (!altName.equals(""))) {
                                radName = altName;
                            }
                        }
                        String radioName = radName;
                        // Under the DAB filter, the DAB name is shown when the station has one.
                        if ((filterType.equals("DAB")) && (!dabName.equals(""))) {
                            radioName = dabName;
                        }

                        // Under the FM filter the info column shows the frequency instead of the
                        // genres; infoLabel is used for the adapter after the loop.
                        if (filterType.equals("FM")) {
                            infoLabel = "freq";
                        }

                        // Example: gen_list "3,7" shows the names looked up for "3" and "7",
                        // joined as "name3 / name7". An empty gen_list still yields one lookup of
                        // "".
                        String gen = station.optString("gen_list", "");
                        String[] genLst = gen.split(",");
                        String genres = "";
                        for (String tag : genLst) {
                            if (genres.equals("")) {
                                GenreNameLookup genreNameLookup = new GenreNameLookup();
                                genres = genreNameLookup.getGenreName(tag);
                            } else {
                                GenreNameLookup genreNameLookup = new GenreNameLookup();
                                genres = genres + " / " + genreNameLookup.getGenreName(tag);
                            }
                        }
                        genres = genres.trim();
                        String icon = "";
                        // The top marker needs more than ten stations and no FM or DAB filter:
                        // with 12 stations rows 1 to 5 get it, and with 10 none do.
                        if ((i < 5) && (!filterType.equals("FM")) && (!filterType.equals("DAB")) && (total > 10)) {
                            icon = "top";
                        }
                        String jsonData = station.toString();
                        HashMap<String, String> row = new HashMap<>();
                        row.put("icon", icon);
                        row.put("id", radId);
                        row.put("name", radioName);
                        row.put("freq", freq);
                        row.put("genre", genres);
                        row.put("data", jsonData);
                        stationRows.add(row);
                    }
                    SimpleAdapter simpleAdapter = new SimpleAdapter(act, stationRows, R.layout.item_dark, new String[]{"icon", "name", infoLabel}, new int[]{R.id.iv_icon, R.id.tv_radio, R.id.tv_info});
                    simpleAdapter.setViewBinder((view, data, textRepresentation) -> {
                        try {
                            if (view.getId() == R.id.iv_icon) {
                                ImageView stationIcon = (ImageView) view;
                                if (data == "top") {
                                    stationIcon.setImageDrawable(act.getResources().getDrawable(R.drawable.ic_top));
                                    stationIcon.setVisibility(View.VISIBLE);
                                    return true;
                                }
                                stationIcon.setVisibility(View.GONE);
                                return true;
                            }
                        } catch (Exception e) {
                            return false;
                        }
                        return false;
                    });
                    list.setAdapter(simpleAdapter);
                    // Local plays are tagged "L" and always pass regionId, not the station's own
                    // location id.
                    list.setOnItemClickListener((adapterView, view, i, l) -> {
                        String currentString = (stationRows.get(i)).get("data");
                        ((CarModeListActivity) act).playStation("L", regionId, currentString);
                    });

                    // Panels are hidden first and shown again only for the unfiltered list, so a
                    // filtered list never offers another filter. Its title shows the filter in
                    // parentheses instead, so a title "X" becomes "X(FM)".
                    panel1.setVisibility(View.GONE);
                    panel2.setVisibility(View.GONE);
                    panel3.setVisibility(View.GONE);
                    if (filterType.equals("")) {
                        // The DAB and FM panels appear only for the "city" option and only when
                        // PlayerState holds an existing file for them. The HD panel appears for
                        // any option once filterStations has found an HD station.
                        if (option.equals("city")) {
                            if ((PlayerState.dabListFile != null) && (PlayerState.dabListFile.exists())) {
                                panel1.setVisibility(View.VISIBLE);
                                panel1.setOnClickListener(v -> {
                                    try {
                                        filterType = "DAB";

                                        new LoadTask(act).execute(PlayerState.dabListFile.toString());
                                    } catch (Exception ignored) {

                                    }
                                });
                            }
                            if ((PlayerState.fmListFile != null) && (PlayerState.fmListFile.exists())) {
                                panel2.setVisibility(View.VISIBLE);
                                panel2.setOnClickListener(v -> {
                                    try {
                                        filterType = "FM";

                                        new LoadTask(act).execute(PlayerState.fmListFile.toString());
                                    } catch (Exception ignored) {

                                    }
                                });
                            }
                        }
                        if (hasHd) {
                            panel3.setVisibility(View.VISIBLE);
                            panel3.setOnClickListener(v -> {
                                try {
                                    filterType = "HD";

                                    // The HD filter reloads the same cache file and lets
                                    // filterStations keep only HD types.
                                    new LoadTask(act).execute(filePath);
                                } catch (Exception ignored) {

                                }
                            });
                        }
                    } else {
                        pageTile.setText(title + "(" + filterType + ")");
                    }
                } catch (Exception e) {
                    // Any parsing or lookup failure, including a null result, appends one
                    // error-message row to whatever rows were built before the failure.
                    HashMap<String, String> row = new HashMap<>();
                    row.put("name", act.getResources().getString(R.string.error_msg));
                    stationRows.add(row);
                    SimpleAdapter simpleAdapter = new SimpleAdapter(act, stationRows, R.layout.item_dark, new String[]{"name"}, new int[]{R.id.tv_radio});
                    list.setAdapter(simpleAdapter);
                } finally {
                    progressBar.setVisibility(View.GONE);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            Activity act;
            if (((act = activityRef.get()) != null) && (!act.isFinishing())) {
                LinearLayout titleLayout = act.findViewById(R.id.ll_title);
                ImageButton backButton = act.findViewById(R.id.ib_back);
                TextView pageTile = act.findViewById(R.id.tv_title);
                FrameLayout panel1 = act.findViewById(R.id.fl_DAB);
                FrameLayout panel3 = act.findViewById(R.id.fl_HD);
                ProgressBar progressBar = act.findViewById(R.id.pb);
                progressBar.setVisibility(View.VISIBLE);
                panel1.setVisibility(View.GONE);
                panel3.setVisibility(View.GONE);
                hasHd = false;
                if (!filterType.equals("")) {
                    titleLayout.setOnClickListener(v -> {
                        try {
                            filterType = "";
                            pageTile.setText(title);

                            new LoadTask(act).execute(filePath);
                        } catch (Exception ignored) {

                        }
                    });
                    backButton.setOnClickListener(v -> {
                        try {
                            filterType = "";
                            pageTile.setText(title);

                            new LoadTask(act).execute(filePath);
                        } catch (Exception ignored) {

                        }
                    });
                } else {
                    titleLayout.setOnClickListener(v -> act.onBackPressed());
                    backButton.setOnClickListener(v -> act.onBackPressed());
                }
            }
        }

        /**
         * Keeps the stations that match the location and HD filter and records whether any station
         * is HD. Example with locationKey "city_id", locationId "44-7" and filter "HD": a station
         * with city_id "44-7" and an HD rad_type stays, while one with city_id "44-9" is dropped
         * but still sets hasHd if its type is HD.
         */
        private JSONArray filterStations(JSONArray stations) throws JSONException {
            List<JSONObject> list = new ArrayList<>();
            int total = stations.length();
            JSONObject station;
            // The rad_type values counted as HD are compared as strings, so a numeric field
            // matches by its text.
            String[] HDType = new String[]{"8", "10", "11", "12", "13", "14"};
            for (int i = 0; i < total; i++) {
                station = stations.getJSONObject(i);
                String radType = station.optString("rad_type", "");
                if (Arrays.asList(HDType).contains(radType)) {
                    hasHd = true;
                }
                if (!locationKey.equals("")) {
                    String locId = station.optString(locationKey, "");
                    if ((locId.equals(locationId)) && ((!filterType.equals("HD")) || (Arrays.asList(HDType).contains(radType)))) {
                        list.add(stations.getJSONObject(i));
                    }
                } else if ((!filterType.equals("HD")) || (Arrays.asList(HDType).contains(radType))) {
                    list.add(stations.getJSONObject(i));
                }
            }
            return new JSONArray(list);
        }
    }

    /**
     * Posts the keyword search to searchUrl and sends the response text to resultHandler. On
     * failure it starts a new SearchThread on the next host: the first host, then the second, then
     * the backup host, whose failure returns "Error" instead of retrying.
     */
    private class SearchThread extends Thread {
        @Override
        public void run() {
            super.run();
            Bundle resultBundle = new Bundle();
            boolean isSuccessful = false;
            try {
                URL url = new URL(searchUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setUseCaches(false);
                conn.setConnectTimeout(6000);
                conn.setReadTimeout(6000);
                conn.connect();
                DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
                // Form body of the POST. Only the keyword is URL-encoded; the other values are
                // sent as PlayerState holds them.
                String params = "lan=" + PlayerState.defaultLanguage + "&os=Android&type=" + PlayerState.defaultScope + "&version=" + PlayerState.versionName + "&kw=" + URLEncoder.encode(keyword, "UTF-8");
                dos.write(params.getBytes());
                dos.flush();
                dos.close();
                // getInputStream throws for an HTTP error status, so an error status counts as a
                // failed request, the same as a network error.
                InputStream is = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuilder result = new StringBuilder();
                String l;
                while ((l = reader.readLine()) != null) {
                    result.append(l);
                }
                resultBundle.putString("result", result.toString());
                isSuccessful = true;
            } catch (Exception e) {
                // For the first two hosts the catch returns, so this thread sends no message, but
                // the finally block runs first and starts the retry. On the backup host the
                // failure is marked successful with "Error", so no further retry starts and
                // showSearchResults shows the no data row.
                if (searchUrl.contains("http://backup.stations.example")) {
                    isSuccessful = true;
                    resultBundle.putString("result", "Error");
                } else {
                    return;
                }
            } finally {
                // Retry on the next server when the request failed
                if (!isSuccessful) {
                    // useBackupServer is false on the first retry, so the second host is tried. It
                    // is set to true after that thread starts, so the next failure selects the
                    // backup host.
                    searchUrl = "http://data2.stations.example/embedded/SearchGZ_App.php";
                    if (useBackupServer) {
                        searchUrl = "http://backup.stations.example/embedded/SearchGZ_App.php";
                    }
                    new SearchThread().start();
                    useBackupServer = true;
                }
            }
            // Reached only with a response body or the final "Error"; ResultHandler hands it to
            // showSearchResults on the main thread.
            Message msg = new Message();
            msg.setData(resultBundle);
            resultHandler.sendMessage(msg);
        }
    }
}
