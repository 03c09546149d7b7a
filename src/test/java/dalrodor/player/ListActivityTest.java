package dalrodor.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import dalrodor.player.state.PlayerState;

@RunWith(RobolectricTestRunner.class)
public class ListActivityTest {
    private final Device device = new Device();
    private MainActivity main;

    @Before
    public void start() {
        PlayerState.playbackState = "stop";
        PlayerState.currentTitle = "";
        PlayerState.metadataList = new JSONArray();
    }

    /** Opens a list from MainActivity's menu. */
    private ListActivity open(int item) {
        if (main == null) main = device.startApp();
        main.findViewById(R.id.ib_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        assertTrue(device.runUntil(() -> device.top instanceof ListActivity && device.top != main, 10000));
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
        assertEquals(name, PlayerState.sourceName);
        assertEquals("S", PlayerState.displayMode);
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

    private static String recommended() {
        try (InputStream in = new URL("http://www.stations.example/recommendations").openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }
}
