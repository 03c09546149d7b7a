package dalrodor.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.nio.file.Files;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import dalrodor.player.state.PlayerState;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingAudioTrack.class)
public class CarModeTest {
    private final Device device = new Device();

    @Before
    public void nothingPlayedYet() {
        PlayerState.playbackState = "stop";
        PlayerState.stationJson = PlayerState.stationId = PlayerState.stationName = "";
        PlayerState.favoriteStations = new JSONArray();
    }

    private CarModeActivity openCarMode(MainActivity main) {
        main.findViewById(R.id.ib_menu).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.menu_car_mode, 0);
        assertTrue(device.runUntil(() -> device.top instanceof CarModeActivity, 10000));
        return (CarModeActivity) device.top;
    }

    private boolean playing(String radId) {
        return device.runUntil(() -> radId.equals(PlayerState.stationId) && PlayerState.playbackState.equals("3")
                && PlayerState.lastStreamUrl.contains(radId), 20000);
    }

    /** The first three stations of the top list, added as favourites. */
    private JSONArray threeFavourites(MainActivity main) throws Exception {
        JSONArray top = new JSONArray(new String(Files.readAllBytes(PlayerState.topFile.toPath())));
        for (int i = 0; i < 3; i++) {
            MainActivity.addFavorite(main, top.getJSONObject(i).getString("rad_id"), top.getJSONObject(i).toString());
            assertTrue(device.runUntil(() -> PlayerState.refreshStatus.equals("Done"), 10000));
        }
        return top;
    }

    /** The swipe's animation runs in the frames a screen draws; here a second of them is stepped by hand. */
    private void settle(ViewPager covers) {
        device.runUntil(() -> {
            covers.computeScroll();
            return false;
        }, 1000);
    }

    @Test
    public void carModeShowsTheFavouritesAndPlaysTheOneSwipedTo() throws Exception {
        MainActivity main = device.startApp();
        JSONArray top = threeFavourites(main);
        CarModeActivity car = openCarMode(main);
        ViewPager covers = car.findViewById(R.id.vp);
        assertEquals(3, covers.getAdapter().getCount());
        assertTrue(playing(top.getJSONObject(0).getString("rad_id")));

        covers.setCurrentItem(2, true);
        JSONObject third = top.getJSONObject(2);
        assertEquals(third.getString("rad_ename"), ((TextView) car.findViewById(R.id.mt_playing)).getText().toString());
        settle(covers);
        assertEquals(2 * covers.getWidth(), covers.getScrollX());
        assertTrue(playing(third.getString("rad_id")));
    }

    @Test
    public void carModeOpenedOfflinePlaysTheOneSwipedToOnceTheNetworkIsBack() throws Exception {
        MainActivity main = device.startApp();
        JSONArray top = threeFavourites(main);
        ConnectivityManager network = (ConnectivityManager) Device.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        CarModeActivity car = openCarMode(main);
        shadowOf(network).setActiveNetworkInfo(online);

        ViewPager covers = car.findViewById(R.id.vp);
        covers.setCurrentItem(2, true);
        settle(covers);
        assertTrue(playing(top.getJSONObject(2).getString("rad_id")));
    }

    @Test
    @Config(shadows = ListActivityTest.InBerlin.class)
    public void aStationTappedInTheLocalFmListPlays() throws Exception {
        CarModeActivity car = openCarMode(ListActivityTest.InBerlin.startApp(device));
        car.findViewById(R.id.ll_local).performClick();
        assertTrue(device.runUntil(() -> device.top instanceof CarModeListActivity, 10000));
        CarModeListActivity local = (CarModeListActivity) device.top;
        assertTrue(device.runUntil(() -> local.findViewById(R.id.fl_FM).getVisibility() == View.VISIBLE, 10000));
        local.findViewById(R.id.fl_FM).performClick();
        assertTrue(device.runUntil(() -> ((TextView) local.findViewById(R.id.tv_title)).getText().toString().endsWith("(FM)"), 10000));
        JSONArray fm = new JSONArray(new String(Files.readAllBytes(PlayerState.fmListFile.toPath())));
        ((ListView) local.findViewById(R.id.lv)).performItemClick(null, 0, 0);
        assertTrue(device.runUntil(() -> device.top instanceof CarModeActivity, 15000));
        assertTrue(playing(fm.getJSONObject(0).getString("rad_id")));
    }

    @Test
    public void carModeSearchListsTheMatchesAndARowPlays() {
        CarModeActivity car = openCarMode(device.startApp());
        car.findViewById(R.id.ll_search).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit_text)).setText("wave");
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_save).performClick();
        assertTrue(device.runUntil(() -> device.top instanceof CarModeListActivity, 10000));
        ListView list = device.top.findViewById(R.id.lv);
        assertTrue(device.runUntil(() -> list.getAdapter() != null, 10000));
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Ocean Waves", ((Map<?, ?>) list.getAdapter().getItem(2)).get("rad_name"));

        list.performItemClick(null, 2, 2);
        assertTrue(device.runUntil(() -> device.top instanceof CarModeActivity, 15000));
        assertTrue(playing("1106"));
    }
}
