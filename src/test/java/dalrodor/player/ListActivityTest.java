package dalrodor.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import dalrodor.player.state.PlayerState;

@RunWith(RobolectricTestRunner.class)
public class ListActivityTest {
    private final Device device = new Device();
    private MainActivity main;

    @Before
    public void start() {
        PlayerState.playbackState = "stop";
        PlayerState.countryCode = "";
        PlayerState.favoriteStations = new JSONArray();
    }

    /** Opens a list from MainActivity's menu. */
    private ListActivity open(int item) {
        if (main == null) main = device.startApp();
        Activity before = device.top;
        main.findViewById(R.id.ib_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        assertTrue(device.runUntil(() -> device.top instanceof ListActivity && device.top != before, 10000));
        device.run(300);
        return (ListActivity) device.top;
    }

    private ListView search(ListActivity list, String word) {
        ((EditText) list.findViewById(R.id.et_search)).setText(word);
        ((EditText) list.findViewById(R.id.et_search)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView results = list.findViewById(R.id.lv);
        device.runUntil(() -> list.findViewById(R.id.pb).getVisibility() == View.GONE, 10000);
        return results;
    }

    private static String row(ListView lv, int i, String key) {
        return ((Map<?, ?>) lv.getAdapter().getItem(i)).get(key).toString();
    }

    /** The station id a list row shows (its logo is tagged with it). */
    private static String id(ListView lv, int i) {
        return lv.getAdapter().getView(i, null, lv).findViewById(R.id.img_logo).getTag().toString();
    }

    private static String favorites() {
        return Device.app().getSharedPreferences("favorite", 0).getString("list", "");
    }

    /** A finger on a row: held, moved by dx, dy and lifted. */
    private void drag(RecyclerView rv, int position, float dx, float dy, long hold) {
        View row = rv.getLayoutManager().findViewByPosition(position);
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        device.run(hold);
        for (int i = 1; i <= 10; i++) {
            rv.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
            // past the list's edge the list would scroll for as long as the finger stays there
            if (i < 10) device.run(60);
        }
        rv.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        device.run(1500);
    }

    @Test
    public void aSearchListsTheServersMatchesAndPlaysOne() {
        ListActivity list = open(R.id.menu_search);
        ListView results = search(list, "Wave");
        assertEquals(3, results.getAdapter().getCount());
        assertTrue(((TextView) list.findViewById(R.id.tv_sub_title)).getText().toString().endsWith(" 3"));
        View row = results.getAdapter().getView(1, null, results);
        String name = ((TextView) row.findViewById(R.id.mt_radio)).getText().toString();
        row.performClick();
        assertTrue(device.runUntil(() -> PlayerState.playbackState.equals("3"), 20000));
        assertEquals(name, PlayerState.stationName);
        assertEquals("S", PlayerState.playFrom);
    }

    @Test
    public void aSearchTheServerCannotAnswerSaysSoAndAnEmptyOneIsRefused() {
        ListActivity list = open(R.id.menu_search);
        search(list, "nosuchstation");
        assertEquals(View.VISIBLE, list.findViewById(R.id.ll_msg).getVisibility());
        assertEquals(list.getString(R.string.search_none), ((TextView) list.findViewById(R.id.tv_msg)).getText().toString());

        ((EditText) list.findViewById(R.id.et_search)).setText("  ");
        ((EditText) list.findViewById(R.id.et_search)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(list.getString(R.string.search_msg), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, list.findViewById(R.id.pb).getVisibility());
    }

    @Test
    public void aRecommendationReachesTheServer() {
        ListActivity list = open(R.id.menu_search);
        list.findViewById(R.id.ll_recommend).performClick();
        View form = ShadowDialog.getLatestDialog().findViewById(R.id.tv_submit).getRootView();
        ((EditText) form.findViewById(R.id.edit_station)).setText("Lake Radio");
        ((EditText) form.findViewById(R.id.edit_website)).setText("http://lake.example");
        ((EditText) form.findViewById(R.id.edit_url)).setText("http://lake.example/live");
        form.findViewById(R.id.tv_submit).performClick();
        assertTrue(device.runUntil(() -> recommended().contains("Lake Radio\thttp://lake.example\thttp://lake.example/live\t"), 10000));
    }

    /** What the stand-in server was recommended, a line each. */
    static String recommended() {
        try (InputStream in = new URL("http://www.stations.example/recommendations").openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    public void historyListsWhatWasPlayedNewestFirst() {
        ListView results = search(open(R.id.menu_search), "Wave");
        SharedPreferences history = Device.app().getSharedPreferences("history", 0);
        for (int i = 0; i < 2; i++) {
            results.getAdapter().getView(i, null, results).performClick();
            int played = i + 1;
            assertTrue(device.runUntil(() -> history.getString("data", "").split("rad_id").length == played + 1, 10000));
        }
        ListView rows = open(R.id.menu_history).findViewById(R.id.lv);
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals(id(results, 1), row(rows, 0, "id"));
        assertEquals(id(results, 0), row(rows, 1, "id"));
    }

    @Test
    public void favouritesAreAddedMovedReorderedAndSwipedAway() {
        ListView results = search(open(R.id.menu_search), "Wave");
        String a = id(results, 0), b = id(results, 1), c = id(results, 2);
        for (int i = 0; i < 3; i++) {
            results.getAdapter().getView(i, null, results).findViewById(R.id.iv_more).performClick();
            ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_actions)).performItemClick(null, 1, 0);
        }
        assertEquals("[{\"0\":\"" + a + "\"},{\"1\":\"" + b + "\"},{\"2\":\"" + c + "\"}]", favorites());

        ListActivity list = open(R.id.menu_fav);
        RecyclerView rv = list.findViewById(R.id.rv);
        assertEquals(3, rv.getAdapter().getItemCount());
        // the third into slot 1
        rv.getLayoutManager().findViewByPosition(2).findViewById(R.id.iv_act).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_actions)).performItemClick(null, 0, 0);
        device.run(300);
        assertEquals("[{\"0\":\"" + c + "\"},{\"1\":\"" + b + "\"},{\"2\":\"" + a + "\"}]", favorites());

        // edit mode: the second dragged to the top, the last swiped away
        list.findViewById(R.id.ib_menu).performClick();
        shadowOf(list).clickMenuItem(R.id.menu_edit);
        device.run(300);
        RecyclerView editing = list.findViewById(R.id.rv);
        drag(editing, 1, 0, -editing.getChildAt(0).getHeight() * 1.1f, 1000);
        assertEquals("[{\"0\":\"" + b + "\"},{\"1\":\"" + c + "\"},{\"2\":\"" + a + "\"}]", favorites());
        RecyclerView after = list.findViewById(R.id.rv);
        drag(after, 2, after.getWidth() * 0.8f, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_submit).performClick();
        assertEquals("[{\"0\":\"" + b + "\"},{\"1\":\"" + c + "\"}]", favorites());
        assertEquals(2, PlayerState.favoriteStations.length());
    }

    @Test
    @Config(shadows = InBerlin.class)
    public void theLocalAreaListsTheCitysStationsAndItsFmList() throws Exception {
        main = InBerlin.startApp(device);

        ListActivity list = open(R.id.menu_local);
        ListView rows = list.findViewById(R.id.lv);
        assertTrue(device.runUntil(() -> rows.getAdapter() != null, 10000));
        JSONArray country = new JSONArray(new String(Files.readAllBytes(new File(PlayerState.radioDirectory, "Country_76.json").toPath())));
        int inCity = 0;
        for (int i = 0; i < country.length(); i++) if (country.getJSONObject(i).getString("city_id").equals("76-2-1")) inCity++;
        assertEquals(inCity, rows.getAdapter().getCount());
        assertTrue(inCity < country.length());
        assertEquals("Local > Berlin", ((TextView) list.findViewById(R.id.tv_title)).getText().toString());

        list.findViewById(R.id.ll_FM).performClick();
        assertTrue(device.runUntil(() -> ((TextView) list.findViewById(R.id.tv_title)).getText().toString().endsWith("(FM)"), 10000));
        JSONArray fm = new JSONArray(new String(Files.readAllBytes(PlayerState.fmListFile.toPath())));
        assertEquals(fm.length(), rows.getAdapter().getCount());
        View first = rows.getAdapter().getView(0, null, rows);
        assertEquals(fm.getJSONObject(0).getString("frequency"), ((TextView) first.findViewById(R.id.tv_loc)).getText().toString());
    }

    @Test
    public void theHighlightListPlaysAStation() {
        ListView rows = open(R.id.menu_highlight).findViewById(R.id.lv);
        assertTrue(device.runUntil(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 6, 10000));
        String station = id(rows, 3);
        rows.getAdapter().getView(3, null, rows).performClick();
        assertTrue(device.runUntil(() -> PlayerState.playbackState.equals("3"), 20000));
        assertEquals(station, PlayerState.stationId);
    }

    /** The device's geocoder: it stands in Berlin. */
    @Implements(Geocoder.class)
    public static class InBerlin {
        /** Starts the app with a location fix, and runs it until Berlin's FM list is on the device. */
        static MainActivity startApp(Device device) {
            LocationManager locations = (LocationManager) Device.app().getSystemService(Context.LOCATION_SERVICE);
            shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, new Location(LocationManager.GPS_PROVIDER));
            MainActivity main = device.startApp();
            assertTrue(device.runUntil(() -> PlayerState.fmListFile != null && PlayerState.fmListFile.exists(), 10000));
            return main;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address here = new Address(Locale.ENGLISH);
            here.setLocality("Berlin");
            here.setCountryName("Germany");
            return Collections.singletonList(here);
        }
    }
}
