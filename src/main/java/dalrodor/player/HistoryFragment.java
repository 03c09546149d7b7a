/*
 * Shows the play history kept as a JSON array under "data" in the private "history" preferences,
 * with the last stored entry listed first. onCreate keeps the host activity, and onCreateView
 * finds the list and progress bar and then builds the list at once, so loadHistory relies on both
 * having run. Tapping a row plays its station. A long press or the row's action icon opens a
 * dialog that can play the station, add it to favorites or add it to the user's list, all through
 * calls on the host, which must be a ListActivity. If the stored data cannot be read, the whole
 * stored history is wiped.
 */
package dalrodor.player;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;

import dalrodor.player.state.PlayerState;

import org.json.JSONArray;
import org.json.JSONObject;

public class HistoryFragment extends Fragment {
    private Activity activity;
    private ProgressBar progressBar;
    private ListView historyList;

    /**
     * Kept as a field so the catch block in loadHistory can clear the same preferences file it
     * failed to read.
     */
    private SharedPreferences prefs;
    /**
     * Rows shown in the list, indexed the same as list positions; the click, long-press and
     * action-icon handlers look up the station id, title, location and stored JSON here by
     * position.
     */
    private ArrayList<HashMap<String, String>> items;

    /**
     * Builds a modal dialog titled with the station name over a list of three actions. The
     * position of the tapped action picks the branch, so the order in which the rows are added
     * below must match switch cases 0, 1 and 2.
     */
    private void showActionDialog(String radioId,
                                  String radioTitle,
                                  String locationId,
                                  String item) {
        final Dialog dialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        View view = View.inflate(getActivity(), R.layout.actions, null);
        ImageView iv_cancel = view.findViewById(R.id.iv_cancel);
        TextView tv_play_item = view.findViewById(R.id.tv_action);
        ListView lv_items = view.findViewById(R.id.lv_actions);

        tv_play_item.setText(radioTitle);

        iv_cancel.setOnClickListener(v -> dialog.dismiss());

        ArrayList<HashMap<String, String>> list = new ArrayList<>();

        HashMap<String, String> item_play = new HashMap<>();
        item_play.put("name", getResources().getString(R.string.play));
        list.add(item_play);

        HashMap<String, String> item_fav = new HashMap<>();
        item_fav.put("name", getResources().getString(R.string.add_fav));
        list.add(item_fav);

        HashMap<String, String> item_u_add = new HashMap<>();
        item_u_add.put("name", getResources().getString(R.string.u_add));
        list.add(item_u_add);

        SimpleAdapter adapterItems = new SimpleAdapter(getActivity(), list, R.layout.action_item, new String[]{"name"}, new int[]{R.id.tv_action});

        lv_items.setAdapter(adapterItems);

        lv_items.setOnItemClickListener((parent, view1, index, itemId) -> {
            try {
                // When offline nothing is done, but the finally block still closes the dialog.
                if (NetworkUtil.isOffline(getActivity()))
                    return;

                switch (index) {
                    case 0:
                        // Play.
                        ((ListActivity) activity).playStation("H", locationId, item);

                        break;
                    case 1:
                        // Add to the favorites.
                        ((ListActivity) activity).addFavorite(radioId, locationId, item);

                        break;
                    case 2:
                        // Add to the user's list.
                        if (PlayerState.loginId.equals("") || PlayerState.loginPassword.equals("")) {
                            ((ListActivity) activity).showLogin();
                        } else {
                            // Request parameters for the user-list call, carrying the station id
                            // with op=1 and fid=0; they are only built once both stored login
                            // fields are non-empty.
                            String actionParams = "&op=1&id=" + radioId + "&fid=0";
                            ((ListActivity) activity).addToUserList(actionParams);
                        }

                        break;
                }
            } catch (Exception ignored) {} finally {
                // Runs after every branch, including the offline return and any swallowed
                // exception, so one tap always closes the dialog.
                dialog.dismiss();
            }
        });

        dialog.setContentView(view);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
        }

