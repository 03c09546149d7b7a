/*
 * Shows the user's own radio stations and their folders, both read from local JSON files, and
 * sends edits and deletes to a server. loadStations reads the folder file on a worker thread,
 * keeps the type "M" entries sorted by "sort", and posts to refreshHandler so that refreshList
 * draws the folder list on the main thread. FolderLoadTask reads the manual file, keeps the
 * stations whose folder_id equals the static folderId, and fills the list through StationAdapter.
 * The static folderId and folderName, together with PlayerState.manualViewMode, decide which of
 * the two views is shown. submitToServer posts a change on a worker thread, and its one-line
 * answer returns through resultHandler to handleResult, which shows a message and reloads a view
 * or starts UpdateUService and polls until the local files return.
 */
package dalrodor.player;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import dalrodor.player.state.PlayerState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MainActivity can call onUpdate through Callback to rebuild the folder list. Every view field
 * here is set in onCreateView, so the other methods assume that method has already run.
 */
public class StationListFragment extends Fragment implements Callback {

    /**
     * Holds the folder whose stations are shown, and "0" means the stations that sit in no folder.
     * The field is static, so it outlives one fragment instance: onCreateView reopens this folder
     * when the view is rebuilt. The static FolderLoadTask also reads it directly to filter the
     * rows.
     */
    private static String folderId = "0";
    /**
     * Appears in the title as "Folder > name". When it is empty, onCreateView leaves the title as
     * it is.
     */
    private static String folderName = "";
    private ImageButton backButton;
    /**
     * Rows of the folder list, indexed by list position. The click, long-click and more-icon
     * handlers in refreshList look up ids and names through that index. The whole list is replaced
     * each time refreshList runs.
     */
    private static ArrayList<HashMap<String,String>> stationItems;
    private TextView titleView, radioTabView, folderTabView;
    private ProgressBar progressBar;
    private InputMethodManager inputMethodManager;
    /**
     * StationAdapter.getView overwrites these two static fields for every row it draws, so they
     * hold the values of the last row drawn and not of the row the user touched.
     */
    private static String selectedGenre;
    private static String selectedLocation;
    /**
     * Set by the folder-name focus listener and again by saveManualStation. When the new-folder
     * checkbox is ticked, saveManualStation sends its request only while this flag is true.
     */
    private boolean newFolder;
    private ListView listView;
    /**
     * Holds the folder entries of type "M", sorted by "sort", that loadStations read. refreshList
     * and the edit dialog read it on the main thread. It stays null until the first loadStations
     * call, and handleResult tests for that null.
     */
    private JSONArray stationsJson;
    /**
     * Kept so that opening a new station action dialog dismisses the one still on screen.
     */
    private Dialog actionDialog;
    /**
     * Refers to this fragment so that the lambdas can pass it to FolderLoadTask.
     */
    private StationListFragment fragment;
    private Activity activity;
    /**
     * Drives the 500 ms poll that waits for UpdateUService. Its pending callbacks are cleared
     * before it is replaced, so only one poll loop runs at a time.
     */
    private Handler delayHandler;
    /**
     * Created with the fragment on the main thread. The worker in loadStations posts an empty
     * message here so that refreshList touches views only on the main thread.
     */
    private Handler refreshHandler = new RefreshHandler(this);
    /**
     * Holds the fragment through a WeakReference, so a pending message does not keep a destroyed
     * fragment alive. If the fragment has been collected, the message is dropped.
     */
    private static class RefreshHandler extends Handler {
        private WeakReference<StationListFragment> fragmentRef;

        RefreshHandler(StationListFragment listFragment) {
            fragmentRef = new WeakReference<StationListFragment>(listFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A null result means the fragment has been collected, and nothing is done.
            StationListFragment listFragment = fragmentRef.get();
            if (listFragment == null) {
                return;
            } else {
                listFragment.refreshList();
            }
        }
    }
    /**
     * Receives the Bundle that submitToServer builds on its worker thread and hands its "result"
     * string to handleResult on the main thread.
     */
    private final Handler resultHandler = new ResultHandler(this);
    private static class ResultHandler extends Handler {
        private final WeakReference<StationListFragment> fragmentRef;

        ResultHandler(StationListFragment listFragment) {
            fragmentRef = new WeakReference<StationListFragment>(listFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            StationListFragment listFragment = fragmentRef.get();
            if (listFragment == null) {
                return;
            } else {
                // If reading the Bundle throws, the exception text becomes the result.
                // handleResult treats any text it does not know through its default case and shows
                // the submit-error toast.
                String result = "";

                try {
                    Bundle data = msg.getData();
                    // The "" default makes a message without a result behave like the startup
                    // call, handleResult(""), which only reloads.
                    result = data.getString("result", "");
                } catch (Exception e) {
                    result = e.toString();
                } finally {
                    // Runs from finally, so handleResult is called even when reading the Bundle
                    // failed.
                    listFragment.handleResult(result);
                }
            }
        }
    }

    /**
     * Sets up the tabs and the shared title and back button, then calls handleResult("") to show
     * data at once. When a folder is still selected from earlier, it also starts a station load
     * for that folder.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.list_u, container, false);

        try {
            activity = getActivity();
            fragment = this;

            if (activity != null) {
                // AppSetup is constructed when either file reference in PlayerState is still null,
                // before any code here reads those files.
                if (PlayerState.myUFolderFile == null || PlayerState.myUManualFile == null) {
                    new AppSetup(activity);
                }

                inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                // The back button and the title live in the activity's layout and not in this
                // fragment's view, so they are found through the activity.
                backButton = activity.findViewById(R.id.ib_back);
                titleView = activity.findViewById(R.id.tv_title);

                // A nonzero static folderId left from an earlier visit restores that folder's
                // title and station list in place of the top level.
                if (!folderId.equals("0")) {
                    if (!folderName.equals("")) {
                        String title = activity.getResources().getString(R.string.folder) + " > " + folderName;
                        titleView.setText(title);
                    }
                    new FolderLoadTask(activity, fragment).execute(PlayerState.myUManualFile);
                }
            }

            // Shows the row that holds the station and folder tabs.
            LinearLayout llOption = view.findViewById(R.id.ll_option);
            llOption.setVisibility(View.VISIBLE);
            radioTabView = view.findViewById(R.id.tv_radio);
            folderTabView = view.findViewById(R.id.tv_folder);
            listView = view.findViewById(R.id.lv);
            progressBar = view.findViewById(R.id.pb);

            // manualViewMode 0 means the station tab is active, which is disabled to show it is
            // current. Any other value means the folder tab is active.
            if (PlayerState.manualViewMode == 0) {
                radioTabView.setEnabled(false);
                folderTabView.setEnabled(true);
            } else {
                radioTabView.setEnabled(true);
                folderTabView.setEnabled(false);
            }

            // The station tab returns to the top level. It resets folderId to "0" and loads the
            // stations with folder_id "0", which are the stations not placed in any folder.
            radioTabView.setOnClickListener(v -> {
                PlayerState.manualViewMode = 0;
                radioTabView.setEnabled(false);
                folderTabView.setEnabled(true);
                titleView.setText(R.string.station);
                folderId = "0";
                folderName = "";
                new FolderLoadTask(activity, fragment).execute(PlayerState.myUManualFile);
            });

            // The folder tab sets manualViewMode to 1 before loading, so a later handleResult also
            // comes back to the folder list.
            folderTabView.setOnClickListener(v -> {
                PlayerState.manualViewMode = 1;
                loadStations("");
            });
        } catch (Exception e) {}
        // This call comes after the try block, so it runs even if setup threw. With an empty
        // result it skips the message switch and goes straight to reloading, or to the update
        // service when a local file is missing.
        handleResult("");

        return view;
    }

    /**
     * Reloads the folder list. Passing "" asks loadStations to redraw after reading.
     */
    @Override
    public void onUpdate() {
        loadStations("");
    }

