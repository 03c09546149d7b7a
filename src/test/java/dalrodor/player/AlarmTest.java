package dalrodor.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;

import dalrodor.player.state.PlayerState;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    private final Device device = new Device();
    private final AlarmManager alarms = (AlarmManager) Device.app().getSystemService(Context.ALARM_SERVICE);

    /** Starts the app with a local favourite. */
    private MainActivity start() {
        Device.app().getSharedPreferences("favorite", 0).edit().putString("list", "[{\"0\":\"1006\"}]").commit();
        MainActivity main = device.startApp();
        assertTrue(device.runUntil(() -> PlayerState.favoriteStations.length() == 1, 10000));
        return main;
    }

    /** Opens the alarm settings from the menu. */
    private static AlertDialog openAlarm(MainActivity main) {
        main.findViewById(R.id.ib_menu).performClick();
        ShadowPopupMenu popup = shadowOf(ShadowPopupMenu.getLatestPopupMenu());
        popup.getOnMenuItemClickListener().onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.menu_alarm));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void set(AlertDialog dialog, Calendar when, int repeatDay, boolean enable) {
        TimePicker time = dialog.findViewById(R.id.tp_time);
        time.setHour(when.get(Calendar.HOUR_OF_DAY));
        time.setMinute(when.get(Calendar.MINUTE));
        LinearLayout days = dialog.findViewById(R.id.ll_days);
        for (int day = 1; day <= 7; day++) ((CheckBox) days.getChildAt(day - 1)).setChecked(day == repeatDay);
        ((CheckBox) dialog.findViewById(R.id.cb_enable)).setChecked(enable);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void anAlarmIsSetForTheNextMatchingDayAndDisablingCancelsIt() {
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.setTimeInMillis(System.currentTimeMillis());
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, 6);
        tomorrow.set(Calendar.MINUTE, 30);
        tomorrow.set(Calendar.SECOND, 0);
        MainActivity main = start();
        set(openAlarm(main), tomorrow, tomorrow.get(Calendar.DAY_OF_WEEK), true);
        long expected = SystemClock.elapsedRealtime() + tomorrow.getTimeInMillis() - System.currentTimeMillis();
        device.run(200);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        assertTrue(Math.abs(alarm.getTriggerAtMs() - expected) < 2000);

        set(openAlarm(main), tomorrow, tomorrow.get(Calendar.DAY_OF_WEEK), false);
        device.run(200);
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    /** Sets the alarm for now and waits for its notification, which the user taps. */
    private void ringNow() throws Exception {
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());
        set(openAlarm(start()), now, 0, true);
        NotificationManager notifications = (NotificationManager) Device.app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(device.runUntil(() -> shadowOf(notifications).getNotification(PlayerState.alarmNotificationId) != null, 10000));
        Notification ring = shadowOf(notifications).getNotification(PlayerState.alarmNotificationId);
        ring.contentIntent.send();
    }

    @Test
    public void anAlarmDueNowWakesTheAppAndPlaysItsStation() throws Exception {
        ringNow();
        assertTrue(device.runUntil(() -> device.top instanceof PlayActivity && PlayerState.playbackState.equals("3"), 20000));
        assertEquals("Alarm", PlayerState.playFrom);
        assertTrue(PlayerState.stationJson.contains("\"rad_id\":\"1006\""));
    }

    @Test
    public void anAlarmWhoseStationCantBeReachedBeeps() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ProxySelector online = ProxySelector.getDefault();
        try {
            ringNow();
            // the players made from now on: not the notification's own short beep
            List<MediaPlayer> players = new ArrayList<>();
            ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
            // the network is gone as the alarm rings: no name is found, so no host answers for the station
            ProxySelector.setDefault(ProxySelector.of(InetSocketAddress.createUnresolved("offline.invalid", 80)));
            assertTrue(device.runUntil(() -> players.stream().anyMatch(p -> p.isPlaying() && shadowOf(p).getSourceResId() == R.raw.beep), 20000));
        } finally {
            ProxySelector.setDefault(online);
        }
    }
}
