/*
 * Downloads one data table into a local file. onStartCommand resets the hosts to the primary one,
 * sets updatingStatus to Updating and calls syncFile with the sync and file extras. syncFile logs
 * in on a worker thread and keeps the session cookie. It then posts the table request with that
 * cookie and writes the whole response to the file unless the response reports status NG. Any
 * failure retries the whole login and sync on the second host and then the backup host, and
 * updatingStatus ends as Done either way.
 */
package dalrodor.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import dalrodor.player.state.PlayerState;

public class LoginSyncService extends Service {
    /**
     * Static hosts shared by every running sync thread; each failed attempt rewrites them before
     * retrying.
     */
    private static String loginUrl;
    private static String syncUrl;
    /**
     * False until the first failover; chooses between the second host and the backup host on the
     * next retry.
     */
    private static Boolean fallbackUsed;
    private SyncBinder binder = new SyncBinder();

    private static class SyncBinder extends Binder {}

    /**
     * Runs one login-plus-sync attempt on a new thread. Failures start another attempt on a new
     * thread rather than looping, and the chain ends on success or on any failure while the backup
     * host is in use.
     */
    private void syncFile(String itemKey,String filePath) {
        Runnable runnable = () -> {
            try {
                URL url = new URL(loginUrl);
                HttpURLConnection connLogin = (HttpURLConnection) url.openConnection();
                connLogin.setDoInput(true);
                connLogin.setDoOutput(true);
                connLogin.setRequestMethod("POST");
                connLogin.setUseCaches(false);
                connLogin.setConnectTimeout(3000);
                connLogin.setReadTimeout(3000);
                connLogin.connect();
                String name = "PID=YOUR_PRODUCT_ID&version=" + PlayerState.versionCode;
                DataOutputStream printout = new DataOutputStream(connLogin.getOutputStream());
                printout.write(name.getBytes());
                printout.flush();
                printout.close();
                BufferedReader br = new BufferedReader(new InputStreamReader(connLogin.getInputStream()));
                String line = br.readLine();
                String result = "";
                // Only the part before the first @ is compared, so OK@anything counts as success;
                // a null line leaves the result empty and counts as failure.
                if(line != null){
                    result = line.split("@")[0];
                }
                // The cookie is stored even when login fails, replacing any earlier session
                // cookie.
                PlayerState.sessionCookie = connLogin.getHeaderField("Set-Cookie");
                if(result.equals("OK")){
                    URL urlUpdate = new URL(syncUrl);
                    HttpURLConnection connection = (HttpURLConnection) urlUpdate.openConnection();
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    connection.setUseCaches(false);
                    // The sync request reuses the login session through the Cookie header, with
                    // longer timeouts than the login.
                    connection.setRequestProperty("Cookie",PlayerState.sessionCookie);
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(8000);
                    connection.connect();
                    // The table name is RADIO followed by itemKey, so a missing sync extra sends
                    // RADIOnull.
                    String item = "&os=Android&tb=RADIO" + itemKey + "&lan=" + PlayerState.defaultLanguage + "&version=" + PlayerState.versionCode;
                    DataOutputStream printout1 = new DataOutputStream(connection.getOutputStream());
                    printout1.write(item.getBytes());
                    printout1.flush();
                    printout1.close();
                    String inputLine;
                    BufferedReader input = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuilder builder = new StringBuilder();
                    // Lines are joined without separators, so the file receives the body with its
                    // line breaks removed.
                    while ((inputLine = input.readLine()) != null) {
                        builder.append(inputLine);
                    }
                    String content = builder.toString();
                    // The NG check is a literal text match including spacing; a body formatted any
                    // other way counts as success and is written.
                    if (!content.contains("\"status\" : \"NG\"")){
                        // Overwrites the target file; a null path from a missing file extra throws
                        // here and is handled like a network failure.
                        FileOutputStream out = new FileOutputStream(filePath);
                        byte[] bytes = content.getBytes();
                        out.write(bytes);
                        out.close();
                        // Done is set both here and when every host has failed, so it marks the
                        // end of the chain, not a successful write.
                        PlayerState.updatingStatus = "Done";
                    }else{
                        // An NG reply on the backup host ends the chain without writing; on other
                        // hosts it moves to the second host first and to the backup host after
                        // that.
                        if(loginUrl.contains("http://backup.radiocloud.example")){
                            PlayerState.updatingStatus = "Done";
                        }else{
                            loginUrl = "http://data2.radiocloud.example/dsp/dsplogin_Android.php";
                            syncUrl = "http://data2.radiocloud.example/dsp/dspSyncGZ_App.php";
                            if(fallbackUsed){
                                loginUrl = "http://backup.radiocloud.example/dsp/dsplogin_Android.php";
                                syncUrl = "http://backup.radiocloud.example/dsp/dspSyncGZ_App.php";
                                syncFile(itemKey,filePath);
                                fallbackUsed = true;
                            }else{
                                syncFile(itemKey,filePath);
                                fallbackUsed = true;
                            }
                        }
                    }
                }else{
                    // A login reply other than OK fails over the same way as an NG sync reply.
                    if(loginUrl.contains("http://backup.radiocloud.example")){
                        PlayerState.updatingStatus = "Done";
                    }else{
                        loginUrl = "http://data2.radiocloud.example/dsp/dsplogin_Android.php";
                        syncUrl = "http://data2.radiocloud.example/dsp/dspSyncGZ_App.php";
                        if(fallbackUsed){
                            loginUrl = "http://backup.radiocloud.example/dsp/dsplogin_Android.php";
                            syncUrl = "http://backup.radiocloud.example/dsp/dspSyncGZ_App.php";
                            syncFile(itemKey,filePath);
                            fallbackUsed = true;
                        }else{
                            syncFile(itemKey,filePath);
                            fallbackUsed = true;
                        }
                    }
                }
            } catch (Exception e) {
                // Network, parse and file errors take the same failover path.
                if(loginUrl.contains("http://backup.radiocloud.example")){
                    PlayerState.updatingStatus = "Done";
                }else{
                    loginUrl = "http://data2.radiocloud.example/dsp/dsplogin_Android.php";
                    syncUrl = "http://data2.radiocloud.example/dsp/dspSyncGZ_App.php";
                    if(fallbackUsed){
                        loginUrl = "http://backup.radiocloud.example/dsp/dsplogin_Android.php";
                        syncUrl = "http://backup.radiocloud.example/dsp/dspSyncGZ_App.php";
                        syncFile(itemKey,filePath);
                        fallbackUsed = true;
                    }else{
                        syncFile(itemKey,filePath);
                        fallbackUsed = true;
                    }
                }
            } catch (Throwable t) {
                // Exceptions are caught above, so only Errors reach here; after scheduling the
                // next attempt the Error is rethrown on this worker thread.
                if(loginUrl.contains("http://backup.radiocloud.example")){
                    PlayerState.updatingStatus = "Done";
                }else{
                    loginUrl = "http://data2.radiocloud.example/dsp/dsplogin_Android.php";
                    syncUrl = "http://data2.radiocloud.example/dsp/dspSyncGZ_App.php";
                    if(fallbackUsed){
                        loginUrl = "http://backup.radiocloud.example/dsp/dsplogin_Android.php";
                        syncUrl = "http://backup.radiocloud.example/dsp/dspSyncGZ_App.php";
                    }
                    syncFile(itemKey,filePath);
                    fallbackUsed = true;
                }
                throw t;
            }
        };
        new Thread(runnable).start();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try{
            // Posts the notification and, on API 24 and later, promotes the service to foreground
            // with it, the same way LoginService does.
            Context context = getApplicationContext();
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Intent notificationIntent = new Intent(context, LaunchActivity.class);
            PendingIntent contentIntent = PendingIntent.getActivity(context, PlayerState.notificationId, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, String.valueOf(PlayerState.notificationId));
            builder.setContentTitle(getString(R.string.app_name));
            builder.setColor(getResources().getColor(R.color.black));
            builder.setSmallIcon(R.drawable.ic_icon);
            builder.setContentIntent(contentIntent);
            Notification notification = builder.build();
            if(notificationManager != null){
                notificationManager.notify(PlayerState.notificationId, notification);
            }
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                NotificationChannel notificationChannel = new NotificationChannel(String.valueOf(PlayerState.notificationId), getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.enableLights(false);
                notificationChannel.enableVibration(false);
                notificationChannel.setSound(null, null);
                if(notificationManager != null){
                    notificationManager.createNotificationChannel(notificationChannel);
                }
            }
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                startForeground(PlayerState.notificationId, notification);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        try{
            PlayerState.updatingStatus = "Updating";
            // Unlike LoginService, hosts and the failover flag are reset on every start, so each
            // request begins on the primary host.
            fallbackUsed = false;
            loginUrl = "http://file.radiocloud.example/dsp/dsplogin_Android.php";
            syncUrl = "http://file.radiocloud.example/dsp/dspSyncGZ_App.php";
            // A null intent starts no sync and leaves updatingStatus at Updating.
            if (intent != null) {
                String tag = intent.getStringExtra("sync");
                String path = intent.getStringExtra("file");
                syncFile(tag,path);
            }
        } catch (Exception ignored) {
        }
        // Not restarted after being killed, so an interrupted download is not retried.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The binder has no methods; binding only keeps the service alive.
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels PlayerState.notificationId, the same id LoginService posts under, before leaving
        // foreground.
        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if(mNotifyMgr != null){
            mNotifyMgr.cancel(PlayerState.notificationId);
        }
        stopForeground(true);
        stopSelf();
    }
}