    /**
     * An empty option reads the folder file and then redraws the list. Any other value, such as
     * "get" from handleResult, only rebuilds PlayerState.manualFolderIds and manualFolderNames for
     * the folder spinner, with no redraw.
     */
    private void loadStations(final String option) {
        // Leaving a folder's station view clears this flag, and the folder-row click sets it
        // again.
        PlayerState.inManualFolder = false;

        if (backButton != null) {
            backButton.setVisibility(View.INVISIBLE);
        }

        radioTabView.setEnabled(true);
        folderTabView.setEnabled(false);
        // Tab index 3 is the only case in which the title is reset here, and only for a full
        // reload.
        if (PlayerState.myUTabIndex == 3 && option.equals("")) {
            titleView.setText(R.string.folder);
        }
        // Reset on the main thread before the worker starts. If the file read then fails,
        // refreshList finds an empty array and shows the "not set" row.
        stationsJson = new JSONArray();

        // Runs on a plain thread. It writes stationsJson and the PlayerState arrays and then posts
        // to refreshHandler.
        Runnable task = () -> {
            try {
                // Lines are joined without separators, which JSON parsing does not need.
                BufferedReader reader = new BufferedReader(new FileReader(PlayerState.myUFolderFile.toString()));
                StringBuilder stringBuilder = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                String response = stringBuilder.toString();
                // Slot 0 of the folder id/name arrays stands for "no folder"
                if (response.equals("")) {
                    PlayerState.manualFolderIds = new String[1];
                    PlayerState.manualFolderNames = new String[1];
                    PlayerState.manualFolderIds[0] = "0";
                    PlayerState.manualFolderNames[0] = "";
                    // Even this early return runs the finally block, so an empty file still posts
                    // the refresh message and refreshList shows the "not set" row.
                    return;
                }

                JSONArray responseJson = new JSONArray(response);
                List<JSONObject> jsonUList = new ArrayList<>();

                // Keeps only the entries whose "type" is "M", and drops all others.
                for (int n = responseJson.length(), i = 0; i < n; i++) {
                    String type = responseJson.getJSONObject(i).optString("type", "");
                    if (type.equals("M")) {
                        jsonUList.add(responseJson.getJSONObject(i));
                    }
                }
                // Sorts by "sort" in ascending order, and a missing "sort" counts as 0. For
                // example, entries with sort 3, 1 and 2 come out as 1, 2, 3.
                Collections.sort(jsonUList, (m1, m2) -> (m1.optInt("sort") - m2.optInt("sort")));
                stationsJson = new JSONArray(jsonUList);
                final int contentLength = jsonUList.size();

                // Both arrays get one slot more than there are folders, to hold the "no folder"
                // entry. Two folders give arrays of length 3, such as ids ["0", id1, id2] with
                // names ["", name1, name2].
                if (contentLength > 0) {
                    PlayerState.manualFolderIds = new String[contentLength + 1];
                    PlayerState.manualFolderNames = new String[contentLength + 1];
                } else {
                    PlayerState.manualFolderIds = new String[1];
                    PlayerState.manualFolderNames = new String[1];
                }
                PlayerState.manualFolderIds[0] = "0";
                PlayerState.manualFolderNames[0] = "";

                int pos = 0;
                // pos runs in step with i, so folder i is written to slot i + 1 and slot 0 is
                // never overwritten.
                for (int m = stationsJson.length(), i = 0; i < m; i++, pos++) {
                    JSONObject jsonObject = stationsJson.getJSONObject(i);

                    String id = jsonObject.optString("id");
                    String name = jsonObject.optString("name");

                    PlayerState.manualFolderIds[pos + 1] = id;
                    PlayerState.manualFolderNames[pos + 1] = name;
                }

            } catch (Exception e) {
            } finally {
                // The finally block posts the redraw only for a full reload. Read or parse errors
                // are swallowed above and still reach this point.
                if (option.equals("")) {
                    Message msg = new Message();
                    refreshHandler.sendMessage(msg);
                }
            }
        };
        Thread thread = new Thread(task);
        thread.start();
    }

