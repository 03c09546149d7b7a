package dalrodor.player;

import android.app.Activity;
import android.content.SharedPreferences;

import static dalrodor.player.state.PlayerState.loginId;
import static dalrodor.player.state.PlayerState.loginPassword;
import static dalrodor.player.state.PlayerState.myUFavFile;
import static dalrodor.player.state.PlayerState.myULocalFile;
import static dalrodor.player.state.PlayerState.nickname;
import static dalrodor.player.state.PlayerState.myUFolderFile;
import static dalrodor.player.state.PlayerState.myUManualFile;
import static dalrodor.player.state.PlayerState.myUOptionFile;
import static dalrodor.player.state.PlayerState.birth;
import static dalrodor.player.state.PlayerState.loginPrefix;
import static dalrodor.player.state.PlayerState.gender;
import static dalrodor.player.state.PlayerState.loginProvider;

class SessionCleaner {
    SessionCleaner(Activity activity) {
        try {
            gender = "";
            nickname = "";
            loginPrefix = "";
            loginProvider = "";
            loginPassword = "";
            loginId = "";
            birth = 0;
            SharedPreferences settings = activity.getSharedPreferences("myU", Activity.MODE_PRIVATE);
            settings.edit()
                    .putString("id", "")
                    .putString("pw", "")
                    .putString("from", "")
                    .putString("nn", "")
                    .putString("gender", "")
                    .putInt("birth", 0)
                    .apply();
            if (myUFolderFile == null || myUFavFile == null || myUOptionFile == null || myULocalFile == null || myUManualFile == null) {
                new AppSetup(activity);
            }
            if (myUFolderFile.exists()) {
                myUFolderFile.delete();
            }
            if (myUFavFile.exists()) {
                myUFavFile.delete();
            }
            if (myUOptionFile.exists()) {
                myUOptionFile.delete();
            }
            if (myULocalFile.exists()) {
                myULocalFile.delete();
            }
            if (myUManualFile.exists()) {
                myUManualFile.delete();
            }
        } catch (Exception ignored) {
        }
    }
}
