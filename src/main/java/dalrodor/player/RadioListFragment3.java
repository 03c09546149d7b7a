/*
 * Shows one level of a drill-down browser (continents, then locations, provinces and cities, then
 * a station list) and moves between levels by replacing itself with a new instance that gets its
 * arguments in a Bundle. The navigation state, a four-deep stack of option/from/path/value
 * (current, pre, upper, top), lives in static fields so that the static nested AsyncTasks can read
 * it. onCreateView copies the arguments into those fields and calls loadList. loadList either
 * fills the continent list at once or starts SubListLoadTask on a shared PlayerState array; for
 * the station list it reads or syncs a cached JSON file and hands it to RadioListLoadTask. Each
 * task's onPostExecute builds the adapter, wires item clicks that open the next level, and points
 * the title bar's back action at onUpdate, which rebuilds the previous level from the shifted
 * stack.
 */
package dalrodor.player;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import dalrodor.player.state.PlayerState;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each new instance overwrites the static state below in onCreateView, so only the most recently
 * created list's values are live. onUpdate is wired to the shared back button and title bar and
 * steps one level back.
 */
public class RadioListFragment3 extends Fragment implements Callback {
    private Activity activity;
    private ListView listView;
    private ProgressBar progressBar;
    private ImageButton backButton;
    private TextView titleView;
    /**
     * Decides what this level lists: "continent", "loc", "province", "city" or "radio" (stations).
     * loadList may rewrite it, for example from "city" to "loc", before the tasks read it.
     */
    private static String option;
    private static String from;
    private static String path;
    private static String preOption;
    /**
     * The pre, upper and top groups form a stack of the three levels above this one. Opening a
     * level pushes current → pre → upper → top, and onUpdate pops them back in the reverse
     * direction.
     */
    private static String preFrom;
    private static String prePath;
    private static String preValue;
    private static String upperOption;
    private static String upperFrom;
    private static String upperPath;
    private static String upperValue;
    private static String topOption;
    private static String topFrom;
    private static String topPath;
    private static String topValue;
    /**
     * The id picked on the level above, or one of the pseudo ids "all", "dab" or "hd".
     * RadioListLoadTask and RadioAdapter read it from background and UI code to pick names and
     * location text.
     */
    private static String value;
    /**
     * Text for the shared title bar. It starts as path and is replaced for "all"/"dab"/"hd"
     * station lists by prePath(path); loadList also copies it to PlayerState.locationListTitle.
     */
    private static String titleText;
    /**
     * Rows of the list on screen. populateLocations and RadioListLoadTask.onPostExecute replace
     * it, and the continent click handler reads rows from it by position.
     */
    private static ArrayList<HashMap<String, String>> radioItems;
    /**
     * The first "-" part of the relevant id, which decides the cached file name. RadioAdapter also
     * uses it for the location label and for playRadio and addFavorite calls.
     */
    private static String countryId;
    /**
     * Absolute path of the station JSON file. The sync service is told to write to it, and
     * RadioListLoadTask reads it, possibly after the polling loop.
     */
    private static String cachePath;
    /**
     * Key used by filterByRadType. An empty string skips filtering, "dab" and "hd" filter by
     * rad_type group, and any other value is compared with filterValue.
     */
    private static String filterKey;
    private static String filterValue;
    /**
     * Set by SubListLoadTask.filterLocations when the source rows hold a "dab" or "hd" pseudo
     * entry. They decide whether DAB and HD rows are put at the top of the sub-list.
     */
    private static boolean hasHd;
    private static boolean hasDab;
    /**
     * Drives the 500 ms polling loop that waits for the sync service. onDestroyView clears it, and
     * loadList clears it again before it starts a new loop.
     */
    private Handler handler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list, container, false);
        // With no arguments, the static fields keep the values of the previous instance.
        Bundle bundle = getArguments();
        if (bundle != null) {
            option = bundle.getString("option", "");
            from = bundle.getString("from", "");
            path = bundle.getString("path", "");
            value = bundle.getString("value", "");
            preOption = bundle.getString("pre_option", "");
            preFrom = bundle.getString("pre_from", "");
            prePath = bundle.getString("pre_path", "");
            preValue = bundle.getString("pre_value", "");
            upperOption = bundle.getString("upper_option", "");
            upperFrom = bundle.getString("upper_from", "");
            upperPath = bundle.getString("upper_path", "");
            upperValue = bundle.getString("upper_value", "");
            topOption = bundle.getString("top_option", "");
            topFrom = bundle.getString("top_from", "");
            topPath = bundle.getString("top_path", "");
            topValue = bundle.getString("top_value", "");
        }
        // The title defaults to the level's own path; loadList overrides it in the station
        // branches that name the parent too.
        titleText = path;
        radioItems = new ArrayList<>();
        // Cleared here so a list without DAB/HD rows does not inherit them from an earlier list;
        // filterLocations sets them again.
        hasHd = false;
        hasDab = false;
        progressBar = view.findViewById(R.id.pb);
        listView = view.findViewById(R.id.lv);
        radioItems = new ArrayList<>();
        activity = getActivity();
        if (activity != null) {
            // An AppSetup is built when any of the three shared arrays is empty, because loadList
            // passes those arrays straight to SubListLoadTask.
            if (PlayerState.locations.length() == 0 || PlayerState.provinces.length() == 0 || PlayerState.cities.length() == 0) {
                new AppSetup(activity);
            }
            // The back button and title belong to the activity's layout, not to this fragment's
            // view, so every list level reconfigures the same widgets.
            backButton = activity.findViewById(R.id.ib_back);
            titleView = activity.findViewById(R.id.tv_title);
        }
        // Loading starts from onCreateView, so the progress bar and list view must already be
        // found before this call.
        loadList();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops any pending poll runnable so it does not start a load task after the view is gone.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    private void loadList() {
        try {
            String fileName;
            String syncParams;
            progressBar.setVisibility(View.VISIBLE);
            int i = -1;
            int indexOf = -1;
            // Maps option to a branch number. Any other option, "radio" included, leaves indexOf
            // at -1 and goes straight to the station code below.
            switch (option) {
                case "continent": indexOf = 0; break;
                case "city": indexOf = 3; break;
                case "loc": indexOf = 1; break;
                case "province": indexOf = 2; break;
            }
            if (indexOf == 0) {
                path = getResources().getString(R.string.continent);
                populateLocations();
            } else if (indexOf == 1) {
                // A location with value "8" skips the province level. option becomes "radio", so
                // the station branch below runs in the same call; with from "continent" it takes
                // the c == 0 path and loads Country_197.json unfiltered.
                if (value.equals("8")) {
                    option = "radio";
                } else {
                    // The task filters the shared locations array by con_id == value and shows the
                    // matching locations.
                    new SubListLoadTask(activity, this).execute(PlayerState.locations);
                }
            } else if (indexOf == 2) {
                // The provinces array is filtered by loc_id == value; DAB/HD pseudo rows set the
                // flags, and a "-999" province is appended last.
                new SubListLoadTask(activity, this).execute(PlayerState.provinces);
            } else if (indexOf == 3) {
                // A city entry reached from a continent is treated as a location list over the
                // locations data.
                if (from.equals("continent")) {
                    option = "loc";
                    new SubListLoadTask(activity, this).execute(PlayerState.locations);
                } else {
                    new SubListLoadTask(activity, this).execute(PlayerState.cities);
                }
            }
            countryId = "";
            // Station list: work out which cached file to read and how to filter it.
            // filterKey/filterValue default to the city filter, and the branches below override
            // them.
            if (option.equals("radio")) {
                filterKey = "city_id";
                filterValue = value;
                // For example a value of "12-34" gives countryId "12"; tVal is reused below for
                // the 230 case.
                String[] tVal = value.split("-");
                countryId = tVal[0];
                String value2 = value;
                // Each case compares the hash and then confirms with equals, so i is 0 for "all",
                // 1 for "dab", 2 for "hd" and -1 otherwise.
                switch (value2.hashCode()) {
                    case 3324:
                        if (value2.equals("hd")) { i = 2; break; }
                        break;
                    case 96673:
                        if (value2.equals("all")) { i = 0; break; }
                        break;
                    case 99205:
                        if (value2.equals("dab")) { i = 1; break; }
                        break;
                }
                // "All": the country comes from the parent id (preValue), not from value, which is
                // the literal "all".
                if (i == 0) {
                    filterKey = "";
                    tVal = preValue.split("-");
                    countryId = tVal[0];
                    syncParams = "&type=Country&id=" + countryId;
                    fileName = "Country_" + countryId + ".json";
                    titleText = prePath + "(" + path + ")";
                    // "All" inside a city list (from "city") narrows to the parent province by
                    // prov_id, except for country 230, whose file is already per second id part.
                    if (from.equals("city") && !countryId.equals("230")) {
                        filterKey = "prov_id";
                        filterValue = preValue;
                    }
                } else if (i == 1 || i == 2) {
                    filterKey = value;
                    filterValue = preValue;
                    tVal = preValue.split("-");
                    countryId = tVal[0];
                    syncParams = "&type=Country&id=" + countryId;
                    fileName = "Country_" + countryId + ".json";
                    titleText = prePath + "(" + path + ")";
                } else {
                    // c keeps its initial value when from is neither "province" nor "continent",
                    // which is the city id case handled by the last else.
                    char c = 65535;
                    switch (from) {
                        case "province": c = 1; break;
                        case "continent": c = 0; break;
                    }
                    // Reached from the continent list only through the value "8" shortcut: the
                    // whole Country_197 file with no filter.
                    if (c == 0) {
                        filterKey = "";
                        countryId = "197";
                        syncParams = "&type=Country&id=" + countryId;
                        fileName = "Country_" + countryId + ".json";
                    } else if (c == 1) {
                        filterKey = "prov_id";
                        syncParams = "&type=Country&id=" + countryId;
                        fileName = "Country_" + countryId + ".json";
                    } else {
                        syncParams = "&type=Country&id=" + countryId;
                        fileName = "Country_" + countryId + ".json";
                    }
                }
                // US entries are kept in separate USA_ files keyed by the second id part
                if (countryId.equals("230")) {
                    // tVal comes from preValue in the all/dab/hd branches and from value
                    // otherwise. For example tVal ["230","5","7"] gives usaId "230-5" and the file
                    // "USA_230-5.json".
                    String usaId = countryId + "-" + tVal[1];
                    syncParams = "&type=USA&id=" + usaId;
                    fileName = "USA_" + usaId + ".json";
                }
                // Files live under PlayerState.radioDirectory, one per country or per 230 sub-id,
                // so sibling lists share a cache.
                File file = new File(PlayerState.radioDirectory, fileName);
                cachePath = file.toString();
                // No cache: when offline nothing is started here and the progress bar stays
                // visible.
                if (!file.exists()) {
                    if (!NetworkUtil.isOffline(activity)) {
                        Intent intent = new Intent();
                        intent.setClass(activity, LoginSyncService.class);
                        intent.putExtra("sync", syncParams);
                        intent.putExtra("file", cachePath);
                        // From Android O a background app must start this service with
                        // startForegroundService.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            activity.startForegroundService(intent);
                        } else {
                            activity.startService(intent);
                        }
                        // Drop any earlier poll before starting a new one, so one loop at a time
                        // checks the shared status.
                        if (handler != null) { handler.removeCallbacksAndMessages(null); }
                        // The loop below ends only when something else sets
                        // PlayerState.updatingStatus to a different value; setting "Updating" here
                        // makes the first check wait.
                        PlayerState.updatingStatus = "Updating";
                        handler = new Handler();
                        // poll until the sync service has finished updating the file
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                if (! PlayerState.updatingStatus.equals("Updating")) {
                                    if (handler != null) { handler.removeCallbacksAndMessages(null); }
                                    runLoadTask();
                                } else {
                                    handler.postDelayed(this, 500);
                                }
                            }
                        }, 1000);
                    }
                } else {
                    // A cached file is read straight away; if it holds an NG status, the task
                    // deletes it so the next visit syncs again.
                    RadioListLoadTask task = new RadioListLoadTask(activity, this);
                    task.execute(cachePath);
                }
            }
            // Any exception in this method, for example a missing second "-" part, is caught below
            // and leaves the list as it is.
            PlayerState.locationListTitle = titleText;
        } catch (Exception e) { }
    }

    /**
     * Called from the poll runnable; it reads cachePath at that moment.
     */
    private void runLoadTask() {
        new RadioListLoadTask(activity, this).execute(cachePath);
    }

    /**
     * Builds the top continent list synchronously on the UI thread from PlayerState.continents,
     * with no background task.
     */
    private void populateLocations() {
        try {
            // AppSetup is created if the continents are missing; the loop below still reads
            // PlayerState.continents and throws into the catch if it is null.
            if (PlayerState.continents == null || PlayerState.continents.length() == 0) {
                new AppSetup(activity);
            }
            // browseSection 2 is the only mode in which this fragment changes the shared title bar.
            if (PlayerState.browseSection == 2) {
                titleView.setText(R.string.location);
                backButton.setVisibility(View.INVISIBLE);
            }
            // Each row keeps "id" and "name"; the click handler reads both by position.
            radioItems = new ArrayList<>();
            for (int index = 0; index < PlayerState.continents.length(); index++) {
                JSONObject jObject = PlayerState.continents.getJSONObject(index);
                String itemId = jObject.optString("id");
                String itemName = jObject.optString("name");
                HashMap<String, String> map = new HashMap<>();
                map.put("id", itemId);
                map.put("name", itemName);
                radioItems.add(map);
            }
            if (radioItems.size() > 0) {
                SimpleAdapter adapter = new SimpleAdapter(activity, radioItems, R.layout.item_more, new String[]{"name"}, new int[]{R.id.tv_item});
                listView.setAdapter(adapter);
                // A click opens a "loc" level for that continent, with the continent id as value,
                // and adds it to the back stack.
                listView.setOnItemClickListener((parent, v, position, id) -> {
                    try {
                        // Offline clicks show an error toast instead of navigating.
                        if (! NetworkUtil.isOffline(activity) && radioItems.size() >= position) {
                            PlayerState.inLocationSubList = true;
                            Bundle bundle = new Bundle();
                            // No pre fields are set, so the location level starts a fresh stack
                            // with empty pre, upper and top values.
                            bundle.putString("option", "loc");
                            bundle.putString("from", "continent");
                            bundle.putString("path", radioItems.get(position).get("name"));
                            bundle.putString("value", radioItems.get(position).get("id"));
                            Fragment newFragment = new RadioListFragment3();
                            newFragment.setArguments(bundle);
                            FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
                            // The new fragment replaces whatever is in R.id.fl under the tag
                            // "list".
                            transaction.replace(R.id.fl, newFragment, "list");
                            transaction.setCustomAnimations(R.anim.left_in, R.anim.left_out);
                            transaction.addToBackStack(null);
                            transaction.commit();
                        } else {
                            Toast.makeText(activity, activity.getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) { }
                });
            } else {
                // An empty continent array shows a single message row with no click handling.
                ArrayList<HashMap<String, String>> data = new ArrayList<>();
                HashMap<String, String> map = new HashMap<>();
                map.put("name", activity.getResources().getString(R.string.no_data));
                data.add(map);
                SimpleAdapter adapter = new SimpleAdapter(activity, data, R.layout.item_msg, new String[]{"name"}, new int[]{R.id.tv_msg});
                listView.setAdapter(adapter);
            }
            // Hidden in both the normal and the exception path.
            progressBar.setVisibility(View.GONE);
        } catch (Exception e) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Back action for the title bar. It builds the parent level's arguments by moving each stack
     * group up one step and opens a new instance, except at the continent level, which hands back
     * to the activity.
     */
    @Override
    public void onUpdate() {
        try {
            Bundle bundle = new Bundle();
            switch (option) {
                case "continent":
                    if (activity != null) {
                        // Leaving the top level clears the sub-list flag that the continent click
                        // set, then returns early so no fragment is created.
                        PlayerState.inLocationSubList = false;
                        ((MainActivity) activity).navigateBack();
                        return;
                    }
                    break;
                // A location list always goes back to the continent list, which needs no other
                // arguments.
                case "loc":
                    bundle.putString("option", "continent");
                    bundle.putString("path", getResources().getString(R.string.continent));
                    break;
                // Other levels reopen the parent: its option is this level's from. For example a
                // station list with from "city", pre_from "province" and pre_value "12-34" returns
                // to option "city", from "province", value "12-34".
                default:
                    bundle.putString("option", from);
                    // The pseudo ids store the parent's own option in preOption, because their
                    // pre_option was set one level higher than for a plain id.
                    switch (value) {
                        case "all":
                        case "dab":
                        case "hd":
                            bundle.putString("from", preOption);
                            break;
                        default:
                            bundle.putString("from", preFrom);
                            break;
                    }
                    // Every group moves up one place; the old top group is dropped, so the new top
                    // fields are empty.
                    bundle.putString("path", prePath);
                    bundle.putString("value", preValue);
                    bundle.putString("pre_option", upperOption);
                    bundle.putString("pre_from", upperFrom);
                    bundle.putString("pre_path", upperPath);
                    bundle.putString("pre_value", upperValue);
                    bundle.putString("upper_option", topOption);
                    bundle.putString("upper_from", topFrom);
                    bundle.putString("upper_path", topPath);
                    bundle.putString("upper_value", topValue);
                    break;
            }
            // Only the continent case reaches here without a bundle worth using, and it returned
            // earlier when the activity is set.
            if (! (option.equals("continent"))) {
                Fragment newFragment = new RadioListFragment3();
                newFragment.setArguments(bundle);
                FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
                transaction.replace(R.id.fl, newFragment, "list");
                transaction.setCustomAnimations(R.anim.left_in, R.anim.left_out);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        } catch (Exception e) { }
    }

    /**
     * Reads a station JSON file off the UI thread, filters and sorts it into row maps, then shows
     * them in a RadioAdapter. It holds the activity and fragment weakly so it cannot keep them
     * alive after they are gone.
     */
    static class RadioListLoadTask extends AsyncTask<String, Void, String> {
        private WeakReference<Activity> activityReference;
        private WeakReference<RadioListFragment3> fragmentReference;
        /**
         * Filled in doInBackground and read only in onPostExecute, so the background thread never
         * writes the shared static list.
         */
        private ArrayList<HashMap<String, String>> loadedItems = new ArrayList<>();

        RadioListLoadTask(Activity context, RadioListFragment3 fragment) {
            activityReference = new WeakReference<>(context);
            fragmentReference = new WeakReference<>(fragment);
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // params[0] is the file path; a missing file falls through to "Error".
                String fileNamePath = params[0];
                File file = new File(fileNamePath);
                String content = "";
                if (file.exists()) {
                    FileReader fileReader = new FileReader(fileNamePath);
                    try (BufferedReader bufferedReader = new BufferedReader(fileReader)) {
                        StringBuilder stringBuilder = new StringBuilder();
                        String line;
                        // Lines are joined with no separator, which is enough for JSON parsing.
                        while ((line = bufferedReader.readLine()) != null) {
                            stringBuilder.append(line);
                        }
                        content = stringBuilder.toString();
                    }
                    fileReader.close();
                    // A server error response was cached. Deleting it makes the next visit take
                    // the sync path again, and the list shows the error row.
                    if (content.contains("\"status\" : \"NG\"")) {
                        file.delete();
                        return "Error";
                    }
                    // This fills the task's own list. onPostExecute publishes it to the static
                    // list on the UI thread.
                    loadedItems = new ArrayList<>();
                    // The file must be a top-level JSON array; anything else throws and returns
                    // "Error".
                    JSONArray subArray = new JSONArray(content);
                    // Filtering reads the static filterKey, filterValue and from, set by loadList
                    // before the task started.
                    if (! filterKey.equals("")) {
                        subArray = filterByRadType(subArray);
                    }
                    // The second argument is false for this list; the sorted array decides row
                    // order.
                    RadioSorter radioSorter = new RadioSorter();
                    JSONArray radioArray = radioSorter.sortRadios(subArray, false);
                    for (int index = 0; index < radioArray.length(); index++) {
                        JSONObject jSubObject = radioArray.getJSONObject(index);
                        String radLan = jSubObject.optString("lan_code");
                        String radId = jSubObject.optString("rad_id");
                        String radName = jSubObject.optString("rad_name");
                        String radEName = jSubObject.optString("rad_ename");
                        String dabName = jSubObject.optString("dab_name", "");
                        String genId = jSubObject.optString("gen_list", "");
                        String provId = jSubObject.optString("prov_id", "");
                        String cityId = jSubObject.optString("city_id", "");
                        // The English name replaces rad_name only when it is present and the
                        // station's lan_code differs from PlayerState.defaultLanguage.
                        if (! radEName.equals("")) {
                            if (! PlayerState.defaultLanguage.equals(radLan)) {
                                radName = radEName;
                            }
                        }
                        // In a DAB list a non-empty dab_name wins over both other names, because
                        // it is applied last.
                        if (value.equals("dab")) {
                            if (! dabName.equals("")) {
                                radName = dabName;
                            }
                        }
                        HashMap<String, String> map = new HashMap<>();
                        map.put("id", radId);
                        map.put("name", radName);
                        map.put("gen_list", genId);
                        map.put("prov_id", provId);
                        map.put("city_id", cityId);
                        // The whole station object is kept as a string so a click can pass it to
                        // playRadio or addFavorite without parsing it again.
                        map.put("data", jSubObject.toString());
                        loadedItems.add(map);
                    }
                    // "Done" is returned even when no rows survive; onPostExecute then shows the
                    // no-data row.
                    return "Done";
                }
            } catch (Exception e) { }
            return "Error";
        }

        /**
         * Keeps the rows that match the current filter. "dab" and "hd" keep fixed rad_type groups;
         * other keys compare that field with filterValue.
         */
        private JSONArray filterByRadType(JSONArray jArray) throws JSONException {
            List<JSONObject> list = new ArrayList<>();
            int length = jArray.length();
            for (int index = 0; index < length; index++) {
                JSONObject jSubObject = jArray.getJSONObject(index);
                // Used only by the last branch; for "dab" and "hd" the field of that name is not
                // consulted.
                String typeId = jSubObject.optString(filterKey, "");
                int matchId = -1;
                // matchId is 0 for "dab" and 1 for "hd"; each case checks the hash first and then
                // equals.
                switch (filterKey.hashCode()) {
                    case 3324: if (filterKey.equals("hd")) { matchId = 1; } break;
                    case 99205: if (filterKey.equals("dab")) { matchId = 0; } break;
                }
                // DAB and HD lists keep only the stations whose rad_type belongs to that group
                if (matchId == 0) {
                    String radType = jSubObject.optString("rad_type", "");
                    // rad_type "13" is in both groups, so such a station appears in DAB and in HD
                    // lists. In a city list the row also needs prov_id equal to filterValue,
                    // unless filterValue holds "230-".
                    if ((radType.equals("1") || radType.equals("3") || radType.equals("5") || radType.equals("7") || radType.equals("9") || radType.equals("13") || radType.equals("15")) && (!from.equals("city") || jSubObject.optString("prov_id", "").equals(filterValue) || filterValue.contains("230-"))) {
                        list.add(jArray.getJSONObject(index));
                    }
                } else if (matchId == 1) {
                    String radType = jSubObject.optString("rad_type", "");
                    if ((radType.equals("8") || radType.equals("10") || radType.equals("11") || radType.equals("12") || radType.equals("13") || radType.equals("14")) && (!from.equals("city") || jSubObject.optString("prov_id", "").equals(filterValue) || filterValue.contains("230-"))) {
                        list.add(jArray.getJSONObject(index));
                    }
                } else if (filterKey.equals("prov_id") && filterValue.contains("230-")) {
                    list.add(jArray.getJSONObject(index));
                } else {
                    // For example filterKey "city_id" with filterValue "12-34-5" keeps only rows
                    // whose city_id is exactly "12-34-5".
                    if (typeId.equals((filterValue))) { list.add(jArray.getJSONObject(index)); }
                }
            }
            return new JSONArray(list);
        }

        @Override
        protected void onPostExecute(final String result) {
            Activity activity = activityReference.get();
            if (activity == null || activity.isFinishing()) { return; }
            final RadioListFragment3 fragment = fragmentReference.get();
            if (fragment == null) { return; }
            // A null view means the fragment's view is gone; then nothing is shown and the
            // progress bar stays unset.
            View view = fragment.getView();
            ImageButton backButton = activity.findViewById(R.id.ib_back);
            TextView titleView = activity.findViewById(R.id.tv_title);
            LinearLayout titleLayout = activity.findViewById(R.id.ll_title);
            // Set only inside the view check, so the finally block hides it only when the view
            // existed.
            ProgressBar progressBar = null;
            try {
                if (view != null) {
                    ListView listView = view.findViewById(R.id.lv);
                    progressBar = view.findViewById(R.id.pb);
                    ArrayList<HashMap<String, String>> data = new ArrayList<>();
                    // Covers a missing file, a server error status and any parse failure in
                    // doInBackground.
                    if (result.equals("Error")) {
                        HashMap<String, String> map = new HashMap<>();
                        map.put("name", activity.getResources().getString(R.string.error));
                        data.add(map);
                        SimpleAdapter adapter = new SimpleAdapter(activity, data, R.layout.item_msg, new String[]{"name"}, new int[]{R.id.tv_msg});
                        listView.setAdapter(adapter);
                    } else {
                        // The list built by this task is published to the static list here, on
                        // the UI thread.
                        radioItems = loadedItems;
                        // Publishing happens here, on the UI thread, before the adapter is built
                        // from the same list.
                        if (radioItems.size() > 0) {
                            RadioAdapter adapter = new RadioAdapter(activity, listView, radioItems);
                            listView.setAdapter(adapter);
                        } else {
                            HashMap<String, String> map = new HashMap<>();
                            map.put("name", activity.getResources().getString(R.string.no_data));
                            data.add(map);
                            SimpleAdapter adapter = new SimpleAdapter(activity, data, R.layout.item_msg, new String[]{"name"}, new int[]{R.id.tv_msg});
                            listView.setAdapter(adapter);
                        }
                        // Only in browse section 2 do the back button and title bar act as this
                        // level's back action.
                        if (PlayerState.browseSection == 2) {
                            titleView.setText(titleText);
                            backButton.setVisibility(View.VISIBLE);
                            backButton.setOnClickListener(v -> fragment.onUpdate());
                            titleLayout.setOnClickListener(v -> fragment.onUpdate());
                        }
                        listView.setVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception e) {
            } finally {
                // Runs after success, error or an exception inside the try.
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Binds station rows, with logo, name, location and genres, through a ViewHolder; the row,
         * its "more" button and a long press start play or the action dialog.
         */
        private static class RadioAdapter extends BaseAdapter {
            private Activity activity;
            private LayoutInflater inflater;
            private ListView listView;
            private ArrayList<HashMap<String, String>> items;

            private RadioAdapter(Activity context, ListView lv, ArrayList<HashMap<String, String>> data) {
                activity = context;
                inflater = LayoutInflater.from(context);
                listView = lv;
                items = data;
            }

            /**
             * Cached child views of an item_radio row, stored as the row's tag so recycled rows
             * skip findViewById.
             */
            private static class ViewHolder {
                ImageView logoImageView;
                ImageView topImageView;
                ImageView moreImageView;
                MarqueeText titleTextView;
                TextView locationTextView;
                TextView genreTextView;
            }

            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                try {
                    ViewHolder holder;
                    HashMap<String, String> map = items.get(position);
                    final String radId = map.get("id");
                    final String radTitle = map.get("name");
                    String genId = map.get("gen_list");
                    String provId = map.get("prov_id");
                    String cityId = map.get(("city_id"));
                    final String data = map.get("data");
                    String genName = "";
                    String locName = "";
                    String provName = "";
                    String cityName = "";
                    // Used for the badge shown on the first five rows of lists with more than ten
                    // stations.
                    int amount = items.size();
                    String imageName = radId + ".png";
                    // gen_list is a comma list of ids; for example "3,7" becomes the two names
                    // joined by " / ".
                    if (genId != null) {
                        String[] genIds = genId.split(",");
                        for (String gen : genIds) {
                            if (genName.equals("")) {
                                genName = new GenreNameLookup().getGenreName(gen);
                            } else {
                                genName += " / " + new GenreNameLookup().getGenreName(gen);
                            }
                        }
                        genName = genName.trim();
                    }
                    // Country "197" gets no country name, so the location text comes from the
                    // province or city name alone.
                    if (! countryId.equals("197")) { locName = new LocationLookup().getLocationName(countryId); }
                    if (provId != null) { provName = new ProvinceNameLookup().getProvinceName(provId); }
                    if (cityId != null) { cityName = new CityNameLookup().getCityName(cityId); }
                    String regionName;
                    // All/DAB/HD lists cover several cities, so each row shows its city;
                    // single-province lists show the province.
                    switch (value) {
                        case "all":
                        case "dab":
                        case "hd":
                            if (! cityName.equals("") && ! cityName.equals(locName)) {
                                regionName = cityName + ", " + locName;
                            } else {
                                regionName = locName;
                            }
                            break;
                        default:
                            if (! provName.equals("") && ! provName.equals(locName)) {
                                regionName = provName + ", " + locName;
                            } else {
                                regionName = locName;
                            }
                            break;
                    }
                    // In lists opened from a province the country is left out for all/DAB/HD rows.
                    // For an "other" province (value with "-999") the country name stays alone.
                    if (from.equals("province")) {
                        switch (value) {
                            case "all":
                            case "dab":
                            case "hd":
                                if (! cityName.equals("") && ! cityName.equals(provName)) {
                                    locName = cityName + ", " + provName;
                                } else {
                                    locName = provName;
                                }
                                break;
                            default:
                                // For example provName "North" and locName "Land" give "North,
                                // Land"; with equal names the country name stays unchanged.
                                if (! value.contains("-999")) {
                                    if (! provName.equals(locName)) {
                                        locName = provName + ", " + locName;
                                    }
                                }
                                break;
                        }
                    } else {
                        locName = regionName;
                    }
                    // New rows get text sizes from PlayerState.fontScale; the three switches cover
                    // separate scale strings, and any other scale keeps the layout's sizes.
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.item_radio, parent, false);
                        holder = new ViewHolder();
                        holder.logoImageView = convertView.findViewById(R.id.img_logo);
                        holder.topImageView = convertView.findViewById(R.id.iv_top);
                        holder.titleTextView = convertView.findViewById(R.id.mt_radio);
                        holder.locationTextView = convertView.findViewById(R.id.tv_loc);
                        holder.genreTextView = convertView.findViewById(R.id.tv_gen);
                        holder.moreImageView = convertView.findViewById(R.id.iv_more);
                        // Text sizes are chosen from fontScale once, when the row view is created.
                        // Recycled rows keep the sizes they got then.
                        switch (PlayerState.fontScale) {
                            case "1.2":
                                holder.titleTextView.setTextSize(15f);
                                holder.locationTextView.setTextSize(12f);
                                holder.genreTextView.setTextSize(12f);
                                break;
                            case "1.3":
                                holder.titleTextView.setTextSize(13f);
                                holder.locationTextView.setTextSize(11f);
                                holder.genreTextView.setTextSize(11f);
                                break;
                            case "1.5":
                                holder.titleTextView.setTextSize(11f);
                                holder.locationTextView.setTextSize(10f);
                                holder.genreTextView.setTextSize(10f);
                                break;
                        }
                        switch (PlayerState.fontScale) {
                            case "1.19":
                                holder.locationTextView.setTextSize(12f);
                                holder.genreTextView.setTextSize(12f);
                                break;
                            case "1.35":
                                holder.titleTextView.setTextSize(12f);
                                holder.locationTextView.setTextSize(11f);
                                holder.genreTextView.setTextSize(11f);
                                break;
                            case "1.42":
                            case "1.40":
                                holder.titleTextView.setTextSize(12f);
                                holder.locationTextView.setTextSize(10f);
                                holder.genreTextView.setTextSize(10f);
                                break;
                        }
                        switch (PlayerState.fontScale) {
                            case "1.15":
                                holder.titleTextView.setTextSize(14f);
                                holder.locationTextView.setTextSize(12f);
                                holder.genreTextView.setTextSize(12f);
                                break;
                        }
                        // On a new row the badge is only shown, not hidden, so the layout's
                        // default visibility applies to the other rows.
                        if (amount > 10) {
                            if (position < 5) { holder.topImageView.setVisibility(View.VISIBLE); }
                        }
                        convertView.setTag(holder);
                    }else{
                        holder = (ViewHolder) convertView.getTag();
                        // Recycled rows hide the badge first and show it again only for positions
                        // 0 to 4, so a reused row does not keep an earlier badge.
                        holder.topImageView = convertView.findViewById(R.id.iv_top);
                        holder.topImageView.setVisibility(View.GONE);
                        if (amount > 10) {
                            if (position < 5) { holder.topImageView.setVisibility(View.VISIBLE); }
                        }
                    }
                    holder.titleTextView.setText(radTitle);
                    // An empty location leaves the previous visibility and text in place on a
                    // recycled row; an empty genre hides the genre.
                    if (! locName.equals("")) {
                        holder.locationTextView.setText(locName);
                        holder.locationTextView.setVisibility(View.VISIBLE);
                    }
                    if (! genName.equals("")) {
                        holder.genreTextView.setText(genName);
                        holder.genreTextView.setVisibility(View.VISIBLE);
                    } else {
                        holder.genreTextView.setVisibility(View.GONE);
                    }
                    // The listeners are replaced on every bind, so they always capture this row's
                    // id, name and data.
                    holder.moreImageView.setOnClickListener(v -> showActionDialog(radId, radTitle, data));
                    // The logo view is tagged with the station id so the image callback can find
                    // the row still showing that station.
                    holder.logoImageView.setTag(radId);
                    // A tap plays at once; "D" and the country id are passed through unchanged.
                    convertView.setOnClickListener(v -> ((MainActivity) activity).playRadio("D", countryId, data));
                    // Moving focus to the title first lets it take focus before the dialog opens.
                    convertView.setOnLongClickListener(v -> {
                        holder.titleTextView.requestFocus();
                        showActionDialog(radId, radTitle, data);
                        return true;
                    });
                    // When no bitmap comes back at once, the placeholder is shown and the callback
                    // sets the image later on the row found by tag. A row recycled for another
                    // station has a different tag and is skipped.
                    Bitmap bitmap = new ImageLoader().loadBitmap(imageName, (bitmap1, fileName) -> {
                        ImageView view = listView.findViewWithTag(radId);
                        if (view != null && bitmap1 != null) {
                            view.setImageBitmap(bitmap1);
                        }
                    }, PlayerState.logoWidth, PlayerState.logoHeight);
                    if (bitmap != null) {
                        holder.logoImageView.setImageBitmap(bitmap);
                    } else {
                        holder.logoImageView.setImageBitmap(PlayerState.logoPlaceholderBitmap);
                    }
                } catch (Exception e) { }
                return convertView;
            }

            /**
             * Opens a three-item menu for one station: play, add to favourites, and the request
             * that needs a login. Every choice closes the dialog.
             */
            private void showActionDialog(String radId, String radTitle, String data) {
                Dialog actionDialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
                actionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                View dialogView = View.inflate(activity, R.layout.actions, null);
                ImageView cancelView = dialogView.findViewById(R.id.iv_cancel);
                TextView titleView = dialogView.findViewById(R.id.tv_action);
                ListView actionsListView = dialogView.findViewById(R.id.lv_actions);
                ArrayList<HashMap<String, String>> data1 = new ArrayList<>();
                titleView.setText(radTitle);
                cancelView.setOnClickListener(v -> actionDialog.dismiss());
                HashMap<String, String> map = new HashMap<>();
                map.put("name", activity.getResources().getString(R.string.play));
                data1.add(map);
                map = new HashMap<>();
                map.put("name", activity.getResources().getString(R.string.add_fav));
                data1.add(map);
                map = new HashMap<>();
                map.put("name", activity.getResources().getString(R.string.u_add));
                data1.add(map);
                SimpleAdapter adapter = new SimpleAdapter(activity, data1, R.layout.action_item, new String[]{"name"}, new int[]{R.id.tv_action});
                actionsListView.setAdapter(adapter);
                // Positions follow the order of data1: 0 play, 1 favourite, 2 user request.
                actionsListView.setOnItemClickListener((parent, v, position, id) -> {
                    try {
                        if (! NetworkUtil.isOffline(activity)) {
                            // Offline, nothing is done, but the finally still closes the dialog.
                            switch (position) {
                                case 0:
                                    ((MainActivity) activity).playRadio("D", countryId, data);
                                    break;
                                case 1:
                                    ((MainActivity) activity).addFavorite(radId, countryId, data);
                                    break;
                                case 2:
                                    // Without a stored login id and password the login screen
                                    // opens instead of sending the request.
                                    if (! PlayerState.loginId.equals("") && ! PlayerState.loginPassword.equals("")) {
                                        String parameter = "&op=1&id=" + radId + "&fid=0";
                                        ((MainActivity) activity).sendUserRequest("fav", parameter);
                                    } else {
                                        ((MainActivity) activity).showLogin();
                                    }
                                    break;
                            }
                        }
                    } catch (Exception e) {
                    } finally {
                        // Also runs when the activity call throws.
                        actionDialog.dismiss();
                    }
                });
                actionDialog.setContentView(dialogView);
                if (actionDialog.getWindow() != null) {
                    actionDialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
                }
                actionDialog.show();
            }
        }
    }
    /**
     * Builds a location, province or city sub-list from a shared PlayerState array off the UI
     * thread: optional All/DAB/HD rows first, then the filtered entries. Each row's "actions" tag
     * is "<kind>_<position>".
     */
    private static class SubListLoadTask extends AsyncTask<JSONArray, Void, ArrayList<HashMap<String, String>>> {
        private WeakReference<Activity> activityReference;
        private WeakReference<RadioListFragment3> fragmentReference;
        /**
         * Read from resources in the constructor on the UI thread, so doInBackground needs no
         * context.
         */
        private String allText;

        SubListLoadTask(Activity context, RadioListFragment3 fragment) {
            activityReference = new WeakReference<>(context);
            fragmentReference = new WeakReference<>(fragment);
            allText = context.getResources().getString(R.string.all);
        }

        @Override
        protected ArrayList<HashMap<String, String>> doInBackground(JSONArray... params) {
            ArrayList<HashMap<String, String>> data = new ArrayList<>();
            try {
                JSONArray jArray = params[0];
                int subTotal = jArray.length();
                // filterLocations also sets hasDab/hasHd, which the rows below depend on, so it
                // must run first.
                if (subTotal > 0) {
                    jArray = filterLocations(jArray);
                    int i = -1;
                    // i is 0 for province lists, 1 for city lists and -1 for location lists, which
                    // never get an "All" row.
                    switch (option) {
                        case "city": i = 1; break;
                        case "province": i = 0; break;
                    }
                    int index = 0;
                    // "All" is added only when at least two entries remain after filtering; a
                    // single entry is reached directly.
                    if (i == 0) {
                        if (jArray.length() > 1) {
                            // A province list for value "230" gets no "All" row, even when it has
                            // several entries.
                            if (! (value.equals("230"))) {
                                HashMap<String, String> map = new HashMap<>();
                                map.put("id", "all");
                                map.put("name", allText);
                                map.put("actions", "all_" + index);
                                data.add(map);
                                index++;
                            }
                        }
                    } else if (i == 1) {
                        if (jArray.length() > 1) {
                            HashMap<String, String> map = new HashMap<>();
                            map.put("id", "all");
                            map.put("name", allText);
                            map.put("actions", "all_" + index);
                            data.add(map);
                            index++;
                        }
                    }
                    // index counts only rows actually added, so the number in each tag equals that
                    // row's position in data; the binder uses it to read the row back.
                    if (hasDab) {
                        HashMap<String, String> map = new HashMap<>();
                        map.put("id", "dab");
                        map.put("name", "DAB");
                        map.put("actions", "dab_" + index);
                        data.add(map);
                        index++;
                    }
                    if (hasHd) {
                        HashMap<String, String> map = new HashMap<>();
                        map.put("id", "hd");
                        map.put("name", "HD");
                        map.put("actions", "hd_" + index);
                        data.add(map);
                        index++;
                    }
                    int length = jArray.length();
                    for (int ii = 0; ii < length; ii++) {
                        JSONObject jObject = jArray.getJSONObject(ii);
                        // Only location rows carry a count: optInt gives 0 for a missing "total",
                        // and such rows are skipped; other levels always add the row.
                        int subAmount = 1;
                        String subId = "";
                        String subName;
                        switch (option) {
                            case "city": subId = jObject.optString("city_id"); break;
                            case "loc": subId = jObject.optString("loc_id"); subAmount = jObject.optInt("total"); break;
                            case "province": subId = jObject.optString("prov_id"); break;
                        }
                        subName = jObject.optString("name");
                        if (subAmount > 0) {
                            HashMap<String, String> map = new HashMap<>();
                            map.put("id", subId);
                            map.put("name", subName);
                            // The tag's first part tells the binder which icon to show. For
                            // example a list with All and DAB rows tags them "all_0" and "dab_1",
                            // and the first named entry gets "Name_2".
                            if (subId.contains("-999")) {
                                map.put("actions", "other_" + index);
                            } else if (subId.equals("230")) {
                                map.put("actions", "usa_" + index);
                            } else {
                                // A name may itself contain "_". The binder reads the tag before
                                // the first "_" and the index after the last "_".
                                map.put("actions", subName + "_" + index);
                            }
                            data.add(map);
                            index++;
                        }
                    }
                }
            } catch (Exception e) { }
            return data;
        }

        /**
         * Keeps the rows that belong to value for the current option and sorts them by name.
         * DAB/HD pseudo rows become flags instead of rows, and a province whose id has "-999" is
         * moved to the end.
         */
        private JSONArray filterLocations(JSONArray jArray) throws JSONException {
            JSONArray subArray = new JSONArray();
            int length = jArray.length();
            JSONObject otherObject = null;
            // Reset on every run, so the flags reflect only this array.
            hasHd = false;
            hasDab = false;
            for (int index = 0; index < length; index++) {
                JSONObject jSubObject = jArray.getJSONObject(index);
                String conId = jSubObject.optString("con_id", "");
                String locId = jSubObject.optString("loc_id", "");
                String provId = jSubObject.optString("prov_id", "");
                String cityId = jSubObject.optString("city_id", "");
                switch (option) {
                    // Location level: keep the rows whose con_id matches the chosen continent id.
                    case "loc":
                        if (conId.equals(value)) {
                            subArray.put(jArray.getJSONObject(index));
                        }
                        break;
                    // City level: keep the cities whose prov_id is the chosen province; "dab"/"hd"
                    // city ids only set the flags.
                    case "city":
                        if (provId.equals(value)) {
                            switch (cityId) {
                                case "dab":
                                    hasDab = true;
                                    break;
                                case "hd":
                                    hasHd = true;
                                    break;
                                default:
                                    subArray.put(jArray.getJSONObject(index));
                                    break;
                            }
                        }
                        break;
                    // Province level: keep the provinces whose loc_id is the chosen location;
                    // "dab"/"hd" province ids only set the flags.
                    case "province":
                        if (locId.equals(value)) {
                            switch (provId) {
                                case "dab":
                                    hasDab = true;
                                    break;
                                case "hd":
                                    hasHd = true;
                                    break;
                                default:
                                    // Only one "-999" row is held back; if several match, the last
                                    // one seen is kept.
                                    if (provId.contains("-999")) {
                                        otherObject = jArray.getJSONObject(index);
                                    } else {
                                        subArray.put(jArray.getJSONObject(index));
                                    }
                                    break;
                            }
                        }
                        break;
                }
            }
            JsonNameSorter nameSorter = new JsonNameSorter();
            JSONArray sortArray = nameSorter.sortByName(subArray);
            // Appended after sorting, so the "other" entry always comes last.
            if (otherObject != null) {
                sortArray.put(otherObject);
            }
            return sortArray;
        }

        @Override
        protected void onPostExecute(final ArrayList<HashMap<String, String>> result) {
            try {
                Activity activity = activityReference.get();
                if (activity == null || activity.isFinishing()) { return; }
                final RadioListFragment3 fragment = fragmentReference.get();
                if (fragment == null) { return; }
                View view = fragment.getView();
                ImageButton backButton = activity.findViewById(R.id.ib_back);
                TextView titleView = activity.findViewById(R.id.tv_title);
                LinearLayout titleLayout = activity.findViewById(R.id.ll_title);
                if (view != null) {
                    ListView listView = view.findViewById(R.id.lv);
                    ProgressBar progressBar = view.findViewById(R.id.pb);
                    // An empty result shows a single no-data row with no listeners.
                    if (result.size() > 0) {
                        SimpleAdapter adapter = new SimpleAdapter(activity, result, R.layout.item_more, new String[]{"name", "actions"}, new int[]{R.id.tv_item, R.id.iv_more});
                        // SimpleAdapter passes each mapped value here. Returning false for the
                        // TextView lets its default text binding set the name; the ImageView gets
                        // the "actions" tag.
                        adapter.setViewBinder((view1, data, textRepresentation) -> {
                            if (view1 instanceof ImageView && data instanceof String) {
                                // The kind is the part before the first "_" and the index the part
                                // after the last one, so for "New_York_4" the kind is "New" and
                                // the index 4.
                                String[] actions = textRepresentation.split("_");
                                String action = actions[0];
                                final int index = Integer.parseInt(actions[actions.length - 1]);
                                ImageView imageView = (ImageView) view1;
                                // City lists show a chevron on every row (see the end of this
                                // binder); other levels give named entries a "more" button.
                                if (! option.equals("city")) {
                                    int actionId = -1;
                                    switch (action) {
                                        case "all": actionId = 0; break;
                                        case "dab": actionId = 1; break;
                                        case "hd": actionId = 2; break;
                                        case "other": actionId = 3; break;
                                        case "usa": actionId = 4; break;
                                    }
                                    // Pseudo rows and the special "other"/"usa" entries only
                                    // navigate, so they get the chevron and no menu.
                                    if (actionId == 0 || actionId == 1 || actionId == 2 || actionId == 3 || actionId == 4) {
                                        imageView.setImageResource(R.drawable.ic_chevron_right);
                                        return true;
                                    } else {
                                        // The index parsed from the tag picks the row; the click
                                        // listener reads it from result, not from the adapter
                                        // position.
                                        imageView.setImageResource(R.drawable.btn_more_vert);
                                        imageView.setOnClickListener(v -> {
                                            try {
                                                String id = result.get(index).get("id");
                                                String name = result.get(index).get("name");
                                                if (id == null) { id = ""; }
                                                // Offline or with an empty id the tap is ignored; an
                                                // exception shows the error toast.
                                                if (! NetworkUtil.isOffline(activity)) {
                                                    if (! id.equals("")) {
                                                        String message = activity.getResources().getString(R.string.fav_loc_gen_save) + " : \n" + name;
                                                        View vDialog = View.inflate(activity, R.layout.alert, null);
                                                        ImageView cancelView = vDialog.findViewById(R.id.iv_cancel);
                                                        TextView titleView1 = vDialog.findViewById(R.id.tv_title);
                                                        TextView messageView = vDialog.findViewById(R.id.tv_msg);
                                                        TextView cancelButton = vDialog.findViewById(R.id.tv_cancel);
                                                        TextView submitButton = vDialog.findViewById(R.id.tv_submit);
                                                        titleView1.setText(R.string.my_u);
                                                        messageView.setText(message);
                                                        Dialog updateDialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
                                                        updateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                                        updateDialog.setContentView(vDialog);
                                                        if (updateDialog.getWindow() != null) {
                                                            updateDialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
                                                        }
                                                        cancelView.setOnClickListener(v1 -> updateDialog.dismiss());
                                                        cancelButton.setOnClickListener(v1 -> updateDialog.dismiss());
                                                        final String subId = id;
                                                        // Sends the save request only with stored
                                                        // credentials; otherwise the login screen is shown.
                                                        // The dialog is closed either way.
                                                        submitButton.setOnClickListener(v1 -> {
                                                            String parameter = "";
                                                            if (! PlayerState.loginId.equals("") && ! PlayerState.loginPassword.equals("")) {
                                                                // For example a province id "12-34" gives
                                                                // "&op=1&loc_id=12&prov_id=12-34"; a location id is
                                                                // sent alone as loc_id.
                                                                switch (option) {
                                                                    case "loc":
                                                                        parameter = "&op=1&loc_id=" + subId;
                                                                        break;
                                                                    case "province":
                                                                        String[] subIds = subId.split("-");
                                                                        parameter = "&op=1&loc_id=" + subIds[0] + "&prov_id=" + subId;
                                                                        break;
                                                                }
                                                                ((MainActivity) activity).sendUserRequest("option", parameter);
                                                            } else {
                                                                ((MainActivity) activity).showLogin();
                                                            }
                                                            updateDialog.dismiss();
                                                        });
                                                        updateDialog.show();
                                                    }
                                                }
                                            } catch (Exception e) {
                                                Toast.makeText(activity, activity.getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                        return true;
                                    }
                                }
                                // City rows and any row whose binder call reaches here show only
                                // the chevron.
                                imageView.setImageResource(R.drawable.ic_chevron_right);
                                return true;
                            }
                            // Returning false leaves non-image views to SimpleAdapter's own
                            // binding.
                            return false;
                        });
                        listView.setAdapter(adapter);
                        // Each click builds the next level's arguments from the current static
                        // state, pushing the current level into pre and shifting the rest up.
                        listView.setOnItemClickListener((parent, v, position, id) -> {
                            String subId = result.get(position).get("id");
                            String subTitle = result.get(position).get("name");
                            if (subId == null) { subId = ""; }
                            Bundle bundle = new Bundle();
                            bundle.putString("path", subTitle);
                            bundle.putString("value", subId);
                            switch (option) {
                                // A city list always leads to a station list from "city". The
                                // pseudo rows record pre_option "province", the others "city", so
                                // onUpdate can rebuild the right parent.
                                case "city":
                                    bundle.putString("option", "radio");
                                    bundle.putString("from", "city");
                                    // "all", "dab" and "hd" record the province level as parent; a
                                    // plain city id records the city level.
                                    switch (subId) {
                                        case "all":
                                        case "dab":
                                        case "hd":
                                            bundle.putString("pre_option", "province");
                                            bundle.putString("pre_from", "loc");
                                            break;
                                        default:
                                            bundle.putString("pre_option", "city");
                                            bundle.putString("pre_from", "province");
                                            break;
                                    }
                                    bundle.putString("pre_path", path);
                                    bundle.putString("pre_value", value);
                                    bundle.putString("upper_option", preOption);
                                    bundle.putString("upper_from", preFrom);
                                    bundle.putString("upper_path", prePath);
                                    bundle.putString("upper_value", preValue);
                                    bundle.putString("top_option", upperOption);
                                    bundle.putString("top_from", upperFrom);
                                    bundle.putString("top_path", upperPath);
                                    bundle.putString("top_value", upperValue);
                                    break;
                                // A location list leads to a province list. Only the pre group is
                                // filled, so upper and top start empty from here.
                                case "loc":
                                    bundle.putString("option", "province");
                                    bundle.putString("from", "loc");
                                    bundle.putString("pre_option", option);
                                    bundle.putString("pre_from", from);
                                    bundle.putString("pre_path", path);
                                    bundle.putString("pre_value", value);
                                    break;
                                // A province list leads to a station list for all/dab/hd/other, or
                                // to a city list for a plain province.
                                case "province":
                                    bundle.putString("from", "province");
                                    // "value" was already stored at the top with the original
                                    // "-999" id; only the local variable changes, so the station
                                    // list can filter on that id.
                                    if (subId.contains("-999")) {
                                        subId = "other";
                                    }
                                    // radValue is 1 for the four ids that skip the city level and
                                    // -1 for a plain province id.
                                    int radValue = -1;
                                    switch (subId) {
                                        case "all":
                                        case "dab":
                                        case "hd":
                                        case "other":
                                            radValue = 1; break;
                                    }
                                    switch (radValue) {
                                        case 1:
                                            bundle.putString("option", "radio");
                                            bundle.putString("pre_option", "loc");
                                            bundle.putString("pre_from", "continent");
                                            break;
                                        default:
                                            bundle.putString("option", "city");
                                            bundle.putString("pre_option", option);
                                            bundle.putString("pre_from", from);
                                            break;
                                    }
                                    bundle.putString("pre_path", path);
                                    bundle.putString("pre_value", value);
                                    bundle.putString("upper_option", preOption);
                                    bundle.putString("upper_from", preFrom);
                                    bundle.putString("upper_path", prePath);
                                    bundle.putString("upper_value", preValue);
                                    break;
                            }
                            // Same transaction shape as the other levels: replace R.id.fl under
                            // tag "list" and add it to the back stack.
                            Fragment newFragment = new RadioListFragment3();
                            newFragment.setArguments(bundle);
                            FragmentTransaction radioTransaction = fragment.getParentFragmentManager().beginTransaction();
                            radioTransaction.replace(R.id.fl, newFragment, "list");
                            radioTransaction.setCustomAnimations(R.anim.left_in, R.anim.left_out);
                            radioTransaction.addToBackStack(null);
                            radioTransaction.commit();
                        });
                        // City lists have no long-press action.
                        if (! option.equals("city")) {
                            listView.setOnItemLongClickListener((parent, v, position, id) -> {
                                try {
                                    String radId = result.get(position).get("id");
                                    String radTitle = result.get(position).get("name");
                                    String textRepresentation = result.get(position).get("actions");
                                    if (radId == null) { radId = ""; }
                                    if (textRepresentation == null) { textRepresentation = ""; }
                                    // A missing tag becomes "", which maps to actionId 0 like the
                                    // pseudo rows, so no dialog opens.
                                    String[] actions = textRepresentation.split("_");
                                    String action = actions[0];
                                    int actionId = -1;
                                    switch (action) {
                                        case "all": actionId = 3; break;
                                        case "dab": actionId = 2; break;
                                        case "hd": actionId = 1; break;
                                        case "":
                                            actionId = 0; break;
                                        case "other": actionId = 4; break;
                                        case "usa":
                                            actionId = 5; break;
                                    }
                                    // Only named entries, those whose kind is not one of the six
                                    // listed, open the save dialog; the long press is consumed in
                                    // every case.
                                    if (actionId == 0 || actionId == 1 || actionId == 2 || actionId == 3 || actionId == 4 || actionId == 5) {
                                        // do nothing
                                    } else {
                                        String message = activity.getResources().getString(R.string.fav_loc_gen_save) + " : \n" + radTitle;
                                        View dialogView = View.inflate(activity, R.layout.alert, null);
                                        ImageView cancelView = dialogView.findViewById(R.id.iv_cancel);
                                        TextView titleView1 = dialogView.findViewById(R.id.tv_title);
                                        TextView messageView = dialogView.findViewById(R.id.tv_msg);
                                        TextView cancelButton = dialogView.findViewById(R.id.tv_cancel);
                                        TextView submitButton = dialogView.findViewById(R.id.tv_submit);
                                        titleView1.setText(R.string.my_u);
                                        messageView.setText(message);
                                        Dialog updateDialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
                                        updateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                        updateDialog.setContentView(dialogView);
                                        if (updateDialog.getWindow() != null) {
                                            updateDialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
                                        }
                                        cancelView.setOnClickListener(v12 -> updateDialog.dismiss());
                                        cancelButton.setOnClickListener(v13 -> updateDialog.dismiss());
                                        final String finalRadId = radId;
                                        // The same request as the "more" button: for example a
                                        // province id "12-34" sends
                                        // "&op=1&loc_id=12&prov_id=12-34".
                                        submitButton.setOnClickListener(v14 -> {
                                            String parameter = "";
                                            if (! PlayerState.loginId.equals("") && ! PlayerState.loginPassword.equals("")) {
                                                switch (option) {
                                                    case "loc":
                                                        parameter = "&op=1&loc_id=" + finalRadId;
                                                        break;
                                                    case "province":
                                                        String[] subIds = finalRadId.split("-");
                                                        parameter = "&op=1&loc_id=" + subIds[0] + "&prov_id=" + finalRadId;
                                                        break;
                                                }
                                                ((MainActivity) activity).sendUserRequest("option", parameter);
                                            } else {
                                                ((MainActivity) activity).showLogin();
                                            }
                                            updateDialog.dismiss();
                                        });
                                        updateDialog.show();
                                    }
                                } catch (Exception e) { }
                                return true;
                            });
                        }
                        listView.setVisibility(View.VISIBLE);
                    } else {
                        ArrayList<HashMap<String, String>> data = new ArrayList<>();
                        HashMap<String, String> map = new HashMap<>();
                        map.put("name", activity.getResources().getString(R.string.no_data));
                        data.add(map);
                        SimpleAdapter adapter = new SimpleAdapter(activity, data, R.layout.item_msg, new String[]{"name"}, new int[]{R.id.tv_msg});
                        listView.setAdapter(adapter);
                    }
                    // The progress bar is hidden only when the fragment view exists.
                    progressBar.setVisibility(View.GONE);
                }
                // The title bar is updated whenever browse section 2 is active, even if the
                // fragment view is gone.
                if (PlayerState.browseSection == 2) {
                    titleView.setText(titleText);
                    backButton.setVisibility(View.VISIBLE);
                    backButton.setOnClickListener(v -> fragment.onUpdate());
                    titleLayout.setOnClickListener(v -> fragment.onUpdate());
                }
            } catch (Exception e) { }
        }
    }
}