    /**
     * Runs on the main thread through RefreshHandler and rebuilds stationItems from stationsJson.
     * An empty array produces a single message row that uses the item_msg layout and has no click
     * handlers.
     */
    private void refreshList() {
        try {
            stationItems = new ArrayList<HashMap<String, String>>();

            if (stationsJson.length() == 0) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("name", activity.getResources().getString(R.string.not_set));
                stationItems.add(map);
                SimpleAdapter adapter = new SimpleAdapter(
                        activity, stationItems, R.layout.item_msg,
                        new String[] { "name" },
                        new int[] { R.id.tv_msg });
                listView.setAdapter(adapter);
            } else {
                int nullCount = 0;

                for (int n = stationsJson.length(), i = 0; i < n; i++) {
                    JSONObject jsonObject = stationsJson.getJSONObject(i);

                    String id = jsonObject.optString("id");
                    String name = jsonObject.optString("name");
                    String sort = jsonObject.optString("sort");

                    // Each row keeps the folder's id, name and sort, plus its own index as "pos".
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("id", id);
                    map.put("name", name);
                    map.put("sort", sort);
                    // The index is stored as text so that SimpleAdapter can bind it to the more
                    // icon. The view binder then turns it back into a row index.
                    map.put("pos", String.valueOf(i));
                    stationItems.add(map);
                    nullCount++;

                    // Maps "name" to the row's text view and "pos" to the more icon. Without the
                    // view binder, SimpleAdapter would try to treat the "pos" text as an image.
                    SimpleAdapter adapter = new SimpleAdapter(
                            activity, stationItems, R.layout.item_more,
                            new String[] { "name", "pos" },
                            new int[] { R.id.tv_item, R.id.iv_more });

                    // Returning false lets SimpleAdapter bind text views in its usual way. Only
                    // the ImageView with a String value is handled here. For example, the third
                    // row carries pos "2", so its icon opens the actions for stationItems.get(2).
                    adapter.setViewBinder((v, o, text) -> {
                        if (!(v instanceof ImageView) || !(o instanceof String)) {
                            return false;
                        }

                        ImageView iv = (ImageView) v;
                        iv.setVisibility(View.VISIBLE);
                        int i1 = Integer.parseInt(text);
                        iv.setImageResource(R.drawable.btn_more_vert);
                        // The listener captures the row index from the view binder, so a recycled
                        // icon is rebound with the index of its new row each time it is drawn.
                        iv.setOnClickListener(v1 -> {
                            try {
                                if (!text.equals("")) {
                                    showFolderActions(stationItems.get(i1).get("id"), stationItems.get(i1).get("name"));
                                } else {
                                    Toast toast = Toast.makeText(activity, activity.getResources().getString(R.string.error), Toast.LENGTH_SHORT);
                                    toast.show();
                                }
                            } catch (Exception e) {
                            }
                        });

                        return true;
                    });
                    listView.setAdapter(adapter);

                    // Tapping a folder opens it. The click stores the folder's id and name in the
                    // static fields and sets the title, then FolderLoadTask shows the stations
                    // whose folder_id equals that id.
                    listView.setOnItemClickListener((parent, view, position, id1) -> {
                        try {
                            String fid = stationItems.get(position).get("id");
                            String fName = stationItems.get(position).get("name");
                            folderId = fid;
                            folderName = fName;
                            String title = activity.getResources().getString(R.string.folder) + " > " + fName;
                            titleView.setText(title);
                            // inManualFolder and manualFolderTitle are set before loading the folder's stations.
                            // loadStations clears inManualFolder again when returning to the list.
                            PlayerState.inManualFolder = true;
                            PlayerState.manualFolderTitle = title;
                            new FolderLoadTask(activity, fragment).execute(PlayerState.myUManualFile);
                        } catch (Exception e) {}
                    });

                    // A long press opens the same edit and delete dialog as the more icon.
                    listView.setOnItemLongClickListener((parent, view, position, id12) -> {
                        showFolderActions(stationItems.get(position).get("id"), stationItems.get(position).get("name"));
                        return true;
                    });

                    if (nullCount == 0) {
                        HashMap<String, String> hmap = new HashMap<>();
                        hmap.put("name", activity.getResources().getString(R.string.no_data));
                        stationItems.add(hmap);
                        adapter = new SimpleAdapter(
                                activity, stationItems, R.layout.item_msg,
                                new String[]{"name"},
                                new int[]{R.id.tv_msg});
                    }

                    listView.setAdapter(adapter);
                }
            }

        } catch (final Exception e) {
        } finally {
            // Runs from finally, so the progress bar is hidden even when building the list throws.
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Offers Edit and Delete for one folder, and the list position picks the action. Edit is
     * handed to MainActivity.editFolder with type "M". Delete asks for confirmation first and then
     * posts op=3 for this folder id.
     */
    private void showFolderActions(final String id, String title) {
        final Dialog dialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View dialogView = View.inflate (activity, R.layout.actions, null);
        ImageView closeView = dialogView.findViewById(R.id.iv_cancel);
        TextView titleView = dialogView.findViewById(R.id.tv_action);
        final ListView listView = dialogView.findViewById(R.id.lv_actions);
        titleView.setText(title);

        closeView.setOnClickListener(v -> {
            dialog.dismiss();
        });

        List<HashMap<String, String>> actions = new ArrayList<>();
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("name", activity.getResources().getString(R.string.edit));
        actions.add(map);

        map = new HashMap<String, String>();
        map.put("name", activity.getResources().getString(R.string.delete));
        actions.add(map);

        SimpleAdapter adapter = new SimpleAdapter(
                activity, actions, R.layout.action_item,
                new String[] { "name" },
                new int[] { R.id.tv_action });

        listView.setAdapter(adapter);
        // While offline, nothing happens apart from closing the dialog in finally.
        listView.setOnItemClickListener((parent, view, position, id1) -> {
            try {
                if (NetworkUtil.isOffline(activity)) {

                } else {
                    switch(position) {
                        case 0 :
                            ((MainActivity) activity).editFolder("M", id, title);
                            break;
                        case 1 :
                            // The confirmation is a separate Dialog, so it stays on screen after
                            // finally closes the action dialog.
                            View alert = View.inflate (getActivity(), R.layout.alert, null);
                            ImageView ivCancel = alert.findViewById(R.id.iv_cancel);
                            TextView tvTitle = alert.findViewById(R.id.tv_title);
                            TextView tvMsg = alert.findViewById(R.id.tv_msg);
                            TextView tvCancel = alert.findViewById(R.id.tv_cancel);
                            TextView tvSubmit = alert.findViewById(R.id.tv_submit);
                            tvTitle.setText(title);
                            tvMsg.setText(R.string.folder_delete_msg);

                            final Dialog dialogDelete = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
                            dialogDelete.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialogDelete.setContentView(alert);
                            if (dialogDelete.getWindow() != null) {
                                dialogDelete.getWindow().setBackgroundDrawableResource(R.color.transparent);
                            }

                            ivCancel.setOnClickListener(v -> { dialogDelete.dismiss(); });
                            tvCancel.setOnClickListener(v -> { dialogDelete.dismiss(); });
                            tvSubmit.setText(R.string.ok);
                            tvSubmit.setOnClickListener(v -> {
                                progressBar.setVisibility(View.VISIBLE);
                                // The "folder" option makes submitToServer set manualViewMode to
                                // 1, so handleResult comes back to the folder list. The empty
                                // third argument is not read for this option.
                                submitToServer("folder", "&op=3" + "&id=" + id + "&type=M", "");
                                dialogDelete.dismiss();
                            });
                            dialogDelete.show();
                            break;
                        default :
                    }
                }
            } catch (Exception e) {
            } finally {
                // The action dialog closes after every choice, including the offline case and a
                // choice that throws.
                dialog.dismiss();
            }
        });

        // The content view and the transparent background are set before show, so the dialog first
        // appears with this layout.
        dialog.setContentView(dialogView);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
        }

        dialog.show();
    }

    /**
     * Reads the manual file off the main thread and fills the station list on the main thread. It
     * holds the activity and the fragment through WeakReferences, so a load that finishes after
     * the screen is gone does nothing.
     */
    static class FolderLoadTask extends AsyncTask<File, Integer, JSONArray> {
        private WeakReference<StationListFragment> fragmentRef;
        private WeakReference<Activity> activityRef;

        FolderLoadTask(Activity mActivity, StationListFragment mFragment){
            activityRef = new WeakReference<Activity>(mActivity);
            fragmentRef  = new WeakReference<StationListFragment>(mFragment);
        }

        /**
         * Keeps the entries whose "folder_id" equals the static folderId and sorts them by "sort"
         * in ascending order. With folderId "0", only the stations stored under folder "0" remain.
         * An entry without "folder_id" reads as "", so it is left out whenever folderId is not "".
         */
        private JSONArray filterByFolder(JSONArray responseJson) throws JSONException {
            List<JSONObject> jsonFList = new ArrayList<>();
            for (int n = responseJson.length(), i = 0; i < n; i++) {
                String folder = responseJson.getJSONObject(i).optString("folder_id", "");
                if (folder.equals(folderId)) {
                    jsonFList.add(responseJson.getJSONObject(i));
                }
            }
            Collections.sort(jsonFList, (f1, f2) -> (f1.optInt("sort") - f2.optInt("sort")));
            return new JSONArray(jsonFList);
        }

