package dalrodor.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import static dalrodor.player.state.PlayerState.sessionCookie;
import static dalrodor.player.state.PlayerState.loginId;
import static dalrodor.player.state.PlayerState.loginPassword;
import static dalrodor.player.state.PlayerState.myUFavFile;
import static dalrodor.player.state.PlayerState.notificationId;
import static dalrodor.player.state.PlayerState.myULocalFile;
import static dalrodor.player.state.PlayerState.defaultLanguage;
import static dalrodor.player.state.PlayerState.nickname;
import static dalrodor.player.state.PlayerState.myUFolderFile;
import static dalrodor.player.state.PlayerState.versionName;
import static dalrodor.player.state.PlayerState.myUManualFile;
import static dalrodor.player.state.PlayerState.myUOptionFile;
import static dalrodor.player.state.PlayerState.birth;
import static dalrodor.player.state.PlayerState.loginPrefix;
import static dalrodor.player.state.PlayerState.gender;
import static dalrodor.player.state.PlayerState.updatingStatus;
import static dalrodor.player.state.PlayerState.loginProvider;

public class UpdateUService extends Service {
    private static String syncKey;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private LocalBinder binder = new LocalBinder();

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            //①Key Setup
            SharedPreferences settings = getSharedPreferences("myU", MODE_PRIVATE);
            loginId = settings.getString("id", "");
            loginPassword = settings.getString("pw", "");
            loginProvider = settings.getString("from", "");
            nickname = settings.getString("nn", "");
            gender = settings.getString("gender", "");
            birth = settings.getInt("birth", 0);

            loginPrefix = "";
            if (loginProvider == null) {
                loginProvider = "";
            }
            switch (loginProvider) {
                case "FB":
                    loginPrefix = "magicFB_";
                    break;
                case "GG":
                    loginPrefix = "magicGG_";
                    break;
            }
            //①Key Setup

            //①Start Service
            Context mContext = getApplicationContext();
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            Intent mIntent = new Intent(mContext, LaunchActivity.class);
            PendingIntent mPendingIntent = PendingIntent.getActivity(mContext, notificationId, mIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            NotificationCompat.Builder Builder;
            Builder = new NotificationCompat.Builder(this, String.valueOf(notificationId));
            Builder.setContentTitle(getString(R.string.app_name))
                    .setColor(getResources().getColor(R.color.black))
                    .setSmallIcon(R.drawable.ic_icon)
                    .setContentIntent(mPendingIntent);
            Notification mNotification = Builder.build();
            if (notificationManager != null) {
                notificationManager.notify(notificationId, mNotification);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel(String.valueOf(notificationId), getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.enableLights(false);
                notificationChannel.enableVibration(false);
                notificationChannel.setSound(null, null);
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(notificationChannel);
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                startForeground(notificationId, mNotification);
            } else {
                startService(mIntent);
            }
            //①Start Service
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            stopForeground(true);
            stopSelf();
        } catch (Exception ignored) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        try {
            syncKey = null;
            String synctemp = "";
            if (intent != null) {
                syncKey = intent.getStringExtra("sync");
                synctemp = intent.getStringExtra("option");
                if (synctemp == null) {
                    synctemp = "";
                }
            }
            if (syncKey == null) {
                updatingStatus = "Updating";
            }
            if (synctemp.equals("") ) {
                new UpdateUService.SyncTask().execute("folder", "fav", "option", "local", "manual");
            } else if (!synctemp.equals("fav") && !synctemp.equals("manual")) {
                new UpdateUService.SyncTask().execute(synctemp);
            } else {
                new UpdateUService.SyncTask().execute(synctemp, "folder");
            }
        } catch (Exception ignored) {
        }
        return START_NOT_STICKY;
    }

    private static class SyncTask extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... strings) {
            String response;
            String result = "Fail";
            try {
                URL url = new URL("https://www.sync-host.example/embedded/myU_SyncGZ_App.php");
                String path = "";
                for (String type : strings) {
                    String postdata = "", snn = "", suid = "";
                    //①Generate Post
                    switch (loginProvider) {
                        case "FB":
                            snn = "magicFB_";
                            break;
                        case "GG":
                            snn = "magicGG_";
                            break;
                    }
                    if (type.equals("folder")) {
                        path = myUFolderFile.toString();
                    } else if (type.equals("fav")) {
                        path = myUFavFile.toString();
                    } else if (type.equals("option")) {
                        path = myUOptionFile.toString();
                    } else if (type.equals("local")) {
                        path = myULocalFile.toString();
                    } else if (type.equals("manual")) {
                        path = myUManualFile.toString();
                    }
                    suid = loginId;
                    postdata = "lan=" + defaultLanguage + "&os=Android&user=" + snn + suid + "&pwd=" + loginPassword + "&list=" + type + "&version=" + versionName;
                    //①Generate Post

                    //①Create Connection
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    connection.setUseCaches(false);
                    connection.setRequestProperty("Cookie", sessionCookie);
                    connection.setConnectTimeout(30000);
                    connection.setReadTimeout(30000);
                    connection.connect();
                    //①Create Connection

                    //①OutPut
                    DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
                    outputStream.write(postdata.getBytes());
                    outputStream.flush();
                    outputStream.close();
                    //①OutPut

                    //①Input
                    InputStream in = connection.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    StringBuilder stringBuffer = new StringBuilder();
                    while ((response = reader.readLine()) != null) {
                        stringBuffer.append(response);
                    }
                    String body = stringBuffer.toString();
                    //①Input

                    //①Save
                    if (!path.equals("")) {
                        FileOutputStream output = new FileOutputStream(path);
                        output.write(body.getBytes());
                        output.close();
                    }
                    //①Save

                    if (isCancelled()) {
                        break;
                    }
                }
                result = "Done";
            } catch (IOException ignored) {
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPreExecute();
            if (syncKey == null) {
                updatingStatus = result;
            }
        }

    }

    private static class LocalBinder extends Binder {
    }
}
