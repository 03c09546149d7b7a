/*
 * Shows one level of a three-level radio browser: the genre list, the locations within a genre, or
 * the stations for a genre and location. The level is chosen from the fragment arguments in
 * onCreateView, and loadListContent routes it to loadGenre, showData or LoadRadioTask. Location
 * lists come from a cached JSON file or, when none exists, from DataThread, which tries up to
 * three servers and posts the body to FragmentHandler. Station lists are read from a cached file;
 * a missing file is requested from LoginSyncService and polled for before LoadRadioTask reads it.
 * Navigation always replaces the fragment in R.id.fl with a new instance and adds it to the back
 * stack, and onUpdate builds the level above in the same way.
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
import android.os.Message;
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

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import dalrodor.player.state.PlayerState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Callback through onUpdate, which the title bar and back button call here to move up
 * one level.
 */
public class RadioListFragment extends Fragment implements Callback {
    /**
     * Static, so it is shared by every instance, by LoadRadioTask and by the click lambdas. Each
     * load replaces the whole list, and the most recent load wins.
     */
    private static ArrayList<HashMap<String, String>> items;
    private Activity activity;
    private ListView lv;
    private ProgressBar pb;
    /**
     * Also static: the last onCreateView to run sets them for every instance. LoadRadioTask reads
     * locId directly, and DataThread reads value.
     */
    private static String option, from, path, value, locId, filePath;

    private LinearLayout llTitle;
    private ImageButton ibBack;
    private TextView tvTitle;
    private Handler updateHandler;
    /**
     * Makes DataThread's fallback choose the second server on the first failure and the backup
     * server on any later one. onCreateView resets it before every load.
     */
    private boolean retried = false;

    // Handler that receives the result of the background fetch
    private Handler responseHandler = new FragmentHandler(this);

