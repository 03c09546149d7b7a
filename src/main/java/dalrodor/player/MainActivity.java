package dalrodor.player;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import dalrodor.player.state.PlayerState;

/**
 * The main screen: a title bar, the fragment container "fl" and a row of section buttons. Back is
 * handed to the fragment in "fl" (Callback.onUpdate), which steps up its own levels and at its
 * root calls back here.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        ActivityStack.getInstance().push(this);

        // The logo size every ImageLoader call is given
        PlayerState.pageIndex = PlayerState.pageSize = (int) (64 * getResources().getDisplayMetrics().density);

        findViewById(R.id.ib_back).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.tv_sleep).setOnClickListener(v -> showSection(new SleepFragment(), R.string.sleep));

        if (!handleOption(getIntent())) showSection(new SleepFragment(), R.string.sleep);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleOption(intent);
    }

    /** Handles the "op" extra; true when the activity is ending. */
    private boolean handleOption(Intent intent) {
        String op = intent.getStringExtra("op");
        if ("quit".equals(op)) {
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

    /** Plays a station: the now-playing screen resolves its stream and starts PlayService. */
    public void playRadio(String from, String locId, String data) {
        if (data == null || data.equals("")) return;
        Intent intent = new Intent(this, PlayActivity.class);
        intent.putExtra("option", "play");
        intent.putExtra("from", from);
        intent.putExtra("loc_id", locId);
        intent.putExtra("data", data);
        startActivity(intent);
    }

    public void startSleepPlayback(String from, String locId, String data) {
        playRadio(from, locId, data);
    }

    /** Opens the My U login. */
    public void showLogin() {
        startActivity(new Intent(this, MemberActivity.class));
    }

    /** Back at the root of the sleep section leaves the app. */
    public void refreshContent() {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityStack.getInstance().init();
    }
}
