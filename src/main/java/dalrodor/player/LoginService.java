/*
 * Runs a startup login against the server on a worker thread, then decides whether the station
 * data must be refreshed. onStartCommand sets PlayerState.updatingStatus to Updating and calls
 * login. login may first fetch the country code, then posts the product id and version, and on
 * failure retries on a second host and then on a backup host. The final response line goes by
 * Message to LoginHandler on the main thread, which parses STATUS@serverTime and, on OK, calls
 * startUpdate to start UpdateFavService and UpdateService. The host URLs, fallback flag, last sync
 * time and favorites preferences are static and set up in onCreate, so onCreate must run before
 * the first login.
 */
package dalrodor.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Timestamp;

import dalrodor.player.state.EmptyStrings;
import dalrodor.player.state.PlayerState;

public class LoginService extends Service {
    /**
     * Static, so the host chosen by a failed attempt persists across retries and across later
     * starts until onCreate runs again.
     */
    private static String countryUrl;
    private static String loginUrl;
    /**
     * Time of the last completed sync as read from the sync preferences; it must be in
     * Timestamp.valueOf form yyyy-mm-dd hh:mm:ss or startUpdate fails.
     */
    private static String lastSyncTime;
    /**
     * False until the first failover; tells the retry in login whether to move to the second host
     * or on to the backup host.
     */
    private static Boolean fallbackUsed;
    private static SharedPreferences favoritePrefs;
    private LoginBinder binder = new LoginBinder();
    /**
     * Created while the service is constructed on the main thread, so the handler runs there and
     * login results are handled off the worker thread.
     */
    private final Handler handler = new LoginHandler(this);

    private static class LoginBinder extends Binder {}

    /**
     * Called only from LoginHandler after an OK login with a non-empty server time. Any parse
     * failure in Timestamp.valueOf, or any other exception, sets updatingStatus to Error and
     * starts nothing.
     */
    private void startUpdate() {
        try{
            Timestamp lastTime = Timestamp.valueOf(lastSyncTime);
            Timestamp webTime = Timestamp.valueOf(PlayerState.serverDataTime);
            // Favorites are synced whenever the stored list is non-empty, whether or not the main
            // data is stale.
            String jsonStr = favoritePrefs.getString("list", "");
            if(jsonStr == null){
                jsonStr = "";
            }
            if(!jsonStr.equals("")){
                Intent updateFav = new Intent();
                updateFav.setClass(this,UpdateFavService.class);
                updateFav.putExtra("sync","start");
                startService(updateFav);
            }
            Intent update = new Intent();
            update.setClass(this,UpdateService.class);
            // Sleep mode is chosen only when the server time is not later than the last sync and
            // all six cached files exist. For example, equal times with every file present give
            // sleep, while a newer server time or one missing file gives a full update.
            if(!(webTime.after(lastTime) || !PlayerState.genresFile.exists() || !PlayerState.locationsFile.exists() || !PlayerState.provincesFile.exists() || !PlayerState.citiesFile.exists() || !PlayerState.topFile.exists() || !PlayerState.sleepFile.exists())){
                update.putExtra("option","sleep");
            }else{
                // A full update deletes myUOptionFile if present and sends no option extra.
                if(PlayerState.myUOptionFile.exists()){
                    PlayerState.myUOptionFile.delete();
                }
            }
            startService(update);
        }catch (Exception e) {
            PlayerState.updatingStatus = "Error";
        }
    }

