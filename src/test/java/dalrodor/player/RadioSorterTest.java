package dalrodor.player;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dalrodor.player.state.PlayerState;

@RunWith(RobolectricTestRunner.class)
public class RadioSorterTest {

    private static JSONArray radios(int count) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = 0; i < count; i++) {
            // names run backwards against top_no, so the two orders differ
            list.put(new JSONObject().put("rad_id", "r" + i).put("rad_name", "Station " + (char) ('Z' - i)).put("top_no", i + 1));
        }
        return list;
    }

    @Test
    public void shortListIsAlphabetical() throws Exception {
        PlayerState.currentLocale = Locale.ENGLISH;
        JSONArray sorted = new RadioSorter().sortRadios(radios(3), true);
        assertEquals("r2", sorted.getJSONObject(0).getString("rad_id"));
        assertEquals("r0", sorted.getJSONObject(2).getString("rad_id"));
    }

    @Test
    public void longListPinsTheTopStationsOnceThenTheRestByName() throws Exception {
        PlayerState.currentLocale = Locale.ENGLISH;
        JSONArray sorted = new RadioSorter().sortRadios(radios(12), false);
        assertEquals(12, sorted.length());
        for (int i = 0; i < 5; i++) assertEquals("r" + i, sorted.getJSONObject(i).getString("rad_id"));
        assertEquals("r11", sorted.getJSONObject(5).getString("rad_id"));
        assertEquals("r5", sorted.getJSONObject(11).getString("rad_id"));
    }

    @Test
    public void namesSortByCollation() throws Exception {
        PlayerState.currentLocale = Locale.ENGLISH;
        JSONArray list = new JSONArray().put(new JSONObject().put("name", "b")).put(new JSONObject().put("name", "A")).put(new JSONObject());
        JSONArray sorted = new JsonNameSorter().sortByName(list);
        assertEquals("", sorted.getJSONObject(0).optString("name"));
        assertEquals("A", sorted.getJSONObject(1).getString("name"));
    }
}
