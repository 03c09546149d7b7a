package dalrodor.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import dalrodor.player.schedulePlay.PlayerSchedulePlayPref;
import dalrodor.player.schedulePlay.SchedulePlayReceiver;

/** The older app's engine: playback, now playing, the widget, scheduled play and the database update. */
public class OldAppPlayTest extends OldApp {

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aStationPlayedFromTheListReachesTheSpeakerShowsInNowPlayingAndStops() {
        Activity now = play(start(), "Bay Jazz FM");
        assertTrue(RecordingAudioTrack.peak > 4000);
        assertEquals("Bay Jazz FM", text(now, R.id.TextPlayRadioName));
        assertTrue(device.runUntil(() -> text(now, R.id.TextPlayStatus).equals(now.getString(R.string.playing)), 10000));
        // a minute into the play, the listen log reaches the server
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(device.runUntil(() -> String.join("\n", standin.StandInServer.logs).matches("(?s).*listen .*rad_id=\\d+.*"), 10000));

        now.findViewById(R.id.BtnPlayOrStop).performClick();
        assertTrue(device.runUntil(() -> text(now, R.id.TextPlayStatus).equals(now.getString(R.string.stopped)), 10000));
        device.run(1000);
        long stopped = RecordingAudioTrack.samples;
        device.run(1500);
        assertEquals(stopped, RecordingAudioTrack.samples);
    }

    @Test
    public void theWidgetShowsThePlayingStationAndItsLogo() {
        AppWidgetManager widgets = AppWidgetManager.getInstance(Device.app());
        int widget = shadowOf(widgets).createWidget(PlayerWidget.class, R.layout.widget);
        play(start(), "Sunset Rock 101");
        View view = shadowOf(widgets).getViewFor(widget);
        assertTrue(device.runUntil(() -> ((TextView) view.findViewById(R.id.WidgetTVPlayStatus)).getText().toString()
                .equals(Device.app().getString(R.string.playing)), 5000));
        assertEquals("Sunset Rock 101", ((TextView) view.findViewById(R.id.WidgetTVRadName)).getText().toString());
        // the station's own logo from the logo server, not the placeholder
        ImageView logo = view.findViewById(R.id.WidgetImgStationLogo);
        assertTrue(device.runUntil(() -> !((BitmapDrawable) logo.getDrawable()).getBitmap()
                .sameAs(BitmapFactory.decodeResource(Device.app().getResources(), R.drawable.station_logo_default_s)), 10000));
    }

    @Test
    public void theLiteAppRefusesTheWidgetsButtonsAndScheduledPlay() {
        AppWidgetManager widgets = AppWidgetManager.getInstance(Device.app());
        int widget = shadowOf(widgets).createWidget(PlayerWidget.class, R.layout.widget);
        Player player = start();
        String refused = player.getString(R.string.only_available_on_full_versioin);
        shadowOf(widgets).getViewFor(widget).findViewById(R.id.WidgetImgBtnPlayOrStop).performClick();
        assertTrue(device.runUntil(() -> refused.equals(ShadowToast.getTextOfLatestToast()), 10000));

        PreferenceActivity settings = (PreferenceActivity) tab(player, 3);
        ListView prefs = settings.getListView();
        for (int i = 0; i < prefs.getAdapter().getCount(); i++) {
            if (prefs.getAdapter().getItem(i) instanceof PlayerSchedulePlayPref) assertFalse(((PlayerSchedulePlayPref) prefs.getAdapter().getItem(i)).isEnabled());
        }
        // an alarm set before the licence was lost
        ShadowToast.reset();
        Device.app().sendBroadcast(new Intent("dalrodor.player.INTENT_ACTION_SCHEDULE_PLAY").setClass(Device.app(), SchedulePlayReceiver.class));
        assertTrue(device.runUntil(() -> refused.equals(ShadowToast.getTextOfLatestToast()), 10000));
    }

    @Test
    public void theSleepTimerNeedsTheFullVersion() {
        Activity now = play(start(), "Bay Jazz FM");
        now.findViewById(R.id.BtnSleepTimer).performClick();
        device.run(300);
        assertEquals(now.getString(R.string.sleep_timer) + "\n" + now.getString(R.string.only_available_on_full_versioin), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDatabaseUpdateFromTheSettingsRebuildsALostDatabase() {
        PreferenceActivity settings = (PreferenceActivity) tab(start(), 3);
        assertTrue(settings.getDatabasePath("radio.db").delete());
        assertFalse(PlayerDBOperate.isDBAvailable(settings));
        // General: auto update off, then the manual update (the service's command 10)
        ListView prefs = settings.getListView();
        for (int i = 0; i < prefs.getAdapter().getCount(); i++) {
            if (settings.getString(R.string.General).equals(String.valueOf(prefs.getAdapter().getItem(i))) && prefs.getAdapter().isEnabled(i)) prefs.performItemClick(null, i, i);
        }
        ListView general = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        general.performItemClick(null, 1, 1);
        general.performItemClick(null, 2, 2);
        assertTrue(device.runUntil(() -> PlayerDBOperate.isDBAvailable(settings)
                && String.valueOf(general.getAdapter().getItem(2)).equals(settings.getString(R.string.manually_update_database)), 30000));
    }
}