    // Loads the list for the current option
    private void loadListContent() {
        // Every branch below ends with the progress bar hidden by showData, loadGenre's finally
        // block or LoadRadioTask.onPostExecute. The exceptions are an empty value and an unmatched
        // option, where nothing runs.
        try {
            pb.setVisibility(View.VISIBLE);

            // List for Genre
            switch (option) {
                case "genre":
                    // The top level always takes its title from the string resource instead of the
                    // arguments. onUpdate sends that same string back when it returns here.
                    path = getResources().getString(R.string.genre);
                    // Set the title
                    if (PlayerState.browseSection == 1) {
                        // The title row sits in the activity layout, not in this fragment. It is
                        // changed only while PlayerState.browseSection is 1, and at the top level
                        // it is disabled so tapping it does nothing.
                        llTitle.setEnabled(false);
                        ibBack.setVisibility(View.INVISIBLE);
                        tvTitle.setText(path);
                    }
                    loadGenre();
                    break;

                // List locations of a genre
                case "list":
                    // Set the title
                    if (PlayerState.browseSection == 1) {
                        ibBack.setVisibility(View.VISIBLE);
                        tvTitle.setText(path);
                    }
                    // value is the genre id from the arguments. It defaults to "", in which case
                    // neither the cache nor the server is tried and the progress bar stays
                    // visible.
                    if (!value.equals("")) {
                        // The cache name joins language and genre id, for example language "en"
                        // and genre "5" give "en_5.json". DataThread writes its download under
                        // exactly this name, so a later visit reads it here.
                        String finalXml = PlayerState.defaultLanguage + "_" + value + ".json";
                        File fXml = new File(PlayerState.genreDirectory, finalXml);
                        filePath = fXml.toString();
                        if (fXml.exists()) {
                            // The file is read on the calling thread and passed straight to
                            // showData, which parses it and builds the list synchronously.
                            FileReader fr = new FileReader(fXml);
                            BufferedReader br = new BufferedReader(fr);
                            String line;
                            StringBuilder content = new StringBuilder();

                            while ((line = br.readLine()) != null) {
                                content.append(line);
                            }
                            String result = content.toString();
                            fr.close();
                            showData(result);
                        } else {
                            // With no cached file, fetching starts at the primary server.
                            // DataThread switches url to the other servers if the request fails.
                            url = "http://file.streamdata.example/embedded/Genre_Country_GZ.php";
                            new DataThread().start();
                        }
                    }
                    break;

                // List Radio by Genre Id
                case "radio":
                    // path comes from the "path" argument, which defaults to "". It is null only
                    // when no arguments have ever set it, and then the "from" argument is used
                    // instead.
                    if (path == null) path = from;
                    // Set the title
                    if (PlayerState.browseSection == 1) {
                        ibBack.setVisibility(View.VISIBLE);
                        // At this level both the back button and the title row call onUpdate to
                        // rebuild the location list or the genre list.
                        ibBack.setOnClickListener(view -> onUpdate());
                        llTitle.setEnabled(true);
                        llTitle.setOnClickListener(view -> onUpdate());
                        tvTitle.setText(path);
                    }
                    if (!value.equals("")) {
                        // Station files are keyed by genre only, for example value "5" gives
                        // "Genre_5.json". The location filter is applied when the file is parsed,
                        // so every location of a genre shares one file.
                        String finalXml = "Genre_" + value;
                        finalXml += ".json";
                        File fXml = new File(PlayerState.radioDirectory, finalXml);
                        filePath = fXml.toString();

                        // No cached file yet
                        if (!fXml.exists()) {
                            // Ask the sync service to download the file, then poll until it has finished
                            if (!NetworkUtil.isOffline(activity)) {
                                // The sync service gets the query fragment and the destination
                                // path. The file is expected to appear at filePath once
                                // PlayerState.updatingStatus stops being "Updating".
                                String sync = "&type=Genre&id=" + value;
                                Intent jsonIntent = new Intent();
                                jsonIntent.setClass(activity, LoginSyncService.class);
                                jsonIntent.putExtra("sync", sync);
                                jsonIntent.putExtra("file", filePath);
                                // From Android O onward a background app must start the service
                                // with startForegroundService.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    activity.startForegroundService(jsonIntent);
                                } else {
                                    activity.startService(jsonIntent);
                                }
                                // Cancels any earlier poll so that only one runnable ever watches
                                // the status.
                                if (updateHandler != null) updateHandler.removeCallbacksAndMessages(null);
                                // This flag must be set before the first check. Otherwise a value
                                // left over from an earlier sync would end the poll at once and
                                // read a file that is not there yet.
                                PlayerState.updatingStatus = "Updating";
                                updateHandler = new Handler();
                                // The first check runs after 1000 ms and later checks every 500
                                // ms. The runnable reposts itself until the status changes, or
                                // until onDestroy or onUpdate clears the handler.
                                updateHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!PlayerState.updatingStatus.equals("Updating")) {
                                            if (updateHandler != null) updateHandler.removeCallbacksAndMessages(null);
                                            // Runs LoadRadioTask on filePath. If the service
                                            // finished without writing the file, opening it throws
                                            // and the list shows the error row.
                                            retryDownload();
                                        } else {
                                            updateHandler.postDelayed(this, 500);
                                        }
                                    }
                                }, 1000);
                            }
                        } else {  // Load the cached file
                            // A cached file already exists, so it is parsed off the main thread by
                            // LoadRadioTask.
                            new LoadRadioTask(activity, this).execute(filePath);
                        }
                    }
                    break;
            }
        } catch (Exception ignored) {
            // Ignore any errors and proceed
        }
    }

    // Loads the radio list from a cached file
    private static class LoadRadioTask extends AsyncTask<String, Void, String> {
        /**
         * Both references are weak, so a pending task does not keep a destroyed activity or
         * fragment alive. onPostExecute gives up when the activity is gone or finishing.
         */
        private WeakReference<Activity> newActivity;
        private WeakReference<RadioListFragment> askFragment;

        LoadRadioTask(Activity a, RadioListFragment fragment) {
            newActivity = new WeakReference<>(a);
            askFragment = new WeakReference<>(fragment);
        }

        @Override
        protected String doInBackground(String... strings) {
            // The result is either "Done" or "Error", and onPostExecute only tests for "Error".
            String result = "Error";

            try {
                String content = "";
                String line;
                String f = strings[0];

                FileReader fr = new FileReader(f);
                BufferedReader br = new BufferedReader(fr);
                StringBuilder sb = new StringBuilder();

                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }

                content = sb.toString();
                fr.close();
                // A file holding the server's NG status is deleted and reported as an error. The
                // next visit then finds no cache and asks the sync service again. The match is on
                // the exact text, spaces included.
                if (content.contains("\"status\" : \"NG\"")) {
                    File xDel = new File(f);
                    xDel.delete();
                    return result;
                }
                // items is cleared before parsing. If parsing fails later, the static list may be
                // left empty or partly filled, but the "Error" result keeps onPostExecute from
                // using it.
                items = new ArrayList<>();
                JSONArray json = new JSONArray(content);
                JSONArray jsonFilter;

                // Online Radio (default = top or top 10)
                if (locId.equals("top")) {
                    // The "top" argument is checked first and takes the same sort as the
                    // no-location case. Later in the loop it also limits the output to ten rows.
                    jsonFilter = new RadioSorter().sortRadios(json, true);
                }
                // Online Radio by Location Id
                else if (!locId.equals("")) {
                    jsonFilter = new RadioSorter().sortRadios(json, false);
                    // Field name and value to compare with location id here
                    String fieldName = "loc_id";
                    String fieldValue = locId;
                    // Keeps only stations whose loc_id string equals the chosen location id
                    // exactly. filterByField then sorts them again by name, so the sort done just
                    // above does not decide the final order.
                    jsonFilter = filterByField(jsonFilter, fieldName, fieldValue);
                } else {
                    jsonFilter = new RadioSorter().sortRadios(json, true);
                }

                JSONObject rs;
                // In "top" mode the loop stops when j reaches 10, so at most entries 0 to 9 are
                // kept. Otherwise every filtered entry becomes a row.
                for (int j = 0; j < jsonFilter.length(); j++) {
                    String lan, id, name, englishName, loc, prov, city, play_type;
                    rs = jsonFilter.getJSONObject(j);
                    lan = rs.optString("lan_code");
                    id = rs.optString("rad_id");
                    name = rs.optString("rad_name");
                    englishName = rs.optString("rad_ename");
                    loc = rs.optString("loc_id", "");
                    prov = rs.optString("prov_id", "");
                    city = rs.optString("city_id", "");
                    // Missing location fields become "", and a missing play_type becomes "N". Only
                    // the station fields are given defaults.
                    play_type = rs.optString("play_type", "N");

                    // Use the alternative name when the language differs
                    if (!englishName.equals("")) {
                        // The alternative name replaces rad_name only when it is non-empty and the
                        // station's lan_code differs from the app language. For example, lan_code
                        // "fr" with the app in "en" shows rad_ename.
                        if (!PlayerState.defaultLanguage.equals(lan)) {
                            name = englishName;
                        }
                    }
                    // Get only fixed top 10
                    if (locId.equals("top") && j == 10) break;

                    HashMap<String, String> map = new HashMap<>();
                    map.put("id", id);
                    map.put("name", name);
                    map.put("loc_id", loc);
                    map.put("prov_id", prov);
                    map.put("city_id", city);
                    map.put("play_type", play_type);
                    // The whole station object is kept as text and later passed to playRadio and
                    // addFavorite in MainActivity.
                    map.put("data", rs.toString());
                    items.add(map);
                }
                // This line is reached only after every kept entry has been added to items.
                result = "Done";
            } catch (Exception e) {
                result = "Error";
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // The task may finish after the user has left the screen, so nothing is touched once
            // the activity is gone or finishing.
            Activity a = newActivity.get();
            if (a == null || a.isFinishing()) return;

            RadioListFragment fragment = askFragment.get();
            // A null view means the fragment's layout has been torn down, and then nothing is
            // updated.
            View view = fragment.getView();

            // Update the list shown by the fragment
            if (view != null) {
                try {
                    ListView lvResult = view.findViewById(R.id.lv);
                    ProgressBar pbTemp = view.findViewById(R.id.pb);
                    SimpleAdapter error_adapter;
                    ArrayList<HashMap<String, String>> data = new ArrayList<>();
                    HashMap<String, String> map;

                    // Error and empty results are shown as one row of the item_msg layout in place
                    // of the station list, so the user sees text instead of a blank list.
                    if (result.equals("Error")) {
                        map = new HashMap<>();
                        map.put("name", a.getResources().getString(R.string.error));
                        data.add(map);
                        error_adapter = new SimpleAdapter(a, data, R.layout.item_msg, new String[]{"name"}, new int[]{R.id.tv_msg});
                        lvResult.setAdapter(error_adapter);
                    } else {
                        // If there is any data to show, show with a new custom adapter
                        if (items.size() > 0) {
                            // The adapter receives the same static items list, so a later load
                            // that replaces items does not change this adapter's list.
                            RadioListAdapter newAdapter = new RadioListAdapter(a, lvResult, items);
                            lvResult.setAdapter(newAdapter);
                            lvResult.setVisibility(View.VISIBLE);

                        } else {
                            map = new HashMap<>();
                            map.put("name", a.getResources().getString(R.string.no_data));
                            data.add(map);
                            error_adapter = new SimpleAdapter(a, data, R.layout.item_msg, new String[]{"name"}, new int[]{R.id.tv_msg});
                            lvResult.setAdapter(error_adapter);
                        }
                    }
                    // The progress bar is hidden on every path that reaches here, whether error,
                    // empty or data.
                    pbTemp.setVisibility(View.GONE);
                } catch (Exception ignored) {
                }
            }
        }

        // Adapter for the radio list
        private static class RadioListAdapter extends BaseAdapter {
            /**
             * Holds the activity, which is cast to MainActivity for play, favorite and login
             * actions, so it must be a MainActivity.
             */
            private Activity activity;
            private LayoutInflater inflater;
            private ArrayList<HashMap<String, String>> items;
            private ListView lv;

            /**
             * The ListView is kept so the logo callback in getView can find the current row's
             * ImageView by tag.
             */
            private RadioListAdapter(Activity a, ListView lvAdapter, ArrayList<HashMap<String, String>> list) {
                activity = a;
                inflater = LayoutInflater.from(a);
                lv = lvAdapter;
                items = list;
            }

            /**
             * Builds a three-entry action sheet for one station. The click handler maps position 0
             * to play, 1 to add favorite and 2 to the account request, so reordering the list
             * means reordering the switch.
             */
            private void makeDialog(String id, String name, String loc, String data) {
                try {
                    String menu;
                    // A plain Dialog with no title and a transparent window background. Only the
                    // custom actions layout is visible.
                    final Dialog dialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    final View v = View.inflate(activity, R.layout.actions, null);
                    ImageView iv = v.findViewById(R.id.iv_cancel);
                    TextView tv = v.findViewById(R.id.tv_action);
                    ListView lv = v.findViewById(R.id.lv_actions);
                    tv.setText(name);
                    iv.setOnClickListener(view -> dialog.dismiss());

                    ArrayList<HashMap<String, String>> list = new ArrayList<>();

                    HashMap<String, String> map = new HashMap<>();
                    menu = activity.getResources().getString(R.string.play);
                    map.put("name", menu);
                    list.add(map);

                    map = new HashMap<>();
                    menu = activity.getResources().getString(R.string.add_fav);
                    map.put("name", menu);
                    list.add(map);

                    map = new HashMap<>();
                    menu = activity.getResources().getString(R.string.u_add);
                    map.put("name", menu);
                    list.add(map);

                    SimpleAdapter adapter = new SimpleAdapter(activity, list, R.layout.action_item, new String[]{"name"}, new int[]{R.id.tv_action});
                    lv.setAdapter(adapter);
                    // Every tap closes the dialog through the finally block, even when the device
                    // is offline and no action runs.
                    lv.setOnItemClickListener((adapterView, view, i, l) -> {
                        try {
                            // Offline, none of the three actions runs and no message is shown; the
                            // dialog simply closes.
                            if (!NetworkUtil.isOffline(activity)) {

                                switch (i) {
                                    case 0:
                                        ((MainActivity) activity).playRadio("D", loc, data);
                                        break;

                                    case 1:
                                        ((MainActivity) activity).addFavorite(id, loc, data);
                                        break;

                                    case 2:
                                        // Both stored login fields must be non-empty. Otherwise
                                        // the login screen is shown and nothing is sent.
                                        if (!PlayerState.loginId.equals("") && !PlayerState.loginPassword.equals("")) {
                                            // For station id "123" this builds
                                            // "&op=1&id=123&fid=0".
                                            String option = "&op=1&id=" + id + "&fid=" + 0;
                                            ((MainActivity) activity).sendUserRequest("fav", option);
                                        }
                                        else  ((MainActivity) activity).showLogin();
                                        break;
                                }
                            }
                        } catch (Exception ignored) {
                        } finally {
                            dialog.dismiss();
                        }
                    });

                    dialog.setContentView(v);
                    if(dialog.getWindow() != null)
                        dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
                    dialog.show();

                } catch (Exception ignored) {
                }
            }

            @Override
            public int getCount() {
                // The row count is the size of the list captured in the constructor.
                return items.size();
            }

            @Override
            public Object getItem(int i) {
                // Rows carry their own click and long-click listeners from getView, so nothing
                // relies on this item or id. getItem always returns null, and getItemId always
                // returns 0.
                return null;
            }

            @Override
            public long getItemId(int i) {
                return 0;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                // A recycled row arrives in view. A null view means a new row must be inflated and
                // given a ViewHolder.
                View vi = view;
                try {
                    HashMap<String, String> hash = items.get(i);
                    String resourceFile;
                    final String id = hash.get("id");
                    final String name = hash.get("name");
                    final String loc = hash.get("loc_id");
                    final String prov = hash.get("prov_id");
                    final String city = hash.get("city_id");
                    final String data = hash.get("data");

                    LocationLookup lookup;
                    final ProvinceNameLookup pn;
                    final CityNameLookup cityn;
                    String provName, cityName, locInfo;
                    // The logo file name is the station id plus ".png", for example "123.png".
                    resourceFile = id + ".png";
                    ViewHolder holder;

                    // Position of this row
                    int trackNum = i;

                    // Number of rows
                    int totalTrack = items.size();

                    // Build location info string
                    lookup = new LocationLookup();
                    final String locNameFinal;
                    // Each missing id gives an empty name, so the joins below always work with
                    // strings.
                    if (loc != null) locNameFinal = lookup.getLocationName(loc);
                    else
                        locNameFinal = "";

                    pn = new ProvinceNameLookup();
                    if (prov != null) provName = pn.getProvinceName(prov);
                    else provName = "";

                    cityn = new CityNameLookup();
                    if (city != null) cityName = cityn.getCityName(city);
                    else cityName = "";

                    // Repeated names are dropped so a region whose names are all the same is not
                    // printed several times.
                    locInfo = "";

                    // If city is blank field
                    if (cityName.equals("")) {
                        // With no city the text is "province, location", for example "A, B". When
                        // the province and location names are equal it becomes just "B".
                        locInfo += provName + ", " + locNameFinal;
                        if (provName.equals(locNameFinal)) locInfo = locNameFinal;
                    }

                    // If city is not blank field
                    else {
                        // With a city the text is "C, A, B". If all three names are equal only "B"
                        // remains, and if only the city and province match it becomes "A, B". A
                        // city that matches just the location keeps all three parts.
                        locInfo += cityName + ", " + provName + ", " + locNameFinal;

                        // Check for contain duplicate
                        if (provName.equals(locNameFinal) && cityName.equals(locNameFinal))
                            locInfo = locNameFinal;
                        else if (cityName.equals(provName)) locInfo = provName + ", " + locNameFinal;
                    }

                    // Text sizes are set only when a row is first inflated, so recycled rows keep
                    // the sizes they already have.
                    if (view == null) {
                        vi = inflater.inflate(R.layout.item_radio, viewGroup, false);
                        holder = new ViewHolder();
                        holder.iv_largeImage = vi.findViewById(R.id.img_logo);
                        holder.iv_top = vi.findViewById(R.id.iv_top);
                        holder.mt_radio = vi.findViewById(R.id.mt_radio);
                        holder.tv_loc = vi.findViewById(R.id.tv_loc);
                        holder.iv_more = vi.findViewById(R.id.iv_more);

                        // Text sizes by screen scale
                        switch (PlayerState.fontScale) {
                            // Exact string match on PlayerState.fontScale. Any other value leaves
                            // the layout's own sizes, and "1.19" changes only the location text.
                            case "1.5":
                                holder.mt_radio.setTextSize(11);
                                holder.tv_loc.setTextSize(10);
                                break;

                            case "1.35":
                                holder.mt_radio.setTextSize(12);
                                holder.tv_loc.setTextSize(11);
                                break;
                            case "1.40":
                            case "1.42":
                                holder.mt_radio.setTextSize(12);
                                holder.tv_loc.setTextSize(10);
                                break;
                            case "1.3":
                                holder.mt_radio.setTextSize(13);
                                holder.tv_loc.setTextSize(11);
                                break;
                            case "1.2":
                                holder.mt_radio.setTextSize(15);
                                holder.tv_loc.setTextSize(12);
                                break;
                            case "1.15":
                                holder.mt_radio.setTextSize(14);
                                holder.tv_loc.setTextSize(12);
                                break;
                            case "1.19":
                                holder.tv_loc.setTextSize(12);
                                break;
                        }
                        // Mark top entries
                        if ((totalTrack > 10) && (trackNum < 5) || locId.equals("top"))
                            holder.iv_top.setVisibility(View.VISIBLE);
                        // The holder is stored on the row view so later recycles can skip the
                        // findViewById calls.
                        vi.setTag(holder);
                    } else {
                        // A recycled row may still show the top marker from an earlier position,
                        // so the marker is hidden first and then shown again only if it applies.
                        holder = (ViewHolder) vi.getTag();
                        holder.iv_top = vi.findViewById(R.id.iv_top);
                        holder.iv_top.setVisibility(View.GONE);

                        // Mark top entries
                        if ((totalTrack > 10) && (trackNum < 5) || locId.equals("top")) {
                            holder.iv_top.setVisibility(View.VISIBLE);
                        }
                    }

                    // Setting all values in listview
                    holder.mt_radio.setText(name);
                    // Location text is made visible on every bind, including when locInfo is
                    // empty.
                    holder.tv_loc.setText(locInfo);
                    holder.tv_loc.setVisibility(View.VISIBLE);
                    // Listeners are replaced on every bind, so a recycled row always acts on the
                    // station it currently shows.
                    holder.iv_more.setOnClickListener(view1 -> {
                        makeDialog(id, name, loc, data);
                    });
                    // Tagging the logo view with the station id lets the async callback find it.
                    // If the row has been recycled for another station, the tag no longer matches
                    // and the late bitmap is not applied to it.
                    holder.iv_largeImage.setTag(id);
                    // A plain tap plays at once with mode "D". The menu needs a long press or the
                    // more icon.
                    vi.setOnClickListener(view1 -> {
                        ((MainActivity) activity).playRadio("D", loc, data);
                    });
                    // Returning true consumes the long press, so no ordinary click fires after the
                    // dialog opens.
                    vi.setOnLongClickListener(view1 -> {
                        holder.mt_radio.requestFocus();
                        makeDialog(id, name, loc, data);
                        return true;
                    });

                    ImageLoader imageLoader = new ImageLoader();
                    // When loadBitmap returns a bitmap straight away it is shown below. Otherwise
                    // the placeholder is shown until the callback delivers a bitmap.
                    Bitmap bm = imageLoader.loadBitmap(resourceFile, (loadedBitmap, source) -> {
                        // Searches the list for whichever row now carries this id's tag. If no row
                        // does, the bitmap is dropped.
                        final ImageView imageViewByTag = lv.findViewWithTag(id);
                        if (imageViewByTag != null && loadedBitmap != null) {
                            imageViewByTag.setImageBitmap(loadedBitmap);
                        }
                    }, PlayerState.logoWidth, PlayerState.logoHeight);
                    if (bm != null) {
                        // Radio logo
                        holder.iv_largeImage.setImageBitmap(bm);
                    } else {
                        // Default logo
                        holder.iv_largeImage.setImageBitmap(PlayerState.logoPlaceholderBitmap);
                    }
                } catch (Exception ignored) {
                }

                // If anything above throws, the partly bound view, or the null recycled view, is
                // still returned.
                return vi;
            }

            /**
             * Caches the row's child views so findViewById runs only when a row is inflated.
             */
            private static class ViewHolder {
                MarqueeText mt_radio;
                ImageView iv_largeImage, iv_top, iv_more;
                TextView tv_loc;
            }
        }
    }

    // Shows the location list of a genre
    private void showData(String result) {
        // Called with cached file text from loadListContent, or on the main thread by
        // FragmentHandler with the server body or "Error".
        try {
            pb.setVisibility(View.GONE);

            // An empty string and "Error" both hide the list. That covers a failed download as
            // well as a missing bundle key.
            if (!result.equals("Error") && !result.equals("")) {
                items = new ArrayList<>();
                JSONArray json = new JSONArray(result);
                JSONObject rs;

                for (int j = 0; j < json.length(); j++) {
                    String id, name;
                    rs = json.getJSONObject(j);
                    // Location entries have no status field. Any non-empty status ends the loop,
                    // and rows already added stay in the list.
                    String status = rs.optString("status");

                    // status=NG or EMPTY
                    if (!status.equals("")) {
                        break;
                    }

                    id = rs.optString("id", "");
                    name = rs.optString("name", "");

                    HashMap<String, String> map = new HashMap<>();
                    map.put("id", id);
                    map.put("name", name);
                    // Rows are added in order with no skips, so the number after the last
                    // underscore equals the row's position in items. For example "North_Coast_3"
                    // parses back to 3. The "top" row gets no actions value, so no more button
                    // handler is bound to it.
                    if (!id.equals("top")) map.put("actions", name + "_" + j);
                    items.add(map);
                }

                // Binds "name" to the text view and "actions" to the more icon. The binder below
                // replaces the default image binding for the icon.
                SimpleAdapter adapter = new SimpleAdapter(activity, items, R.layout.item_more, new String[]{"name", "actions"}, new int[]{R.id.tv_item, R.id.iv_more});
                // Returns true only when it has bound a String actions value itself; otherwise
                // SimpleAdapter's own binding runs.
                adapter.setViewBinder((view, data, textRepresentation) -> {
                    if ((view instanceof ImageView) && (data instanceof String)) {
                        ImageView iv = (ImageView) view;
                        iv.setVisibility(View.VISIBLE);
                        // The split uses lastIndexOf, so underscores inside location names do not
                        // change the index.
                        final int index = Integer.parseInt(textRepresentation.substring(textRepresentation.lastIndexOf('_') + 1));
                        iv.setImageResource(R.drawable.btn_more_vert);
                        iv.setOnClickListener(view1 -> {
                            try {
                                // The textRepresentation check is made when the icon is tapped,
                                // not when the row is bound.
                                if (!NetworkUtil.isOffline(activity) && !textRepresentation.equals("")) {
                                    // Get Id for Location
                                    String locId = items.get(index).get("id");
                                    // Get Name of Location
                                    String name = items.get(index).get("name");
                                    // The message is the save prompt followed by a newline and the
                                    // location name.
                                    String menu = activity.getResources().getString(R.string.fav_loc_gen_save) + " : \n" + name;
                                    View vi = View.inflate(getActivity(), R.layout.alert, null);
                                    ImageView iv1 = vi.findViewById(R.id.iv_cancel);
                                    TextView tv_title = vi.findViewById(R.id.tv_title);
                                    TextView tv_msg = vi.findViewById(R.id.tv_msg);
                                    TextView tv_cancel = vi.findViewById(R.id.tv_cancel);
                                    TextView tv_ok = vi.findViewById(R.id.tv_submit);

                                    tv_title.setText(R.string.my_u);
                                    tv_msg.setText(menu);

                                    // The confirm dialog uses the same no-title, transparent style
                                    // as the station action sheet.
                                    final Dialog dialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
                                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                    dialog.setContentView(vi);

                                    if(dialog.getWindow() != null)
                                        dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);

                                    iv1.setOnClickListener(view11 -> dialog.dismiss());
                                    tv_cancel.setOnClickListener(view12 -> dialog.dismiss());
                                    // Confirming sends the request only when both login fields are
                                    // non-empty. Otherwise the login screen opens, and the dialog
                                    // closes either way.
                                    tv_ok.setOnClickListener(view13 -> {
                                        if (!PlayerState.loginId.equals("") && !PlayerState.loginPassword.equals("")) {
                                            // For genre "5" and location "12" this builds
                                            // "&op=1&gen_id=5&loc_id=12". locId here is the row's
                                            // id and hides the static field of the same name.
                                            String option = "&op=1&gen_id=" + value + "&loc_id=" + locId;
                                            ((MainActivity) activity).sendUserRequest("option", option);
                                        }
                                        else  ((MainActivity) activity).showLogin();
                                        dialog.dismiss();
                                    });
                                    dialog.show();
                                } else
                                    Toast.makeText(activity, activity.getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
                            } catch (Exception ignored) {
                            }
                        });
                        return true;
                    }
                    return false;
                });
                // The click listeners below use the same static items list that the adapter holds.
                lv.setAdapter(adapter);

                // Choose Location/District id from list
                lv.setOnItemClickListener((adapterView, view, j, l) -> {
                    // Offline, or with no rows, a tap only shows the error toast.
                    if (!NetworkUtil.isOffline(activity) && (items.size() > 0)) {
                        // The next level is the station list: the genre id stays in "value" and
                        // the tapped location id goes in "id". "pre_path" carries this level's
                        // title so onUpdate can rebuild this list with its heading.
                        Bundle data = new Bundle();
                        String id, path;
                        id = items.get(j).get("id");
                        path = items.get(j).get("name");
                        data.putString("option", "radio");
                        data.putString("from", "country");
                        data.putString("path", path);
                        data.putString("value", this.value);
                        data.putString("id", id);
                        data.putString("pre_path", this.path);
                        FragmentTransaction ft = getParentFragmentManager().beginTransaction();

                        // Radio will show by Location/District id
                        RadioListFragment lvrListFragment = new RadioListFragment();
                        lvrListFragment.setArguments(data);

                        // Replacing and adding to the back stack lets the system back key return
                        // to this location list.
                        ft.replace(R.id.fl, lvrListFragment, "list");
                        // Fade transition
                        ft.setTransition(4097);
                        ft.addToBackStack(null);
                        ft.commit();
                    } else {
                        Toast.makeText(activity, activity.getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
                    }
                });

                // Listen long press event
                lv.setOnItemLongClickListener((adapterView, view, j, l) -> {
                    // Long-press opens the same save prompt as the more icon.
                    String id, name, menu;

                    // Get Id for Location
                    id = items.get(j).get("id");
                    // A row with no id is treated as empty and gets no dialog, as does the "top"
                    // row.
                    if (id == null) id = "";

                    // Get Name of Location
                    name = items.get(j).get("name");

                    // The top entry and empty ids cannot be saved
                    if (!id.equals("top") && !id.equals("")) {
                        menu = activity.getResources().getString(R.string.fav_loc_gen_save) + " : \n" + name;
                        View vi = View.inflate(getActivity(), R.layout.alert, null);
                        ImageView iv1 = vi.findViewById(R.id.iv_cancel);
                        TextView tv_title = vi.findViewById(R.id.tv_title);
                        TextView tv_msg = vi.findViewById(R.id.tv_msg);
                        TextView tv_cancel = vi.findViewById(R.id.tv_cancel);
                        TextView tv_ok = vi.findViewById(R.id.tv_submit);

                        tv_title.setText(R.string.my_u);
                        tv_msg.setText(menu);

                        final Dialog dialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(vi);
                        if(dialog.getWindow() != null)
                            dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);

                        String finalId = id;
                        iv1.setOnClickListener(view1 -> dialog.dismiss());
                        tv_cancel.setOnClickListener(view1 -> dialog.dismiss());
                        // Same login rule as the more icon: send when logged in, otherwise open
                        // the login screen, then close the dialog.
                        tv_ok.setOnClickListener(view1 -> {
                            if (!PlayerState.loginId.equals("") && !PlayerState.loginPassword.equals("")) {
                                String option = "&op=1&gen_id=" + finalId;
                                ((MainActivity) activity).sendUserRequest("option", option);
                            }
                            else  ((MainActivity) activity).showLogin();
                            dialog.dismiss();
                        });
                        dialog.show();
                    }
                    return true;
                });
            } else {
                // Failed or empty data hides the list entirely, and no message row is shown at
                // this level.
                lv.setVisibility(View.GONE);
            }
        } catch (Exception ignored) {
            // A parse failure hides both the list and the progress bar.
            lv.setVisibility(View.GONE);
            pb.setVisibility(View.GONE);
        }

    }

    /**
     * Builds the genre list from PlayerState.genres instead of from a file or the network, so it
     * finishes synchronously. The finally block always hides the progress bar.
     */
    private void loadGenre() {
        String na = "";
        boolean isNo87 = false;

        try {
            // Genre 87 is kept aside and added at the end
            items = new ArrayList<>();
            // Holds genre "87" so it can be appended after the loop. If several entries have that
            // id, later ones overwrite earlier ones and only one row is added.
            HashMap<String, String> jsonData = new HashMap<>();
            // The loop below reads the sorted array but takes its length from PlayerState.genres,
            // so the two are assumed to be the same size.
            JSONArray json = new JsonNameSorter().sortByName(PlayerState.genres);
            // Position of the next entry in items
            int actionIndex = 0;

            // actionIndex counts only rows added inside the loop. Since "87" is added afterwards,
            // each action index equals the row's position in items. For example, sorted genres A,
            // B(87), C give "A_0", "C_1", then B last with "other".
            for (int k = 0; k < PlayerState.genres.length(); k++) {
                String genId, genName;
                JSONObject genre = (JSONObject) json.get(k);
                genId = genre.optString("gen_id");
                genName = genre.optString("name").trim();
                // Genre names are trimmed before use. The id is compared as the exact string "87".
                if (genId.equals("87")) {
                    isNo87 = true;
                    na = genName;
                    jsonData.put("id", genId);
                } else {
                    HashMap<String, String> jsonMap = new HashMap<>();
                    jsonMap.put("id", genId);
                    jsonMap.put("name", genName);
                    jsonMap.put("actions", genName + "_" + actionIndex);
                    items.add(jsonMap);
                    actionIndex++;
                }

            }

            // Push 87 into the list
            if (isNo87) {
                jsonData.put("name", na);
                // The "other" marker tells the binder to hide the more icon for this row.
                jsonData.put("actions", "other");
                items.add(jsonData);
            }

            // Same binding scheme as showData: "actions" feeds the more icon through the custom
            // binder.
            SimpleAdapter adapter = new SimpleAdapter(activity, items, R.layout.item_more, new String[]{"name", "actions"}, new int[]{R.id.tv_item, R.id.iv_more});
            adapter.setViewBinder((view, data, textRepresentation) -> {

                if ((view instanceof ImageView) && (data instanceof String)) {
                    ImageView iv = (ImageView) view;
                    // Hidden here and made visible in the other branch, so recycled rows do not
                    // keep the wrong state.
                    if (textRepresentation.equals("other")) {
                        iv.setVisibility(View.GONE);
                    } else {
                        iv.setVisibility(View.VISIBLE);
                        // To pass current position to below java code
                        final int index = Integer.parseInt(textRepresentation.substring(textRepresentation.lastIndexOf('_') + 1));
                        // Set on every bind, so a recycled icon always shows the more drawable.
                        iv.setImageResource(R.drawable.btn_more_vert);
                        // The handler reads the id and name from items by the parsed index, so it
                        // depends on items still being the list this adapter was built from.
                        iv.setOnClickListener(view1 -> {
                            try {
                                if (!NetworkUtil.isOffline(activity) && !textRepresentation.equals("")) {
                                    // Get Id for Genre
                                    String genId = items.get(index).get("id");
                                    // Get Name of Genre
                                    String name = items.get(index).get("name");
                                    String menu = activity.getResources().getString(R.string.fav_loc_gen_save) + " : \n" + name;
                                    View vi = View.inflate(getActivity(), R.layout.alert, null);
                                    ImageView iv1 = vi.findViewById(R.id.iv_cancel);
                                    TextView tv_title = vi.findViewById(R.id.tv_title);
                                    TextView tv_msg = vi.findViewById(R.id.tv_msg);
                                    TextView tv_cancel = vi.findViewById(R.id.tv_cancel);
                                    TextView tv_ok = vi.findViewById(R.id.tv_submit);

                                    tv_title.setText(R.string.my_u);
                                    tv_msg.setText(menu);

                                    final Dialog dialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
                                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                    dialog.setContentView(vi);

                                    if(dialog.getWindow() != null)
                                        dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);

                                    iv1.setOnClickListener(view11 -> dialog.dismiss());
                                    tv_cancel.setOnClickListener(view12 -> dialog.dismiss());
                                    tv_ok.setOnClickListener(view1113 -> {
                                        if (!PlayerState.loginId.equals("") && !PlayerState.loginPassword.equals("")) {
                                            // Saving a genre sends only its id, for example
                                            // "&op=1&gen_id=5".
                                            String option = "&op=1&gen_id=" + genId;
                                            ((MainActivity) activity).sendUserRequest("option", option);
                                        }
                                        else  ((MainActivity) activity).showLogin();
                                        dialog.dismiss();
                                    });
                                    dialog.show();
                                } else
                                    Toast.makeText(activity, activity.getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
                            } catch (Exception ignored) {
                            }
                        });
                    }
                    return true;
                }
                return false;
            });
            // The item listeners below read items by position.
            lv.setAdapter(adapter);

            // Choose Genre id from list
            lv.setOnItemClickListener((adapterView, view, k, l) -> {
                // Offline, or with an empty list, a tap shows the error toast and does not
                // navigate.
                if (!NetworkUtil.isOffline(activity) && (items.size() > 0)) {
                    // Marks that the user has left the genre root. onUpdate clears the flag when
                    // navigating back from the root.
                    PlayerState.inGenreSubList = true;
                    String option, path, id;
                    Bundle data = new Bundle();
                    id = items.get(k).get("id");
                    path = items.get(k).get("name");

                    FragmentTransaction ft;
                    if (id == null) id = "";

                    // Genre 87 opens its radio list directly
                    if (!id.equals("87")) {
                        // Ordinary genres go to the location level. pre_path stores this level's
                        // title, the genre string, for onUpdate.
                        option = "list";
                        data.putString("option", "list");
                        data.putString("from", "genre");
                        data.putString("path", path);
                        data.putString("value", id);
                        data.putString("pre_path", this.path);
                        ft = getParentFragmentManager().beginTransaction();

                        // Radio will show by List Location/District id from Genre List
                        RadioListFragment lacListFragment = new RadioListFragment();
                        lacListFragment.setArguments(data);
                        ft.replace(R.id.fl, lacListFragment, option);
                    } else {
                        // Genre "87" skips the location level and opens its station list straight
                        // away. No "id" is passed, so locId becomes "" and the station list is
                        // sorted but not filtered.
                        option = "radio";
                        data.putString("option", "radio");
                        data.putString("from", "genre");
                        data.putString("path", path);
                        data.putString("value", id);
                        ft = getParentFragmentManager().beginTransaction();

                        // Radio will show by Genre list
                        RadioListFragment lacListFragment = new RadioListFragment();
                        lacListFragment.setArguments(data);
                        ft.replace(R.id.fl, lacListFragment, option);
                    }

                    // Fade transition
                    ft.setTransition(4097);
                    // Added to the back stack so the system back key returns to the genre list.
                    ft.addToBackStack(null);
                    ft.commit();
                } else {
                    Toast.makeText(activity, activity.getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
                }
            });

            // Long-press offers to save the genre. Genre "87" and rows without an id are excluded,
            // and the press is consumed in every case.
            lv.setOnItemLongClickListener((adapterView, view, k, l) -> {
                String id, name, menu;

                // Get Id for Genre
                id = items.get(k).get("id");
                if (id == null) id = "";

                // Get Name of Genre
                name = items.get(k).get("name");

                // Genre 87 and empty ids cannot be saved
                if (!id.equals("87") && !id.equals("")) {
                    // Same prompt text as the more icon: the save message, a newline and the genre
                    // name.
                    menu = activity.getResources().getString(R.string.fav_loc_gen_save) + " : \n" + name;
                    View vi = View.inflate(getActivity(), R.layout.alert, null);
                    ImageView iv1 = vi.findViewById(R.id.iv_cancel);
                    TextView tv_title = vi.findViewById(R.id.tv_title);
                    TextView tv_msg = vi.findViewById(R.id.tv_msg);
                    TextView tv_cancel = vi.findViewById(R.id.tv_cancel);
                    TextView tv_ok = vi.findViewById(R.id.tv_submit);

                    tv_title.setText(R.string.my_u);
                    tv_msg.setText(menu);

                    final Dialog dialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(vi);

                    if(dialog.getWindow() != null)
                        dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);

                    String finalId = id;
                    iv1.setOnClickListener(view1 -> dialog.dismiss());
                    tv_cancel.setOnClickListener(view1 -> dialog.dismiss());
                    // Login is checked when the user confirms, not when the dialog opens.
                    tv_ok.setOnClickListener(view12 -> {
                        if (!PlayerState.loginId.equals("") && !PlayerState.loginPassword.equals("")) {
                            String option = "&op=1&gen_id=" + finalId;
                            ((MainActivity) activity).sendUserRequest("option", option);
                        }
                        else  ((MainActivity) activity).showLogin();
                        dialog.dismiss();
                    });
                    dialog.show();
                }
                return true;
            });
        } catch (Exception ignored) {
        } finally {
            // Runs even when building the list throws, so the spinner never stays on the genre
            // level.
            pb.setVisibility(View.GONE);
        }
    }

    // Keeps the entries whose field has the given value, then sorts them
    private static JSONArray filterByField(JSONArray ja, String fieldName, String fieldValue) throws JSONException {
        // Builds a new array. The input array is only read.
        JSONArray na = new JSONArray();
        int countJson;
        JSONObject rs;

        countJson = ja.length();
        for (int j = 0; j < countJson; j++) {
            rs = ja.getJSONObject(j);

            // optString with default "" means a missing field matches only an empty fieldValue.
            // The one caller never passes an empty value.
            if (rs.optString(fieldName, "").equals(fieldValue))
                na.put(ja.getJSONObject(j));
        }
        // The matches are returned sorted by name, whatever order they arrived in.
        return new JsonNameSorter().sortByName(na);
    }

    // Background thread that fetches the location list from the server
    private static String url;

    /**
     * Runs the network request off the main thread. On failure it starts a new DataThread against
     * the next server instead of looping, and on success or final failure it sends one Message to
     * responseHandler.
     */
    private class DataThread extends Thread {

        @Override
        public void run() {
            super.run();
            // Stays true when the request failed and another server should be tried
            boolean err = true;
            Message msg;
            Bundle b = new Bundle();

            try {
                // url is a static field set just before start(), either by loadListContent or by
                // the previous thread's fallback code.
                URL u = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) u.openConnection();
                // 6000 ms applies to both connecting and each read, so a silent server fails the
                // attempt in about six seconds.
                int timeout = 1000 * 6;
                // The form body carries the app language, the platform and the genre id as the
                // "id" parameter.
                String query_string = "lan=" + PlayerState.defaultLanguage + "&os=Android&id=" + value;
                conn.setDoInput(true);
                conn.setDoOutput(true);
                // Output must be enabled before getOutputStream can be used to send the POST body.
                conn.setRequestMethod("POST");
                conn.setUseCaches(false);
                conn.setConnectTimeout(timeout);
                conn.setReadTimeout(timeout);
                conn.connect();
                DataOutputStream postData = new DataOutputStream(conn.getOutputStream());
                postData.write(query_string.getBytes());
                postData.flush();
                postData.close();

                String line = "";
                InputStream is = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuilder sb = new StringBuilder();

                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }

                // All lines are joined with no separators, which JSON parsing does not need.
                String result = sb.toString();
                // The body is stored before saving, so a write failure on the first two servers
                // still shows the downloaded data.
                b.putString("result", result);
                // Clearing err here means a failure in the cache write below no longer triggers
                // the server fallback.
                err = false;

                // Save result into file
                try {
                    // Same file name that loadListContent checks, so the next visit to this genre
                    // is served from disk.
                    String finalXml = PlayerState.defaultLanguage + "_" + value + ".json";
                    File fXml = new File(PlayerState.genreDirectory, finalXml);
                    FileOutputStream finalOutput = new FileOutputStream(fXml);
                    finalOutput.write(result.getBytes());
                    finalOutput.close();
                } catch (Exception ignored) {
                    // Only on the backup server does a failed write turn the result into "Error",
                    // even though the body was received.
                    if (url.contains("http://backup.streamdata.example")) {
                        b.putString("result", "Error");
                    }
                }
            } catch (Exception ignored) {
                // The backup server failed as well, report the error
                if (url.contains("http://backup.streamdata.example")) {
                    // The backup server is the last one tried, so its failure ends the chain and
                    // reports "Error" instead of starting another thread.
                    err = false;
                    b.putString("result", "Error");
                }
            } finally {
                // If error, try another server
                if (err) {
                    // Fallback order: primary, then the second server while retried is false, then
                    // the backup server. For example, primary fails (retried false) → second
                    // server, retried becomes true; second fails → backup.
                    url = "http://data2.streamdata.example/embedded/Genre_Country_GZ.php";
                    if (retried) url = "http://backup.streamdata.example/embedded/Genre_Country_GZ.php";
                    // A new thread is started for each attempt, and this one ends afterwards.
                    new DataThread().start();
                    retried = true;
                } else {
                    // Return to screen (Update UI)
                    msg = new Message();
                    // The bundle carries the result under "result" for FragmentHandler.
                    msg.setData(b);
                    responseHandler.sendMessage(msg);
                }
            }
        }
    }

    /**
     * Delivers DataThread's result to showData on the looper that was current when the fragment
     * was constructed. The weak reference lets a destroyed fragment be collected before the reply
     * arrives.
     */
    private static class FragmentHandler extends Handler {
        private WeakReference<RadioListFragment> newFragment;

        /**
         * Created as a field initializer, so each fragment instance has its own handler.
         */
        FragmentHandler(RadioListFragment fragment) {
            newFragment = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // If the fragment has been collected, the result is dropped.
            RadioListFragment fragment = newFragment.get();
            if (fragment != null) {
                Bundle b = msg.getData();
                if (b != null) {
                    // A missing result becomes "", which showData treats like an error and hides
                    // the list.
                    String result = b.getString("result", "");
                    fragment.showData(result);
                }
            }
        }
    }

    // Retry for download update file
    private void retryDownload() {
        // Load the downloaded radio list
        new LoadRadioTask(activity, this).execute(filePath);
    }

    /**
     * Reads the arguments into the shared static fields, makes sure the genre data exists, finds
     * the activity's title views and starts loading. The inflated view is returned while loading
     * continues.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain R.id.pb and R.id.lv, because LoadRadioTask looks them up again
        // by these ids.
        final View view = inflater.inflate(R.layout.list, container, false);
        pb = view.findViewById(R.id.pb);
        lv = view.findViewById(R.id.lv);

        // Clears the shared list so that no rows from another instance carry over.
        items = new ArrayList<>();

        Bundle data = getArguments();

        // With no arguments, the static fields keep whatever an earlier instance stored.
        if (data != null) {
            // Missing arguments default to the genre level with empty text, so value and locId can
            // be compared without null checks.
            option = data.getString("option", "genre");
            from = data.getString("from", "");
            path = data.getString("path", "");
            value = data.getString("value", "");
            locId = data.getString("id", "");
        }

        // Remember the current title
        PlayerState.genreListTitle = path;

        activity = getActivity();
        if (activity != null) {
            // Rebuild the shared data when it is missing
            if (PlayerState.genresFile == null || PlayerState.genres.length() == 0) {
                // Runs AppSetup when no genre file is set or the genre array is empty. loadGenre
                // depends on PlayerState.genres, so it must be filled before loadListContent runs.
                new AppSetup(activity);
            }

            // These views belong to the activity layout and stay null if the fragment is not
            // attached to an activity.
            llTitle = activity.findViewById(R.id.ll_title);
            ibBack = activity.findViewById(R.id.ib_back);
            tvTitle = activity.findViewById(R.id.tv_title);
        }
        // Each new view starts the DataThread fallback chain again at the second server.
        retried = false;
        // Must run after the arguments and title views are set, since every branch reads them.
        loadListContent();

        return view;
    }

    @Override
    public void onDestroy() {
        // Clears the status poll so retryDownload is not called after destruction. A DataThread
        // already running still finishes, and its reply goes through the weak handler.
        super.onDestroy();

        // Remove the delayed action from handler
        if (updateHandler != null) updateHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Moves up one level by building a new fragment for the parent level. The genre root is the
     * exception and hands off to MainActivity.navigateBack.
     */
    @Override
    public void onUpdate() {
        try {
            // Remove the delayed action from handler
            if (updateHandler != null) updateHandler.removeCallbacksAndMessages(null);
            // Arguments for the parent level. They are used only when this level is not the genre
            // root.
            Bundle data = new Bundle();
            // The switch reads the static option, so it reflects the latest onCreateView of any
            // instance.
            switch (option) {
                case "radio":
                // Any unknown option is handled as the station level.
                default:
                    // Genre "87" has no location level, so its station list goes straight back to
                    // the genre list.
                    if (value.equals("87")) {
                        data.putString("option", "genre");
                        String genre = getResources().getString(R.string.genre);
                        data.putString("path", genre);
                    } else {
                        // Otherwise the location list is rebuilt for the same genre id, titled
                        // with pre_path. When pre_path is absent the current path is used.
                        data.putString("option", "list");
                        // the genre's name, the title of the level above
                        String sub = getArguments().getString("pre_path", path);
                        // For example, at the stations of genre "5" with pre_path "Rock", the new
                        // fragment gets option "list", path "Rock" and value "5".
                        data.putString("path", sub);
                        data.putString("value", value);
                    }
                    break;

                // From the location level the parent is always the genre root, titled with the
                // genre string.
                case "list":
                    data.putString("option", "genre");
                    String genre = getResources().getString(R.string.genre);
                    data.putString("path", genre);
                    break;

                // From the root, navigation is handed to MainActivity and the sub-list flag is
                // cleared.
                case "genre":
                    if (activity != null) {
                        // Cleared here, and set when a genre is opened in loadGenre.
                        PlayerState.inGenreSubList = false;
                        ((MainActivity) activity).navigateBack();
                    }
                    break;
            }

            // Genre will call radio list fragment via item_click
            if (!option.equals("genre")) {
                // Going up pushes a new fragment onto the back stack rather than popping, so the
                // system back key can return to the level just left.
                FragmentTransaction ft = getParentFragmentManager().beginTransaction();
                String tag = "list";
                RadioListFragment lvrListFragment = new RadioListFragment();
                lvrListFragment.setArguments(data);
                // The tag is always "list", whichever level is being rebuilt.
                ft.replace(R.id.fl, lvrListFragment, tag);
                // Fade transition
                ft.setTransition(4097);
                ft.addToBackStack(null);
                ft.commit();
            }
        } catch (Exception ignored) {
        }
    }
}
