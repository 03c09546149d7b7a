/*
 * Shows the radio stations of the city saved in PlayerState.myULocalFile. onCreateView calls
 * ensureDataThenLoad, which starts UpdateUService and polls PlayerState.updatingStatus until the
 * local file exists, then calls loadRadios. loadRadios reads city_id from that file, derives the
 * country and region, and either starts LoginSyncService for the missing station file and polls
 * again, or hands the file to LoadRadiosTask. The task parses, filters and sorts the stations off
 * the main thread and installs a RadioAdapter, whose rows play a station or open an action dialog.
 * The static ids are written by loadRadios and read by the static nested task and adapter.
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
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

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

import dalrodor.player.state.PlayerState;

public class RadioListFragment5 extends Fragment {
    /**
     * Static, so the value is shared by every instance and by the static nested classes, and it
     * outlives the fragment; RadioAdapter reads it to build each row's location text.
     */
    private static String regionId;
    /**
     * Set to "0" by ensureDataThenLoad and then to the file's city_id by loadRadios;
     * LoadRadiosTask's background filter compares each record against the value current when it
     * runs.
     */
    private static String cityId;
    /**
     * Passed to playRadio and addFavorite and looked up for the location text; it stays null until
     * a city_id has been parsed.
     */
    private static String countryId;
    private Activity activity;
    private ListView listView;
    private ProgressBar progressBar;
    /**
     * Drives the polling loops; before a new loop is posted, any pending callbacks are removed and
     * the field is replaced, so at most one poller posted through this field is ever pending.
     */
    private Handler handler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.list_u, container, false);
        activity = getActivity();
        // AppSetup is only run when PlayerState.myULocalFile is still null, so a later call does
        // not replace an existing setup.
        if (activity != null && PlayerState.myULocalFile == null) {
            new AppSetup(activity);
        }
        LinearLayout optionBar = rootView.findViewById(R.id.ll_option);
        // The option bar from the shared list layout is hidden because this screen offers no
        // options.
        optionBar.setVisibility(View.GONE);
        listView = rootView.findViewById(R.id.lv);
        progressBar = rootView.findViewById(R.id.pb);
        // Loading starts straight from onCreateView, so every new view triggers a fresh file check
        // and load.
        ensureDataThenLoad();
        return rootView;
    }

    /**
     * When the database file is missing, starts the update service once and polls
     * PlayerState.updatingStatus until it leaves "Updating", then calls itself again; otherwise it
     * loads the radios. Any exception, including a null myULocalFile, just hides the progress bar.
     */
    private void ensureDataThenLoad() {
        try {
            if (!PlayerState.myULocalFile.exists()) {
                progressBar.setVisibility(View.VISIBLE);
                // A status of "Updating" means another request is in flight, so no second service
                // is started; the poller below still waits for it.
                if (!PlayerState.updatingStatus.equals("Updating")) {
                    PlayerState.updatingStatus = "Updating";
                    Intent serviceIntent = new Intent();
                    serviceIntent.setClass(activity, UpdateUService.class);
                    serviceIntent.putExtra("option", "local");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        activity.startForegroundService(serviceIntent);
                    } else {
                        activity.startService(serviceIntent);
                    }
                }

                    // The first check runs after 1000 ms and then every 500 ms; clearing the old
                    // handler keeps repeated calls from stacking several pollers.
                    if (handler != null) {
                        handler.removeCallbacksAndMessages(null);
                    }
                    handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Once the status is anything other than "Updating", polling stops and
                            // the whole check reruns, which either loads the radios or starts
                            // another update if the file is still missing.
                            if (!PlayerState.updatingStatus.equals("Updating")) {
                                if (handler != null) {
                                    handler.removeCallbacksAndMessages(null);
                                }
                                ensureDataThenLoad();
                            } else {
                                handler.postDelayed(this, 500);
                            }
                        }
                    }, 1000);
            } else {
                // Reset before each load; loadRadios overwrites it only after a valid city_id has
                // been read.
                cityId = "0";
                loadRadios();
            }
        } catch (Exception e) {
            // This also covers a null myULocalFile or a null updatingStatus, and in that case
            // nothing is loaded.
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a single-row "not set" adapter up front, which is shown when the saved city fields
     * are empty or any step throws.
     */
    private void loadRadios() {
        String syncFileName = "", syncQueryParam;
        ArrayList<HashMap<String, String>> items = new ArrayList<>();
        HashMap<String, String> item = new HashMap<>();
        item.put("name", activity.getResources().getString(R.string.not_set));
        items.add(item);
        SimpleAdapter adapter = new SimpleAdapter(activity, items, R.layout.item_msg, new String[]{"name"}, new int[]{R.id.tv_msg});
        try {
            progressBar.setVisibility(View.VISIBLE);
            // When offline nothing is loaded and no message is set, so the progress bar shown just
            // above stays visible.
            if (!NetworkUtil.isOffline(activity)) {
                FileReader reader = new FileReader(PlayerState.myULocalFile);
                BufferedReader br = new BufferedReader(reader);
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                String data = sb.toString();
                JSONObject dataObj = new JSONObject(data);
                reader.close();
                String newCityId = dataObj.getString("city_id");
                String cityName = dataObj.getString("city_name");
                if (newCityId.equals("") || cityName.equals("")) {
                    progressBar.setVisibility(View.GONE);
                    listView.setAdapter(adapter);
                } else {
                    // For city_id "230-12-345", parts gives countryId "230" and regionId "230-12",
                    // so the file is "USA_230-12.json" with query "&type=USA&id=230-12"; "75-3-9"
                    // gives "Country_75.json" and "&type=Country&id=75". An id without a dash
                    // makes parts[1] throw, and the catch shows "not set".
                    String[] parts = newCityId.split("-");
                    countryId = parts[0];
                    regionId = countryId + "-" + parts[1];
                    // country 230 is split into per-region files
                    if (countryId.equals("230")) {
                        syncFileName = "USA_" + regionId + ".json";
                        syncQueryParam = "&type=USA&id=" + regionId;
                    } else {
                        syncFileName = "Country_" + countryId + ".json";
                        syncQueryParam = "&type=Country&id=" + countryId;
                    }
                    // Set only after the id has been split successfully, so LoadRadiosTask always
                    // filters with the id that chose the file.
                    cityId = newCityId;
                    File fileObj = new File(PlayerState.radioDirectory, syncFileName);
                    // After the sync finishes, the poller reruns ensureDataThenLoad, which resets
                    // cityId and calls back here, this time finding the file.
                    if (!fileObj.exists()) {
                        progressBar.setVisibility(View.VISIBLE);
                        // If another update is already marked "Updating", neither a service nor a
                        // poller is started here, and the progress bar simply remains visible.
                        if (!PlayerState.updatingStatus.equals("Updating")) {
                            PlayerState.updatingStatus = "Updating";
                            Intent syncIntent = new Intent();
                            syncIntent.setClass(activity, LoginSyncService.class);
                            syncIntent.putExtra("sync", syncQueryParam);
                            syncIntent.putExtra("file", fileObj.toString());
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                activity.startForegroundService(syncIntent);
                            } else {
                                activity.startService(syncIntent);
                            }
                            if (handler != null) {
                                handler.removeCallbacksAndMessages(null);
                            }
                            handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (!PlayerState.updatingStatus.equals("Updating")) {
                                        if (handler != null) {
                                            handler.removeCallbacksAndMessages(null);
                                        }
                                        ensureDataThenLoad();
                                    } else {
                                        handler.postDelayed(this, 500);
                                    }
                                }
                            }, 1000);
                        }
                    } else {
                        // The task holds only weak references, so a fragment that has gone by the
                        // time loading ends receives no update.
                        LoadRadiosTask loadTask = new LoadRadiosTask(activity, RadioListFragment5.this);
                        File[] fileParams = new File[1];
                        fileParams[0] = fileObj;
                        loadTask.execute(fileParams);
                    }
                }
            }
        } catch (Exception e) {
            progressBar.setVisibility(View.GONE);
            listView.setAdapter(adapter);
        }
    }

    /**
     * Reads one station file in the background, keeps the records of the current city, sorts them
     * and fills the list; on any failure it shows an error row and deletes the file.
     */
    static class LoadRadiosTask extends AsyncTask<File, Integer, JSONArray> {
        private WeakReference<Activity> activityRef;
        private WeakReference<RadioListFragment5> fragmentRef;
        /**
         * Kept so that onPostExecute can delete the file if its contents fail to produce a list.
         */
        private File file;

        LoadRadiosTask(Activity activity, RadioListFragment5 fragment) {
            activityRef = new WeakReference<>(activity);
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected JSONArray doInBackground(File... files) {
            // Stays null when reading, parsing or filtering throws; onPostExecute then throws on
            // length(), takes its error branch and deletes the file, so the next load syncs it
            // again.
            JSONArray array = null;
            try {
                file = files[0];
                String filePath = file.toString();
                FileReader reader = new FileReader(filePath);
                BufferedReader br = new BufferedReader(reader);
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                String jsonData = sb.toString();
                reader.close();
                // The file must hold a top-level JSON array of station records.
                array = new JSONArray(jsonData);
                array = filterByCity(array);
            } catch (Exception e) {
                // ignored
            }
            return array;
        }

        /**
         * Keeps only records whose city_id equals the static cityId; a record without city_id
         * counts as "", which never equals the non-empty id set by loadRadios. The kept records
         * are then passed to RadioSorter.
         */
        private JSONArray filterByCity(JSONArray source) throws JSONException {
            List<JSONObject> filtered = new ArrayList<>();
            int size = source.length();
            for (int i = 0; i < size; i++) {
                JSONObject obj = source.getJSONObject(i);
                String objCityId = obj.optString("city_id", "");
                if (objCityId.equals(cityId)) {
                    filtered.add(source.getJSONObject(i));
                }
            }
            JSONArray filteredArray = new JSONArray(filtered);
            RadioSorter sorter = new RadioSorter();
            return sorter.sortRadios(filteredArray, false);
        }

        @Override
        protected void onPostExecute(JSONArray jsonArray) {
            super.onPostExecute(jsonArray);
            Activity activity = activityRef.get();
            // When the activity or fragment is gone it returns before the finally block, so the
            // progress bar is not touched.
            if (activity == null || activity.isFinishing()) return;
            RadioListFragment5 fragment = fragmentRef.get();
            // Returns once the fragment or its view is gone.
            if (fragment == null) return;
            View view = fragment.getView();
            if (view == null) return;
            ListView listView = view.findViewById(R.id.lv);
            ProgressBar progressBar = view.findViewById(R.id.pb);
            try {
                int arraySize = jsonArray.length();
                // An empty filtered array shows a single "no data" row instead of an empty list.
                if (arraySize == 0) {
                    ArrayList<HashMap<String, String>> items = new ArrayList<>();
                    HashMap<String, String> item = new HashMap<>();
                    item.put("name", activity.getResources().getString(R.string.no_data));
                    items.add(item);
                    SimpleAdapter msgAdapter = new SimpleAdapter(activity, items, R.layout.item_msg, new String[]{"name"}, new int[]{R.id.tv_msg});
                    listView.setAdapter(msgAdapter);
                } else {
                    ArrayList<HashMap<String, String>> items = new ArrayList<>();
                    for (int i = 0; i < arraySize; i++) {
                        JSONObject record = jsonArray.getJSONObject(i);
                        String lanCode = record.optString("lan_code");
                        String id = record.optString("rad_id");
                        String name = record.optString("rad_name");
                        String ename = record.optString("rad_ename");
                        String genre = record.optString("gen_list", "");
                        // The English name replaces the native one only for stations in another
                        // language that have one; for example lan_code "fr", default "en" and
                        // rad_ename "Radio X" shows "Radio X".
                        if (!lanCode.equals(PlayerState.defaultLanguage) && !ename.equals("")) {
                            name = ename;
                        }
                        HashMap<String, String> mapItem = new HashMap<>();
                        mapItem.put("id", id);
                        mapItem.put("name", name);
                        mapItem.put("genre", genre);
                        // The full record travels with the row as a JSON string and is what
                        // playRadio and the dialog actions receive.
                        mapItem.put("data", record.toString());
                        items.add(mapItem);
                    }
                    RadioAdapter adapter = new RadioAdapter(activity, listView, items);
                    listView.setAdapter(adapter);
                }
            } catch (Exception e) {
                ArrayList<HashMap<String, String>> items = new ArrayList<>();
                HashMap<String, String> item = new HashMap<>();
                item.put("name", activity.getResources().getString(R.string.error_msg));
                items.add(item);
                SimpleAdapter errorAdapter = new SimpleAdapter(activity, items, R.layout.item_msg, new String[]{"name"}, new int[]{R.id.tv_msg});
                listView.setAdapter(errorAdapter);
                // Deleting a file that could not be shown forces the next load to fetch it again.
                if (file.exists()) {
                    file.delete();
                }
            } finally {
                // Runs for the list, no-data and error outcomes alike, so the spinner always stops
                // once the views have been found.
                progressBar.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onPreExecute() {
            try {
                Activity activity = activityRef.get();
                if (activity == null || activity.isFinishing()) return;
                RadioListFragment5 fragment = fragmentRef.get();
                // A cleared fragment reference makes this throw, and the catch leaves the progress
                // bar unchanged.
                View view = fragment.getView();
                if (view == null) return;
                ProgressBar progressBar = view.findViewById(R.id.pb);
                progressBar.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                // ignored
            }
        }
    }

    /**
     * Rows are built straight from the item maps; location text comes from the static countryId
     * and regionId, so every row shows the same location.
     */
    private static class RadioAdapter extends BaseAdapter {
        private Activity activity;
        private ArrayList<HashMap<String, String>> items;
        private LayoutInflater inflater;
        private ListView listView;

        private RadioAdapter(Activity activity, ListView listView, ArrayList<HashMap<String, String>> items) {
            this.activity = activity;
            this.inflater = LayoutInflater.from(activity);
            this.listView = listView;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        /**
         * Nothing is resolved through getItem or getItemId; each row's listeners capture its own
         * id, name and data instead.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            ViewHolder holder;
            String id, name, genre, data;
            HashMap<String, String> item = items.get(position);
            id = item.get("id");
            if (id == null) {
                id = "";
            }
            id = id.trim();
            name = item.get("name");
            genre = item.get("genre");
            data = item.get("data");
            int count = items.size();
            // The id is trimmed first, so " 42 " gives "42.png"; a missing id gives ".png".
            String logoFile = id + ".png";
            StringBuilder builder = new StringBuilder();
            try {
                String genres = "";
                String location = "";
                // gen_list is a comma-separated list of gen_id values whose names are joined with
                // " / "; "3,7" gives "name3 / name7", while an unknown id contributes an empty
                // name, so "3,99" ends with " / ".
                if (genre != null) {
                    String[] array = genre.split(",");
                    String separator = "";
                    int j = 0;
                    for (String aGenre : array) {
                        separator = new GenreNameLookup().getGenreName(aGenre);
                        if (j > 0) {
                            separator = " / " + separator;
                        }
                        j++;
                        builder.append(separator);
                    }
                    genres = builder.toString();
                }
                if (countryId != null) {
                    location = new LocationLookup().getLocationName(countryId);
                }
                // The province comes first: with province P and country C the text is "P, C"; if
                // the country name is empty or equal to the province, only P is shown.
                if (regionId != null) {
                    String province = new ProvinceNameLookup().getProvinceName(regionId);
                    if (!province.equals("")) {
                        if (location.equals("") || province.equals(location)) {
                            location = province;
                        } else {
                            location = province + ", " + location;
                        }
                    }
                }
                // New rows get their views cached in a holder and their text sizes set once;
                // recycled rows reuse both.
                if (convertView == null) {
                    row = inflater.inflate(R.layout.item_radio, parent, false);
                    holder = new ViewHolder();
                    holder.logoView = row.findViewById(R.id.img_logo);
                    holder.topView = row.findViewById(R.id.iv_top);
                    holder.titleText = row.findViewById(R.id.mt_radio);
                    holder.locationView = row.findViewById(R.id.tv_loc);
                    holder.genreView = row.findViewById(R.id.tv_gen);
                    holder.moreView = row.findViewById(R.id.iv_more);
                    // Text sizes are chosen from the string value of PlayerState.fontScale.
                    // Unlisted values keep the layout's sizes.
                    switch (PlayerState.fontScale) {
                        case "1.15":
                            holder.titleText.setTextSize(14);
                            holder.locationView.setTextSize(12);
                            holder.genreView.setTextSize(12);
                            break;
                        case "1.2":
                            holder.titleText.setTextSize(15);
                            holder.locationView.setTextSize(12);
                            holder.genreView.setTextSize(12);
                            break;
                        case "1.19":
                            holder.locationView.setTextSize(12);
                            holder.genreView.setTextSize(12);
                            break;
                        case "1.3":
                            holder.titleText.setTextSize(13);
                            holder.locationView.setTextSize(11);
                            holder.genreView.setTextSize(11);
                            break;
                        case "1.35":
                            holder.titleText.setTextSize(12);
                            holder.locationView.setTextSize(11);
                            holder.genreView.setTextSize(11);
                            break;
                        case "1.40":
                        case "1.42":
                            holder.titleText.setTextSize(12);
                            holder.locationView.setTextSize(10);
                            holder.genreView.setTextSize(10);
                            break;
                        case "1.5":
                            holder.titleText.setTextSize(11);
                            holder.locationView.setTextSize(10);
                            holder.genreView.setTextSize(10);
                            break;
                    }
                    // The top marker appears on the first five rows only when the list has more
                    // than ten stations; with 12 stations positions 0 to 4 show it, with 8 none
                    // do.
                    if (count > 10 && position < 5) {
                        holder.topView.setVisibility(View.VISIBLE);
                    }
                    row.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                    holder.topView = convertView.findViewById(R.id.iv_top);
                    // A recycled row may still show the marker from its previous position, so it
                    // is hidden before the position is checked again.
                    holder.topView.setVisibility(View.GONE);
                    if (count > 10 && position < 5) {
                        holder.topView.setVisibility(View.VISIBLE);
                    }
                }
                holder.titleText.setText(name);
                // Both lines are hidden first so recycled rows drop stale text; the tv_loc view
                // carries the genre names and the tv_gen view carries the location.
                holder.locationView.setVisibility(View.GONE);
                holder.genreView.setVisibility(View.GONE);
                if (!genres.equals("")) {
                    holder.locationView.setText(genres);
                    holder.locationView.setVisibility(View.VISIBLE);
                }
                if (!location.equals("")) {
                    holder.genreView.setText(location);
                    holder.genreView.setVisibility(View.VISIBLE);
                }
                // The async callback finds the logo view by this id tag, so a bitmap arriving
                // after the row was recycled for another station is not drawn on it.
                holder.logoView.setTag(id);
                holder.moreView.setVisibility(View.VISIBLE);
                String finalId = id;
                String finalName = name;
                String finalData = data;
                holder.moreView.setOnClickListener(v -> showActionDialog(finalId, finalName, finalData));
                String finalData2 = data;
                // A tap plays the station at once, while a long press and the more button both
                // open the action dialog.
                row.setOnClickListener(v -> ((MainActivity) activity).playRadio("U", countryId, finalData2));
                String finalData1 = data;
                String finalName1 = name;
                String finalId1 = id;
                row.setOnLongClickListener(v -> {
                    showActionDialog(finalId1, finalName1, finalData1);
                    return true;
                });
                ImageLoader loader = new ImageLoader();
                String finalId2 = id;
                Bitmap bmp = loader.loadBitmap(logoFile, (loadedBitmap, url) -> {
                    ImageView view = listView.findViewWithTag(finalId2);
                    if (view != null && loadedBitmap != null) {
                        view.setImageBitmap(loadedBitmap);
                    }
                }, PlayerState.logoWidth, PlayerState.logoHeight);
                // When no bitmap is returned right away, the shared placeholder is shown until the
                // callback supplies one.
                if (bmp != null) {
                    holder.logoView.setImageBitmap(bmp);
                } else {
                    holder.logoView.setImageBitmap(PlayerState.logoPlaceholderBitmap);
                }
            } catch (Exception e) {
                // ignored
            }
            return row;
        }

        /**
         * Offers play, add favorite and add-to-user actions; the order they are added in must
         * match the positions in the click switch below.
         */
        private void showActionDialog(String id, String name, String data) {
            Dialog dialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
            dialog.requestWindowFeature(1);
            View dialogView = View.inflate(activity, R.layout.actions, null);
            ImageView closeBtn = dialogView.findViewById(R.id.iv_cancel);
            TextView titleTv = dialogView.findViewById(R.id.tv_action);
            ListView actionList = dialogView.findViewById(R.id.lv_actions);
            titleTv.setText(name);
            closeBtn.setOnClickListener(v -> dialog.dismiss());
            ArrayList<HashMap<String, String>> actionItems = new ArrayList<>();
            HashMap<String, String> play = new HashMap<>();
            play.put("name", activity.getResources().getString(R.string.play));
            actionItems.add(play);
            HashMap<String, String> addFav = new HashMap<>();
            addFav.put("name", activity.getResources().getString(R.string.add_fav));
            actionItems.add(addFav);
            HashMap<String, String> addU = new HashMap<>();
            addU.put("name", activity.getResources().getString(R.string.u_add));
            actionItems.add(addU);
            SimpleAdapter actionAdapter = new SimpleAdapter(activity, actionItems, R.layout.action_item, new String[]{"name"}, new int[]{R.id.tv_action});
            actionList.setAdapter(actionAdapter);
            actionList.setOnItemClickListener((parent, view, pos, positionId) -> {
                try {
                    // When offline no action runs, but the finally still closes the dialog.
                    if (!NetworkUtil.isOffline(activity)) {
                        switch (pos) {
                            case 0:
                                ((MainActivity) activity).playRadio("U", countryId, data);
                                break;
                            case 1:
                                String countryData = countryId;
                                ((MainActivity) activity).addFavorite(id, countryData, data);
                                break;
                            case 2:
                                // Requires both saved login values to be non-empty, otherwise the
                                // login screen is shown instead; id "42" sends the query
                                // "&op=1&id=42&fid=0".
                                if (!PlayerState.loginId.equals("") && !PlayerState.loginPassword.equals("")) {
                                    String query = "&op=1&id=" + id + "&fid=0";
                                    ((MainActivity) activity).sendUserRequest("fav", query);
                                } else {
                                    ((MainActivity) activity).showLogin();
                                }
                                break;
                        }
                    }
                } catch (Exception e) {
                    // ignored
                } finally {
                    dialog.dismiss();
                }
            });
            dialog.setContentView(dialogView);
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
            }
            dialog.show();
        }

        /**
         * Caches a row's child views so recycled rows skip findViewById, except for topView, which
         * is looked up again on every reuse.
         */
        private static class ViewHolder {
            ImageView logoView;
            ImageView topView;
            MarqueeText titleText;
            TextView locationView;
            TextView genreView;
            ImageView moreView;
        }
    }
}
