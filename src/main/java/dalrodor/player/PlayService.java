/*
 * Plays a network audio stream through a native decoder inside a foreground service, driven by the
 * option, url and from extras of start commands. onStartCommand sends "play" to startFromIntent
 * and startStream. startStream starts the native player and three repeating jobs: a 12 ms timer
 * task that polls stream info and copies PCM samples into an AudioTrack, a one-second main-thread
 * tick for titles, listening time and the sleep timer, and a 500 ms watchdog that calls
 * retryStream when the state turns "5" or "stop" while isAutoPlay is set. Any other option goes to
 * stopPlayback, which cancels these jobs, may post listening stats on a background thread,
 * releases the track and stops the native player. Much of the state lives in static fields and
 * PlayerState, shared by the timer thread and the main thread.
 */
package dalrodor.player;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.core.app.NotificationCompat;

import java.io.DataOutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import dalrodor.player.state.PlayerState;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class PlayService extends Service {
    /**
     * Built by PlayInfoTask once PCM arrives with a known rate, and released by releaseAudioTrack;
     * null until then.
     */
    AudioTrack audioTrack = null;
    private LocalBinder localBinder;
    /**
     * 0 means no AudioTrack has been built for the current stream; PlayInfoTask sets it to 1 after
     * building one, and startStream and retryStream reset it to 0 so each new stream gets a new
     * track.
     */
    public int trackState;
    /**
     * Becomes true once writtenSamples exceeds audioRate and play() has been called; until then
     * samples are only queued in the track.
     */
    public boolean trackPlaying;
    /**
     * 1500 zeroed shorts, written once ahead of the first PCM chunk of a track as a short lead-in
     * of silence.
     */
    public short[] sampleBuffer;
    /**
     * Receives up to 5120 shorts per GetPCM call.
     */
    public short[] pcmBuffer;
    /**
     * Sample rate from the latest info refresh. It is 0 until a "sample_rate" tag is seen, and no
     * PCM is fetched while it is 0.
     */
    private static int audioRate;
    /**
     * Shorts written to the current track, not counting the silent lead-in; compared with
     * audioRate to decide when playback starts.
     */
    public int writtenSamples;
    /**
     * Limits stats to one report per track: stopPlayback sets it when it sends one, and
     * PlayInfoTask clears it when it builds a new track.
     */
    private static boolean statsSent;
    /**
     * Enables the info refresh in PlayInfoTask; startFromIntent sets it and any non-play command
     * clears it.
     */
    private static boolean infoActive;
    private static String streamUrl;
    private static String fromSource;
    /**
     * Intent of the latest start command, read by startFromIntent; onCreate puts an empty Intent
     * here.
     */
    private Intent intentData;
    private Context serviceContext;
    private MediaPlayer beepPlayer;
    /**
     * 0 while no retry is pending, 1 from the moment a watchdog calls retryStream until the
     * delayed restart runs. The watchdogs fire only while it is 0, so none fires again while a
     * restart is waiting.
     */
    private static int reconnectMode;
    /**
     * Outcome of the last stats POST; StatsReporter reads it to decide whether to try the next
     * server.
     */
    private static boolean statsFailed;
    /**
     * Form-encoded body built by stopPlayback and posted by StatsReporter.
     */
    private static String statsPayload;
    /**
     * Stats endpoint. startFromIntent resets it to the first server and StatsReporter moves it on
     * after a failure.
     */
    private static String statsUrl;
    /**
     * Last bitmap passed to showNotification; updateTimeTask compares by reference so the same
     * image is not posted again every second.
     */
    private Bitmap cachedLogo;
    private AudioManager audioManager;
    /**
     * Main-thread handler that runs updateTimeTask; startStream replaces it after removing the old
     * callbacks.
     */
    private static Handler mHandler;
    /**
     * Handler for the reconnect watchdog and for retryStream's delayed restart; stopPlayback
     * clears all its callbacks.
     */
    private Handler stateReportTimer;
    /**
     * Daemon timer that runs playInfoTask every 12 ms.
     */
    private Timer playInfoTimer;
    /**
     * Ticks since the last info refresh; with a 12 ms period, 50 ticks are about 600 ms.
     */
    public int infoCycle;
    private static PlayInfoTask playInfoTask;
    /**
     * Latest song and artist from the native info, copied into PlayerState by updateTimeTask; "- -
     * -" marks an empty tag.
     */
    private static String songName;
    private static String artistName;
    private NotificationManager notifManager;
    private MediaSessionCompat mediaSession;

    public Runnable updateTimeTask = new Runnable() {
        public void run() {
            Bitmap def = null;
            try {
                // Reposting before anything else keeps the tick alive even if a later step throws
                // into the silent catch.
                mHandler.postDelayed(this, 1000);
                // songName goes into songTitle and artistName into songArtist. Both sides must
                // be changed together if this mapping is altered.
                if(!PlayerState.songTitle.equals(songName) || !PlayerState.songArtist.equals(artistName)){
                    PlayerState.songTitle = songName;
                    PlayerState.songArtist = artistName;
                    // The dialog flag is cleared only when both values are real text, neither
                    // empty nor the "- - -" placeholder.
                    if(!PlayerState.songTitle.equals("") && !PlayerState.songArtist.equals("") && !PlayerState.songTitle.equals("- - -") && !PlayerState.songArtist.equals("- - -")){
                        PlayerState.isDialogShown = false;
                    }
                }
                // The poster, when set, takes priority over the station cover as the notification
                // image.
                if (PlayerState.posterBitmap == null) {
                    def = PlayerState.coverBitmap;
                } else {
                    def = PlayerState.posterBitmap;
                }
                // showNotification stores its bitmap in cachedLogo, so this posts again only when
                // a different bitmap object appears.
                if (def != null && def != cachedLogo) {
                    showNotification("play", def);
                }
                if (PlayerState.playbackState.equals("3")) {
                    // listenedSeconds counts seconds of playback in state "3". stopPlayback uses
                    // it as the listening time sent in the stats payload.
                    PlayerState.listenedSeconds += 1;
                    // When sleepTimerOn is 1, sleepSeconds counts down one per second of playback, and
                    // playback stops when it reaches 0.
                    if (PlayerState.sleepTimerOn == 1) {
                        // Example: with sleepSeconds at 3, three ticks leave 2, 1 and 0, and the
                        // fourth tick in state "3" stops playback; seconds spent in other states
                        // are not counted.
                        if (PlayerState.sleepSeconds > 0) {
                            PlayerState.sleepSeconds -= 1;
                        } else {
                            // isAutoPlay is cleared before stopping so the watchdog does not
                            // reconnect after this stop.
                            PlayerState.isAutoPlay = false;
                            PlayerState.sleepTimerOn = 0;
                            stopPlayback("stop");
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * Declares no methods, so a bound client gets only an empty binder.
     */
    private static class LocalBinder extends Binder {
    }

    /**
     * Reacts to focus requested in startStream and retryStream. A transient loss mutes the music
     * stream instead of stopping it; a permanent loss stops playback only when the app is not in
     * the foreground.
     */
    private OnAudioFocusChangeListener focusListener = new OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            boolean closeApp = true;
            AudioManager audioManager;
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    // From API 23 muting goes through adjustStreamVolume; older versions use
                    // setStreamMute.
                    if (VERSION.SDK_INT >= VERSION_CODES.M) {
                        audioManager = PlayService.this.audioManager;
                        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
                    } else {
                        audioManager = PlayService.this.audioManager;
                        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                    }
                    // The volume is restored to the level saved in savedVolume, without a sound
                    // or vibration.
                    PlayService.this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, PlayerState.savedVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    // A stream that ended or failed while focus was away restarts only when
                    // isAutoPlay is set, which the transient-loss branch sets if playback was
                    // running.
                    if ((PlayerState.playbackState.equals("5") || PlayerState.playbackState.equals("stop")) && PlayerState.isAutoPlay) {
                        PlayService.this.startStream();
                        return;
                    }
                    return;
                case AudioManager.AUDIOFOCUS_LOSS:
                    // isAppInBackground returns false when a foreground process lists this
                    // package, so with the app on screen focus is abandoned but playback keeps
                    // running.
                    closeApp = PlayService.this.isAppInBackground(PlayService.this.getApplication());
                    PlayService.this.audioManager.abandonAudioFocus(PlayService.this.focusListener);
                    if (!PlayerState.playbackState.equals("stop") && closeApp) {
                        PlayService.this.stopPlayback("stop");
                        return;
                    }
                    return;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    // Setting isAutoPlay here lets the gain branch and the watchdog restart the
                    // stream if it ends while muted.
                    if (!PlayerState.playbackState.equals("stop")) {
                        PlayerState.isAutoPlay = true;
                    }
                    if (VERSION.SDK_INT >= VERSION_CODES.M) {
                        audioManager = PlayService.this.audioManager;
                        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
                        return;
                    }
                    audioManager = PlayService.this.audioManager;
                    audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
                    return;
                default:
                    return;
            }
        }
    };

    /**
     * Scans running processes for one at importance 100,
     * RunningAppProcessInfo.IMPORTANCE_FOREGROUND, whose package list contains this package. The
     * result starts as true, so a missing service or any exception during the scan reports
     * background.
     */
    private boolean isAppInBackground(Context context) {
        boolean isInBackground = true;
        try {
            ActivityManager am = (ActivityManager) context.getSystemService("activity");
            if (am != null) {
                Iterator processIterator = am.getRunningAppProcesses().iterator();
                while (processIterator.hasNext()) {
                    RunningAppProcessInfo info = (RunningAppProcessInfo) processIterator.next();
                    String[] strArr;
                    if (info.importance == 100) {
                        strArr = info.pkgList;
                        int length = strArr.length;
                        int i = 0;
                        while (i < length) {
                            if (strArr[i].equals(context.getPackageName())) {
                                isInBackground = false;
                                break;
                            }
                            i++;
                        }
                        if (!isInBackground) {
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return isInBackground;
    }

    /**
     * Native entry points backed by the library loaded in the static block; Play is called here
     * only with the stream URL and mode 2.
     */
    public native int Play(String url, int mode);

    public native int Stop();

    /**
     * Returns markup that PlayInfoTask parses for the play_sts, sample_rate, channels, song,
     * artist and format tags.
     */
    public native String GetPlayInfo();

    /**
     * Fills the buffer and returns a count that is used as the number of shorts to write; a count
     * of 0 or less skips writing.
     */
    public native int GetPCM(short[] buffer);

    /**
     * Runs on playInfoTimer's daemon thread, first after 1500 ms and then every 12 ms. It
     * refreshes stream info about every 50 ticks and, on each tick in state "3", moves PCM from
     * the native player into the AudioTrack.
     */
    private class PlayInfoTask extends TimerTask {
        private PlayInfoTask() {
        }

        public void run() {
            // chan holds a channel count only on a tick where the info refresh ran; on other ticks
            // it stays 0, which selects the stereo branch when a track is built.
            int chan;
            // Every 50 ticks, refresh stream info reported by the native player
            if (++PlayService.this.infoCycle >= 50 && infoActive) {
                chan = 0;
                try {
                    String infoResult = PlayService.this.GetPlayInfo();
                    // & has to be escaped before the apostrophe, otherwise the & inside each added
                    // &#39; entity would be rewritten as well.
                    String enc = new String(infoResult.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8)
                            .replace("&", "&#38;").replace("'", "&#39;");
                    // An empty element produces no text event, so the placeholder must be set from
                    // the raw string before parsing.
                    if (enc.contains("<song></song>")) {
                        PlayService.songName = "- - -";
                    }
                    if (enc.contains("<artist></artist>")) {
                        PlayService.artistName = "- - -";
                    }
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    XmlPullParser parser = factory.newPullParser();
                    parser.setInput(new StringReader(enc));
                    int event = parser.getEventType();
                    String field = null;
                    // Each text node is credited to the most recent start tag.
                    while (event != XmlPullParser.END_DOCUMENT) {
                        if (event == XmlPullParser.START_TAG) {
                            field = parser.getName();
                        } else if (event == XmlPullParser.TEXT && field != null) {
                            String text;
                            switch (field) {
                                case "play_sts":
                                    text = parser.getText();
                                    if (text != null) {
                                        PlayerState.playbackState = text;
                                    }
                                    break;
                                case "sample_rate":
                                    text = parser.getText();
                                    if (text != null) {
                                        // parseInt throws on non-numeric text; the catch then ends
                                        // this refresh early, but infoCycle is still reset below.
                                        PlayService.audioRate = Integer.parseInt(text);
                                    }
                                    break;
                                case "channels":
                                    text = parser.getText();
                                    if (text != null) {
                                        chan = Integer.parseInt(text);
                                    }
                                    break;
                                case "song":
                                    text = parser.getText();
                                    if (text != null) {
                                        PlayService.songName = text.trim();
                                    }
                                    break;
                                case "artist":
                                    text = parser.getText();
                                    if (text != null) {
                                        PlayService.artistName = text.trim();
                                    }
                                    break;
                                case "format":
                                    text = parser.getText();
                                    if (text != null) {
                                        PlayerState.audioFormat = text.trim();
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        event = parser.next();
                    }
                } catch (Exception e) {
                }
                // Reset outside the try, so a failed parse also waits another 50 ticks before the
                // next attempt.
                PlayService.this.infoCycle = 0;
            } else {
                chan = 0;
            }
            // PCM is pulled only in state "3" and only after a nonzero sample rate has been
            // reported.
            if (PlayerState.playbackState.equals("3") && audioRate > 0) {
                try {
                    int samples = PlayService.this.GetPCM(pcmBuffer);
                    if (samples > 0) {
                        // The first PCM of a stream builds the track, and clearing statsSent
                        // allows one stats report for that track.
                        if (trackState == 0 && audioRate > 0) {
                            audioTrack = null;
                            statsSent = false;
                            // Each buffer holds one second of 16-bit audio: rate*2 bytes for mono,
                            // rate*4 for stereo; at 44100 Hz stereo that is 176400 bytes.
                            if (chan == 1) {
                                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, audioRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, audioRate * 2, AudioTrack.MODE_STREAM);
                            } else {
                                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, audioRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, audioRate * 4, AudioTrack.MODE_STREAM);
                            }
                            trackState = 1;
                        }
                        if (audioTrack != null) {
                            PlayerState.audioSessionId = audioTrack.getAudioSessionId();
                            // Writes go only to an initialised track that has a positive session
                            // id.
                            if (!(audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED || PlayerState.audioSessionId <= 0)) {
                                // The silent lead-in is written once, before any PCM has been
                                // counted.
                                if (!trackPlaying && writtenSamples == 0) {
                                    audioTrack.write(sampleBuffer, 0, 1500);
                                }
                                if (audioTrack.write(pcmBuffer, 0, samples) >= 0) {
                                    writtenSamples += samples;
                                }
                                // Playback starts once more than audioRate shorts are queued. At
                                // 44100 Hz stereo that is over 44100 shorts, about half a second,
                                // since each stereo frame takes two shorts; for mono it is about
                                // one second.
                                if (!trackPlaying && writtenSamples > audioRate) {
                                    audioTrack.play();
                                    trackPlaying = true;
                                    PlayerState.isCastConnected = true;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // A failed read or write cancels the timer and the task and marks state "5".
                    // stopPlayback with "clear" then also cancels the watchdog but leaves "5" in
                    // place, which the focus-gain branch treats as restartable.
                    if (PlayService.this.playInfoTimer != null) {
                        PlayService.this.playInfoTimer.cancel();
                    }
                    if (PlayService.playInfoTask != null) {
                        PlayService.playInfoTask.cancel();
                    }
                    PlayerState.playbackState = "5";
                    PlayService.this.stopPlayback("clear");
                }
            }
            // isCastConnected is also set on any tick in state "5", as it is when playback starts.
            if (PlayerState.playbackState.equals("5")) {
                PlayerState.isCastConnected = true;
            }
        }
    }

    /**
     * Posts statsPayload to statsUrl on its own thread. A failed post moves statsUrl from the
     * first server to the second, or from the second to the backup, and starts a new reporter. A
     * failure on the backup clears statsFailed and stops, so one report makes at most three
     * attempts.
     */
    private static class StatsReporter extends Thread {
        private StatsReporter() {
        }

        public void run() {
            super.run();
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(PlayService.statsUrl).openConnection();
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setUseCaches(false);
                connection.connect();
                connection.setConnectTimeout(3000);
                DataOutputStream os = new DataOutputStream(connection.getOutputStream());
                // The payload is sent as bytes in the platform default charset.
                os.write(PlayService.statsPayload.getBytes());
                os.flush();
                os.close();
                // Reading the response message completes the exchange; its value is not checked,
                // so any HTTP status counts as success.
                connection.getResponseMessage();
                PlayService.statsFailed = false;
            } catch (Exception e) {
                PlayService.statsFailed = true;
            } catch (Throwable th) {
                PlayerState.listenedSeconds = 0;
                if (PlayService.statsFailed) {
                    if (PlayService.statsUrl.contains("http://backup.stats-host.example")) {
                        PlayService.statsFailed = false;
                        throw th;
                    }
                    if (PlayService.statsUrl.contains("http://data2.stats-host.example")) {
                        PlayService.statsUrl = "http://backup.stats-host.example/listen/listenRadio_Android.php";
                    } else {
                        PlayService.statsUrl = "http://data2.stats-host.example/listen/listenRadio_Android.php";
                    }
                    new StatsReporter().start();
                }
                throw th;
            }
            // listenedSeconds is zeroed after each attempt, whether it succeeded or not.
            PlayerState.listenedSeconds = 0;
            // On failure, retry against the alternate server; gives up after the backup server
            if (PlayService.statsFailed) {
                if (PlayService.statsUrl.contains("http://backup.stats-host.example")) {
                    PlayService.statsFailed = false;
                    return;
                }
                if (PlayService.statsUrl.contains("http://data2.stats-host.example")) {
                    PlayService.statsUrl = "http://backup.stats-host.example/listen/listenRadio_Android.php";
                } else {
                    PlayService.statsUrl = "http://data2.stats-host.example/listen/listenRadio_Android.php";
                }
                new StatsReporter().start();
            }
        }
    }

    /**
     * Handles a "play" command from intentData. It resets stats state, reads the from, url and
     * reconnect extras, with missing ones becoming empty, and then plays the alarm beep, starts
     * the stream or stops.
     */
    private void startFromIntent() {
        try {
            statsFailed = false;
            this.trackPlaying = false;
            statsUrl = "http://file.stats-host.example/listen/listenRadio_Android.php";
            PlayerState.isSubtitleEnabled = Boolean.valueOf(false);
            this.cachedLogo = null;
            if (this.intentData != null) {
                fromSource = this.intentData.getStringExtra("from");
                streamUrl = this.intentData.getStringExtra("url");
                if (fromSource == null) {
                    fromSource = "";
                }
                if (streamUrl == null) {
                    streamUrl = "";
                }
                String reconnect = this.intentData.getStringExtra("reconnect");
                // Only an explicit "no" turns off isAutoPlay; a missing or other value leaves it
                // as it was.
                if (!(reconnect == null || !reconnect.equals("no"))) {
                    PlayerState.isAutoPlay = false;
                }
                infoActive = true;
                // An alarm with no URL plays the looping beep instead of a stream.
                if (streamUrl.equals("") && fromSource.equals("Alarm")) {
                    playAlarmBeep();
                } else if (!streamUrl.equals("")) {
                    // The stream starts only when the URL is new or the current stream is not
                    // running. The same URL in any other state is left alone, so a repeated play
                    // command does not interrupt it.
                    if (PlayerState.lastStreamUrl.equals("") || !PlayerState.lastStreamUrl.equals(streamUrl) || PlayerState.playbackState.equals("stop") || PlayerState.playbackState.equals("5") || PlayerState.playbackState.equals("wait")) {

                        startStream();
                        PlayerState.playbackState = "1";
                        PlayerState.posterBitmap = null;
                        PlayerState.lastStreamUrl = streamUrl;
                    }
                } else {
                    // A play command with no URL that is not from an alarm stops playback.
                    stopPlayback("stop");
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Stops everything that startStream and retryStream started. "quit" also stops the service;
     * any other value, such as "stop" or "clear", posts a notification whose action plays
     * lastStreamUrl again.
     */
    private void stopPlayback(String state) {
        try {
            if (this.beepPlayer != null) {
                this.beepPlayer.stop();
                this.beepPlayer.release();
                this.beepPlayer = null;
            }
            if (mHandler != null) {
                mHandler.removeCallbacks(this.updateTimeTask);
            }
            if (this.playInfoTimer != null) {
                this.playInfoTimer.cancel();
            }
            if (playInfoTask != null) {
                playInfoTask.cancel();
            }
            if (this.stateReportTimer != null) {
                this.stateReportTimer.removeCallbacksAndMessages(null);
            }
            // Stats are reported only after more than 120 s of playback, once per track, and never
            // for source "M"; an alarm source is reported as "D" and also stored in playFrom.
            if (PlayerState.listenedSeconds > 120 && !statsSent && !fromSource.equals("M")) {
                statsSent = true;
                if (fromSource.equals("Alarm")) {
                    fromSource = "D";
                    PlayerState.playFrom = "D";
                }
                statsPayload = "lisid=" + PlayerState.stationId + "&pid=" + "YOUR_PRODUCT_ID" + "&from=" + fromSource;
                statsPayload += "&second=" + (PlayerState.listenedSeconds);
                new StatsReporter().start();
            }
            // Cleared whether or not a report was sent; the reporter uses only the payload string
            // already built.
            PlayerState.listenedSeconds = 0;
            // The track is released before the native Stop below.
            releaseAudioTrack();
            // Only "stop" resets sleepSeconds and sleepTimerOn, and only when the source is not an
            // alarm. Other options such as "clear" leave the state string unchanged.
            if (state.equals("stop")) {
                PlayerState.playbackState = "stop";
                if (!fromSource.equals("Alarm")) {
                    PlayerState.sleepSeconds = 0;
                    PlayerState.sleepTimerOn = 0;
                }
            }
            if (state.equals("quit")) {
                stopSelf();
            } else {
                showNotification("stop", PlayerState.coverBitmap);
            }
            Stop();
        } catch (Exception e) {
            this.beepPlayer = null;
            this.audioTrack = null;
        }
    }

    /** The play notification's channel, silent and without lights, described by the station name. */
    private void createNotificationChannel() {
        // The channel id is notificationId as text, matching the builders in showNotification and
        // onCreate.
        NotificationChannel mChannel = new NotificationChannel(String.valueOf(PlayerState.notificationId), getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
        mChannel.setDescription(PlayerState.stationName);
        mChannel.enableLights(false);
        mChannel.enableVibration(false);
        mChannel.setSound(null, null);
        this.notifManager.createNotificationChannel(mChannel);
    }

    private void releaseAudioTrack() {
        // A track that failed to initialise is not released here,
        // and audioSessionId is cleared only for an initialised track.
        if (this.audioTrack != null && this.audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
            try {
                this.audioTrack.flush();
                this.audioTrack.stop();
                this.audioTrack.release();
            } catch (Exception e) {
            } finally {
                // The finally block clears the session id even when flush, stop or release throws.
                PlayerState.audioSessionId = 0;
            }
        }
    }

    /**
     * Builds and posts the media notification. Tapping it opens PlayActivity, a play or stop
     * action depends on state, and a quit action opens MainActivity; the service is then kept in
     * the foreground with this notification.
     */
    private void showNotification(String state, Bitmap bm) {
        try {
            // Stored first, so updateTimeTask treats this bitmap as shown even if posting fails
            // below.
            this.cachedLogo = bm;
            Intent intent2 = new Intent(this.serviceContext, PlayActivity.class);
            intent2.putExtra("option", "notify_play");
            intent2.putExtra("from", PlayerState.playFrom);
            intent2.putExtra("loc_id", PlayerState.stationLocId);
            intent2.putExtra("data", PlayerState.stationJson);
            PendingIntent playPendingIntent = PendingIntent.getActivity(this.serviceContext, PlayerState.notificationId, intent2, PendingIntent.FLAG_CANCEL_CURRENT);
            Intent intent3 = new Intent(this.serviceContext, MainActivity.class);
            intent3.putExtra("op", "quit");
            PendingIntent quitPendingIntent = PendingIntent.getActivity(this.serviceContext, PlayerState.notificationId, intent3, PendingIntent.FLAG_CANCEL_CURRENT);
            // The notification id, the channel id and the PendingIntent request codes all come
            // from notificationId, so the notification is replaced on each call rather than added.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, String.valueOf(PlayerState.notificationId));
            mBuilder.setContentTitle(PlayerState.stationName);
            mBuilder.setContentText(PlayerState.songTitle);
            mBuilder.setColor(getResources().getColor(R.color.white));
            mBuilder.setSmallIcon(R.drawable.ic_icon);
            if (bm != null) {
                mBuilder.setLargeIcon(bm);
            }
            mBuilder.setContentIntent(playPendingIntent);
            Intent intent1 = new Intent(this.serviceContext, PlayService.class);
            // "stop" offers a play action that sends lastStreamUrl back to this service; any other
            // state offers a stop action.
            if (state.equals("stop")) {
                intent1.putExtra("option", "play");
                intent1.putExtra("from", PlayerState.playFrom);
                intent1.putExtra("url", PlayerState.lastStreamUrl);
                mBuilder.addAction(R.drawable.ic_play_s, getResources().getString(R.string.play), PendingIntent.getService(this.serviceContext, PlayerState.notificationId, intent1, PendingIntent.FLAG_CANCEL_CURRENT));
            } else {
                intent1.putExtra("option", "stop");
                intent1.putExtra("from", PlayerState.playFrom);
                mBuilder.addAction(R.drawable.btn_stop_s, getResources().getString(R.string.stop), PendingIntent.getService(this.serviceContext, PlayerState.notificationId, intent1, PendingIntent.FLAG_CANCEL_CURRENT));
            }
            mBuilder.addAction(R.drawable.ic_exit, getResources().getString(R.string.quit), quitPendingIntent);
            androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle();
            // The media session is created once and reused; onDestroy releases it.
            if (this.mediaSession == null) {
                this.mediaSession = new MediaSessionCompat(this, getResources().getString(R.string.app_name), new ComponentName(getApplication(), "android.intent.action.MEDIA_BUTTON"), null);
            }
            mediaStyle.setMediaSession(this.mediaSession.getSessionToken());
            // The compact view shows action 0, play or stop, and action 1, quit.
            mediaStyle.setShowActionsInCompactView(0, 1);
            mBuilder.setStyle(mediaStyle);
            mBuilder.setShowWhen(false);
            Notification notification = mBuilder.build();
            if (this.notifManager != null) {
                // On API 26 and later the channel is created before notify, because the
                // notification names that channel; creating it again with the same id updates the
                // existing one.
                if (VERSION.SDK_INT >= VERSION_CODES.O) {
                    createNotificationChannel();
                }
                this.notifManager.notify(PlayerState.notificationId, notification);
            }
            // From API 24 the service enters the foreground with the same id, so notify and
            // startForeground refer to the same notification.
            if (VERSION.SDK_INT >= VERSION_CODES.N) {
                startForeground(PlayerState.notificationId, notification);
            } else {
                startService(intent2);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Loops the raw "beep" resource until stopPlayback stops and releases beepPlayer.
     */
    public void playAlarmBeep() {
        try {
            this.beepPlayer = MediaPlayer.create(this, getResources().getIdentifier("beep", "raw", getPackageName()));
            this.beepPlayer.setLooping(true);
            this.beepPlayer.start();
        } catch (Exception e) {
        }
    }

    /**
     * Resets state and titles, requests focus, starts the one-second tick and cancels earlier
     * timers, then calls Play and starts the info task and the watchdog. Buffers and counters are
     * reset before the task is scheduled, because the task reads them as soon as it runs.
     */
    public void startStream() {
        try {
            this.reconnectMode = 0;
            releaseAudioTrack();
            this.audioManager.requestAudioFocus(this.focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            PlayerState.isCastConnected = false;
            PlayerState.playbackState = "1";
            PlayerState.songArtist = "- - -";
            PlayerState.songTitle = "- - -";
            artistName = "";
            songName = "";
            this.reconnectMode = 0;
            PlayerState.listenedSeconds = 0;
            PlayerState.isDialogShown = false;
            if (mHandler != null) {
                mHandler.removeCallbacks(this.updateTimeTask);
            }
            mHandler = new Handler();
            mHandler.postDelayed(this.updateTimeTask, 1000);
            if (this.playInfoTimer != null) {
                this.playInfoTimer.cancel();
            }
            if (playInfoTask != null) {
                playInfoTask.cancel();
            }
            if (this.stateReportTimer != null) {
                this.stateReportTimer.removeCallbacksAndMessages(null);
            }
            // Fresh buffers and zeroed counters make PlayInfoTask build a new track and hold
            // playback until more than audioRate shorts are queued again.
            this.sampleBuffer = new short[1500];
            this.pcmBuffer = new short[5120];
            this.reconnectMode = 0;
            audioRate = 0;
            this.writtenSamples = 0;
            this.infoCycle = 0;
            this.trackState = 0;
            this.trackPlaying = false;
            Play(streamUrl, 2);
            this.playInfoTimer = new Timer(true);
            playInfoTask = new PlayInfoTask();
            // First run after 1500 ms, then every 12 ms on the timer's daemon thread.
            this.playInfoTimer.schedule(playInfoTask, 1500, 12);
            this.stateReportTimer = new Handler();
            this.stateReportTimer.postDelayed(new Runnable() {
                public void run() {
                    try {
                        // Watchdog: every 500 ms it looks for state "5" or "stop" with isAutoPlay
                        // set and no retry pending; when it finds one, it sets reconnectMode and
                        // calls retryStream instead of reposting itself.
                        if (!((!PlayerState.playbackState.equals("5") && !PlayerState.playbackState.equals("stop")) || !PlayerState.isAutoPlay || reconnectMode != 0)) {
                            reconnectMode = 1;
                            retryStream();
                        } else {
                            stateReportTimer.postDelayed(this, 500);
                        }
                    } catch (Exception e) {
                    }
                }
            }, 500);
            showNotification("play", PlayerState.coverBitmap);
        } catch (Exception e) {
            // Any failure while starting marks the state "5".
            PlayerState.playbackState = "5";
        }
    }

    /**
     * Stops the timer task, the track and the native player, waits 3 s on a new stateReportTimer,
     * then restarts the same streamUrl and arms a new watchdog whose first check comes after 2 s.
     */
    public void retryStream() {
        try {
            PlayerState.listenedSeconds = 0;
            if (this.playInfoTimer != null) {
                this.playInfoTimer.cancel();
            }
            if (playInfoTask != null) {
                playInfoTask.cancel();
            }
            releaseAudioTrack();
            Stop();
            // The delayed restart is posted on stateReportTimer, so a stopPlayback or startStream
            // during the 3 s wait removes it and no restart happens.
            this.stateReportTimer = new Handler();
            this.stateReportTimer.postDelayed(new Runnable() {
                public void run() {
                    try {
                        // The restart runs only while reconnectMode is still 1, and it sets it
                        // back to 0 so the new watchdog can fire again.
                        if (reconnectMode == 1) {
                            PlayerState.playbackState = "1";
                            reconnectMode = 0;
                            audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                            // Unlike startStream, this keeps the titles, the silent lead-in buffer
                            // and the one-second tick; only the PCM path and its counters are
                            // rebuilt.
                            pcmBuffer = new short[5120];
                            reconnectMode = 0;
                            audioRate = 0;
                            writtenSamples = 0;
                            infoCycle = 0;
                            trackState = 0;
                            trackPlaying = false;
                            Play(streamUrl, 2);
                            playInfoTimer = new Timer(true);
                            playInfoTask = new PlayInfoTask();
                            playInfoTimer.schedule(playInfoTask, 1500, 12);
                            if (stateReportTimer != null) {
                                stateReportTimer.removeCallbacksAndMessages(null);
                            }
                            stateReportTimer = new Handler();
                            stateReportTimer.postDelayed(new Runnable() {
                                public void run() {
                                    try {
                                        if (!((!PlayerState.playbackState.equals("5") && !PlayerState.playbackState.equals("stop")) || !PlayerState.isAutoPlay || reconnectMode != 0)) {
                                            reconnectMode = 1;
                                            retryStream();
                                        } else {
                                            stateReportTimer.postDelayed(this, 500);
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                            }, 2000);
                            showNotification("play", PlayerState.coverBitmap);
                        }
                    } catch (Exception e) {
                    }
                }
            }, 3000);
        } catch (Exception e2) {
            PlayerState.playbackState = "5";
        }
    }

    /**
     * Returns the binder created by onStartCommand, so it is null if a client binds before any
     * start command.
     */
    public IBinder onBind(Intent arg0) {
        return this.localBinder;
    }

    /**
     * Gets the system services and, from API 24, enters the foreground at once with a minimal
     * notification; on API 26 and later the channel is created first because the builder uses that
     * channel id.
     */
    public void onCreate() {
        super.onCreate();
        try {
            this.beepPlayer = new MediaPlayer();
            this.intentData = new Intent();
            this.serviceContext = getApplicationContext();
            this.notifManager = (NotificationManager) getSystemService("notification");
            this.audioManager = (AudioManager) getSystemService("audio");
            if (VERSION.SDK_INT >= VERSION_CODES.N) {
                if (VERSION.SDK_INT >= VERSION_CODES.O && this.notifManager != null) {
                    createNotificationChannel();
                }
                startForeground(PlayerState.notificationId, new NotificationCompat.Builder(this.serviceContext, String.valueOf(PlayerState.notificationId)).setSmallIcon(R.drawable.ic_icon).build());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Stops playback with "quit", then gives up audio focus, releases the media session and
     * removes the notification.
     */
    public void onDestroy() {
        super.onDestroy();
        try {
            stopPlayback("quit");
            if (this.audioManager != null) {
                this.audioManager.abandonAudioFocus(this.focusListener);
            }
            if (this.mediaSession != null) {
                this.mediaSession.release();
                this.mediaSession = null;
            }
            this.notifManager = (NotificationManager) getSystemService("notification");
            if (this.notifManager != null) {
                this.notifManager.cancel(PlayerState.notificationId);
            }
            stopForeground(true);
            stopSelf();
        } catch (Exception e) {
        }
    }

    /**
     * "play" starts or keeps the stream. Any other option, including a missing one, clears
     * infoActive and is passed to stopPlayback as its state. If reading the intent throws, for
     * example on a null intent, the service quits.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.localBinder = new LocalBinder();
        this.intentData = intent;
        try {
            String op = intent.getStringExtra("option");
            if (op == null) {
                op = "";
            }
            if (op.equals("play")) {
                startFromIntent();
            } else {
                infoActive = false;
                stopPlayback(op);
            }
        } catch (Exception ex) {
            stopPlayback("quit");
        }
        return super.onStartCommand(this.intentData, flags, startId);
    }

    static {
        // Loads the native library behind Play, Stop, GetPlayInfo and GetPCM when the class is
        // first loaded, before any instance exists.
        try {
            System.loadLibrary("mplayerLib");
        } catch (Exception e) {
        }
    }
}
