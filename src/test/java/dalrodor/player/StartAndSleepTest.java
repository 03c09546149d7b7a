package dalrodor.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import java.nio.file.Files;

import org.json.JSONArray;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import dalrodor.player.state.PlayerState;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingAudioTrack.class)
public class StartAndSleepTest {
    private Device device;

    @Before
    public void start() {
        device = new Device();
        PlayerState.playbackState = "stop";
        PlayerState.countryCode = "";
    }

    @Test
    public void startLoadsTheListsAndReachesMain() {
        device.startApp();
        assertEquals("Done", PlayerState.updatingStatus);
        assertTrue(PlayerState.genresFile.length() > 0);
        assertTrue(PlayerState.sleepFile.length() > 0);
        assertTrue(PlayerState.logoHeight > 0);
    }

    @Test
    public void aDamagedGenreFileLeavesTheOtherListsAndMyU() throws Exception {
        device.startApp();
        device.end();
        Files.write(PlayerState.genresFile.toPath(), "[{\"gen_id\":".getBytes());
        // the next start is a new process, which reads the lists from their files
        PlayerState.genres = PlayerState.locations = new JSONArray();
        PlayerState.myUFavFile = null;
        device = new Device();
        device.launch(LaunchActivity.class);
        assertTrue(PlayerState.locations.length() > 0);
        assertNotNull(PlayerState.myUFavFile);
    }

    @Test
    public void aSleepSoundPlaysItsStationUntilStoppedOrTheTimerRunsOut() {
        MainActivity main = device.startApp();
        main.findViewById(R.id.tv_sleep).performClick();
        device.run(200);
        main.findViewById(R.id.ll_rain).performClick();
        assertTrue(device.runUntil(() -> device.top instanceof PlayActivity, 10000));
        long before = RecordingAudioTrack.samples;
        assertTrue(device.runUntil(() -> RecordingAudioTrack.samples > before + 20000, 20000));
        assertTrue(RecordingAudioTrack.peak > 1000);
        assertEquals("3", PlayerState.playbackState);
        assertTrue(!PlayerState.stationName.equals(""));

        // the sleep timer: set, then let it run out
        PlayActivity play = (PlayActivity) device.top;
        play.findViewById(R.id.iv_timer).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_save).performClick();
        assertEquals(30 * 60, PlayerState.sleepSeconds);
        PlayerState.sleepSeconds = 2;
        assertTrue(device.runUntil(() -> PlayerState.playbackState.equals("stop"), 10000));

        // play again, then stop by hand
        play.findViewById(R.id.iv_play).performClick();
        assertTrue(device.runUntil(() -> PlayerState.playbackState.equals("3"), 15000));
        play.findViewById(R.id.iv_stop).performClick();
        assertTrue(device.runUntil(() -> PlayerState.playbackState.equals("stop"), 10000));
        long stoppedAt = RecordingAudioTrack.samples;
        device.run(1500);
        assertEquals(stoppedAt, RecordingAudioTrack.samples);
    }

    @Test
    public void aDroppedStreamIsPlayedAgain() {
        device.startApp();
        // a stream that ends after two seconds of sound, 352,800 samples in all
        Device.app().startService(new Intent(Device.app(), PlayService.class).putExtra("option", "play").putExtra("from", "D")
                .putExtra("url", "http://www.streamhub.example/stream/1103.wav?sec=2"));
        assertTrue(device.runUntil(() -> PlayerState.playbackState.equals("3"), 10000));
        long before = RecordingAudioTrack.samples;
        assertTrue(device.runUntil(() -> RecordingAudioTrack.samples > before + 2 * 352800, 30000));
    }

    @Test
    public void anOfflineStartOffersRefresh() {
        ConnectivityManager cm = (ConnectivityManager) Device.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        LaunchActivity launch = (LaunchActivity) device.launch(LaunchActivity.class);
        assertEquals(View.VISIBLE, launch.findViewById(R.id.btn_refresh).getVisibility());
        assertEquals(View.GONE, launch.findViewById(R.id.pb_load).getVisibility());
    }
}
