/*
 * Shows the signed-in user's favorite radio stations and the folders that group them, reading both
 * from local cache files and sending edits (move, memo, new folder, delete) as form posts to a web
 * endpoint. loadFavorites reads the folder file on a worker thread, fills the static folder
 * arrays, and then posts to refreshHandler so refreshList draws the folder list on the main
 * thread. LoadFavoritesTask reads the station file, keeps the rows whose folder matches
 * currentFolderId, and hands them to FavoritesAdapter. submitRequest posts a form on a worker
 * thread and passes the first reply line through resultHandler to handleResult, which shows a
 * toast and, when a cache file is missing, starts UpdateUService and polls
 * PlayerState.updatingStatus until the update ends, then draws again.
 * PlayerState.favoritesViewMode is shared by all of these: it picks which list is drawn and which
 * wording a reply uses.
 */
package dalrodor.player;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import dalrodor.player.state.PlayerState;

/**
 * Most state here is static, so a fragment rebuilt after its view is destroyed starts from the
 * last chosen folder, the loaded folder data and any open dialog. onUpdate is the Callback entry
 * point and reloads the folder list.
 */
public class FavoritesFragment extends Fragment implements Callback {

    /**
     * Set from getActivity() in onCreateView. Dialogs, toasts, resource lookups and the casts to
     * MainActivity all use it, so every method below assumes onCreateView ran while the fragment
     * was attached.
     */
    private Activity activity;
    /**
     * Static state outlives the fragment view and is shared by every instance; folderIds lines up
     * index for index with PlayerState.folderNames.
     */
    private static ArrayList<HashMap<String, String>> favoriteItems;
    /**
     * Forces the soft keyboard open when the new-folder box is checked in the edit dialog, and
     * hides it again after a successful save.
     */
    private static InputMethodManager inputMethodManager;
    /**
     * Self reference set in onCreateView, so lambdas and LoadFavoritesTask can be handed this
     * fragment.
     */
    private FavoritesFragment fragment;
    /**
     * Looked up in the activity layout, not the fragment view. It is shown only while a folder's
     * stations are listed, and LoadFavoritesTask points its click at loadFavorites("") each time
     * it draws.
     */
    private ImageButton backButton;
    /**
     * Also taken from the activity layout, so every title set here (station, folder, "Folder >
     * name") changes the host screen's header.
     */
    private TextView titleView;
    /**
     * The disabled tab marks the list on screen: a disabled station tab means the station list is
     * shown, and a disabled folder tab means the folder list or a folder's contents.
     */
    private TextView radioTab;
    private TextView folderTab;
    /**
     * Shown when a request or file load starts, and hidden by refreshList, by LoadFavoritesTask
     * after drawing, or by handleResult's error path.
     */
    private ProgressBar progressBar;
    private ListView listView;
    /**
     * Runs the update-status poll on the main thread. It is replaced each time the update service
     * is started, and the old one's callbacks are removed first, so only one poll chain runs.
     */
    private Handler pollHandler;
    /**
     * Filled by loadFavorites: index 0 holds "0" for "no folder", then one folder id per type "R"
     * folder in sort order. Example: two folders give a length of 3.
     */
    private static String[] folderIds;
    /**
     * The type "R" folder objects in ascending "sort" order. It is null before the first load and
     * reset to an empty array at the start of each loadFavorites call, so refreshList shows the
     * not_set row if the read yields nothing.
     */
    private static JSONArray folderArray;
    /**
     * "0" means the list of stations with no folder. Any other value is the folder whose stations
     * LoadFavoritesTask shows, and it makes the back button visible. The task reads it on its
     * background thread, so the value in force when the task runs is the one used.
     */
    private static String currentFolderId = "0";
    /**
     * Result of the duplicate-name check for a new folder, shared by the folder field's focus
     * listener and the save button of the edit dialog. It is reset to false each time the edit
     * dialog opens.
     */
    private static boolean folderNameAvailable;
    /**
     * Single dialog slot shared by the station action menu and the edit dialog. showActionDialog
     * dismisses whatever it holds before replacing it.
     */
    private static Dialog activeDialog;
    private static String currentLocId;

    /**
     * Created while the fragment is constructed, so it is bound to that thread's looper (the main
     * thread). The folder loader thread posts an empty message here so refreshList touches views
     * on the main thread.
     */
    private Handler refreshHandler = new RefreshHandler(this);
    /**
     * Receives submitRequest's reply bundle on the main thread and forwards the "result" string to
     * handleResult.
     */
    private final Handler resultHandler = new ResultHandler(this);

    /**
     * Holds the fragment only weakly, so a message still queued after the fragment is gone neither
     * keeps it alive nor redraws a dead view.
     */
    private static class RefreshHandler extends Handler {
        private WeakReference<FavoritesFragment> fragmentRef;

        RefreshHandler(FavoritesFragment ref) {
            this.fragmentRef = new WeakReference<>(ref);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            final FavoritesFragment fragment;
            // The message carries no data. If the fragment has been collected, it is dropped
            // without effect.
            if((fragment = fragmentRef.get()) != null) {
                fragment.refreshList();
            }
        }
    }

    /**
     * Unpacks the "result" entry set by submitRequest. It also holds the fragment weakly, for the
     * same reason as RefreshHandler.
     */
    private static class ResultHandler extends Handler {
        private final WeakReference<FavoritesFragment> fragmentRef;

        ResultHandler(FavoritesFragment ref) {
            this.fragmentRef = new WeakReference<>(ref);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            final FavoritesFragment fragment;
            String s = "";
            if((fragment = fragmentRef.get()) != null) {
                try {
                    // A missing or null "result" becomes "". handleResult treats that as a plain
                    // refresh with no toast, which is what happens when the server sends an empty
                    // body and readLine returned null.
                    s = msg.getData().getString("result", "");
                } catch(Exception e) {
                    // The exception text matches none of the server markers, so handleResult shows
                    // the generic error_submit toast for it.
                    s = e.toString();
                } finally {
                    // Runs in finally, so handleResult is called even when reading the bundle
                    // throws.
                    fragment.handleResult(s);
                }
            }
        }
    }

