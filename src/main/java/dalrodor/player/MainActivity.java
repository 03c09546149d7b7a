package dalrodor.player;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.net.Uri;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import dalrodor.player.state.PlayerState;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The main screen: a title bar, the fragment container "fl" and a row of section buttons. Back is
 * handed to the fragment in "fl" (Callback.onUpdate), which steps up its own levels and at its
 * root calls back here.
 */
public class MainActivity extends AppCompatActivity {
    // LocationPoller fills these while it looks for the device's location
    static Location location;
    static Handler locationHandler;
    static LocationManager locationManager;
    static int locationRetries;
    // the My U login the screen last showed
    private String shownLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);
        ActivityStack.getInstance().push(this);

        // The logo size every ImageLoader call is given
        PlayerState.logoWidth = PlayerState.logoHeight = (int) (64 * getResources().getDisplayMetrics().density);

        // A first run downloads the lists after the splash set up an empty state
        new AppSetup(this);
        // the logos of the first five favourites, which car mode waits for
        startService(new Intent(this, UpdateFavBMPService.class));

        findViewById(R.id.ib_back).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.tv_genre).setOnClickListener(v -> showGenres());
        findViewById(R.id.tv_location).setOnClickListener(v -> showSection(listFragment(new RadioListFragment3(), "continent", 2), R.string.location));
        findViewById(R.id.tv_my_u).setOnClickListener(v -> showSection(new HomeFragment2(), R.string.my_u));
        findViewById(R.id.tv_sleep).setOnClickListener(v -> showSection(new SleepFragment(), R.string.sleep));
        findViewById(R.id.ib_menu).setOnClickListener(v -> {
            PopupMenu menu = new PopupMenu(this, v);
            menu.inflate(R.menu.main_menu);
            menu.setOnMenuItemClickListener(this::onMenuItemClick);
            menu.show();
        });

        locationRetries = 0;
        location = null;
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        locationHandler = new Handler();
        locationHandler.post(new LocationPoller(this));

        if (!handleOption(getIntent())) showGenres();
    }

    private void showGenres() {
        showSection(listFragment(new RadioListFragment(), "genre", 1), R.string.genre);
    }

    /** A browse list opens at its root level; browseSection tells the lists which section is shown. */
    private static Fragment listFragment(Fragment fragment, String option, int level) {
        PlayerState.browseSection = level;
        Bundle args = new Bundle();
        args.putString("option", option);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleOption(intent);
    }

    /** Back at the front after a login or logout elsewhere, the My U section shows the new state. */
    @Override
    protected void onResume() {
        super.onResume();
        if (shownLogin != null && !shownLogin.equals(PlayerState.loginId)) refreshMyU();
        shownLogin = PlayerState.loginId;
    }

    private boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_alarm:
                showAlarmSettings();
                return true;
            case R.id.menu_car_mode:
                startActivity(new Intent(this, CarModeActivity.class));
                return true;
            case R.id.menu_privacy:
                startActivity(new Intent(this, PrivacyPolicyActivity.class));
                return true;
            case R.id.menu_search:
                return openList("search", null);
            case R.id.menu_history:
                return openList("history", null);
            case R.id.menu_fav:
                return openList("fav", null);
            case R.id.menu_local:
                // the user's area (prefs city) lists from its country's, or US state's, station file
                String[] area = getSharedPreferences("city", MODE_PRIVATE).getString("id", PlayerState.countryCode).split("-");
                String name = area[0].equals("230") && area.length > 1 ? "USA_230-" + area[1] : "Country_" + area[0];
                return openList("local", new File(PlayerState.radioDirectory, name + ".json").toString());
            case R.id.menu_highlight:
                return openList("highlight", null);
            default:
                return false;
        }
    }

    private boolean openList(String option, String file) {
        startActivity(new Intent(this, ListActivity.class).putExtra("option", option).putExtra("file", file));
        return true;
    }

    /** Handles the "op" extra; true when the activity is ending. */
    private boolean handleOption(Intent intent) {
        String op = intent.getStringExtra("op");
        if ("alarm".equals(op)) {
            // the wake-up alarm plays its station
            SharedPreferences alarm = getSharedPreferences("alarm", MODE_PRIVATE);
            try {
                String data = alarm.getString("data", "");
                play(this, "Alarm", new JSONObject(data).optString("loc_id"), data);
            } catch (Exception ignored) {
            }
        } else if ("alarm_check".equals(op)) {
            showAlarmSettings();
        } else if ("quit".equals(op)) {
            Intent stop = new Intent(this, PlayService.class);
            stop.putExtra("option", "quit");
            startService(stop);
            finish();
            return true;
        }
        return false;
    }

    private void showSection(Fragment fragment, int title) {
        FragmentManager fm = getSupportFragmentManager();
        fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fm.beginTransaction().replace(R.id.fl, fragment).commit();
        ((TextView) findViewById(R.id.tv_title)).setText(title);
        findViewById(R.id.ib_back).setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fl);
        if (fragment instanceof Callback) ((Callback) fragment).onUpdate();
        else finish();
    }

    public void playRadio(String from, String locId, String data) {
        play(this, from, locId, data);
    }

    /** Plays a station: the now-playing screen resolves its stream and starts PlayService. */
    static void play(Activity activity, String from, String locId, String data) {
        if (data == null || data.equals("")) return;
        Intent intent = new Intent(activity, PlayActivity.class);
        intent.putExtra("option", "play");
        intent.putExtra("from", from);
        intent.putExtra("loc_id", locId);
        intent.putExtra("data", data);
        activity.startActivity(intent);
    }

    public void addFavorite(String id, String locId, String data) {
        addFavorite(this, id, data);
    }

    /** Adds a station to the local favourites (prefs favorite/list and PlayerState.favoriteStations). */
    static void addFavorite(Activity activity, String id, String data) {
        SharedPreferences prefs = activity.getSharedPreferences("favorite", MODE_PRIVATE);
        try {
            JSONArray list = new JSONArray(prefs.getString("list", "[]"));
            for (int i = 0; i < list.length(); i++) {
                if (list.getJSONObject(i).optString(String.valueOf(i)).equals(id)) return;
            }
            list.put(new JSONObject().put(String.valueOf(list.length()), id));
            prefs.edit().putString("list", list.toString()).apply();
            PlayerState.favoriteStations.put(new JSONObject(data));
            PlayerState.favoritesChanged = true;
            // the first five are presets, whose logos are kept
            if (list.length() <= 5) activity.startService(new Intent(activity, UpdateFavBMPService.class));
            Toast.makeText(activity, R.string.add_success, Toast.LENGTH_SHORT).show();
        } catch (Exception ignored) {
        }
    }

    public void sendUserRequest(String opt, String params) {
        sendUserRequest(this, opt, params);
    }

    /** Posts a change of the user's My U list ("fav", "folder" or "option") and shows the server's answer. */
    static void sendUserRequest(Activity activity, String opt, String params) {
        String page = opt.equals("fav") ? "myU_SetFav.php" : opt.equals("folder") ? "myU_SetFolder.php" : "myU_SetOption.php";
        String form = "os=Android&user=" + PlayerState.loginPrefix + PlayerState.loginId + "&pwd=" + PlayerState.loginPassword + params;
        new Thread(() -> {
            String result;
            try {
                result = PlayActivity.post("https://www.radio-portal.example/embedded/" + page, form);
            } catch (Exception e) {
                result = "";
            }
            String answer = result;
            activity.runOnUiThread(() -> showUserResult(activity, opt, answer));
        }).start();
    }

    private static void showUserResult(Activity activity, String opt, String result) {
        int message;
        switch (result) {
            case "!{!{OK}!}!":
                message = R.string.update_done;
                File cached = opt.equals("fav") ? PlayerState.myUFavFile : opt.equals("folder") ? PlayerState.myUFolderFile : PlayerState.myUOptionFile;
                if (cached.exists()) cached.delete();
                Intent update = new Intent(activity, UpdateUService.class);
                update.putExtra("option", opt);
                PlayerState.updatingStatus = "Updating";
                activity.startService(update);
                // the My U section shows the list again once it is loaded
                if (activity instanceof MainActivity) ((MainActivity) activity).refreshMyU();
                break;
            case "!{!{FULL}!}!":
                message = R.string.fav_full;
                break;
            case "!{!{EXIST}!}!":
                message = R.string.u_exist;
                break;
            case "!{!{NONE}!}!":
                message = R.string.msg_wrong_email;
                if (activity instanceof MainActivity) ((MainActivity) activity).clearAccount();
                else new SessionCleaner(activity);
                break;
            case "!{!{FAIL}!}!":
                message = R.string.update_fail;
                break;
            default:
                message = R.string.error_submit;
        }
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    private void refreshMyU() {
        if (getSupportFragmentManager().findFragmentById(R.id.fl) instanceof HomeFragment2) showSection(new HomeFragment2(), R.string.my_u);
    }

    /** Forgets the account the server refused and shows the My U section's login prompt. */
    public void clearAccount() {
        new SessionCleaner(this);
        refreshMyU();
    }

    /** Renames a My U folder of stations ("R") or manual stations ("M"). */
    public void editFolder(String type, String id, String name) {
        EditText edit = new EditText(this);
        edit.setText(name);
        new AlertDialog.Builder(this).setTitle(R.string.folder).setView(edit)
                .setPositiveButton(R.string.save, (dialog, which) -> sendUserRequest(this, "folder",
                        "&op=2&type=" + type + "&id=" + id + "&folder=" + Uri.encode(edit.getText().toString().trim())))
                .setNegativeButton(R.string.cancel, null).show();
    }

    /** The wake-up alarm's settings (prefs alarm), handed to AlarmReceiver to set or cancel the alarm. */
    private void showAlarmSettings() {
        SharedPreferences prefs = getSharedPreferences("alarm", MODE_PRIVATE);
        View view = View.inflate(this, R.layout.alarm, null);
        Spinner stations = view.findViewById(R.id.sp_station);
        TimePicker time = view.findViewById(R.id.tp_time);
        LinearLayout days = view.findViewById(R.id.ll_days);
        CheckBox enable = view.findViewById(R.id.cb_enable);
        CheckBox notify = view.findViewById(R.id.cb_notify);
        // the stations to wake up to are the local favourites
        List<String> names = new ArrayList<>();
        for (int i = 0; i < PlayerState.favoriteStations.length(); i++) names.add(PlayerState.favoriteStations.optJSONObject(i).optString("rad_name"));
        stations.setAdapter(new ArrayAdapter<>(this, R.layout.spinner_item, names));
        String chosen = prefs.getString("data", "");
        for (int i = 0; i < PlayerState.favoriteStations.length(); i++) {
            if (!chosen.equals("") && chosen.contains("\"rad_id\":\"" + PlayerState.favoriteStations.optJSONObject(i).optString("rad_id") + "\"")) stations.setSelection(i);
        }
        time.setIs24HourView(true);
        time.setHour(prefs.getInt("start_hour", 7));
        time.setMinute(prefs.getInt("start_min", 0));
        List<String> repeat = Arrays.asList(prefs.getString("repeat", "").split(","));
        int[] dayNames = {R.string.sun, R.string.mon, R.string.tue, R.string.wed, R.string.thu, R.string.fri, R.string.sat};
        for (int day = 1; day <= 7; day++) {
            CheckBox box = new CheckBox(this);
            box.setText(dayNames[day - 1]);
            box.setChecked(repeat.contains(String.valueOf(day)));
            days.addView(box);
        }
        enable.setChecked(prefs.getBoolean("enable", false));
        notify.setChecked(prefs.getBoolean("notify", false));
        new AlertDialog.Builder(this).setTitle(R.string.alarm_clock).setView(view).setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.save, (dialog, which) -> {
                    // Calendar.DAY_OF_WEEK numbers, ascending, as AlarmReceiver reads them
                    StringBuilder picked = new StringBuilder();
                    for (int day = 1; day <= 7; day++) {
                        if (((CheckBox) days.getChildAt(day - 1)).isChecked()) picked.append(picked.length() > 0 ? "," : "").append(day);
                    }
                    int station = stations.getSelectedItemPosition();
                    SharedPreferences.Editor editor = prefs.edit().putInt("start_hour", time.getHour()).putInt("start_min", time.getMinute())
                            .putString("repeat", picked.toString()).putBoolean("enable", enable.isChecked() && station >= 0)
                            .putBoolean("notify", notify.isChecked());
                    if (station >= 0) editor.putString("data", PlayerState.favoriteStations.optJSONObject(station).toString());
                    editor.commit();
                    sendBroadcast(new Intent(this, AlarmReceiver.class).setAction("SetAlarm"));
                }).show();
    }

    /** Keeps the area the device is in as the user's local area (prefs city) and fetches its FM and DAB lists. */
    void onLocationChecked() {
        if (location == null) return;
        Location found = location;
        new Thread(() -> {
            try {
                List<Address> addresses = new Geocoder(getApplicationContext(), Locale.ENGLISH).getFromLocation(found.getLatitude(), found.getLongitude(), 1);
                if (addresses == null || addresses.isEmpty()) return;
                Address address = addresses.get(0);
                String[] area = findArea(PlayerState.cities, "city_id", address.getLocality(), "city");
                if (area == null) area = findArea(PlayerState.provinces, "prov_id", address.getAdminArea(), "prov");
                if (area == null) area = findArea(PlayerState.locations, "loc_id", address.getCountryName(), "loc");
                if (area == null) return;
                getSharedPreferences("city", MODE_PRIVATE).edit().putString("id", area[0]).putString("option", area[1]).apply();
                Intent schedules = new Intent(this, SFService.class);
                schedules.putExtra("local", area[0]);
                startService(schedules);
            } catch (Exception ignored) {
            }
        }).start();
    }

    private static String[] findArea(JSONArray list, String key, String name, String option) {
        for (int i = 0; name != null && i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item != null && item.optString("name").equalsIgnoreCase(name)) return new String[]{item.optString(key), option};
        }
        return null;
    }

    /** Opens the My U login. */
    public void showLogin() {
        startActivity(new Intent(this, MemberActivity.class));
    }

    /** Back at the root of a section leaves the app. */
    public void navigateBack() {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityStack.getInstance().init();
    }
}
