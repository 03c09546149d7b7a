package dalrodor.player;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The older app on the device: its start from PlayerLaunch and the taps its tests share. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingAudioTrack.class)
public abstract class OldApp {
    Device device;

    @Before
    public void startDevice() {
        device = new Device();
    }

    @After
    public void endApp() {
        device.end();
    }

    /** PlayerLaunch as the widget's logo opens it, on a first run: the database is built, then Continue (lite). */
    PlayerLaunch launch() {
        PlayerLaunch launch = (PlayerLaunch) device.launch(PlayerLaunch.class);
        // what is new in this version, then: no sd card here, so keep the station list in flash
        for (int shown = 1; shown <= 2; shown++) {
            int n = shown;
            assertTrue(device.runUntil(() -> ShadowDialog.getShownDialogs().size() >= n, 10000));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        assertTrue(device.runUntil(() -> launch.findViewById(R.id.BtnContinue).getVisibility() == View.VISIBLE, 60000));
        return launch;
    }

    Player start() {
        launch().findViewById(R.id.BtnContinue).performClick();
        assertTrue(device.runUntil(() -> device.top instanceof Player, 10000));
        device.run(500);
        return (Player) device.top;
    }

    /** Taps a tab (0 list, 1 favourites, 2 now playing, 3 settings) and gives its activity. */
    Activity tab(Player player, int index) {
        TabHost tabs = player.findViewById(R.id.tabhost);
        tabs.getTabWidget().getChildAt(index).performClick();
        device.run(300);
        return player.mLocalActivityManager.getActivity(tabs.getCurrentTabTag());
    }

    /** Browses the list tab to a station of California and taps it; gives the now playing tab once it plays. */
    Activity play(Player player, String station) {
        Activity list = tab(player, 0);
        list.findViewById(R.id.BtnRootOne).performClick();
        for (String row : new String[] {"North america", "United States", "California", station}) tapRow(list, row);
        long heard = RecordingAudioTrack.samples;
        assertTrue(device.runUntil(() -> RecordingAudioTrack.samples > heard + 44100, 15000));
        return player.mLocalActivityManager.getActivity(player.getString(R.string.tab_tag_nowplay));
    }

    static ListView list(Activity tab) {
        return tab.findViewById(R.id.ListView);
    }

    static String title(Activity tab, int position) {
        return String.valueOf(((Map<?, ?>) list(tab).getAdapter().getItem(position)).get(tab.getString(R.string.key_menuitem_title)));
    }

    static int find(Activity tab, String title) {
        for (int i = 0; i < list(tab).getAdapter().getCount(); i++) if (title(tab, i).equals(title)) return i;
        return -1;
    }

    /** Waits for a row with the title, then taps it. */
    void tapRow(Activity tab, String title) {
        assertTrue(title, device.runUntil(() -> find(tab, title) >= 0, 10000));
        int position = find(tab, title);
        list(tab).performItemClick(null, position, position);
    }
}
