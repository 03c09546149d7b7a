package dalrodor.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import dalrodor.player.state.PlayerState;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingAudioTrack.class)
public class MyUTest {
    private final Device device = new Device();

    private MainActivity openMyU() {
        MainActivity main = device.startApp();
        main.findViewById(R.id.tv_my_u).performClick();
        device.run(500);
        return main;
    }

    /** The list of a My U tab, once it shows rows. */
    private ListView tab(MainActivity main, int index) {
        assertTrue(device.runUntil(() -> main.findViewById(R.id.vp) != null && ((ViewPager2) main.findViewById(R.id.vp)).getAdapter() != null, 15000));
        ViewPager2 pager = main.findViewById(R.id.vp);
        pager.setCurrentItem(index, false);
        Fragment page = ((FragmentTabAdapter) pager.getAdapter()).createFragment(index);
        assertTrue(device.runUntil(() -> page.getView() != null && ((ListView) page.getView().findViewById(R.id.lv)).getAdapter() != null
                && ((ListView) page.getView().findViewById(R.id.lv)).getAdapter().getCount() > 0, 15000));
        return page.getView().findViewById(R.id.lv);
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()));
        } catch (Exception e) {
            return "";
        }
    }

    private static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private void chooseAction(int position) {
        ListView actions = ShadowDialog.getLatestDialog().findViewById(R.id.lv_actions);
        actions.performItemClick(Device.row(actions, position), position, position);
        device.run(300);
    }

    @Test
    public void loggedOutTheSectionAsksForALoginAndShowsTheTabsOnceLoggedIn() {
        MainActivity main = openMyU();
        assertEquals(View.VISIBLE, main.findViewById(R.id.sv_u).getVisibility());
        main.findViewById(R.id.tv_set_u).performClick();
        assertTrue(device.logInOnScreen("demo@mail.example", "demo1234"));
        device.returnTo(main);
        assertTrue(tab(main, 0).getAdapter().getCount() > 0);
    }

    /** Taps the list's first row, and gives the station's name once its stream is heard. */
    private String heard(ListView list) {
        long before = RecordingAudioTrack.samples;
        assertTrue(Device.tapRow(list, null));
        assertTrue(device.runUntil(() -> device.top instanceof PlayActivity && RecordingAudioTrack.samples > before + 44100, 20000));
        return ((TextView) device.top.findViewById(R.id.tv_title)).getText().toString();
    }

    @Test
    public void favouritesPlayAndMoveToANewFolder() {
        device.loggedIn("demo@mail.example", "demo1234");
        MainActivity main = openMyU();
        tab(main, 0);
        main.findViewById(R.id.tv_radio).performClick();
        device.run(1000);
        ListView favourites = tab(main, 0);
        String shown = ((TextView) Device.row(favourites, 0).findViewById(R.id.mt_radio)).getText().toString();
        assertEquals(shown, heard(favourites));
        assertEquals("U", PlayerState.playFrom);
        assertTrue(PlayerState.lastStreamUrl.contains("/stream/" + PlayerState.stationId + ".wav"));

        Device.row(favourites, 0).findViewById(R.id.iv_more).performClick();
        chooseAction(1);
        Dialog edit = ShadowDialog.getLatestDialog();
        device.run(300);
        ((CheckBox) edit.findViewById(R.id.cb_add_folder)).setChecked(true);
        ((EditText) edit.findViewById(R.id.edit_add_folder)).setText("Night");
        edit.findViewById(R.id.tv_save).performClick();
        assertTrue(device.runUntil(() -> read(PlayerState.myUFolderFile).contains("Night"), 10000));
    }

    @Test
    public void aFolderIsRenamed() {
        device.loggedIn("demo@mail.example", "demo1234");
        MainActivity main = openMyU();
        tab(main, 0);
        main.findViewById(R.id.tv_folder).performClick();
        device.run(1000);
        ListView folders = tab(main, 0);
        Device.row(folders, 0).findViewById(R.id.iv_more).performClick();
        chooseAction(0);
        AlertDialog rename = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        EditText name = editText(rename.getWindow().getDecorView());
        name.setText("Dawn");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(device.runUntil(() -> read(PlayerState.myUFolderFile).contains("Dawn"), 10000));
        assertFalse(read(PlayerState.myUFolderFile).contains("Morning"));
    }

    @Test
    public void aManualStationPlaysFromItsAddressAndIsDeletedAsIsAFavouritePlace() {
        device.loggedIn("demo@mail.example", "demo1234");
        MainActivity main = openMyU();
        ListView places = tab(main, 1);
        int before = places.getAdapter().getCount();
        Device.row(places, 0).findViewById(R.id.iv_more).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_submit).performClick();
        assertTrue(device.runUntil(() -> read(PlayerState.myUOptionFile).split("fav_id").length == before, 10000));

        ListView local = tab(main, 2);
        assertTrue(local.getAdapter().getCount() > 0);

        ListView manual = tab(main, 3);
        assertEquals("Home Stream", heard(manual));
        assertEquals("http://www.streamhub.example/stream/1016.wav", PlayerState.lastStreamUrl);
        // played twice, it is in the history once; renamed outside any folder, the new name is saved
        device.returnTo(main);
        heard(tab(main, 3));
        assertEquals(1, main.getSharedPreferences("history", 0).getString("data", "").split("Home Stream").length - 1);
        device.returnTo(main);
        Device.row(tab(main, 3), 0).findViewById(R.id.iv_more).performClick();
        chooseAction(1);
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.edit_station)).setText("Home Radio");
        edit.findViewById(R.id.tv_save).performClick();
        assertTrue(device.runUntil(() -> read(PlayerState.myUManualFile).contains("Home Radio"), 10000));
        manual = tab(main, 3);
        String firstManual = read(PlayerState.myUManualFile);
        Device.row(manual, 0).findViewById(R.id.iv_more).performClick();
        chooseAction(2);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_submit).performClick();
        assertTrue(device.runUntil(() -> !read(PlayerState.myUManualFile).equals(firstManual) && read(PlayerState.myUManualFile).length() > 0, 10000));
    }

    @Test
    public void aFavouriteOutsideAnyFolderKeepsItsNewMemo() {
        device.loggedIn("demo@mail.example", "demo1234");
        MainActivity main = openMyU();
        tab(main, 0);
        main.findViewById(R.id.tv_radio).performClick();
        device.run(1000);
        Device.row(tab(main, 0), 0).findViewById(R.id.iv_more).performClick();
        chooseAction(1);
        Dialog favourite = ShadowDialog.getLatestDialog();
        ((EditText) favourite.findViewById(R.id.edit_note)).setText("Rock & Roll");
        favourite.findViewById(R.id.tv_save).performClick();
        assertTrue(device.runUntil(() -> read(PlayerState.myUFavFile).contains("Rock & Roll"), 10000));
    }

    @Test
    public void anAccountTheServerRefusesIsForgotten() {
        device.loggedIn("demo@mail.example", "demo1234");
        MainActivity main = openMyU();
        ListView favourites = tab(main, 0);
        // the password was changed elsewhere
        PlayerState.loginPassword = "changed";
        Device.row(favourites, 0).findViewById(R.id.iv_more).performClick();
        chooseAction(2);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_submit).performClick();
        assertTrue(device.runUntil(() -> main.findViewById(R.id.sv_u) != null && main.findViewById(R.id.sv_u).getVisibility() == View.VISIBLE, 10000));
        assertEquals("", main.getSharedPreferences("myU", 0).getString("id", ""));
    }
}
