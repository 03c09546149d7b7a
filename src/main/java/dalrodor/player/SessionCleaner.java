package dalrodor.player;

import android.app.Activity;
import android.content.SharedPreferences;

import static dalrodor.player.state.PlayerState.apiBaseUrl;
import static dalrodor.player.state.PlayerState.authToken;
import static dalrodor.player.state.PlayerState.configFile;
import static dalrodor.player.state.PlayerState.databaseFile;
import static dalrodor.player.state.PlayerState.deviceId;
import static dalrodor.player.state.PlayerState.exportFile;
import static dalrodor.player.state.PlayerState.indexFile;
import static dalrodor.player.state.PlayerState.logFile;
import static dalrodor.player.state.PlayerState.maxRetries;
import static dalrodor.player.state.PlayerState.regionCode;
import static dalrodor.player.state.PlayerState.sessionId;
import static dalrodor.player.state.PlayerState.userId;

class SessionCleaner {
    SessionCleaner(Activity activity) {
        try {
            sessionId = "";
            deviceId = "";
            regionCode = "";
            userId = "";
            authToken = "";
            apiBaseUrl = "";
            maxRetries = 0;
            SharedPreferences settings = activity.getSharedPreferences("myU", Activity.MODE_PRIVATE);
            settings.edit()
                    .putString("id", "")
                    .putString("pw", "")
                    .putString("from", "")
                    .putString("nn", "")
                    .putString("gender", "")
                    .putInt("birth", 0)
                    .apply();
            if (exportFile == null || configFile == null || logFile == null || databaseFile == null || indexFile == null) {
                new AppSetup(activity);
            }
            if (exportFile.exists()) {
                exportFile.delete();
            }
            if (configFile.exists()) {
                configFile.delete();
            }
            if (logFile.exists()) {
                logFile.delete();
            }
            if (databaseFile.exists()) {
                databaseFile.delete();
            }
            if (indexFile.exists()) {
                indexFile.delete();
            }
        } catch (Exception ignored) {
        }
    }
}
