package dalrodor.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import dalrodor.player.state.PlayerState;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    private final Device device = new Device();

    private void tap(MainActivity main, String row) {
        assertTrue("row " + row, device.runUntil(() -> Device.tapRow(main, row), 15000));
        device.run(300);
    }

    private static String title(MainActivity main) {
        return ((TextView) main.findViewById(R.id.tv_title)).getText().toString();
    }

    /** Picks an entry of the station's or genre's action dialog. */
    private void chooseAction(int position) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView actions = dialog.findViewById(R.id.lv_actions);
        shadowOf(actions).populateItems();
        actions.performItemClick(actions.getChildAt(position), position, position);
        device.run(500);
    }

    @Test
    public void genreToLocationToStationsPlaysOneAndBackClimbsTheLevels() {
        MainActivity main = device.startApp();
        tap(main, "Jazz");
        tap(main, "Germany");
        // the genre's station list is not on the device yet: LoginSyncService fetches it
        tap(main, null);
        assertTrue(new File(PlayerState.radioDirectory, "Genre_3.json").exists());
        assertTrue(device.runUntil(() -> device.top instanceof PlayActivity, 10000));
        assertEquals("76", PlayerState.stationLocId);

        main.onBackPressed();
        device.run(500);
        assertEquals("Jazz", title(main));
        main.onBackPressed();
        device.run(500);
        assertEquals("Genre", title(main));
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void locationsDrillDownToACityAndBackUp() {
        MainActivity main = device.startApp();
        main.findViewById(R.id.tv_location).performClick();
        device.run(300);
        tap(main, "North America");
        tap(main, "United States");
        tap(main, "California");
        tap(main, "Los Angeles");
        tap(main, null);
        assertTrue(device.runUntil(() -> device.top instanceof PlayActivity, 10000));
        assertTrue(PlayerState.stationJson.contains("\"city_id\":\"230-5-1\""));
        main.onBackPressed();
        device.run(500);
        assertTrue(device.runUntil(() -> Device.tapRow(main, "Los Angeles"), 10000));
    }

    @Test
    public void internetOnlyListsTheWebStations() {
        MainActivity main = device.startApp();
        main.findViewById(R.id.tv_location).performClick();
        device.run(300);
        tap(main, "Internet Only");
        assertTrue(device.runUntil(() -> Device.shownList(main) != null && Device.shownList(main).getCount() == 9, 15000));
        tap(main, "Open Web Jazz");
        assertTrue(device.runUntil(() -> device.top instanceof PlayActivity, 10000));
        assertEquals("1016", PlayerState.stationId);
    }

    @Test
    public void aStationGoesToTheLocalFavouritesAndAGenreToMyUOnceLoggedIn() throws Exception {
        MainActivity main = device.startApp();
        tap(main, "Jazz");
        tap(main, "Germany");
        assertTrue(device.runUntil(() -> Device.shownList(main).getCount() > 1, 15000));
        Device.row(main, 0).findViewById(R.id.iv_more).performClick();
        chooseAction(1);
        assertEquals(1, PlayerState.favoriteStations.length());
        String id = PlayerState.favoriteStations.getJSONObject(0).getString("rad_id");
        assertEquals("[{\"0\":\"" + id + "\"}]", main.getSharedPreferences("favorite", 0).getString("list", ""));

        // Save to My U, logged out: the login opens
        Device.row(main, 0).findViewById(R.id.iv_more).performClick();
        chooseAction(2);
        assertTrue(device.logInOnScreen("demo@mail.example", "demo1234"));

        // logged in, the genre goes to the server's list of favourite genres and places
        main.onBackPressed();
        main.onBackPressed();
        device.run(500);
        assertTrue(device.runUntil(() -> Device.shownList(main) != null && Device.shownList(main).getCount() > 3, 10000));
        Device.row(main, 4).findViewById(R.id.iv_more).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_submit).performClick();
        assertTrue(device.runUntil(() -> read(PlayerState.myUOptionFile).contains("\"gen_id\":\"3\""), 10000));
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()));
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    @Config(shadows = DeviceGeocoder.class)
    public void aLocationFixBecomesTheLocalArea() {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(34.05);
        here.setLongitude(-118.25);
        LocationManager locations = (LocationManager) Device.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).simulateLocation(here);
        Address address = new Address(Locale.ENGLISH);
        address.setLocality("Los Angeles");
        address.setAdminArea("California");
        address.setCountryName("United States");
        DeviceGeocoder.places = Collections.singletonList(address);

        MainActivity main = device.startApp();
        assertTrue(device.runUntil(() -> main.getSharedPreferences("city", 0).getString("id", "").equals("230-5-1"), 10000));
        assertEquals("city", main.getSharedPreferences("city", 0).getString("option", ""));
        assertTrue(device.runUntil(() -> PlayerState.fmListFile != null && PlayerState.fmListFile.exists(), 10000));
    }
}