    /**
     * Starts one login attempt on a new thread; the attempt either schedules another attempt on
     * the next host or delivers its response to the handler, never both.
     */
    private void login() {
        Runnable runnable = () -> {
            Bundle bundle = new Bundle();
            HttpURLConnection connCountry;
            String country = "";
            // Default reported when no response line is read; the handler splits it into status
            // Error and time NG, so serverDataTime becomes NG and updatingStatus becomes Error.
            String result = "Error@NG";
            boolean comp = false;
            try {
                // The country lookup runs only while no country code is cached; its first response
                // line is stored as is, and a null line leaves the code empty so the next attempt
                // asks again.
                if(PlayerState.countryCode.equals("")){
                    URL urlCountry = new URL(countryUrl);
                    connCountry = (HttpURLConnection) urlCountry.openConnection();
                    connCountry.setDoInput(true);
                    connCountry.setDoOutput(true);
                    connCountry.setRequestMethod("POST");
                    connCountry.setUseCaches(false);
                    connCountry.setConnectTimeout(3000);
                    connCountry.setReadTimeout(3000);
                    connCountry.connect();
                    BufferedReader br = new BufferedReader(new InputStreamReader(connCountry.getInputStream()));
                    country = br.readLine();
                    if(country != null){
                        PlayerState.countryCode = country;
                    }
                    connCountry.disconnect();
                }
                URL url = new URL(loginUrl);
                HttpURLConnection connLogin = (HttpURLConnection) url.openConnection();
                connLogin.setDoInput(true);
                connLogin.setDoOutput(true);
                connLogin.setRequestMethod("POST");
                connLogin.setUseCaches(false);
                connLogin.setConnectTimeout(3000);
                connLogin.setReadTimeout(3000);
                connLogin.connect();
                // Form-encoded body; the handler parses the one-line reply as STATUS@serverTime.
                String name = "PID=YOUR_PRODUCT_ID&version=" + PlayerState.versionCode;
                DataOutputStream printout = new DataOutputStream(connLogin.getOutputStream());
                printout.write(name.getBytes());
                printout.flush();
                printout.close();
                BufferedReader br = new BufferedReader(new InputStreamReader(connLogin.getInputStream()));
                result = br.readLine();
                // Only a line containing OK@ counts as success and keeps the Set-Cookie header as
                // the session cookie; a null line throws here and is handled like a network
                // failure.
                if(result.contains("OK@")){
                    comp = true;
                    PlayerState.sessionCookie = connLogin.getHeaderField("Set-Cookie");
                }
            }catch (Exception ignored) {
                // retry and result delivery are handled in finally
            } finally {
                // Failover order: the first failure moves from the primary host to the second
                // host, and the next moves to the backup host. A failure on the backup host, or
                // any success, falls through to deliver the result, so there are at most three
                // attempts.
                if(!loginUrl.contains("http://backup.radiocloud.example") && !comp){
                    countryUrl = "http://data2.radiocloud.example/embedded/GetCountry.php";
                    loginUrl = "http://data2.radiocloud.example/dsp/dsplogin_Android.php";
                    // The shared EmptyStrings.syncUrl follows the same host, so later sync
                    // requests use the host being tried.
                    EmptyStrings.syncUrl = "http://data2.radiocloud.example/dsp/dspSyncGZ_App.php";
                    if(fallbackUsed){
                        countryUrl = "http://backup.radiocloud.example/embedded/GetCountry.php";
                        loginUrl = "http://backup.radiocloud.example/dsp/dsplogin_Android.php";
                        EmptyStrings.syncUrl = "http://backup.radiocloud.example/dsp/dspSyncGZ_App.php";
                        login();
                        fallbackUsed = true;
                    }else{
                        login();
                        fallbackUsed = true;
                    }
                }else {
                    // Reached once per login chain, from whichever attempt ended it.
                    bundle.putString("result", result);
                    Message msg = new Message();
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }
            }
        };
        new Thread(runnable).start();
    }

    /**
     * Holds the service weakly so a pending message does not keep a destroyed service alive; a
     * cleared reference drops the result.
     */
    private static class LoginHandler extends Handler{

        private final WeakReference<LoginService> loginWeakReference;

        LoginHandler(LoginService loginService) {
            this.loginWeakReference = new WeakReference<>(loginService);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LoginService loginService = loginWeakReference.get();
            if(loginService!=null){
                String status;
                String lastAdd;
                String str = "";
                try {
                    // Parses STATUS@serverTime. OK@t gives status OK and time t; a bare OK@ splits
                    // to one element and leaves the time empty; a string without @ gives an empty
                    // status and time.
                    str = msg.getData().getString("result", "");
                    if(str.contains("@")){
                        String[] dataList = str.split("@");
                        status = dataList[0];
                        if(dataList.length > 1){
                            lastAdd = dataList[1];
                        }else{
                            lastAdd = "";
                        }
                    }else{
                        status = "";
                        lastAdd = "";
                    }
                    // A non-empty time always replaces serverDataTime; an empty one keeps the
                    // previous value, which must itself be non-empty for the update to start.
                    if(!lastAdd.equals("")){
                        PlayerState.serverDataTime = lastAdd;
                    }
                    if(status.equals("OK") && !PlayerState.serverDataTime.equals("")){
                        loginService.startUpdate();
                    }else{
                        PlayerState.updatingStatus = "Error";
                    }
                }catch (Exception e){
                    PlayerState.updatingStatus = "Error";
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Static state is reset here, so each new service instance starts from the primary host
        // without failover.
        try{
            fallbackUsed = false;
            countryUrl = "http://file.radiocloud.example/embedded/GetCountry.php";
            loginUrl = "http://file.radiocloud.example/dsp/dsplogin_Android.php";
            SharedPreferences prefs = getSharedPreferences("sync", Context.MODE_PRIVATE);
            // Default used when no sync time has been saved yet.
            lastSyncTime = prefs.getString("datetime", "2018-07-01 00:00:00");
            favoritePrefs = getSharedPreferences("favorite", Context.MODE_PRIVATE);
            Context context = getApplicationContext();
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Intent notificationIntent = new Intent(context, LaunchActivity.class);
            // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request code,
            // notificationId, so tapping the notification opens LaunchActivity.
            PendingIntent contentIntent = PendingIntent.getActivity(context, PlayerState.notificationId, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            // The channel id is the notification id as a string, matching the channel created
            // below on API 26 and later.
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
            // On API 24 and later the same notification becomes the foreground notification under
            // the same id.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                startForeground(PlayerState.notificationId, notification);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Every start triggers a new login chain; hosts and the failover flag are not reset here,
        // so a later start on a live service resumes with the last host tried.
        PlayerState.updatingStatus = "Updating";
        login();
        // Not restarted by the system if killed, so an interrupted login is not retried
        // automatically.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The binder carries no methods; binding only keeps the service alive.
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try{
            // Removes the foreground notification; exceptions are ignored so teardown always
            // completes.
            stopForeground(true);
            stopSelf();
        }catch (Exception ignored){
        }
    }
}
