package dalrodor.player;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.io.File;

import dalrodor.player.state.PlayerState;

/**
 * A page that shows one list in "fl", chosen by the intent's "option": search, history, fav (with
 * "edit"), local (the user's area, from "file") or highlight. Its lists play, keep favourites, save
 * to My U and log in through MainActivity's jobs.
 */
public class ListActivity extends AppCompatActivity {
    // PeriodicRefresher calls refresh() every 500 ms until this is set
    static boolean stopped;
    final Handler handler = new Handler();
    private final PeriodicRefresher refresher = new PeriodicRefresher(this);
    private String option;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_page);
        findViewById(R.id.ib_back).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.ib_menu).setOnClickListener(v -> openOptionsMenu());
        option = getIntent().getStringExtra("option");
        if (option == null) option = "";
        findViewById(R.id.ib_menu).setVisibility(option.equals("fav") ? View.VISIBLE : View.GONE);
        if (savedInstanceState != null) return;

        File file = new File(String.valueOf(getIntent().getStringExtra("file")));
        if (option.equals("local") && !file.exists()) {
            // the area's station list is fetched first when it is not kept yet
            Intent sync = new Intent(this, LoginSyncService.class);
            sync.putExtra("sync", "&type=" + file.getName().replace(".json", "").replace("_", "&id="));
            sync.putExtra("file", file.toString());
            startService(sync);
            PlayerState.updatingStatus = "Updating";
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (PlayerState.updatingStatus.equals("Updating")) handler.postDelayed(this, 500);
                    else showList();
                }
            });
        } else {
            if (option.equals("highlight")) getIntent().putExtra("file", PlayerState.highlightFile.toString());
            showList();
        }
    }

    private void showList() {
        Fragment fragment;
        int title = 0;
        switch (option) {
            case "search":
                fragment = new SearchFragment();
                title = R.string.search;
                break;
            case "history":
                fragment = new HistoryFragment();
                title = R.string.history;
                break;
            case "fav":
                fragment = new FavoriteFragment();
                title = R.string.fav;
                break;
            case "local":
                fragment = new RadioListFragment2();
                break;
            case "highlight":
                fragment = new RadioListFragment4();
                break;
            default:
                finish();
                return;
        }
        if (title != 0) ((TextView) findViewById(R.id.tv_title)).setText(title);
        fragment.setArguments(getIntent().getExtras());
        getSupportFragmentManager().beginTransaction().replace(R.id.fl, fragment).commitAllowingStateLoss();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // the favourites' edit mode: drag to reorder, swipe to remove
        if (!option.equals("fav")) return false;
        getMenuInflater().inflate(R.menu.list_menu, menu);
        menu.findItem(R.id.menu_edit).setTitle(getIntent().getBooleanExtra("edit", false) ? R.string.done : R.string.edit);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.menu_edit) return super.onOptionsItemSelected(item);
        getIntent().putExtra("edit", !getIntent().getBooleanExtra("edit", false));
        invalidateOptionsMenu();
        showList();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        stopped = false;
        handler.post(refresher);
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopped = true;
        handler.removeCallbacks(refresher);
    }

    /** Shows the station playing at the foot of the page. */
    void refresh() {
        TextView playing = findViewById(R.id.tv_playing);
        playing.setText(PlayerState.stationName);
        playing.setVisibility(PlayerState.playbackState.equals("3") ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fl);
        if (fragment instanceof Callback) {
            ((Callback) fragment).onUpdate();
        } else {
            finish();
            overridePendingTransition(R.anim.down_in, R.anim.top_out);
        }
    }

    public void playStation(String from, String locId, String data) {
        MainActivity.play(this, from, locId, data);
    }

    public void addFavorite(String id, String locId, String data) {
        MainActivity.addFavorite(this, id, data);
    }

    public void addToUserList(String params) {
        MainActivity.sendUserRequest(this, "fav", params);
    }

    public void showLogin() {
        startActivity(new Intent(this, MemberActivity.class));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }
}
