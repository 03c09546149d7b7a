/*
 * Shows the favorite stations held in PlayerState.favoriteStations as a RecyclerView and keeps
 * them in step with a JSON list saved under the "list" key of the "favorite" preferences.
 * onCreateView sets up an ItemTouchHelper and calls refreshFavorites. That call shows an empty
 * message, or starts UpdateFavService and polls until the update status changes, or calls
 * loadFavorites to build the rows. Taps, drags, swipes and the action dialog all end in
 * swapFavorites or removeFavorite, which rewrite both the stored list and favoriteStations and
 * then call refreshFavorites again. The names of the first five loaded stations are cached in
 * fields so the action dialog can offer them as move targets.
 */
package dalrodor.player;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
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
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import dalrodor.player.state.PlayerState;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists favorite stations from PlayerState.favoriteStations, keeps their order in the "list"
 * preference, and lets the user reorder, swap into the first five slots, or remove them.
 */
public class FavoriteFragment extends Fragment {

    private RecyclerView recyclerView;
    private FavoriteAdapter adapter;
    /**
     * Rows currently shown; the touch callback reads, swaps and removes entries here by adapter
     * position.
     */
    private List<StationItem> items;
    /**
     * subTitleView is looked up in the host activity's layout in onCreate, messageView in this
     * fragment's own layout.
     */
    private TextView subTitleView, messageView;
    private ProgressBar pb;

    /**
     * Names of the first five loaded stations, filled by loadFavorites; categoryCount is how many
     * of them are set, from 0 to 5, and sizes the target list in showItemActions.
     */
    private String categoryName0, categoryName1, categoryName2;
    private String categoryName3, categoryName4;
    private int categoryCount;

    /**
     * Captured in onCreate; dialogs, toasts, the preferences lookup and the service starts all use
     * it.
     */
    private Activity activity;

    private SharedPreferences prefs;
    /**
     * Read from the "edit" argument; drag and swipe in the touch callback work only while it is
     * true.
     */
    private boolean isEdit;

    /**
     * Poll loop used by refreshFavorites while UpdateFavService runs; any earlier task is removed
     * before a new one is posted, so only one poll is pending.
     */
    private Handler handler;
    private Runnable refreshTask;