        /**
         * Returns an empty array when the file is empty. Errors are swallowed, and whatever array
         * is held at that moment is returned.
         */
        @Override
        protected JSONArray doInBackground(File... params) {
            JSONArray data = new JSONArray();

            try {
                // Only the first File passed to execute is read.
                String path = params[0].toString();
                FileReader fileReader = new FileReader(path);
                BufferedReader reader = new BufferedReader(fileReader);
                StringBuilder stringBuilder = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                String response = stringBuilder.toString();
                fileReader.close();

                if (!response.equals("")) {
                    data = new JSONArray(response);
                    data = filterByFolder(data);
                }

            } catch (Exception e) {
            }
            return data;
        }

        /**
         * Does nothing when the activity is gone or finishing, or the fragment has been collected.
         * When the fragment's view has been destroyed, only the back button is rewired.
         */
        @Override
        protected void onPostExecute(JSONArray data) {
            super.onPostExecute(data);
            Activity mActivity = activityRef.get();

            if (mActivity == null || mActivity.isFinishing()) {
                return;
            } else {
                final StationListFragment mFragment = fragmentRef.get();
                if (mFragment == null) {
                    return;
                }
                View mView = mFragment.getView();

                try {
                    final ImageButton backButton = mActivity.findViewById(R.id.ib_back);
                    // The back button is rewired on every load so that it always returns to the
                    // folder list through loadStations("").
                    backButton.setOnClickListener(v -> { mFragment.loadStations("");});
                    final String listFormat = mActivity.getResources().getString(R.string.total);

                    if (mView != null) {
                        final ListView listView = mView.findViewById(R.id.lv);
                        ProgressBar progressBar = mView.findViewById(R.id.pb);

                        // The back button is shown only inside a folder. At the top level, where
                        // folderId is "0", there is nothing to go back to.
                        if (!folderId.equals("0")) {
                            backButton.setVisibility(View.VISIBLE);
                        } else {
                            backButton.setVisibility(View.INVISIBLE);
                        }
                        ArrayList<HashMap<String, String>> recentItems = new ArrayList<HashMap<String, String>>();

                        for (int n = data.length(), i = 0; i < n; i++) {
                            JSONObject jsonObject = data.getJSONObject(i);
                            String id = jsonObject.optString("id");
                            String name = jsonObject.optString("name");
                            // A "gen_list" value is preferred, and when it is empty the row falls
                            // back to the single "gen_id". Either way "genre" holds a
                            // comma-separated list of ids.
                            String genres = jsonObject.optString("gen_list", "");
                            String genre = jsonObject.optString("gen_id", "0");
                            String location = jsonObject.optString("loc_id", "0");
                            String url = jsonObject.optString("url");
                            String albumId = jsonObject.optString("folder_id", "");
                            String memo = jsonObject.optString("memo", "");
                            // The whole JSON object is kept as text. playRadio receives it, and
                            // showStationActions uses it to find the row again.
                            String decode = jsonObject.toString();

                            if (genres.equals("")) {
                                genres = genre;
                            }

                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put("id", id);
                            map.put("name", name);
                            map.put("genre", genres);
                            map.put("loc_id", location);
                            map.put("url", url);
                            map.put("folder", albumId);
                            map.put("memo", memo);
                            map.put("data", decode);
                            recentItems.add(map);
                        }

                        // An empty result shows a single "no data" message row in place of
                        // StationAdapter.
                        if (data.length() == 0) {
                            List<HashMap<String, String>> list = new ArrayList<>();
                            HashMap<String, String> hmap = new HashMap<>();
                            hmap.put("name", mActivity.getResources().getString(R.string.no_data));
                            list.add(hmap);
                            SimpleAdapter adapter = new SimpleAdapter(
                                    mActivity, list, R.layout.item_msg,
                                    new String[]{"name"},
                                    new int[]{R.id.tv_msg});
                            listView.setAdapter(adapter);

                        } else {
                            StationAdapter adapter = new StationAdapter(mActivity, mFragment, recentItems);
                            listView.setAdapter(adapter);
                        }
                        progressBar.setVisibility(View.GONE);
                    }

                } catch (Exception e) {
                }
            }
        }