    /**
     * Menu for one station row with the rows Play, Edit and Delete, whose positions 0, 1 and 2
     * drive the switch below. opt is the station's status, locId and data are handed to the
     * player, and id, folderId and memo feed the edit and delete requests.
     */
    private void showActionDialog(final String opt, final String id, final String name, final String folderId, final String memo, final String locId, final String data) {
        try {
            // Dismisses any dialog still in the shared slot, so at most one menu or edit dialog is
            // held there at a time.
            if(activeDialog != null) {
                activeDialog.dismiss();
            }
            activeDialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
            activeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View alertView = View.inflate(activity, R.layout.actions, null);
            final ImageView closeView = alertView.findViewById(R.id.iv_cancel);
            TextView titleView = alertView.findViewById(R.id.tv_action);
            ListView listView = alertView.findViewById(R.id.lv_actions);

            titleView.setText(name);
            // The lambda reads the static activeDialog when the close icon is clicked, so it
            // dismisses whatever dialog holds the slot at that moment.
            closeView.setOnClickListener(v -> activeDialog.dismiss());

            ArrayList<HashMap<String, String>> items = new ArrayList<>();
            HashMap<String, String> item = new HashMap<>();
            item.put("name", getResources().getString(R.string.play));
            items.add(item);
            item = new HashMap<>();
            item.put("name", getResources().getString(R.string.edit));
            items.add(item);
            item = new HashMap<>();
            item.put("name", getResources().getString(R.string.delete));
            items.add(item);
            SimpleAdapter adapter = new SimpleAdapter(activity, items, R.layout.action_item, new String[]{"name"}, new int[]{R.id.tv_action});
            listView.setAdapter(adapter);
            listView.setOnItemClickListener((parent, view, position, id1) -> {
                try {
                    activeDialog.dismiss();

                    // The offline check runs before the switch, so with no network none of the
                    // three actions runs, not even Play; only the no_network toast appears.
                    if (NetworkUtil.isOffline(activity)) {
                        Toast.makeText(activity, getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
                    } else {
                        switch (position) {
                            case 0:
                                // Status "2" marks a station that cannot be played, so it gets the
                                // curr_ng toast instead of being played, the same rule as a row
                                // tap in FavoritesAdapter.
                                if (opt.equals("2")) {
                                    Toast.makeText(activity, getResources().getString(R.string.curr_ng), Toast.LENGTH_LONG).show();
                                } else {
                                    ((MainActivity) activity).playRadio("U", locId, data);
                                }
                                break;
                            case 1:
                                // Opens the edit dialog, which takes over the shared dialog slot
                                // that was just dismissed.
                                showEditDialog(id, name, folderId, memo);
                                break;
                            case 2:
                                final String _title = getResources().getString(R.string.fav_station);
                                // The msg_delete text has "*" as the place for the station name;
                                // each "*" is replaced with it.
                                final String _msg = getResources().getString(R.string.msg_delete).replace("*", name);
                                View _alertView = View.inflate(activity, R.layout.alert, null);
                                final ImageView _closeView = _alertView.findViewById(R.id.iv_cancel);
                                final TextView _titleView = _alertView.findViewById(R.id.tv_title);
                                final TextView _msgView = _alertView.findViewById(R.id.tv_msg);
                                final TextView _cancelView = _alertView.findViewById(R.id.tv_cancel);
                                final TextView _submitView = _alertView.findViewById(R.id.tv_submit);

                                _titleView.setText(_title);
                                _msgView.setText(_msg);
                                // The delete confirmation is a local dialog, not stored in
                                // activeDialog, so opening it does not close the slot and its
                                // close, cancel and OK actions dismiss only this dialog.
                                final Dialog _dialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
                                _dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                _dialog.setContentView(_alertView);
                                if(_dialog.getWindow() != null) {
                                    _dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
                                }
                                _closeView.setOnClickListener(v -> _dialog.dismiss());
                                _cancelView.setOnClickListener(v -> _dialog.dismiss());
                                _submitView.setText(R.string.ok);
                                _submitView.setOnClickListener(v -> {
                                    // Deleting a favorite uses op 3; a folder id of "0" makes
                                    // submitRequest set favoritesViewMode 0, so any result message is the
                                    // station variant.
                                    submitRequest("fav", "&op=3&id=" + id, "0");
                                    _dialog.dismiss();
                                });
                                _dialog.show();
                                break;
                        }
                    }
                } catch(Exception e) {
                    // Any failure while handling a menu choice still closes the menu dialog.
                    activeDialog.dismiss();
                }
            });

            activeDialog.setContentView(alertView);
            if(activeDialog.getWindow() != null) {
                activeDialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
            }
            activeDialog.show();
        } catch(Exception ignore) {
        }
    }

    /**
     * Edit dialog for one station: move it to an existing folder, create a new folder, and/or
     * change the memo. The spinner relies on folderIds and PlayerState.folderNames being the same
     * length and order.
     */
    private void showEditDialog(final String id, final String name, final String folderId, final String memo) {
        try {
            final View alertView = View.inflate(activity, R.layout.edit_radio, null);
            final ImageView closeView = alertView.findViewById(R.id.iv_close);
            final TextView titleView = alertView.findViewById(R.id.tv_radio);
            final TextView saveView = alertView.findViewById(R.id.tv_save);
            final Spinner spinner = alertView.findViewById(R.id.spinner_folder);
            final CheckBox checkBox = alertView.findViewById(R.id.cb_add_folder);
            final EditText editFolder = alertView.findViewById(R.id.edit_add_folder);
            final EditText editNote = alertView.findViewById(R.id.edit_note);

            editNote.setText(memo);
            titleView.setText(name);
            JSONObject obj;
            String cId, cFolder = "";
            // Resets the name check for this dialog, so a result left over from an earlier dialog
            // does not let a new folder name pass.
            folderNameAvailable = false;
            // Looks up the name of the station's current folder. If no folder matches, cFolder
            // stays "", which equals folderNames[0], so getPosition returns 0 and the spinner
            // starts on "no folder". Example: folderId "12" named "Jazz" at index 3 selects
            // position 3.
            for(int i = 0; i < folderArray.length(); i++) {
                obj = folderArray.getJSONObject(i);
                cId = obj.optString("id");
                if(cId.equals(folderId)) {
                    cFolder = obj.optString("name");
                    break;
                }
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, R.layout.spinner_item, PlayerState.folderNames);
            adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            spinner.setAdapter(adapter);
            spinner.setSelection(adapter.getPosition(cFolder));
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    // Picking an existing folder unchecks the new-folder box, which also hides the
                    // name field, so a station is sent either to an existing folder or to a new
                    // one.
                    if(pos != 0) {
                        checkBox.setChecked(false);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // Do nothing.
                }
            });

            checkBox.setOnCheckedChangeListener((view, isChecked) -> {
                // Checking the box moves the spinner back to "no folder", shows the name field,
                // focuses it and forces the keyboard open.
                if(isChecked) {
                    spinner.setSelection(0);
                    editFolder.setVisibility(View.VISIBLE);
                    editFolder.requestFocus();
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                } else {
                    editFolder.setVisibility(View.GONE);
                }
            });

            // On focus loss the lowercased name is compared with every existing folder name. Any
            // other name sets the flag true, and the first match sets it false, shows folder_exist
            // and stops. Example: typing "JAZZ" when "Jazz" exists is rejected.
            editFolder.setOnFocusChangeListener((v, hasFocus) -> {
                String s = editFolder.getText().toString().toLowerCase();
                // Gaining focus, or leaving the field empty, does not touch the flag; it keeps its
                // earlier value.
                if(!hasFocus && !s.equals("")) {
                    for(String _s : PlayerState.folderNames) {
                        if(_s.toLowerCase().equals(s)) {
                            folderNameAvailable = false;
                            Toast.makeText(activity, getResources().getString(R.string.folder_exist), Toast.LENGTH_SHORT).show();
                            return;
                        } else {
                            folderNameAvailable = true;
                        }
                    }
                }
            });

            // The edit dialog replaces whatever the shared slot held. The action menu was already
            // dismissed when Edit was chosen.
            activeDialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
            activeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            activeDialog.setContentView(alertView);
            if(activeDialog.getWindow() != null) {
                activeDialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
            }
            closeView.setOnClickListener(v -> activeDialog.dismiss());
            saveView.setOnClickListener(v -> {
                try {
                    // The spinner position indexes both folderIds and folderNames, so both arrays
                    // must have been filled by the same loadFavorites run.
                    String fid = folderIds[spinner.getSelectedItemPosition()];
                    String folder = PlayerState.folderNames[spinner.getSelectedItemPosition()];
                    // Every save from this dialog sends op 2, whether it moves the station, sets a
                    // new folder or only changes the memo.
                    String opt = "2";
                    String note = editNote.getText().toString().trim();
                    // Position 0 is "no folder": the id sent becomes "0" and the flag is cleared,
                    // so a new folder name must pass the check again below. Any real folder sets
                    // the flag.
                    if(spinner.getSelectedItemPosition() == 0) {
                        folderNameAvailable = false;
                        fid = "0";
                    } else {
                        folderNameAvailable = true;
                    }

                    String newFolder;
                    // New-folder path: the trimmed name is sent and the spinner folder is ignored.
                    if(checkBox.isChecked()) {
                        newFolder = editFolder.getText().toString().trim();
                        if(editFolder.length() == 0) {
                            editFolder.requestFocus();
                            String _s = getResources().getString(R.string.pls_enter_column).replace("*", getResources().getString(R.string.folder));
                            Toast.makeText(activity, _s, Toast.LENGTH_SHORT).show();
                            // This return, and the other early returns below, leave the dialog
                            // open so the user can correct the input after the toast.
                            return;
                        }
                        // Checking the box forces position 0, which cleared the flag above, so
                        // with the box checked the duplicate check runs again here on the trimmed
                        // name, case-insensitively.
                        if(!folderNameAvailable) {
                            for(String _s: PlayerState.folderNames) {
                                if(_s.toLowerCase().equals(newFolder.toLowerCase())) {
                                    folderNameAvailable = false;
                                    Toast.makeText(activity, getResources().getString(R.string.folder_exist), Toast.LENGTH_SHORT).show();
                                    return;
                                } else {
                                    folderNameAvailable = true;
                                }
                            }
                        }
                        // With a new folder the id is sent empty. submitRequest takes an empty
                        // folder id as favoritesViewMode 1, so FULL and EXIST replies use folder
                        // wording and a successful reply redraws the folder list.
                        fid = "";
                    } else {
                        // Nothing is sent when the folder is unchanged and the memo differs only
                        // in case or surrounding spaces. Example: memo "Morning" edited to "
                        // morning " counts as no change.
                        if(folderId.equals(fid) && memo.toLowerCase().equals(note.toLowerCase())) {
                            Toast.makeText(activity, getResources().getString(R.string.no_change), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Moving to an existing folder, or to none, always passes the name check.
                        // An empty folder name is sent.
                        folderNameAvailable = true;
                        newFolder = "";
                    }

                    // folderNameAvailable is true here when no new folder is made or its name is
                    // free, so the change is sent.
                    if(folderNameAvailable) {
                        // The folder name and memo are URL-encoded as UTF-8 before they are joined
                        // into the form body.
                        final String _s = "&op=" + opt + "&id=" + id + "&fid=" + fid + "&folder=" + URLEncoder.encode(newFolder, "UTF-8") + "&memo=" + URLEncoder.encode(note, "UTF-8");
                        // The id passed here ("0", an existing folder id, or "" for a new folder)
                        // decides favoritesViewMode in submitRequest, and with it how the reply is
                        // worded and which list is redrawn.
                        submitRequest("fav", _s, fid);

                        // Sets the header and currentFolderId after a save. Example: moving a
                        // station to folder "Jazz" with id "12" sets currentFolderId "12" and the
                        // title "Folder > Jazz". With the spinner on "no folder" the name is "",
                        // so currentFolderId becomes "0" and the title is just "Folder".
                        String s = getResources().getString(R.string.fav_station);
                        if(!folderId.equals("") || !newFolder.equals("")) {
                            if(!folder.equals("")) {
                                currentFolderId = fid;
                                s = getResources().getString(R.string.folder) + " > " + folder;
                            } else {
                                currentFolderId = "0";
                                s = getResources().getString(R.string.folder);
                            }
                        }
                        this.titleView.setText(s);
                        // Hides the keyboard that may have been forced open for the new-folder
                        // field.
                        inputMethodManager.hideSoftInputFromWindow(editNote.getWindowToken(), 0);
                    }
                    // Reached only after a request was sent or the flag blocked it; the validation
                    // returns above skip it.
                    activeDialog.dismiss();
                } catch(Exception e) {
                    activeDialog.dismiss();
                }
            });
            activeDialog.show();
        } catch(Exception e) {
            // If building the dialog fails, the shared slot is dismissed, whichever dialog it
            // still holds.
            activeDialog.dismiss();
        }
    }

    /**
     * Loads folder metadata on a new thread and rebuilds folderIds, PlayerState.folderNames and
     * folderArray. With opt "" it then posts to refreshHandler to draw the folder list.
     * handleResult passes "get" to load the arrays only, so the edit dialog has folder data.
     */
    private void loadFavorites(final String opt) {
        // The folder list is the top level, so the in-folder flag is cleared and the back button
        // hidden.
        PlayerState.inFavoriteFolder = false;
        backButton.setVisibility(View.GONE);

        // Station tab enabled and folder tab disabled marks the folder list as the one on screen.
        radioTab.setEnabled(true);
        folderTab.setEnabled(false);
        if(PlayerState.myUTabIndex == 0 && opt.equals("")) {
            titleView.setText(R.string.folder);
        }

        // Cleared on the calling thread before the worker starts, so a failed or empty read leaves
        // an empty array and refreshList shows the not_set row.
        folderArray = new JSONArray();
        Runnable runnable = () -> {
            Message msg;
            try {
                // Lines are joined with no separator, which keeps the JSON text intact for
                // parsing.
                BufferedReader reader = new BufferedReader(new FileReader(PlayerState.myUFolderFile.toString()));
                StringBuilder lines = new StringBuilder();
                String temp;
                while ((temp=reader.readLine()) != null) {
                    lines.append(temp);
                }
                String s = lines.toString();
                // An empty file leaves just the "no folder" entry in both arrays. The return still
                // runs the finally block, so the empty folder list is drawn.
                if(s.equals("")) {
                    folderIds = new String[1];
                    PlayerState.folderNames = new String[1];
                    folderIds[0] = "0";
                    PlayerState.folderNames[0] = "";
                    return;
                }
                JSONArray jArray = new JSONArray(s);
                List<JSONObject> folderList = new ArrayList<>();
                for(int i = 0, len = jArray.length(); i < len; i++) {
                    // Only entries of type "R" are folders for this screen; other types are
                    // skipped.
                    if(jArray.getJSONObject(i).optString("type", "").equals("R")) {
                        folderList.add(jArray.getJSONObject(i));
                    }
                }
                // Ascending by numeric "sort", with a missing sort read as 0. Example: sorts 3, 1,
                // 2 come out as 1, 2, 3.
                Collections.sort(folderList, (obj1, obj2) -> obj1.optInt("sort") - obj2.optInt("sort"));
                folderArray = new JSONArray(folderList);
                int size = folderList.size();
                // One extra slot is kept for "no folder" at index 0. Example: two folders give
                // ["0", id1, id2] and ["", name1, name2].
                if(size > 0) {
                    folderIds = new String[size + 1];
                    PlayerState.folderNames = new String[size + 1];
                } else {
                    folderIds = new String[1];
                    PlayerState.folderNames = new String[1];
                }
                folderIds[0] = "0";
                PlayerState.folderNames[0] = "";
                JSONObject obj;
                for(int i = 0; i < folderArray.length(); i++) {
                    obj = folderArray.getJSONObject(i);
                    folderIds[i + 1] = obj.optString("id");
                    PlayerState.folderNames[i + 1] = obj.optString("name");
                }
            } catch(Exception ignore) {
            } finally {
                // Errors above are swallowed, but this finally block still posts the redraw
                // whenever opt is empty, so the progress bar is hidden and the list shows whatever
                // was loaded.
                if(opt.equals("")) {
                    msg = new Message();
                    refreshHandler.sendMessage(msg);
                }
            }
        };

        new Thread(runnable).start();
    }

    /**
     * Menu for one folder row with Edit (position 0) and Delete (position 1). Edit goes to
     * MainActivity with type "R"; Delete asks for confirmation and then posts to the folder
     * endpoint.
     */
    private void showFolderDialog(final String id, final String name) {
        final Dialog dialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View alertView = View.inflate(activity, R.layout.actions, null);
        final ImageView closeView = alertView.findViewById(R.id.iv_cancel);
        final TextView titleView = alertView.findViewById(R.id.tv_action);
        ListView listView = alertView.findViewById(R.id.lv_actions);

        titleView.setText(name);
        closeView.setOnClickListener(v -> dialog.dismiss());

        ArrayList<HashMap<String, String>> items = new ArrayList<>();
        HashMap<String, String> item = new HashMap<>();
        item.put("name", activity.getResources().getString(R.string.edit));
        items.add(item);
        item = new HashMap<>();
        item.put("name", activity.getResources().getString(R.string.delete));
        items.add(item);
        SimpleAdapter adapter = new SimpleAdapter(activity, items, R.layout.action_item, new String[]{"name"}, new int[]{R.id.tv_action});
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id1) -> {
            try {
                // Offline returns without a toast; the finally block still closes this menu.
                if(NetworkUtil.isOffline(activity)) return;
                switch(position) {
                    case 0:
                        ((MainActivity) activity).editFolder("R", id, name);
                        break;
                    case 1:
                        View alertView1 = View.inflate(getActivity(), R.layout.alert, null);
                        final ImageView closeView1 = alertView1.findViewById(R.id.iv_cancel);
                        final TextView titleView1 = alertView1.findViewById(R.id.tv_title);
                        final TextView msgView1 = alertView1.findViewById(R.id.tv_msg);
                        final TextView cancelView1 = alertView1.findViewById(R.id.tv_cancel);
                        final TextView submitView1 = alertView1.findViewById(R.id.tv_submit);

                        titleView1.setText(name);
                        msgView1.setText(R.string.folder_delete_msg);
                        // The confirmation is a separate local dialog, so it stays open after the
                        // menu itself is dismissed in the finally block.
                        final Dialog dialog2 = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
                        dialog2.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog2.setContentView(alertView1);
                        if(dialog2.getWindow() != null) {
                            dialog2.getWindow().setBackgroundDrawableResource(R.color.transparent);
                        }
                        closeView1.setOnClickListener(x -> dialog2.dismiss());
                        cancelView1.setOnClickListener(x -> dialog2.dismiss());
                        submitView1.setText(R.string.ok);
                        submitView1.setOnClickListener((x) -> {
                            progressBar.setVisibility(View.VISIBLE);
                            // Deleting a folder sends op 3 with type R. A "folder" request always
                            // sets favoritesViewMode 1, so a successful reply redraws the folder
                            // list.
                            String params = "&op=3&id=" + id + "&type=R";
                            submitRequest("folder", params, "");
                            dialog2.dismiss();
                        });
                        dialog2.show();
                        break;
                }
            } catch(Exception ignore) {
            } finally {
                // The menu closes after any choice, including the offline case and after an
                // exception.
                dialog.dismiss();
            }
        });

