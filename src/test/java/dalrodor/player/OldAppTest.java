package dalrodor.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.paypal.android.MEP.PayPalActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The older app: its start, the list and favourites tabs, and the lite version's limits. */
public class OldAppTest extends OldApp {

    @Test
    public void launchBuildsTheStationDatabaseFromTheServerAndOpensPlayer() {
        PlayerLaunch launch = launch();
        assertEquals(launch.getString(R.string.update_database_complete), ((TextView) launch.findViewById(R.id.TVLaunchUpdatingDB)).getText());
        assertTrue(PlayerDBOperate.isDBAvailable(launch));
        Player player = start();
        Activity list = tab(player, 0);
        assertEquals(launch.getString(R.string.location), ((TextView) list.findViewById(R.id.BtnRootOne)).getText());
        assertEquals(launch.getString(R.string.genre), ((TextView) list.findViewById(R.id.BtnRootTwo)).getText());
    }

    @Test
    public void theFirstRunsBuyLeadsToPayPalWhoseUnpaidAnswerLeavesTheAppLite() {
        PlayerLaunch launch = launch();
        assertTrue(launch.findViewById(R.id.BtnBuyNow).isEnabled());
        launch.findViewById(R.id.BtnBuyNow).performClick();
        assertTrue(device.runUntil(() -> device.top instanceof PlayerLaunchBuy, 10000));
        device.top.findViewById(R.id.BtnPayWithPayPal).performClick();
        assertTrue(device.runUntil(() -> device.top instanceof PlayerLaunchPayPal, 10000));
        PlayerLaunchPayPal payPal = (PlayerLaunchPayPal) device.top;
        payPal.findViewById(1).performClick();
        assertTrue(device.runUntil(() -> device.top instanceof PayPalActivity, 10000));
        Activity checkout = device.top;
        shadowOf(payPal).receiveResult(checkout.getIntent(), shadowOf(checkout).getResultCode(), shadowOf(checkout).getResultIntent());
        device.run(500);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(checkout).getResultCode());
        assertFalse(payPal.isFinishing());
        assertFalse(launch.getSharedPreferences(launch.getPackageName(), 0).getBoolean(PlayerPreference.msKey_SerialVerified, false));
        assertEquals(View.VISIBLE, launch.findViewById(R.id.BtnContinue).getVisibility());
    }

    @Test
    public void aRecommendationFromTheListTabReachesTheServer() {
        Player player = start();
        tab(player, 0);
        shadowOf(player).clickMenuItem(5);
        Dialog form = ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.ETStationName)).setText("Harbor Radio");
        ((EditText) form.findViewById(R.id.ETWebsite)).setText("http://harbor.example");
        ((EditText) form.findViewById(R.id.ETRemark)).setText("live from the pier");
        form.findViewById(R.id.button1).performClick();
        assertTrue(device.runUntil(() -> ListActivityTest.recommended().contains("Harbor Radio\thttp://harbor.example\t\tlive from the pier\t"), 10000));
    }

    @Test
    public void theListBrowsesByLocationAndByGenreToStationsAndASearchFindsAStation() {
        Activity list = tab(start(), 0);
        list.findViewById(R.id.BtnRootOne).performClick();
        for (String row : new String[] {"North america", "United States", "California"}) tapRow(list, row);
        assertTrue(device.runUntil(() -> find(list, "Bay Jazz FM") >= 0 && find(list, "Sunset Rock 101") >= 0, 10000));
        View station = list(list).getAdapter().getView(find(list, "Bay Jazz FM"), null, list(list));
        assertEquals("128K", ((TextView) station.findViewById(R.id.TVSamplerate)).getText().toString());

        list.findViewById(R.id.BtnListHome).performClick();
        device.run(300);
        list.findViewById(R.id.BtnRootTwo).performClick();
        tapRow(list, "Jazz");
        assertTrue(device.runUntil(() -> find(list, "Bay Jazz FM") >= 0 && find(list, "Open Web Jazz") >= 0, 10000));
        assertEquals(-1, find(list, "Sunset Rock 101"));

        ((EditText) list.findViewById(R.id.ETSearch)).setText("sunset rock");
        list.findViewById(R.id.BtnListSearch).performClick();
        assertTrue(device.runUntil(() -> find(list, "Sunset Rock 101") >= 0, 10000));
        assertEquals(1, list(list).getAdapter().getCount());
    }

    @Test
    public void aStationAndALocationAddedToFavouritesShowInTheFavouritesTab() {
        Player player = start();
        Activity list = tab(player, 0);
        list.findViewById(R.id.BtnRootOne).performClick();
        for (String row : new String[] {"North america", "United States", "California"}) tapRow(list, row);
        assertTrue(device.runUntil(() -> find(list, "Bay Jazz FM") >= 0, 10000));
        // a long press on the station, then "Add fav" in its menu
        ListView rows = list(list);
        rows.getChildAt(find(list, "Bay Jazz FM") - rows.getFirstVisiblePosition()).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        device.run(300);
        // the bookmark button adds the province shown
        list.findViewById(R.id.BtnListAddToFavorite).performClick();
        device.run(300);

        Activity favourites = tab(player, 1);
        favourites.findViewById(R.id.BtnRootOne).performClick();
        assertTrue(device.runUntil(() -> find(favourites, "Bay Jazz FM") >= 0 && find(favourites, "California") >= 0, 10000));
    }

    @Test
    public void theSettingsSerialCheckIsRefusedByTheServerAndTheAppStaysLite() {
        Player player = start();
        PreferenceActivity settings = (PreferenceActivity) tab(player, 3);
        ListView prefs = settings.getListView();
        for (int i = 0; i < prefs.getAdapter().getCount(); i++) {
            if (prefs.getAdapter().getItem(i) == settings.findPreference(PlayerPreference.msKey_Serial)) prefs.performItemClick(null, i, i);
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText serial = dialog.findViewById(android.R.id.edit);
        serial.setText("ABCD1234EFGH5678");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String refused = settings.getString(R.string.license_invalid) + "(" + PlayerLicenseCheck.getErrorString(PlayerLicenseCheck.LICENSE_CHECK_INVALID_LICENSE) + ")";
        assertTrue(device.runUntil(() -> refused.equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertFalse(settings.getSharedPreferences(settings.getPackageName(), 0).getBoolean(PlayerPreference.msKey_SerialVerified, false));
    }

    @Test
    public void theLiteVersionKeepsMyLocationAndMyMediaUClosed() {
        Player player = start();
        assertFalse(tab(player, 0).findViewById(R.id.BtnRootThree).isEnabled());
        assertFalse(tab(player, 1).findViewById(R.id.BtnRootTwo).isEnabled());
    }
}