    /**
     * Asks for confirmation before removing a station; the title is whatever text the caller
     * passes, and only OK calls removeFavorite with the station name, while the close icon and
     * Cancel just dismiss.
     */
    private void showRemoveDialog(String title, final String stationName) {
        View root = View.inflate(getActivity(), R.layout.alert, null);
        ImageView iv_cancel = root.findViewById(R.id.iv_cancel);
        TextView tv_title = root.findViewById(R.id.tv_title);
        TextView tv_msg = root.findViewById(R.id.tv_msg);
        TextView tv_cancel = root.findViewById(R.id.tv_cancel);
        TextView tv_submit = root.findViewById(R.id.tv_submit);
        tv_title.setText(title);
        tv_msg.setText(R.string.remove_fav);
        // The title bar is removed and the window background made transparent so only the inflated
        // alert layout is drawn.
        final Dialog dialog = new Dialog(activity,
                R.style.Theme_AppCompat_Light_Dialog_MinWidth);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
        }
        iv_cancel.setOnClickListener(v -> dialog.dismiss());
        tv_cancel.setText(R.string.cancel);
        tv_cancel.setOnClickListener(v -> dialog.dismiss());
        tv_submit.setText(R.string.ok);
        tv_submit.setOnClickListener(v -> {
            removeFavorite(stationName);
            dialog.dismiss();
        });
        dialog.show();
    }

    /**
     * Shows the move/remove menu for one station: one row per cached top-five name, then a row
     * keyed "N" for removal. index is the sort value of the row that opened the dialog, and the
     * tapped row number picks the action.
     */
    private void showItemActions(String stationName, String genreList, int index) {
        final Dialog dialog = new Dialog(activity,
                R.style.Theme_AppCompat_Light_Dialog_MinWidth);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View contentView = View.inflate(activity, R.layout.actions, null);
        ImageView iv_cancel = contentView.findViewById(R.id.iv_cancel);
        TextView tv_action = contentView.findViewById(R.id.tv_action);
        ListView lv_actions = contentView.findViewById(R.id.lv_actions);
        tv_action.setText(genreList);
        iv_cancel.setOnClickListener(v -> dialog.dismiss());
        // Each map feeds SimpleAdapter, with "key" bound to the icon view and "name" to the text
        // view.
        List<HashMap<String, String>> listData=new ArrayList<>();
        for (int id = 0; id < categoryCount; id++) {
            final HashMap<String, String> map=new HashMap<>();
            switch (id) {
                case 0:
                    map.put("key", "0");
                    map.put("name", categoryName0);
                    break;
                case 1:
                    map.put("key", "1");
                    map.put("name", categoryName1);
                    break;
                case 2:
                    map.put("key", "2");
                    map.put("name", categoryName2);
                    break;
                case 3:
                    map.put("key", "3");
                    map.put("name", categoryName3);
                    break;
                case 4:
                    map.put("key", "4");
                    map.put("name", categoryName4);
                    break;
                default:
                    break;
            }
            listData.add(map);
        }

        // The removal row always comes last, at position categoryCount, so any tap at or beyond
        // categoryCount means remove.
        final HashMap<String, String> map=new HashMap<>();
        map.put("key", "N");
        map.put("name", activity.getResources().getString(R.string.remove_fav));
        listData.add(map);

        SimpleAdapter adapter = new SimpleAdapter(activity,listData,
                R.layout.item_fav, new String[] {"key", "name"}, new int[]{R.id.iv_icon, R.id.tv_fav});
        // For the icon column the binder shows the icon for keys "0" to "4" and hides it for "N",
        // returning true so SimpleAdapter does not try to use the key as an image; returning false
        // for the text column keeps the default text binding.
        adapter.setViewBinder((view, data, textRepresentation) -> {
            if ((view instanceof ImageView) & (data instanceof String)) {
                ImageView iv = (ImageView) view;
                if (!textRepresentation.equals("N")) {
                    iv.setVisibility(View.VISIBLE);
                } else {
                    iv.setVisibility(View.GONE);
                }
                return true;
            } else {
                return false;
            }
        });

        lv_actions.setAdapter(adapter);

        // While offline nothing happens and the menu stays open. Example with categoryCount 5: a
        // station at index 7 tapping row 2 goes to showOverwriteDialog(2, 7); a station at index 3
        // tapping row 1 goes to swapFavorites(1, 3); tapping row 3 from index 3 only shows the
        // no-change toast.
        lv_actions.setOnItemClickListener((adapterView, view, pos, id) -> {
            try {
                if (!NetworkUtil.isOffline(activity)) {
                    if (pos == index && index < 5) {
                        Toast.makeText(activity, R.string.no_change, Toast.LENGTH_LONG).show();
                    } else if (pos < categoryCount) {
                        if (index >= categoryCount) {
                            showOverwriteDialog(pos, index);
                        } else {
                            swapFavorites(pos, index);
                        }
                    } else {
                        showRemoveDialog(genreList, stationName);
                    }
                    // The menu closes after any online choice, including when a follow-up dialog
                    // opens.
                    dialog.dismiss();
                }
            } catch (Exception ex) {}
        });

        dialog.setContentView(contentView);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
        }
        dialog.show();
    }

    /**
     * Confirms replacing a top-five slot with a station from further down; only OK performs the
     * real exchange of pos and index.
     */
    private void showOverwriteDialog(int pos, int index) {
        try {
            View root = View.inflate(getActivity(), R.layout.alert, null);
            ImageView iv_cancel = root.findViewById(R.id.iv_cancel);
            TextView tv_title = root.findViewById(R.id.tv_title);
            TextView tv_msg = root.findViewById(R.id.tv_msg);
            TextView tv_cancel = root.findViewById(R.id.tv_cancel);
            TextView tv_submit = root.findViewById(R.id.tv_submit);
            tv_title.setText(R.string.edit);
            tv_msg.setText(R.string.overwrite_msg);
            final Dialog dialog = new Dialog(activity,
                    R.style.Theme_AppCompat_Light_Dialog_MinWidth);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(root);
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
            }
            // swapping a position with itself keeps the order and reloads the list
            iv_cancel.setOnClickListener(v -> {
                swapFavorites(pos, pos);
                dialog.dismiss();
            });
            tv_cancel.setText(R.string.cancel);
            tv_cancel.setOnClickListener(v -> {
                swapFavorites(pos, pos);
                dialog.dismiss();
            });
            tv_submit.setText(R.string.ok);
            tv_submit.setOnClickListener(v -> {
                swapFavorites(pos, index);
                dialog.dismiss();
            });
            dialog.show();
        } catch (Exception ex) {}
    }

    /**
     * Rebuilds items from PlayerState.favoriteStations in order, stopping at the first entry whose
     * "status" is not empty, and attaches a new FavoriteAdapter. The error text is set up front
     * but is only shown if an exception escapes, for example from getJSONObject.
     */
    private void loadFavorites() {

        try {
            items = new ArrayList<>();

            // The progress bar is hidden as soon as loading begins, whether or not it succeeds.
            pb.setVisibility(View.GONE);
            messageView.setText(R.string.error);

            // The subtitle total uses this full length, which still counts entries after a stop on
            // a non-empty status.
            int number = PlayerState.favoriteStations.length();
            for (int i = 0; i < number; i++) {
                JSONObject jsonObject =  PlayerState.favoriteStations.getJSONObject(i);
                if (jsonObject.optString("status").equals("")) {
                    String stationId = jsonObject.optString("rad_id", "");
                    String stationName = jsonObject.optString("rad_name", "");
                    String loc_id = jsonObject.optString("loc_id", "");
                    // The whole JSON object is kept as text and passed to StationItem together
                    // with the index i.
                    String genre = jsonObject.toString();
                    // Only indexes 0 to 4 are cached, and categoryCount ends at the number of
                    // cached names: a list of 3 loaded stations leaves it at 3, a list of 8 at 5.
                    switch (i) {
                        case 0: {
                            categoryName0 = stationName;
                            categoryCount = 1;
                            break;
                        }
                        case 1: {
                            categoryName1 = stationName;
                            categoryCount = 2;
                            break;
                        }
                        case 2: {
                            categoryName2 = stationName;
                            categoryCount = 3;
                            break;
                        }
                        case 3: {
                            categoryName3 = stationName;
                            categoryCount = 4;
                            break;
                        }
                        case 4: {
                            categoryName4 = stationName;
                            categoryCount = 5;
                            break;
                        }
                    }
                    String stationLocalName = "";
                    // A loc_id of "197" takes its name from a string resource, any other non-empty
                    // id goes through LocationLookup, and an empty id leaves the local name blank.
                    if (!loc_id.equals("")) {
                        if (loc_id.equals("197")) {
                            stationLocalName = getResources().getString(R.string.io);
                        } else {
                            stationLocalName = new LocationLookup().getLocationName(loc_id);
                        }
                    }
                    items.add(new StationItem(stationId, stationName, stationLocalName, i, genre));
                } else {
                    break;
                }
            }
            // The first callback plays the station through the host cast to ListActivity, so this
            // fragment must be attached to a ListActivity. The second opens the action menu with
            // the item's sort value as its index. The last two both ask to remove the item.
            adapter = new FavoriteAdapter(items, isEdit,
                    item -> {
                        ListActivity listActivity = (ListActivity) activity;
                        listActivity.playStation("F", item.getLogo(), item.getUrl());
                    },
                    item -> {
                        String genre = item.getCode();
                        showItemActions(item.getName(), genre, item.getSort());
                    },
                    item -> showRemoveDialog(item.getCode(), item.getName()),
                    item -> showRemoveDialog(item.getCode(), item.getName()));

            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.setAdapter(adapter);

            String subTitle = getResources().getString(R.string.total) + " : " + number;
            subTitleView.setText(subTitle);
            subTitleView.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            messageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rewrites the stored list without every entry whose value equals name, renumbering the kept
     * keys so they stay contiguous: [{"0":"A"},{"1":"B"},{"2":"C"}] without "B" becomes
     * [{"0":"A"},{"1":"C"}].
     */
    private void removeFavorite(String name) {
        try {
            String mBefore = prefs.getString("list", "");
            JSONArray aBefore = new JSONArray(mBefore);
            JSONArray aAfter = new JSONArray();
            int pos = 0;
            for (int i=0; i < aBefore.length(); i++) {
                // Entry i is read by the key "i", so each stored key must match its position;
                // otherwise getString throws and the catch skips the save.
                String text = aBefore.getJSONObject(i).getString(String.valueOf(i));
                if (!text.equals(name)) {
                    String key = String.valueOf(pos);
                    JSONObject json_record = new JSONObject();
                    json_record.put(key, text);
                    aAfter.put(json_record);
                    pos++;
                } else {
                    // Removing from favoriteStations while walking the stored list is only aligned
                    // while both lists share the same order.
                    PlayerState.favoriteStations.remove(i);
                }
            }
            SharedPreferences.Editor editor = prefs.edit();
            // clear() drops every key in the "favorite" preferences file, so only "list" remains
            // after this write.
            editor.clear();
            editor.putString("list", aAfter.toString());
            editor.apply();
            // UpdateFavBMPService is started only when fewer than six favorites remain.
            if (PlayerState.favoriteStations.length() < 6) {
                Intent serviceIntent = new Intent();
                serviceIntent.setClass(activity, UpdateFavBMPService.class);
                activity.startService(serviceIntent);
            }
            Toast.makeText(activity, getResources().getString(R.string.remove_fav),
                    Toast.LENGTH_LONG).show();
        } catch (Exception e) {
        } finally {
            // The list is reloaded even when parsing or saving failed.
            refreshFavorites();
        }
    }

    /**
     * Exchanges two entries both in the stored list and in favoriteStations; the keys are renumbered
     * by position, and refreshFavorites always runs afterwards.
     */
    private void swapFavorites(final int source, final int target) {
        try {
            // The progress bar stays visible until loadFavorites, reached through
            // refreshFavorites, hides it.
            pb.setVisibility(View.VISIBLE);
            String mBefore = prefs.getString("list", "");
            JSONArray aBefore = new JSONArray(mBefore);
            JSONArray aAfter = new JSONArray();

            // genre_source is read from target and genre_target from source, and the loop writes
            // each into the other slot. Example: source 0 and target 2 on
            // [{"0":"A"},{"1":"B"},{"2":"C"}] give [{"0":"C"},{"1":"B"},{"2":"A"}]; with source
            // equal to target the list is rewritten unchanged.
            String genre_source = aBefore.getJSONObject(target)
                    .getString(String.valueOf(target));
            String genre_target = aBefore.getJSONObject(source)
                    .getString(String.valueOf(source));
            int pos = 0;
            for (int i = 0; i < aBefore.length(); i++) {
                String genre_old = aBefore.getJSONObject(i)
                        .getString(String.valueOf(i));
                String key = String.valueOf(pos);
                JSONObject json_record = new JSONObject();
                if (i == target) {
                    json_record.put(key, genre_target);
                } else if (i == source) {
                    json_record.put(key, genre_source);
                } else {
                    json_record.put(key, genre_old);
                }
                aAfter.put(json_record);
                pos++;
            }
            SharedPreferences.Editor editor = prefs.edit();
            editor.clear();
            editor.putString("list", aAfter.toString());
            editor.apply();

            // The same exchange is applied to favoriteStations, and the new array replaces it, so
            // the runtime order matches the stored one.
            JSONArray mListAfter = new JSONArray();
            JSONObject org_jsonObject =  PlayerState.favoriteStations.getJSONObject(target);
            JSONObject tar_jsonObject =  PlayerState.favoriteStations.getJSONObject(source);
            for (int i = 0; i < PlayerState.favoriteStations.length(); i++) {
                JSONObject jsonObject =  PlayerState.favoriteStations.getJSONObject(i);
                if (i == target) {
                    mListAfter.put(tar_jsonObject);
                } else if (i == source) {
                    mListAfter.put(org_jsonObject);
                } else {
                    mListAfter.put(jsonObject);
                }
            }
            PlayerState.favoriteStations = mListAfter;

            // UpdateFavBMPService runs when the list is shorter than six or when either swapped
            // index is among the first six.
            if (mListAfter.length() < 6 || source < 6 || target < 6) {
                Intent serviceIntent = new Intent();
                serviceIntent.setClass(activity, UpdateFavBMPService.class);
                activity.startService(serviceIntent);
            }
        } catch (Exception e) {
        } finally {
            refreshFavorites();
        }
    }

    /**
     * Picks one of three states. With no stored list it shows the no-data message. With a stored
     * list but an empty favoriteStations it starts UpdateFavService and polls. Otherwise it builds
     * the rows with loadFavorites.
     */
    private void refreshFavorites() {
        try {
            String mBefore = prefs.getString("list", "");
            if (mBefore == null) mBefore = "";
            if (!mBefore.equals("")) {
                // If favoriteStations is empty but the status is already "Updating", this branch
                // is skipped and loadFavorites builds an empty list instead of starting a second
                // service.
                if (PlayerState.favoriteStations.length() == 0
                        && !PlayerState.updatingStatus.equals("Updating")) {
                    pb.setVisibility(View.VISIBLE);
                    Intent serviceIntent = new Intent();
                    serviceIntent.setClass(activity, UpdateFavService.class);
                    activity.startService(serviceIntent);
                    PlayerState.updatingStatus = "Updating";
                    if (handler != null) {
                        if (refreshTask != null) {
                            handler.removeCallbacks(refreshTask);
                        }
                    }
                    // The poll checks once a second. When updatingStatus is no longer "Updating"
                    // it stops and calls refreshFavorites again, which then loads rows or, if
                    // favoriteStations is still empty, starts another update.
                    handler = new Handler();
                    refreshTask = new Runnable() {
                        public void run() {
                            if (!PlayerState.updatingStatus.equals("Updating")) {
                                if (handler != null) {
                                    if (refreshTask != null) {
                                        handler.removeCallbacks(refreshTask);
                                    }
                                }
                                refreshFavorites();
                            } else {
                                handler.postDelayed(this, 1000);
                            }
                        }
                    };
                    handler.postDelayed(refreshTask, 1000);
                } else {
                    loadFavorites();
                }
            } else {
                // favoriteStations is emptied to match the empty stored list before the no-data
                // message is shown.
                PlayerState.favoriteStations = new JSONArray();
                subTitleView.setVisibility(View.GONE);
                pb.setVisibility(View.GONE);
                recyclerView.setVisibility(View.GONE);
                messageView.setText(R.string.no_data);
                messageView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {}
    }

    /**
     * Reloads only when PlayerState.favoritesChanged is set; the flag is cleared first so the
     * reload happens once, and the null check skips it while the views do not exist yet.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (recyclerView != null && PlayerState.favoritesChanged) {
            PlayerState.favoritesChanged = false;
            refreshFavorites();
        }
    }

    /**
     * The subtitle view belongs to the host activity's layout rather than this fragment's view;
     * isEdit stays false when no "edit" argument is given.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        activity = getActivity();
        categoryCount = 0;
        if (activity != null) {
            subTitleView = activity.findViewById(R.id.tv_sub_title);
        }

        Bundle bundle = getArguments();
        if(bundle != null) {
            isEdit = bundle.getBoolean("edit", false);
        }
    }

    /**
     * prefs and items are set before refreshFavorites runs at the end, because every load and edit
     * path reads them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.list_rv, container, false);

        recyclerView = view.findViewById(R.id.rv);
        pb = view.findViewById(R.id.pb);
        pb.setVisibility(View.VISIBLE);
        messageView = view.findViewById(R.id.tv_msg);
        messageView.setVisibility(View.GONE);

        prefs = activity.getSharedPreferences("favorite", Context.MODE_PRIVATE);

        items = new ArrayList<>();
        ItemTouchHelper.Callback callback = new ItemTouchHelper.Callback() {

            @Override
            public boolean isItemViewSwipeEnabled() {
                return isEdit;
            }

            @Override
            public boolean isLongPressDragEnabled() {
                return isEdit;
            }

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Rows whose station name is empty get no drag or swipe flags, so they cannot be
                // moved or swiped.
                int whichPosition = viewHolder.getAdapterPosition();
                int dragFlags = 0;
                int swipeFlags = 0;
                if (!items.get(whichPosition).getName().equals("")) {
                    dragFlags=ItemTouchHelper.UP | ItemTouchHelper.DOWN;
                    swipeFlags=ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
                }
                return makeMovementFlags(dragFlags, swipeFlags);
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                // When a drag or swipe starts, a holder implementing
                // FavoriteAdapter.ActionListener gets onDismiss; clearView later calls onAction on
                // the same holder.
                if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
                    if (viewHolder instanceof FavoriteAdapter.ActionListener) {
                        ((FavoriteAdapter.ActionListener) viewHolder).onDismiss();
                    }
                }
                super.onSelectedChanged(viewHolder, actionState);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView,
                             RecyclerView.ViewHolder source,
                             RecyclerView.ViewHolder target) {
                // Rows move only onto positions 0 to 4, and only items and the on-screen order
                // change here; the stored order changes when the drag ends in clearView. Returning
                // false means ItemTouchHelper does not call onMoved.
                if (target.getAdapterPosition() < 5) {
                    Collections.swap(items, source.getAdapterPosition(), target.getAdapterPosition());
                    adapter.notifyItemMoved(source.getAdapterPosition(), target.getAdapterPosition());
                }

                return false;
            }

            @Override
            public void clearView(RecyclerView recyclerView,
                                  RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
                try {
                    // The dropped row's sort value is compared with the position where it now
                    // sits. Example: a row with sort 5 dropped at position 4 goes to
                    // showOverwriteDialog(4, 5); a row with sort 3 dropped at 1 goes to
                    // swapFavorites(1, 3); equal values only show a toast.
                    int whichPosition = viewHolder.getAdapterPosition();
                    if (whichPosition > -1) {
                        int target = items.get(whichPosition).getSort();
                        if (target == whichPosition) {
                            Toast.makeText(activity, R.string.no_change, Toast.LENGTH_LONG).show();
                        } else if (whichPosition < 5 && target > 4) {
                            showOverwriteDialog(whichPosition, target);
                        } else {
                            swapFavorites(whichPosition, target);
                        }
                    }
                    // Alpha returns to 1 because onChildDraw fades the row during a swipe.
                    viewHolder.itemView.setAlpha(1.0f);
                    if (viewHolder instanceof FavoriteAdapter.ActionListener) {
                        ((FavoriteAdapter.ActionListener) viewHolder).onAction();
                    }
                } catch (Exception ex) {
                }
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                try {
                    int pos = viewHolder.getAdapterPosition();
                    String genre = items.get(pos).getCode();
                    String name = items.get(pos).getName();
                    // 8 and 4 are ItemTouchHelper.RIGHT and LEFT, the only swipe directions
                    // getMovementFlags allows.
                    if (direction == 8 || direction == 4) {
                        View root = View.inflate(FavoriteFragment.this.getActivity(), R.layout.alert, null);
                        ImageView iv_cancel = root.findViewById(R.id.iv_cancel);
                        TextView tv_title = root.findViewById(R.id.tv_title);
                        TextView tv_msg = root.findViewById(R.id.tv_msg);
                        TextView tv_cancel = root.findViewById(R.id.tv_cancel);
                        TextView tv_submit = root.findViewById(R.id.tv_submit);
                        tv_title.setText(genre);
                        tv_msg.setText(R.string.remove_fav);
                        final Dialog dialog = new Dialog(activity,
                                R.style.Theme_AppCompat_Light_Dialog_MinWidth);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(root);
                        if (dialog.getWindow() != null) {
                            dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
                        }
                        // Cancel rebinds the row at pos and the rows after it, which brings the
                        // swiped-away row back into view.
                        iv_cancel.setOnClickListener(v -> {
                            adapter.notifyItemChanged(pos);
                            adapter.notifyItemRangeChanged(pos, adapter.getItemCount());
                            dialog.dismiss();
                        });
                        tv_cancel.setText(R.string.cancel);
                        tv_cancel.setOnClickListener(v -> {
                            adapter.notifyItemChanged(pos);
                            adapter.notifyItemRangeChanged(pos, adapter.getItemCount());
                            dialog.dismiss();
                        });
                        tv_submit.setText(R.string.ok);
                        tv_submit.setOnClickListener(v -> {
                            // OK removes the row from the adapter and from items, then
                            // removeFavorite saves the change and reloads the list.
                            adapter.notifyItemRemoved(pos);
                            items.remove(pos);
                            removeFavorite(name);
                            dialog.dismiss();
                        });
                        dialog.show();
                    }
                } catch (Exception ex) {
                }
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView,
                          RecyclerView.ViewHolder viewHolder, float dX, float dY,
                          int actionState, boolean isCurrentlyActive) {
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    // fade the row out as it is swiped away
                    float alpha = 1.0f - Math.abs(dX) / viewHolder.itemView.getWidth();
                    // Example: a 1000 px wide row swiped by dX -250 gets alpha 1 - 250/1000 =
                    // 0.75. The row is translated by dX here because the default drawing is
                    // skipped for swipes.
                    viewHolder.itemView.setAlpha(alpha);
                    viewHolder.itemView.setTranslationX(dX);
                } else {
                    // Drags keep the default drawing.
                    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                }
            }
        };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        // The first load runs here, once the views, prefs and touch helper exist.
        refreshFavorites();
        return view;
    }
}
