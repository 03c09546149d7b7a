package dalrodor.player;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import dalrodor.player.state.PlayerState;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The now-playing screen. Opened with extras option, from, loc_id and data (the station JSON); a
 * new station's stream is resolved on GetUrlSub and handed to PlayService.
 */
public class PlayActivity extends AppCompatActivity {

    private static final String[] URL_SUB_HOSTS = {"http://file.streamhub.example", "http://data2.streamhub.example", "http://backup.streamhub.example"};

    private final Handler handler = new Handler();
    private TextView statusText, songText, artistText;
    private View playButton, stopButton;
    // a manual station's own stream address
    private String stationUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.play);
        statusText = findViewById(R.id.tv_status);
        songText = findViewById(R.id.tv_song);
        artistText = findViewById(R.id.tv_artist);
        playButton = findViewById(R.id.iv_play);
        stopButton = findViewById(R.id.iv_stop);
        playButton.setOnClickListener(v -> startPlayback());
        stopButton.setOnClickListener(v -> stopPlayback());
        findViewById(R.id.iv_timer).setOnClickListener(v -> new SleepTimerDialog(this));
        findViewById(R.id.ib_back).setOnClickListener(v -> finish());
        openStation(getIntent());
        handler.post(new Runnable() {
            @Override
            public void run() {
                showState();
                handler.postDelayed(this, 500);
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        openStation(intent);
    }

    private void openStation(Intent intent) {
        String data = intent.getStringExtra("data");
        if (data == null || data.equals("")) return;
        boolean isNew = !"notify_play".equals(intent.getStringExtra("option"));
        try {
            JSONObject station = new JSONObject(data);
            // My U's favourites and manual stations carry id and name
            PlayerState.stationId = station.optString("rad_id", station.optString("id"));
            PlayerState.stationName = station.optString("rad_name", station.optString("name"));
            stationUrl = station.optString("url");
        } catch (Exception e) {
            return;
        }
        PlayerState.playFrom = intent.getStringExtra("from") == null ? "D" : intent.getStringExtra("from");
        PlayerState.stationLocId = intent.getStringExtra("loc_id") == null ? "" : intent.getStringExtra("loc_id");
        PlayerState.stationJson = data;
        ((TextView) findViewById(R.id.tv_title)).setText(PlayerState.stationName);
        if (isNew) startPlayback();
    }

    /**
     * Plays the station: a manual station ("M") from its own address, any other from the stream
     * resolved on GetUrlSub (high or low bit rate, from prefs quality).
     */
    public void startPlayback() {
        PlayerState.playbackState = "wait";
        PlayerState.isAutoPlay = true;
        String id = PlayerState.stationId;
        String bitRate = getSharedPreferences("quality", Context.MODE_PRIVATE).getString("bit_rate", "High");
        new Thread(() -> {
            final String url = "M".equals(PlayerState.playFrom) ? stationUrl : resolveUrl(id, bitRate);
            handler.post(() -> {
                Intent intent = new Intent(this, PlayService.class);
                intent.putExtra("option", "play");
                intent.putExtra("from", PlayerState.playFrom);
                intent.putExtra("url", url);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(intent);
                else startService(intent);
                saveHistory();
            });
        }).start();
    }

    /**
     * The stream address from the first host that answers; playURL.php when one answered with no
     * address, and "" when none answered (PlayService then beeps for an alarm, else stops).
     */
    private static String resolveUrl(String id, String bitRate) {
        boolean answered = false;
        for (String host : URL_SUB_HOSTS) {
            try {
                JSONArray urls = new JSONArray(post(host + "/embedded/GetUrlSub.php", "id=" + id + "&os=Android"));
                answered = true;
                if (urls.length() == 0) continue;
                // the list runs from the highest bit rate to the lowest
                JSONObject stream = urls.getJSONObject("Low".equals(bitRate) ? urls.length() - 1 : 0);
                PlayerState.streamFormatId = stream.optString("format_id");
                if (!stream.optString("url").equals("")) return stream.optString("url");
                break;
            } catch (Exception e) {
            }
        }
        return answered ? "http://www.streamhub.example/embedded/playURL.php?id=" + id : "";
    }

    static String post(String address, String param) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setConnectTimeout(3000);
        DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
        dos.write(param.getBytes());
        dos.close();
        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) sb.append(line);
        reader.close();
        return sb.toString();
    }

    private void stopPlayback() {
        Intent intent = new Intent(this, PlayService.class);
        intent.putExtra("option", "stop");
        intent.putExtra("reconnect", "no");
        intent.putExtra("from", PlayerState.playFrom);
        startService(intent);
    }

    /** Puts the station at the end of prefs history/data (at most 30), as car mode does. */
    private void saveHistory() {
        SharedPreferences sp = getSharedPreferences("history", Context.MODE_PRIVATE);
        try {
            JSONArray history = new JSONArray(sp.getString("data", "[]"));
            for (int i = history.length() - 1; i >= 0; i--) {
                if (history.getJSONObject(i).optString("rad_id", history.getJSONObject(i).optString("id")).equals(PlayerState.stationId)) history.remove(i);
            }
            JSONObject station = new JSONObject(PlayerState.stationJson);
            station.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()));
            history.put(station);
            if (history.length() > 30) history.remove(0);
            sp.edit().putString("data", history.toString()).apply();
        } catch (Exception e) {
        }
    }

    private void showState() {
        String state = PlayerState.playbackState;
        boolean stopped = state.equals("stop") || state.equals("5");
        statusText.setText(state.equals("3") ? R.string.playing : state.equals("5") ? R.string.play_fail : stopped ? R.string.stopped : R.string.connecting);
        // PlayService keeps the song in songTitle and the artist in songArtist
        songText.setText(PlayerState.songTitle);
        artistText.setText(PlayerState.songArtist);
        playButton.setVisibility(stopped ? View.VISIBLE : View.GONE);
        stopButton.setVisibility(stopped ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }
}