        dialog.setContentView(alertView);
        if(dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
        }
        dialog.show();
    }

    /**
     * Posts a form to the favorites or folder endpoint on a worker thread. PlayerState.favoritesViewMode is
     * set here so handleResult can tell folder replies (1) from station replies (0).
     */
    private void submitRequest(final String opt, final String params, final String folderId) {
        // Shown on the calling thread before the worker starts. handleResult or a later draw hides
        // it again.
        progressBar.setVisibility(View.VISIBLE);
        Runnable runnable = () -> {
            URL url;
            HttpURLConnection conn;
            DataOutputStream dos;
            // The form body starts with os, user (login prefix followed by id) and pwd; the
            // caller's params already begin with "&" and are appended unchanged. Example: deleting
            // station 45 appends "&op=3&id=45".
            String url_param = "os=Android&user=" + PlayerState.loginPrefix + PlayerState.loginId +
                    "&pwd=" + PlayerState.loginPassword + params;
            // Stays "Error" when any step below throws. The finally block sends it, and
            // handleResult shows error_submit for it.
            String s = "Error";
            BufferedReader reader;
            Message msg;
            Bundle bundle = new Bundle();
            try {
                String urlStr;
                switch(opt) {
                    case "fav":
                        // An empty folder id (a new folder) selects folder wording and the
                        // folder-list redraw, mode 1. Any other id selects the station list, mode
                        // 0.
                        if(folderId.equals("")) {
                            PlayerState.favoritesViewMode = 1;
                        } else {
                            PlayerState.favoritesViewMode = 0;
                        }
                        urlStr = "https://www.radio-portal.example" + "/embedded/myU_SetFav.php";
                        break;
                    case "folder":
                        PlayerState.favoritesViewMode = 1;
                        urlStr = "https://www.radio-portal.example" + "/embedded/myU_SetFolder.php";
                        break;
                    default:
                        urlStr = "https://www.radio-portal.example";
                        break;
                }
                // An unknown opt leaves only the base address. The request is skipped, and the
                // finally block still posts "Error" to the handler.
                if(urlStr.equals("https://www.radio-portal.example")) {
                    bundle.putString("result", "Error");
                    return;
                }
                url = new URL(urlStr);
                conn = (HttpURLConnection) url.openConnection();
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setUseCaches(false);
                // Both connect and read give up after 30 seconds; a timeout falls into the catch
                // and "Error" is reported.
                conn.setConnectTimeout(30 * 1000);
                conn.setReadTimeout(30 * 1000);
                conn.connect();
                dos = new DataOutputStream(conn.getOutputStream());
                // getBytes uses the platform default charset. The folder name and memo were
                // already URL-encoded by the caller.
                dos.write(url_param.getBytes());
                dos.flush();
                dos.close();
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                // Only the first line of the reply is read. An empty body gives null, which
                // ResultHandler turns into "", a silent refresh.
                s = reader.readLine();
            } catch(Exception ignore) {
            } finally {
                // Posting in finally means handleResult runs once per request, after success,
                // failure or an unknown opt.
                msg = new Message();
                bundle.putString("option", opt);
                bundle.putString("result", s);
                msg.setData(bundle);
                resultHandler.sendMessage(msg);
            }
        };
        new Thread(runnable).start();
    }

    /**
     * Reacts to a server reply or to "". A non-empty reply picks a toast from the server markers;
     * "" or OK then either starts a cache update or draws from the cache files. Callers include
     * onCreateView, the update poll and ResultHandler.
     */
    private void handleResult(String r) {
        try {
            if(!r.equals("")) {
                String msg;
                switch(r) {
                    case "!{!{FAIL}!}!":
                        msg = activity.getResources().getString(R.string.update_fail);
                        break;
                    case "!{!{FULL}!}!":
                        // favoritesViewMode 1 means the last request was a folder request, so FULL and EXIST
                        // pick folder wording.
                        msg = (PlayerState.favoritesViewMode == 1) ? activity.getResources().getString(R.string.exceed_maximum) : activity.getResources().getString(R.string.fav_full);
                        break;
                    case "!{!{NONE}!}!":
                        // NONE means the account was not found. The message joins no_data with the
                        // wrong e-mail and wrong password texts, and the branch then signs the
                        // user out.
                        msg = activity.getResources().getString(R.string.no_data) + "\n" + activity.getResources().getString(R.string.msg_wrong_email) + " / " + activity.getResources().getString(R.string.pw_wrong);
                        // Clears the in-memory login, then the stored "id", "pw" and "from"
                        // preferences, and deletes all five cache files before MainActivity clears
                        // the account. The refresh block below is skipped, because NONE is neither
                        // "" nor OK.
                        PlayerState.loginPrefix = "";
                        PlayerState.loginProvider = "";
                        PlayerState.loginPassword = "";
                        PlayerState.loginId = "";

                        final SharedPreferences prefs = activity.getSharedPreferences("myU", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("id", "");
                        editor.putString("pw", "");
                        editor.putString("from", "");
                        editor.apply();

                        if(PlayerState.myUFolderFile.exists()) {
                            PlayerState.myUFolderFile.delete();
                        }
                        if(PlayerState.myUFavFile.exists()) {
                            PlayerState.myUFavFile.delete();
                        }
                        if(PlayerState.myUOptionFile.exists()) {
                            PlayerState.myUOptionFile.delete();
                        }
                        if(PlayerState.myULocalFile.exists()) {
                            PlayerState.myULocalFile.delete();
                        }
                        if(PlayerState.myUManualFile.exists()) {
                            PlayerState.myUManualFile.delete();
                        }

                        ((MainActivity) activity).clearAccount();
                        break;
                    case "!{!{EXIST}!}!":
                        msg = (PlayerState.favoritesViewMode == 1) ? activity.getResources().getString(R.string.folder_exist) : activity.getResources().getString(R.string.u_exist);
                        break;
                    // After a successful change both favorite cache files are deleted, so the
                    // check below finds them missing and fetches fresh copies through the update
                    // service.
                    case "!{!{OK}!}!":
                        msg = activity.getResources().getString(R.string.update_done);
                        if(PlayerState.myUFolderFile.exists()) {
                            PlayerState.myUFolderFile.delete();
                        }
                        if(PlayerState.myUFavFile.exists()) {
                            PlayerState.myUFavFile.delete();
                        }
                        break;
                    default:
                        msg = activity.getResources().getString(R.string.error_submit);
                        break;
                }
                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
            }

            // Only an empty result or OK leads to a redraw. FAIL, FULL, EXIST and error replies
            // stop after the toast and leave the current list and progress state as they are.
            if(r.equals("") || r.equals("!{!{OK}!}!")) {
                // If either cache file is missing, the data is fetched first. Otherwise the list
                // is drawn straight from the files.
                if(!PlayerState.myUFavFile.exists() || !PlayerState.myUFolderFile.exists()) {
                    progressBar.setVisibility(View.VISIBLE);
                    // Set before the service starts. The poll waits until something else changes
                    // this value.
                    PlayerState.updatingStatus = "Updating";
                    Intent intent = new Intent();
                    intent.setClass(activity,  UpdateUService.class);
                    intent.putExtra("option", "fav");
                    // From Android 8.0 on the service is started with startForegroundService;
                    // earlier versions use startService.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        activity.startForegroundService(intent);
                    } else {
                        activity.startService(intent);
                    }

                    // Stops any earlier poll, so repeated updates do not leave two chains polling
                    // at once.
                    if(pollHandler != null) {
                        pollHandler.removeCallbacksAndMessages(null);
                    }
                    pollHandler = new Handler();
                    // First check after one second, then every half second. Once the status is no
                    // longer "Updating", it becomes "Done" and handleResult("") runs again. That
                    // call draws from the files if both exist, or starts the service once more if
                    // either is still missing.
                    pollHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(!PlayerState.updatingStatus.equals("Updating")) {
                                PlayerState.updatingStatus = "Done";
                                if(pollHandler != null) {
                                    pollHandler.removeCallbacksAndMessages(null);
                                }
                                handleResult("");
                            } else {
                                pollHandler.postDelayed(this, 500);
                            }
                        }
                    }, 1000);
                } else {
                    // folderArray is null only before the first folder load. "get" fills the
                    // folder arrays without drawing, so the edit dialog's spinner has data even
                    // when the station list is shown.
                    if(folderArray == null) {
                        loadFavorites("get");
                    }
                    // Mode 1 redraws the folder list. Otherwise the stations of currentFolderId
                    // are drawn: at "0" the station tab is marked as shown, while inside a folder
                    // the folder tab stays marked.
                    if(PlayerState.favoritesViewMode == 1) {
                        loadFavorites("");
                    } else {
                        if(currentFolderId.equals("0")) {
                            radioTab.setEnabled(false);
                            folderTab.setEnabled(true);
                        } else {
                            radioTab.setEnabled(true);
                            folderTab.setEnabled(false);
                        }
                        new LoadFavoritesTask(this.activity, fragment).execute(PlayerState.myUFavFile);
                    }
                }
            }
        } catch(Exception ignore) {
            // Errors here only hide the progress bar; the list keeps its previous contents.
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on the main thread through refreshHandler. It turns folderArray into list rows and
     * wires taps and long presses to open a folder or its menu.
     */
    private void refreshList() {
        try {
            favoriteItems = new ArrayList<>();
            int count = 0;
            // With no folders a single not_set row is shown in the message layout, and it has no
            // click handlers.
            if(folderArray.length() == 0) {
                HashMap<String, String> item = new HashMap<>();
                item.put("name", activity.getResources().getString(R.string.not_set));
                favoriteItems.add(item);

                SimpleAdapter adapter = new SimpleAdapter(activity, favoriteItems, R.layout.item_msg, new String[]{"name"},
                        new int[]{R.id.tv_msg});
                listView.setAdapter(adapter);
            } else {
                HashMap<String, String> item = null;
                String name, id, sort;
                JSONObject obj;
                for(int i = 0; i < folderArray.length(); i++) {
                    obj = folderArray.getJSONObject(i);
                    id = obj.optString("id");
                    name = obj.optString("name");
                    sort = obj.optString("sort");

                    item = new HashMap<>();
                    item.put("id", id);
                    item.put("name", name);
                    item.put("sort", sort);
                    // The row index is stored as text and bound to the more icon, so the view
                    // binder can tell which folder the icon opens.
                    item.put("pos", String.valueOf(i));
                    favoriteItems.add(item);

                    count++;
                    // The adapter is rebuilt over the growing list on each pass; the one set on
                    // the last pass covers every folder.
                    final SimpleAdapter adapter = new SimpleAdapter(activity, favoriteItems, R.layout.item_more, new String[]{"name", "pos"},
                            new int[]{R.id.tv_item, R.id.iv_more});
                    // The third binder argument is the text form of the bound value, here the
                    // "pos" string, for example "2" for the third folder. For the more icon it
                    // shows the icon and opens that folder's menu. Returning false for other views
                    // lets SimpleAdapter bind the folder name as usual.
                    adapter.setViewBinder((view, data, position) -> {
                        if(view instanceof ImageView && data instanceof String) {
                            ImageView moreView = (ImageView)view;
                            moreView.setVisibility(View.VISIBLE);
                            final int pos = Integer.parseInt(position);
                            moreView.setImageResource(R.drawable.btn_more_vert);
                            moreView.setOnClickListener(v -> {
                                try {
                                    if(position.equals("")) {
                                        Toast.makeText(activity, activity.getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
                                    } else {
                                        showFolderDialog(favoriteItems.get(pos).get("id"), favoriteItems.get(pos).get("name"));
                                    }
                                } catch(Exception ignored) {
                                }
                            });
                            return true;
                        }
                        return false;
                    });
                    listView.setAdapter(adapter);
                    // Tapping a folder opens it: currentFolderId becomes its id, the header
                    // becomes "Folder > name" and is kept in PlayerState, and LoadFavoritesTask
                    // lists that folder's stations.
                    listView.setOnItemClickListener((parent, view, position, id1) -> {
                        try {
                            String fId = favoriteItems.get(position).get("id");
                            String fName = favoriteItems.get(position).get("name");
                            currentFolderId = fId;
                            String s = activity.getResources().getString(R.string.folder) + " > " + fName;
                            titleView.setText(s);
                            PlayerState.inFavoriteFolder = true;
                            PlayerState.favoriteFolderTitle = s;
                            new LoadFavoritesTask(activity, fragment).execute(PlayerState.myUFavFile);
                        } catch(Exception ignored) {}
                    });
                    // A long press opens the same Edit/Delete menu as the more icon.
                    listView.setOnItemLongClickListener((parent, view, position, id1) -> {
                        showFolderDialog(favoriteItems.get(position).get("id"), favoriteItems.get(position).get("name"));
                        return true;
                    });
                    if(count == 0) {
                        item = new HashMap<>();
                        item.put("name", activity.getResources().getString(R.string.no_data));
                        favoriteItems.add(item);
                        SimpleAdapter msgAdapter = new SimpleAdapter(activity, favoriteItems, R.layout.item_msg, new String[]{"name"},
                                new int[]{R.id.tv_msg});
                        listView.setAdapter(msgAdapter);
                    } else {
                        listView.setAdapter(adapter);
                    }
                }
            }

            String msg = activity.getResources().getString(R.string.total) + " : " + count;
        } catch(Exception ignore) {
        } finally {
            // Hides the progress bar after drawing, even if an error was swallowed.
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_u, container, false);

        activity = getActivity();
        if (activity != null) {
            if(PlayerState.myUFolderFile == null || PlayerState.myUFavFile == null) {
                new AppSetup(activity);
            }
            inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // The back button and header belong to the activity, so they are found through it
            // rather than through this fragment's view.
            backButton = activity.findViewById(R.id.ib_back);
            titleView = activity.findViewById(R.id.tv_title);
        }
        fragment = this;
        LinearLayout llOption = view.findViewById(R.id.ll_option);
        llOption.setVisibility(View.VISIBLE);
        radioTab = view.findViewById(R.id.tv_radio);
        folderTab = view.findViewById(R.id.tv_folder);
        listView = view.findViewById(R.id.lv);
        progressBar = view.findViewById(R.id.pb);

        // favoritesViewMode picks the starting tab: 0 for the station list, 1 for the folder list.
        if(PlayerState.favoritesViewMode == 0) {
            radioTab.setEnabled(false);
            folderTab.setEnabled(true);
        } else {
            radioTab.setEnabled(true);
            folderTab.setEnabled(false);
        }
        // Station tab: switches to mode 0, returns to the stations with no folder ("0"), titles
        // the header, and reloads from the station file.
        radioTab.setOnClickListener(view1 -> {
            PlayerState.favoritesViewMode = 0;
            radioTab.setEnabled(false);
            folderTab.setEnabled(true);
            titleView.setText(R.string.station);
            currentFolderId = "0";
            new LoadFavoritesTask(activity, fragment).execute(PlayerState.myUFavFile);
        });
        // Folder tab: switches to mode 1 and reloads and draws the folder list.
        folderTab.setOnClickListener(view12 -> {
            PlayerState.favoritesViewMode = 1;
            loadFavorites("");
        });

        // First draw: if both cache files exist the list is drawn from them, otherwise the update
        // service fetches them first. No toast is shown for the empty result.
        handleResult("");
        return view;
    }

    /**
     * Reads the station cache file off the main thread, keeps the stations of currentFolderId in
     * sort order, and in onPostExecute builds one row map per station for FavoritesAdapter. Both
     * the activity and the fragment are held weakly, so a task that finishes late draws nothing.
     */
    static class LoadFavoritesTask extends AsyncTask<File, Integer, JSONArray> {
        private WeakReference<Activity> activityRef;
        private WeakReference<FavoritesFragment> fragmentRef;

        LoadFavoritesTask(Activity activity, FavoritesFragment fragment) {
            this.activityRef = new WeakReference<>(activity);
            this.fragmentRef = new WeakReference<>(fragment);
        }

        /**
         * Keeps stations whose folder_id equals currentFolderId and sorts them by numeric "sort".
         * A station with no folder_id reads as "", so it matches neither "0" nor any folder id.
         */
        private JSONArray filterByFolder(final JSONArray jArray) throws JSONException {
            List<JSONObject> folderList = new ArrayList<>();
            for(int i = 0, len = jArray.length(); i < len; i++) {
                if(jArray.getJSONObject(i).optString("folder_id", "").equals(currentFolderId)) {
                    folderList.add(jArray.getJSONObject(i));
                }
            }
            Collections.sort(folderList, (obj1, obj2) -> obj1.optInt("sort") - obj2.optInt("sort"));
            return new JSONArray(folderList);
        }

        @Override
        protected JSONArray doInBackground(File... params) {
            JSONArray resultArray = new JSONArray();
            try {
                FileReader fileReader = new FileReader(params[0].toString());
                BufferedReader bufferedReader = new BufferedReader(fileReader);
                StringBuilder lines = new StringBuilder();
                String temp;
                while ((temp=bufferedReader.readLine()) != null) {
                    lines.append(temp);
                }
                String s = lines.toString();
                fileReader.close();
                // An empty file, or any read or parse error, returns the empty array, which is
                // drawn as a single no_data row.
                if(!s.equals("")) {
                    resultArray = new JSONArray(s);
                    resultArray = filterByFolder(resultArray);
                }
            } catch(Exception ignore) {
            }

            return resultArray;
        }

        @Override
        protected void onPostExecute(JSONArray resultArray) {
            super.onPostExecute(resultArray);

            Activity activity;
            // Nothing is drawn once the activity is gone or finishing.
            if((activity = activityRef.get()) == null || activity.isFinishing()) return;

            FavoritesFragment fragment = fragmentRef.get();
            if(fragment == null) return;
            final View rootView = fragment.getView();
            try {
                final ImageButton backButton = activity.findViewById(R.id.ib_back);
                // Rewired on each draw, so the back button always returns from a folder to the
                // folder list.
                backButton.setOnClickListener(view -> fragment.loadFavorites(""));
                JSONObject obj;
                String stations_id, stations_name, stations_g_id, stations_loc, stations_gen_id, stations_prov_id, stations_city_id, stations_status, folder_id, memo, json;
                String locStr = activity.getResources().getString(R.string.total);

                if(rootView != null) {
                    ListView listView = rootView.findViewById(R.id.lv);
                    final ProgressBar progressBar = rootView.findViewById(R.id.pb);
                    // The back button is shown only while a folder's contents are listed.
                    if(!currentFolderId.equals("0")) {
                        backButton.setVisibility(View.VISIBLE);
                    } else {
                        backButton.setVisibility(View.GONE);
                    }
                    int count = 0;
                    SimpleAdapter adapter;
                    ArrayList<HashMap<String, String>> arrayData = new ArrayList<>();
                    count = resultArray.length();
                    locStr += " : " + count;
                    if(count == 0) {
                        HashMap<String, String> item = new HashMap<>();
                        item.put("name", activity.getResources().getString(R.string.no_data));
                        arrayData.add(item);
                        adapter = new SimpleAdapter(activity, arrayData, R.layout.item_msg, new String[]{"name"},
                                new int[]{R.id.tv_msg});
                        listView.setAdapter(adapter);
                    } else {
                        for(int i = 0; i < resultArray.length(); i++) {
                            obj = resultArray.getJSONObject(i);
                            stations_id = obj.optString("id");
                            stations_name = obj.optString("name");
                            // gen_list is preferred; when it is missing or empty, gen_id is used
                            // instead, and it defaults to "0". Example: gen_list "" and gen_id "5"
                            // give the genre "5".
                            stations_g_id = obj.optString("gen_list", "");
                            stations_gen_id = obj.optString("gen_id", "0");
                            stations_loc = obj.optString("loc_id", "0");
                            stations_prov_id = obj.optString("prov_id", "");
                            stations_city_id = obj.optString("city_id", "");
                            stations_status = obj.optString("status");
                            folder_id = obj.optString("folder_id", "");
                            memo = obj.optString("memo", "");
                            // The full station JSON travels with the row; it is what playRadio
                            // receives and what openActions matches on.
                            json = obj.toString();
                            if(stations_g_id.equals("")) {
                                stations_g_id = stations_gen_id;
                            }
                            HashMap<String, String> item = new HashMap<>();
                            item.put("id", stations_id);
                            item.put("name", stations_name);
                            item.put("genre", stations_g_id);
                            item.put("loc_id", stations_loc);
                            item.put("prov_id", stations_prov_id);
                            item.put("city_id", stations_city_id);
                            item.put("status", stations_status);
                            item.put("folder", folder_id);
                            item.put("memo", memo);
                            item.put("data", json);
                            arrayData.add(item);
                        }

                        listView.setAdapter(new FavoritesAdapter(activity, fragment, listView, arrayData));
                    }
                    progressBar.setVisibility(View.GONE);
                }
            } catch(Exception ignore) {
            }
        }

        /**
         * Shows the progress bar before the background read. If the fragment is already gone, the
         * resulting exception is swallowed.
         */
        @Override
        protected void onPreExecute() {
            try {
                View rootView = fragmentRef.get().getView();
                if(rootView != null) {
                    ProgressBar progressBar = rootView.findViewById(R.id.pb);
                    progressBar.setVisibility(View.VISIBLE);
                }
            } catch(Exception ignore) {
            }
        }

        /**
         * Draws station rows from the maps built in onPostExecute. getItem and getItemId return
         * fixed values, so all click handling is set on each row view rather than on the list.
         */
        static class FavoritesAdapter extends BaseAdapter {
            private Activity activity;
            private FavoritesFragment fragment;
            private LayoutInflater layoutInflater;
            private ListView listView;
            private ArrayList<HashMap<String, String>> items;

            private FavoritesAdapter(Activity activity, FavoritesFragment fragment, ListView listView, ArrayList<HashMap<String, String>> items) {
                this.activity = activity;
                this.fragment = fragment;
                layoutInflater = LayoutInflater.from(activity);
                this.listView = listView;
                this.items = items;
            }

            /**
             * view1 is not used.
             */
            public void openActions(final String opt, final String id, final String name, final String folder, final String memo, final String data, final View view1) {
                // the row's own location, not that of the last row drawn
                String locId = "0";
                // Scans every row for the one whose JSON equals data and takes its loc_id; when
                // several match, the last one wins. The result stays "0" if nothing matches or the
                // row has no loc_id.
                for (HashMap<String, String> item : items) {
                    if (data.equals(item.get("data")) && item.get("loc_id") != null) locId = item.get("loc_id");
                }
                fragment.showActionDialog(opt, id, name, folder, memo, locId, data);
            }

            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public Object getItem(int i) {
                return null;
            }

            @Override
            public long getItemId(int i) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                String stationId, stationName, locName, genListStr;
                try {
                    HashMap<String, String> item = items.get(position);

                    stationId = item.get("id");
                    // A missing id becomes "". The trimmed id names the logo file and tags the
                    // logo view.
                    stationId = (stationId == null) ? "" : stationId.trim();
                    final String radioId = stationId;
                    stationName = item.get("name");
                    genListStr = item.get("genre");
                    final String loc = item.get("loc_id");
                    final String provId = item.get("prov_id");
                    final String cityId = item.get("city_id");
                    // the status "2" marks a row that cannot be played
                    final String opt = item.get("status") == null ? "" : item.get("status");
                    final String folder = item.get("folder");
                    final String memo = item.get("memo");
                    final String json = item.get("data");
                    // Example: station id "45" loads the logo "45.png".
                    String imgName = radioId + ".png";

                    if(genListStr != null) {
                        // Genre ids are comma separated; names are joined with " / "
                        StringBuilder genres = new StringBuilder();
                        int genreCount = 0;
                        for(String genreId : genListStr.split(",")) {
                            String genreName = new GenreNameLookup().getGenreName(genreId);
                            if(genreCount > 0) {
                                genreName = " / " + genreName;
                            }
                            genreCount++;
                            genres.append(genreName);
                        }
                        genListStr = genres.toString();
                    } else {
                        genListStr = "";
                    }
                    currentLocId = "0";
                    if(loc != null) {
                        locName = new LocationLookup().getLocationName(loc);
                        currentLocId = loc;
                    } else {
                        locName = "";
                    }

                    // The province is put before the location name, and the city before that.
                    // Example: location L, province P and city C give "C, P, L"; an empty lookup
                    // result is skipped.
                    if(provId != null) {
                        String provName = new ProvinceNameLookup().getProvinceName(provId);
                        if(!provName.equals("")) {
                            if(!locName.equals("")) {
                                locName = provName + ", " + locName;
                            } else {
                                locName = provName;
                            }
                        }
                    }

                    if(cityId != null) {
                        String cityName = new CityNameLookup().getCityName(cityId);
                        if(!cityName.equals("")) {
                            if(!locName.equals("")) {
                                locName = cityName + ", " + locName;
                            } else {
                                locName = cityName;
                            }
                        }
                    }

                    ViewHolder vh;
                    // A recycled row reuses its holder, so the font-scale sizes below are applied
                    // only when a row is first inflated.
                    if(convertView != null) {
                        vh = (ViewHolder) convertView.getTag();
                    } else {
                        convertView = layoutInflater.inflate(R.layout.item_radio, parent, false);
                        vh = new ViewHolder();
                        vh.logoView = convertView.findViewById(R.id.img_logo);
                        vh.titleView = convertView.findViewById(R.id.mt_radio);
                        vh.locationView = convertView.findViewById(R.id.tv_loc);
                        vh.genreView = convertView.findViewById(R.id.tv_gen);
                        vh.moreIcon = convertView.findViewById(R.id.iv_more);

                        // Scales not listed keep the layout's sizes, and "1.19" changes only the
                        // location and genre lines.
                        switch(PlayerState.fontScale) {
                            case "1.2":
                                vh.titleView.setTextSize(15.0f);
                                vh.locationView.setTextSize(12.0f);
                                vh.genreView.setTextSize(12.0f);
                                break;
                            case "1.3":
                                vh.titleView.setTextSize(13.0f);
                                vh.locationView.setTextSize(11.0f);
                                vh.genreView.setTextSize(11.0f);
                                break;
                            case "1.5":
                                vh.titleView.setTextSize(11.0f);
                                vh.locationView.setTextSize(10.0f);
                                vh.genreView.setTextSize(10.0f);
                                break;
                            case "1.15":
                                vh.titleView.setTextSize(14.0f);
                                vh.locationView.setTextSize(12.0f);
                                vh.genreView.setTextSize(12.0f);
                                break;
                            case "1.19":
                                vh.locationView.setTextSize(12.0f);
                                vh.genreView.setTextSize(12.0f);
                                break;
                            case "1.35":
                                vh.titleView.setTextSize(12.0f);
                                vh.locationView.setTextSize(11.0f);
                                vh.genreView.setTextSize(11.0f);
                                break;
                            case "1.40":
                            case "1.42":
                                vh.titleView.setTextSize(12.0f);
                                vh.locationView.setTextSize(10.0f);
                                vh.genreView.setTextSize(10.0f);
                                break;
                        }
                        convertView.setTag(vh);
                    }

                    vh.titleView.setText(stationName);

                    // Both lines start hidden each time, so a recycled row does not show the
                    // previous station's text. The genre text goes into the view held as
                    // locationView, and the place name into genreView.
                    vh.locationView.setVisibility(View.GONE);
                    vh.genreView.setVisibility(View.GONE);
                    if(!genListStr.equals("")) {
                        vh.locationView.setText(genListStr);
                        vh.locationView.setVisibility(View.VISIBLE);
                    }
                    if(!locName.equals("")) {
                        vh.genreView.setText(locName);
                        vh.genreView.setVisibility(View.VISIBLE);
                    }

                    // The tag lets the image callback find the logo view that still shows this
                    // station. If the row has since been recycled for another station, no view
                    // carries this tag and the late bitmap is not shown.
                    vh.logoView.setTag(radioId);
                    vh.moreIcon.setVisibility(View.VISIBLE);
                    final ActionClickListener actionClickListener = new ActionClickListener(FavoritesAdapter.this, opt, radioId, stationName, folder, memo, json);
                    vh.moreIcon.setOnClickListener(actionClickListener);

                    // A row tap plays the station unless its status is "2", the same rule as the
                    // Play action in showActionDialog.
                    convertView.setOnClickListener(v -> {
                        if(opt.equals("2")) {
                            Toast.makeText(activity, R.string.curr_ng, Toast.LENGTH_LONG).show();
                        } else {
                            ((MainActivity) activity).playRadio("U", loc, json);
                        }
                    });
                    convertView.setOnLongClickListener(v -> {
                        // A long press opens the same action menu as the more icon, with a missing
                        // location sent as "0".
                        fragment.showActionDialog(opt, radioId, stationName, folder, memo, loc == null ? "0" : loc, json);
                        return true;
                    });

                    // If no bitmap is returned right away, the placeholder is shown. The callback
                    // later sets the logo on whichever view in the list still carries this
                    // station's id.
                    Bitmap bitmap = new ImageLoader().loadBitmap(imgName, (bitmap2, url1) -> {
                        final ImageView imgView = listView.findViewWithTag(radioId);
                        if(imgView != null && bitmap2 != null) {
                            imgView.setImageBitmap(bitmap2);
                        }
                    }, PlayerState.logoWidth, PlayerState.logoHeight);
                    if(bitmap != null) {
                        vh.logoView.setImageBitmap(bitmap);
                    } else {
                        vh.logoView.setImageBitmap(PlayerState.logoPlaceholderBitmap);
                    }
                } catch(Exception ignore) {}
                // Errors while binding are swallowed, and the row is returned as far as it was
                // filled.
                return convertView;
            }

            /**
             * Caches a row's child views as the row's tag, so recycled rows skip findViewById.
             */
            private static class ViewHolder {
                ImageView logoView;
                MarqueeText titleView;
                TextView locationView;
                TextView genreView;
                ImageView moreIcon;
            }
        }
    }

    /**
     * Callback entry point: reloads the folder file and draws the folder list again.
     */
    @Override
    public void onUpdate() {
        loadFavorites("");
    }
}