        /**
         * Shows the progress bar before the read starts. If the fragment has already been
         * collected, the resulting NullPointerException is caught and nothing is shown.
         */
        @Override
        protected void onPreExecute() {
            try {
                StationListFragment mFragment = fragmentRef.get();
                View mView = mFragment.getView();

                if (mView != null) {
                    ProgressBar progressBar = mView.findViewById(R.id.pb);
                    progressBar.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
            }
        }

        /**
         * Draws one station row per map in items. getItem returns null and getItemId returns 0, so
         * every handler reads its row straight from items by position.
         */
        static class StationAdapter extends BaseAdapter {
            private Activity activity;
            private StationListFragment fragment;
            private LayoutInflater inflater;
            private ArrayList<HashMap<String, String>> items;

            /**
             * Keeps the list it is given and does not copy it. LayoutInflater.from gives the
             * inflater used for new rows.
             */
            private StationAdapter(Activity ctx, StationListFragment fragment, ArrayList<HashMap<String, String>> items) {
                this.activity = ctx;
                this.fragment = fragment;
                this.inflater = LayoutInflater.from(ctx);
                this.items = items;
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

            /**
             * Cached on each inflated row through setTag, so a recycled row skips the findViewById
             * calls.
             */
            private static class ViewHolder {
                MarqueeText titleText;
                ImageView moreIcon;
                TextView locText;
                TextView genreText;
            }

            /**
             * Finds the row by comparing its full JSON text and passes that row's genre and
             * location to showActionDialog. If no row matches, both stay "0". If several rows
             * carry identical text, the last match wins.
             */
            public void showStationActions(String id, String name, String folder, String memo, String data, String url, View view) {
                // the row's own genre and location, not those of the last row drawn
                String genre = "0", location = "0";
                for (HashMap<String, String> item : items) {
                    if (data.equals(item.get("data"))) {
                        genre = item.get("genre");
                        location = item.get("loc_id");
                    }
                }
                fragment.showActionDialog(id, name, folder, memo, data, url, genre, location);
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                try {
                    // position indexes items directly, since getCount returns items.size().
                    HashMap<String, String> item = items.get(position);
                    String id = item.get("id");
                    // A missing id becomes "", and surrounding spaces are trimmed before the id is
                    // passed to the actions.
                    String stationId = id == null ? "" : id.trim();
                    String station = item.get("name");
                    String genres = item.get("genre");
                    String location = item.get("loc_id");
                    String url = item.get("url");
                    String folder = item.get("folder");
                    String memo = item.get("memo");
                    String data = item.get("data");
                    String genre = "";
                    String loc = "";

                    StringBuilder sb = new StringBuilder();
                    selectedGenre = "0";
                    if (genres != null) {
                        // Each comma-separated genre id is turned into a name and joined with " /
                        // ". For example, "3,7" becomes the name of 3, then " / ", then the name
                        // of 7.
                        String[] aryGenre = genres.split(",");
                        int pos = 0;

                        for (String gen : aryGenre) {
                            String section = new GenreNameLookup().getGenreName(gen);

                            if (pos > 0) {
                                section = " / " + section;
                            }
                            pos++;
                            sb.append(section);
                        }
                        genre = sb.toString();
                        selectedGenre = genres;
                    }

                    // Reset to "0" for every row. A row without "loc_id" keeps "0", and loc stays
                    // "", which hides the location text.
                    selectedLocation = "0";
                    if (location != null) {
                        loc = new LocationLookup().getLocationName(location);
                        selectedLocation = location;
                    }

                    ViewHolder holder;

                    // A recycled row reuses its holder. The text sizes below are set only when a
                    // row is inflated, so a recycled row keeps the sizes it was created with.
                    if (convertView != null) {
                        holder = (ViewHolder) convertView.getTag();

                    } else {
                        convertView = inflater.inflate(R.layout.item_manual, parent, false);
                        holder = new ViewHolder();
                        holder.titleText = convertView.findViewById(R.id.mt_manual);
                        holder.locText = convertView.findViewById(R.id.tv_loc);
                        holder.genreText = convertView.findViewById(R.id.tv_gen);
                        holder.moreIcon = convertView.findViewById(R.id.iv_more);

                        // PlayerState.fontScale is matched as an exact string. Any other value
                        // keeps the sizes from the layout, and "1.19" changes only the location
                        // and genre sizes.
                        switch(PlayerState.fontScale) {
                            case "1.5" :
                                holder.titleText.setTextSize(11);
                                holder.locText.setTextSize(10);
                                holder.genreText.setTextSize(10);
                                break;
                            case "1.42" :
                            case "1.40" :
                                holder.titleText.setTextSize(12);
                                holder.locText.setTextSize(10);
                                holder.genreText.setTextSize(10);
                                break;
                            case "1.35" :
                                holder.titleText.setTextSize(12);
                                holder.locText.setTextSize(11);
                                holder.genreText.setTextSize(11);
                                break;
                            case "1.3" :
                                holder.titleText.setTextSize(13);
                                holder.locText.setTextSize(11);
                                holder.genreText.setTextSize(11);
                                break;
                            case "1.2" :
                                holder.titleText.setTextSize(15);
                                holder.locText.setTextSize(12);
                                holder.genreText.setTextSize(12);
                                break;
                            case "1.19" :
                                holder.locText.setTextSize(12);
                                holder.genreText.setTextSize(12);
                                break;
                            case "1.15" :
                                holder.titleText.setTextSize(14);
                                holder.locText.setTextSize(12);
                                holder.genreText.setTextSize(12);
                                break;

                            default :
                        }
                        convertView.setTag(holder);
                    }

                    holder.titleText.setText(station);
                    // Both lines are hidden first and shown again only when they have text. A
                    // recycled row would otherwise keep the previous row's visibility.
                    holder.locText.setVisibility(View.GONE);
                    holder.genreText.setVisibility(View.GONE);

                    if (!loc.equals("")) {
                        holder.locText.setText(loc);
                        holder.locText.setVisibility(View.VISIBLE);
                    }
                    if (!genre.equals("")) {
                        holder.genreText.setText(genre);
                        holder.genreText.setVisibility(View.VISIBLE);
                    }

                    holder.moreIcon.setVisibility(View.VISIBLE);
                    // The listener is built with this adapter and this row's values, so the icon
                    // acts on the row drawn and not on an earlier one.
                    holder.moreIcon.setOnClickListener(new ActionClickListener2(this, stationId, station, folder, memo, data, url));
                    // Tapping a row plays the station as type "M" and passes its full JSON text.
                    convertView.setOnClickListener(v -> {
                        ((MainActivity)activity).playRadio("M", "", data);
                    });

                    // A long press opens the Play, Edit and Delete dialog through
                    // showStationActions.
                    convertView.setOnLongClickListener(v -> {
                        showStationActions(stationId, station, folder, memo, data, url, v);
                        return true;
                    });

                } catch (Exception e) {
                }
                // The row view is returned even when filling it threw, so the list keeps whatever
                // the row held before.
                return convertView;
            }
        }
    }

    /**
     * Offers Play, Edit and Delete for one station, and the list position picks the action. The
     * last two parameters hide the static fields of the same name, so the values passed from
     * showStationActions are the ones used.
     */
    private void showActionDialog(String station, String stationName, String folder, String memo, String data, final String url, String selectedGenre, String selectedLoc) {
        try {
            final String id = station;
            final String folderId = folder;
            final String name = stationName;
            final String jsonData = data;

            // Only one station action dialog is kept. The old one is dismissed before it is
            // replaced.
            if (actionDialog != null) {
                actionDialog.dismiss();
            }

            actionDialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
            actionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View dialogView = View.inflate (getActivity(), R.layout.actions, null);
            ImageView closeView = dialogView.findViewById(R.id.iv_cancel);
            TextView titleView = dialogView.findViewById(R.id.tv_action);
            final ListView listView = dialogView.findViewById(R.id.lv_actions);
            titleView.setText(stationName);

            closeView.setOnClickListener(v -> {
                actionDialog.dismiss();
            });

            List<HashMap<String, String>> actions = new ArrayList<>();
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("name", getResources().getString(R.string.play));
            actions.add(map);

            map = new HashMap<String, String>();
            map.put("name", getResources().getString(R.string.edit));
            actions.add(map);

            map = new HashMap<String, String>();
            map.put("name", getResources().getString(R.string.delete));
            actions.add(map);

            SimpleAdapter adapter = new SimpleAdapter(
                    activity, actions, R.layout.action_item,
                    new String[] { "name" },
                    new int[] { R.id.tv_action });

            listView.setAdapter(adapter);
            listView.setOnItemClickListener((parent, view, position, id1) -> {
                try {
                    // The action dialog closes first, so the confirmation and edit dialogs appear
                    // on their own. Every action, Play included, is refused with a toast while
                    // offline.
                    actionDialog.dismiss();

                    if (NetworkUtil.isOffline(activity)) {
                        Toast toast = Toast.makeText(activity, activity.getResources().getString(R.string.no_network), Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        switch (position) {
                            case 0 :
                                ((MainActivity) activity).playRadio("M", "", jsonData);
                                break;
                            case 1 :
                                showEditManualDialog(id, name, folderId, memo, url, selectedGenre, selectedLoc);
                                break;
                            case 2 :
                                String dTitle = getResources().getString(R.string.fav_station);
                                // The "*" in the message template is replaced with the station
                                // name.
                                String dMsg = getResources().getString(R.string.msg_delete).replace("*", name);
                                View alert = View.inflate(getActivity(), R.layout.alert, null);
                                ImageView ivCancel = alert.findViewById(R.id.iv_cancel);
                                TextView tvTitle = alert.findViewById(R.id.tv_title);
                                TextView tvMsg = alert.findViewById(R.id.tv_msg);
                                TextView tvCancel = alert.findViewById(R.id.tv_cancel);
                                TextView tvSubmit = alert.findViewById(R.id.tv_submit);
                                tvTitle.setText(dTitle);
                                tvMsg.setText(dMsg);

                                final Dialog dialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                dialog.setContentView(alert);
                                if (dialog.getWindow() != null) {
                                    dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
                                }

                                ivCancel.setOnClickListener(v -> {
                                    dialog.dismiss();
                                });
                                tvCancel.setOnClickListener(v -> {
                                    dialog.dismiss();
                                });
                                tvSubmit.setText(R.string.ok);
                                // The delete request posts op=3 for this station id.
                                tvSubmit.setOnClickListener(v -> {
                                    // op=3 deletes this station. Passing folder "0" makes
                                    // submitToServer return to the station view (manualViewMode 0).
                                    submitToServer("manual", "&op=3&id=" + id, "0");
                                    dialog.dismiss();
                                });
                                dialog.show();
                                break;
                        }
                    }
                } catch (Exception e) {
                    // If an action throws, the action dialog is still dismissed.
                    actionDialog.dismiss();
                }
            });

            // The content view and the transparent background are set before show, so the dialog
            // first appears with this layout.
            actionDialog.setContentView(dialogView);
            if (actionDialog.getWindow() != null) {
                actionDialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
            }

            actionDialog.show();
        } catch (Exception e) {}
    }

    /**
     * Builds the edit form with the station's current values and hands the Save button to
     * SaveManualClickListener, which receives the widgets and the original values. The folder
     * spinner uses PlayerState.manualFolderNames, so loadStations must have filled that array
     * first.
     */
    private void showEditManualDialog(String id, String name, String folderId, String memo, String url, String genre, String location) {
        try {
            View mView = View.inflate(getActivity(), R.layout.edit_manual, null);
            ImageView ivClose = mView.findViewById(R.id.iv_close);
            TextView tvTitle = mView.findViewById(R.id.tv_manual);
            TextView tvSave = mView.findViewById(R.id.tv_save);
            CheckBox checkBox = mView.findViewById(R.id.cb_add_folder);
            Spinner spinFolder = mView.findViewById(R.id.spinner_folder);
            Spinner spinGenre = mView.findViewById(R.id.spinner_gen);
            Spinner spinLoc = mView.findViewById(R.id.spinner_loc);

            tvTitle.setText(R.string.manual_station);
            final EditText editStation = mView.findViewById(R.id.edit_station);
            final EditText folderEdit = mView.findViewById(R.id.edit_add_folder);
            final EditText urlEdit = mView.findViewById(R.id.edit_url);
            final EditText memoEdit = mView.findViewById(R.id.edit_note);
            editStation.setText(name);
            urlEdit.setHint(R.string.hint_url);
            urlEdit.setText(url);
            memoEdit.setText(memo);
            String selectedFolder = "";

            // Reset to false each time the dialog opens, so a value left from an earlier dialog
            // does not carry over.
            newFolder = false;
            // Turns the station's folder id into a name by searching stationsJson. If nothing
            // matches, selectedFolder stays "", and getPosition("") returns slot 0, the "no
            // folder" entry whose name is "".
            for (int n =stationsJson.length(), i = 0; i < n; i++) {
                JSONObject data = stationsJson.getJSONObject(i);
                String fid = data.optString("id");
                String title = data.optString("name");
                if (fid.equals(folderId)) {
                    selectedFolder = title;
                    break;
                }
            }

            ArrayAdapter<String> adapFolder = new ArrayAdapter<String>(activity, R.layout.spinner_item, PlayerState.manualFolderNames);
            adapFolder.setDropDownViewResource(R.layout.spinner_dropdown_item);
            spinFolder.setAdapter(adapFolder);
            spinFolder.setSelection(adapFolder.getPosition(selectedFolder));

            // Choosing a real folder unticks the new-folder checkbox. Ticking the box moves the
            // spinner back to slot 0, and that selection leaves the box ticked, so the two choices
            // never both apply.
            spinFolder.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (position != 0) {
                        checkBox.setChecked(false);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {}
            });

            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    spinFolder.setSelection(0);
                    folderEdit.setVisibility(View.VISIBLE);
                    folderEdit.requestFocus();
                    // Forces the keyboard open for the new folder name.
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                } else {
                    folderEdit.setVisibility(View.GONE);
                }
            });