        dialog.show();
    }

    /**
     * Reads the stored history synchronously and fills historyList. The progress bar is hidden
     * first because nothing is loaded in the background.
     */
    private void loadHistory() {
        progressBar.setVisibility(View.GONE);

        try {
            prefs = activity.getSharedPreferences("history", Context.MODE_PRIVATE);
            String dataStr = prefs.getString("data", "");

            JSONArray dataArr = new JSONArray();
            // Turns a null string into "" so the check below treats a missing value like an empty
            // one and leaves an empty array.
            if (dataStr == null) dataStr = "";

            if (!dataStr.equals("")) dataArr = new JSONArray(dataStr);

            items = new ArrayList<>();

            if (!(dataArr.length() == 0)) {
                // Walks the array from its last element to its first while posIndex counts rows
                // from 0, so the last stored entry becomes row 0. With 3 entries, array indexes 2,
                // 1 and 0 become rows 0, 1 and 2.
                int arrayIndex = dataArr.length() - 1;
                int posIndex = 0;

                while (arrayIndex >= 0) {
                    JSONObject item = dataArr.getJSONObject(arrayIndex);

                    String radioId = item.getString("rad_id");
                    String radioTitle = item.getString("rad_name");
                    String radioDate = item.getString("time");
                    String locationId = "";

                    // The other-language name replaces the title only when both keys are present,
                    // lan_code differs from PlayerState.defaultLanguage and rad_ename is not
                    // empty.
                    if ((!item.isNull("lan_code")) && (!item.isNull("rad_ename"))) {
                        String lanCode = item.optString("lan_code", "");
                        String radioEname = item.optString("rad_ename", "");

                        if (!lanCode.equals(PlayerState.defaultLanguage) && !radioEname.equals(""))
                            radioTitle = radioEname;
                    }

                    if (!item.isNull("loc_id")) locationId = item.getString("loc_id");

                    // time is removed after being read, so the JSON kept under "data" and passed
                    // to playStation or addFavorite has no time field.
                    item.remove("time");

                    HashMap<String, String> map = new HashMap<>();
                    map.put("id", radioId);
                    map.put("radio", radioTitle);
                    map.put("loc_id", locationId);
                    map.put("time", radioDate);
                    // Packs the row index after the title, for example "Jazz_FM_3" for row 3. The
                    // view binder parses the number after the last underscore, so underscores
                    // inside the title do no harm.
                    map.put("actions", radioTitle + "_" + posIndex);
                    map.put("data", item.toString());

                    items.add(map);

                    posIndex++;
                    arrayIndex--;
                }

                SimpleAdapter adapterItems = new SimpleAdapter(getActivity(), items, R.layout.item_music, new String[]{"radio", "time", "actions"}, new int[]{R.id.tv_radio, R.id.tv_info, R.id.iv_act});
                // Handles only the ImageView bound to "actions": it shows the icon and makes a tap
                // open the action dialog for that row. Returning false hands the title and time
                // text back to the adapter's default binding.
                adapterItems.setViewBinder((view, data, textRepresentation) -> {
                    try {
                        if ((view instanceof ImageView) && (data instanceof String)) {
                            if (textRepresentation == null) {
                                return false;
                            } else {
                                // The row index follows the last underscore, the title may contain more.
                                int position = Integer.parseInt(textRepresentation.substring(textRepresentation.lastIndexOf('_') + 1));

                                ImageView iv_act = (ImageView) view;

                                iv_act.setVisibility(View.VISIBLE);

                                iv_act.setOnClickListener(v -> {
                                    try {
                                        // An empty action value shows the error toast instead of
                                        // opening the dialog.
                                        if (!textRepresentation.equals("")) {
                                            showActionDialog(items.get(position).get("id"),
                                                    items.get(position).get("radio"),
                                                    items.get(position).get("loc_id"),
                                                    items.get(position).get("data")
                                            );
                                        } else {
                                                Toast.makeText(activity, getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (Exception ignored) {}
                                });

                                return true;
                            }
                        }
                    } catch (Exception ignored) {}

                    return false;
                });

                historyList.setAdapter(adapterItems);

                historyList.setOnItemClickListener((parent, view, position, id) -> {
                    String locationId = items.get(position).get("loc_id");
                    String radioData = items.get(position).get("data");

                    ((ListActivity) activity).playStation("H", locationId, radioData);
                });

                // Returning true consumes the long press, so the plain click listener does not
                // also play the station.
                historyList.setOnItemLongClickListener((parent, view, position, id) -> {
                    showActionDialog(items.get(position).get("id"),
                            items.get(position).get("radio"),
                            items.get(position).get("loc_id"),
                            items.get(position).get("data")
                    );

                    return true;
                });
            } else {
                // Empty history shows a single message row in the item_msg layout. No click
                // handlers are set in this branch, so items holds only that message map.
                HashMap<String, String> msg = new HashMap<>();
                msg.put("name", getResources().getString(R.string.no_data));
                items.add(msg);

                SimpleAdapter adapterItems = new SimpleAdapter(getActivity(), items, R.layout.item_msg, new String[]{"name"}, new int[]{R.id.tv_msg});
                historyList.setAdapter(adapterItems);
            }
        } catch (Exception ignored) {
            // Any missing key or malformed JSON in the stored data ends here and clears the whole
            // "history" file, so the next load starts empty.
            SharedPreferences.Editor edit = prefs.edit();
            edit.clear();
            edit.apply();
        }
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        // Stored once here and used by the dialogs, the preferences lookup and the casts to
        // ListActivity.
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentLayout = inflater.inflate(R.layout.list, container, false);

        historyList = fragmentLayout.findViewById(R.id.lv);
        progressBar = fragmentLayout.findViewById(R.id.pb);

        // Called only after historyList and progressBar have been found, because loadHistory uses
        // both at once.
        loadHistory();

        return fragmentLayout;
    }
}