            // When the field loses focus, the typed name is compared without case against every
            // folder name. Each miss sets newFolder to true, and the first match sets it to false,
            // shows a toast and stops. For example, with names ["", "Jazz"], typing "jazz" sets
            // the flag to true on "" and back to false on "Jazz".
            folderEdit.setOnFocusChangeListener((v, hasFocus) -> {
                String tmp = folderEdit.getText().toString().toLowerCase();

                if (!hasFocus && !tmp.equals("")) {
                    for (String s : PlayerState.manualFolderNames) {
                        if (s.toLowerCase().equals(tmp)) {
                            newFolder = false;
                            Toast toast = Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.folder_exist), Toast.LENGTH_SHORT);
                            toast.show();
                            break;
                        } else {
                            newFolder = true;
                        }
                    }
                }
            });

            // The spinners are preselected by name, so the genre and location ids are turned into
            // names first and then found with getPosition.
            String tmp = new GenreNameLookup().getGenreName(genre);
            String tmpLoc = new LocationLookup().getLocationName(location);

            ArrayAdapter<String> adapGenres = new ArrayAdapter<String>(activity, R.layout.spinner_item, PlayerState.genreNames);
            adapGenres.setDropDownViewResource(R.layout.spinner_dropdown_item);
            spinGenre.setAdapter(adapGenres);
            spinGenre.setSelection(adapGenres.getPosition(tmp));

            ArrayAdapter<String> adapLocs = new ArrayAdapter<String>(activity, R.layout.spinner_item, PlayerState.locationNames);
            adapLocs.setDropDownViewResource(R.layout.spinner_dropdown_item);
            spinLoc.setAdapter(adapLocs);
            spinLoc.setSelection(adapLocs.getPosition(tmpLoc));

            final Dialog dialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(mView);
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
            }

            ivClose.setOnClickListener(v -> { dialog.dismiss(); });
            // The listener receives every widget and the original values, so saveManualStation can
            // compare the form with the original.
            tvSave.setOnClickListener(new SaveManualClickListener(this,
                    spinFolder, editStation, folderEdit, urlEdit, memoEdit, checkBox, spinGenre, spinLoc, name, folderId, url, genre, location, memo, id, dialog));
            dialog.show();
        } catch (Exception e) {}
    }

    /**
     * Checks the form in a fixed order: folder choice, new folder name, station name, empty URL,
     * URL scheme, URL shape, and finally whether anything changed. Each failed check focuses a
     * field, shows a toast and returns with the dialog still open.
     */
    public void saveManualStation(Spinner folderSpinner, EditText stationEdit, EditText folderEdit, EditText urlEdit, EditText memoEdit,
                                  CheckBox checkBox, Spinner genSpinner, Spinner locSpinner, String name, String folderId, String url, String genre, String location,
                                  String memo, String id, Dialog dialog, View v) {
        try {
            final String origName = name;
            final String origFolder = folderId;
            final String origUrl = url;
            final String origGenre = genre;
            final String origLocation = location;
            final String origMemo = memo;
            // manualFolderIds and manualFolderNames are parallel arrays whose slot 0 means "no folder". The
            // spinner adapter is built from manualFolderNames, so the selected position indexes both
            // arrays directly.
            String fid = PlayerState.manualFolderIds[folderSpinner.getSelectedItemPosition()];
            String f = PlayerState.manualFolderNames[folderSpinner.getSelectedItemPosition()];
            String station = stationEdit.getText().toString().trim();
            String folder = folderEdit.getText().toString().trim();
            String link = urlEdit.getText().toString().trim();
            String msg = memoEdit.getText().toString().trim();
            String pls_enter = getResources().getString(R.string.pls_enter_column);

            // Slot 0 means "no folder" and sends fid "0". Any other slot sets newFolder to true,
            // which replaces the value left by the focus listener.
            if (folderSpinner.getSelectedItemPosition() == 0) {
                newFolder = false;
                fid = "0";
            } else {
                newFolder = true;
            }

            // manualViewMode is set to 1 as soon as the box is ticked, even if a later check
            // returns early.
            if (checkBox.isChecked()) {
                PlayerState.manualViewMode = 1;
                folder = folderEdit.getText().toString().trim();

                // The length of the EditText is checked here, not the trimmed text, so a name made
                // only of spaces passes this check.
                if (folderEdit.length() == 0) {
                    folderEdit.requestFocus();
                    String tmp = getResources().getString(R.string.pls_enter_column).replace("*", getResources().getString(R.string.folder));
                    Toast toast = Toast.makeText(activity.getApplicationContext(), tmp, Toast.LENGTH_SHORT);
                    toast.show();
                    return;
                }

                // Ticking the box moves the spinner to slot 0, so newFolder is normally false
                // here, and the duplicate check runs. It follows the focus listener's loop: the
                // first name that matches without case returns with a toast.
                if (!newFolder) {
                    for (String s: PlayerState.manualFolderNames) {
                        if (s.toLowerCase().equals(folder.toLowerCase())) {
                            newFolder = false;
                            Toast toast = Toast.makeText(activity, getResources().getString(R.string.folder_exist), Toast.LENGTH_SHORT);
                            toast.show();
                            return;
                        } else {
                            newFolder = true;
                        }
                    }
                }
                // An empty fid tells the server to create the folder named in the text field. It
                // also makes submitToServer switch to the folder view (manualViewMode 1).
                fid = "";
            }

            // Spinner positions index the id arrays directly, which are parallel to
            // PlayerState.genreNames and locationNames.
            String gid = PlayerState.genreIds[genSpinner.getSelectedItemPosition()];
            String lid = PlayerState.locationIds[locSpinner.getSelectedItemPosition()];

            // An empty station name stops the save before any URL check.
            if (station.length() == 0) {
                stationEdit.requestFocus();
                String tmp = pls_enter.replace("*", getResources().getString(R.string.station));
                Toast toast = Toast.makeText(activity.getApplicationContext(), tmp, Toast.LENGTH_SHORT);
                toast.show();
                return;
            }

            // An empty URL stops the save before the scheme check.
            if (link.length() == 0) {
                urlEdit.requestFocus();
                String tmp = pls_enter.replace("*", getResources().getString(R.string.url));
                Toast toast = Toast.makeText(activity.getApplicationContext(), tmp, Toast.LENGTH_SHORT);
                toast.show();
                return;
            }

            // Each scheme may appear anywhere in the text, not only at the start.
            if (!link.contains("http://") && !link.contains("https://") && !link.contains("mms://") && !link.contains("rtsp://")) {
                urlEdit.requestFocus();
                String tmp = getResources().getString(R.string.incorrect_url) + "\n(http://, https://, mms://, rtsp://)";
                Toast toast = Toast.makeText(activity.getApplicationContext(), tmp, Toast.LENGTH_SHORT);
                toast.show();
                return;
            }

            if (link.contains(" ") || link.length() < 10) {
                urlEdit.requestFocus();
                String tmp = getResources().getString(R.string.incorrect_url) + "\n(http://, https://, mms://, rtsp://)";
                Toast toast = Toast.makeText(activity.getApplicationContext(), tmp, Toast.LENGTH_SHORT);
                toast.show();
                return;
            }

            // Name, URL and memo are compared without case, while the folder, genre and location
            // ids must match exactly. A ticked new-folder box always counts as a change.
            if (station.toLowerCase().equals(origName.toLowerCase()) && origFolder.equals(fid) && !checkBox.isChecked()
                    && link.toLowerCase().equals(origUrl.toLowerCase()) && origGenre.equals(gid) && origLocation.equals(lid)
                    && msg.toLowerCase().equals(origMemo.toLowerCase())) {
                Toast toast = Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.no_change), Toast.LENGTH_SHORT);
                toast.show();
                return;
            }

            // A request is sent when no new folder is requested, or when newFolder is true for a
            // new unique folder name. On a successful send the title is updated and the dialog
            // closes.
            if (newFolder || !checkBox.isChecked()) {
                // Free text is form-encoded so that '&' or '=' cannot break the request body
                submitToServer("manual", "&op=2" + "&id=" + id + "&fid=" + fid
                        + "&folder=" + URLEncoder.encode(folder, "UTF-8")
                        + "&name=" + URLEncoder.encode(station, "UTF-8")
                        + "&gen_id=" + gid + "&loc_id=" + lid
                        + "&memo=" + URLEncoder.encode(msg, "UTF-8")
                        + "&url=" + URLEncoder.encode(link, "UTF-8"), fid);

                // After the request is sent, the title is set from the spinner's folder name. For
                // example, folder "Jazz" with id "12" makes folderId "12" and the title "Folder >
                // Jazz". An empty name resets folderId to "0" and shows "Folder".
                String title = activity.getResources().getString(R.string.manual_station);
                if (!origFolder.equals("") || !folder.equals("")) {
                    if (!f.equals("")) {
                        StationListFragment.folderId = fid;
                        title = activity.getResources().getString(R.string.folder) + " > " + f;
                    } else {
                        StationListFragment.folderId = "0";
                        title = activity.getResources().getString(R.string.folder);
                    }
                }
                // When neither the original folder nor the new folder name has text, the title
                // stays the plain station title.
                titleView.setText(title);
                // Hides the keyboard before the dialog closes, using the memo field's window.
                inputMethodManager.hideSoftInputFromWindow(memoEdit.getWindowToken(), 0);
                dialog.dismiss();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sets manualViewMode from the option before the request, so handleResult later picks the
     * right view and the right "exists" message. The third argument matters only for "manual": ""
     * selects the folder view and any other value selects the station view.
     */
    private void submitToServer(final String option, final String params, final String folder) {
        progressBar.setVisibility(View.VISIBLE);

        // Runs on a plain thread. Its only way back is the message posted to resultHandler in
        // finally.
        Runnable task = () -> {
            // Stays "Error" unless a response line is read, and reaches handleResult through its
            // default case.
            String result = "Error";
            Bundle data = new Bundle();

            try {
                final String urlBase = "https://www.radio.example";
                String urlStr = urlBase;

                switch (option) {
                    case "manual":
                        if (folder.equals("")) {
                            PlayerState.manualViewMode = 1;
                        } else {
                            PlayerState.manualViewMode = 0;
                        }
                        urlStr = urlBase + "/embedded/myU_SetManual.php";
                        break;

                    case "folder":
                        PlayerState.manualViewMode = 1;
                        urlStr = urlBase + "/embedded/myU_SetFolder.php";
                        break;

                    default :
                }

                // An unknown option leaves urlStr equal to the base, so no request is sent and
                // "Error" is posted.
                if (urlStr.equals(urlBase)) {
                    data.putString("result", "Error");
                } else {
                    URL url = new URL(urlStr);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    conn.setUseCaches(false);
                    // Connecting and reading each wait at most 30 seconds before the request fails
                    // with "Error".
                    conn.setConnectTimeout(30000);
                    conn.setReadTimeout(30000);
                    conn.connect();
                    // The body starts with the login fields, and params is expected to begin with
                    // "&" so that its pairs join on.
                    String postParams = "os=Android&user=" + PlayerState.loginPrefix + PlayerState.loginId + "&pwd=" + PlayerState.loginPassword + params;
                    DataOutputStream os = new DataOutputStream(conn.getOutputStream());
                    os.write(postParams.getBytes());
                    os.flush();
                    os.close();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    // Only the first line of the response is read, and it is compared with the
                    // codes in handleResult.
                    result = reader.readLine();
                }
            } catch(Exception e) {
            } finally {
                // Runs from finally, so an answer, either a response line or "Error", is posted
                // even when the request throws.
                Message msg = new Message();
                data.putString("option", option);
                data.putString("result", result);
                msg.setData(data);
                resultHandler.sendMessage(msg);
            }
        };
        // The worker is a plain thread, so it runs to the end even if the fragment goes away.
        Thread thread = new Thread(task);
        thread.start();
    }

    /**
     * An empty result means there is no server answer and only reloads. A known server answer
     * shows its toast, and only "" and the OK code lead to the reload below. Any text that is not
     * a known code shows the generic submit-error toast.
     */
    public void handleResult(String result) {
        try {
            String errorMsg = "";

            if (!result.equals("")) {
                switch (result) {
                    // This answer clears the login fields in PlayerState and in the "myU"
                    // preferences, deletes the local data files, and calls
                    // MainActivity.clearAccount. No reload follows, because this result is neither
                    // "" nor OK.
                    case "!{!{NONE}!}!" :
                        String user = activity.getResources().getString(R.string.no_data) + "\n";
                        user += activity.getResources().getString(R.string.msg_wrong_email) + " / ";
                        errorMsg = user + activity.getResources().getString(R.string.pw_wrong);
                        PlayerState.loginPrefix = "";
                        PlayerState.loginProvider = "";
                        PlayerState.loginPassword = "";
                        PlayerState.loginId = "";
                        SharedPreferences prefs = activity.getSharedPreferences("myU", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("id", "");
                        editor.putString("pw", "");
                        editor.putString("from", "");
                        editor.apply();

                        if (PlayerState.myUFolderFile.exists()) {
                            PlayerState.myUFolderFile.delete();
                        }

                        if (PlayerState.myUManualFile.exists()) {
                            PlayerState.myUManualFile.delete();
                        }

                        if (PlayerState.myUOptionFile.exists()) {
                            PlayerState.myUOptionFile.delete();
                        }

                        if (PlayerState.myULocalFile.exists()) {
                            PlayerState.myULocalFile.delete();
                        }

                        if (PlayerState.myUManualFile.exists()) {
                            PlayerState.myUManualFile.delete();
                        }
                        ((MainActivity)activity).clearAccount();
                        break;

                    // This answer only shows a toast and leaves the list as it is.
                    case "!{!{FULL}!}!" :
                        errorMsg = activity.getResources().getString(R.string.exceed_maximum);
                        break;

                    // On success, the folder and manual files are deleted, so the check below
                    // finds them missing and starts UpdateUService to fetch them again.
                    case "!{!{OK}!}!" :
                        errorMsg = activity.getResources().getString(R.string.update_done);

                        if (PlayerState.myUFolderFile.exists()) {
                            PlayerState.myUFolderFile.delete();
                        }
                        if (PlayerState.myUManualFile.exists()) {
                            PlayerState.myUManualFile.delete();
                        }
                        break;

                    case "!{!{EXIST}!}!" :
                        // The server answers "exists" for both kinds of submission. manualViewMode,
                        // set by submitToServer, tells which message to show.
                        if (PlayerState.manualViewMode == 1) {
                            errorMsg = activity.getResources().getString(R.string.folder_exist);
                        } else {
                            errorMsg = activity.getResources().getString(R.string.u_exist);
                        }
                        break;

                    case "!{!{FAIL}!}!" :
                        errorMsg = activity.getResources().getString(R.string.update_fail);
                        break;

                    default :
                        errorMsg = activity.getResources().getString(R.string.error_submit);
                }

                if (!errorMsg.equals("")) {
                    Toast toast = Toast.makeText(activity, errorMsg, Toast.LENGTH_LONG);
                    toast.show();
                }
            }

            // Both "" and OK continue here. All other answers stop after their toast.
            if (result.equals("") || result.equals("!{!{OK}!}!")) {
                if (PlayerState.myUManualFile.exists() && PlayerState.myUFolderFile.exists()) {

                    // stationsJson is null only before the first loadStations call on this
                    // instance. The "get" call fills the folder arrays that the edit dialog needs,
                    // without redrawing.
                    if (stationsJson == null) {
                        loadStations("get");
                    }

                    // manualViewMode 1 selects the folder list and 0 selects the station list of the
                    // current folderId. Submissions and the tab buttons set it beforehand, and
                    // that choice decides which view reappears here.
                    if (PlayerState.manualViewMode == 1) {
                        loadStations("");
                    } else {
                        // In the station view at the top level, the station tab is disabled to
                        // mark it as current. Inside a folder, the folder tab is disabled.
                        if (folderId.equals("0")) {
                            radioTabView.setEnabled(false);
                            folderTabView.setEnabled(true);
                        } else {
                            radioTabView.setEnabled(true);
                            folderTabView.setEnabled(false);
                        }
                        // Reloads the stations of the current static folderId.
                        new FolderLoadTask(activity, fragment).execute(PlayerState.myUManualFile);
                    }

                } else {
                    // Local data is missing: start the update service and poll until it is done
                    progressBar.setVisibility(View.VISIBLE);
                    // The status is set before the service starts. The poll below waits until
                    // something other than this fragment changes it away from "Updating".
                    PlayerState.updatingStatus = "Updating";

                    Intent intent = new Intent();
                    intent.setClass(activity, UpdateUService.class);
                    intent.putExtra("option", "manual");
                    // From API 26 on, a background start needs startForegroundService.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        activity.startForegroundService(intent);
                    } else {
                        activity.startService(intent);
                    }

                    // An earlier poll loop is cancelled, so repeated calls leave only one loop
                    // running.
                    if (delayHandler != null) {
                        delayHandler.removeCallbacksAndMessages(null);
                    }

                    PlayerState.updatingStatus = "Updating";
                    delayHandler = new Handler();

                    // The first check comes after 1000 ms and each later one after 500 ms. When
                    // the status changes, the loop stops and calls handleResult(""), which reloads
                    // if both files now exist and otherwise starts the service again.
                    delayHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!PlayerState.updatingStatus.equals("Updating")) {
                                if (delayHandler != null) {
                                    delayHandler.removeCallbacksAndMessages(null);
                                }

                                handleResult("");
                            } else {
                                delayHandler.postDelayed(this, 500);
                            }
                        }
                    }, 1000);
                }
            }

        } catch (Exception e) {
            // An exception anywhere in handling hides the progress bar so that it does not stay on
            // screen.
            progressBar.setVisibility(View.GONE);
        }
    }

}
