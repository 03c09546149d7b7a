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
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import dalrodor.player.state.PlayerState;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateFavService
        extends Service{

    private static String syncUrl;
    private static SharedPreferences favoritePrefs;
    private boolean backupTried;
    private static String syncExtra;
    private static String payload;

    private LocalBinder binder = new LocalBinder();
    private static class LocalBinder extends Binder {}

    static String setSyncUrl(String sUrl){

        syncUrl = sUrl;
        return sUrl;
    }

    @Override
    public IBinder onBind(Intent intent){
        return binder;
    }

    @Override
    public void onCreate(){

        super.onCreate();
        try{

            favoritePrefs = getSharedPreferences("favorite", Context.MODE_PRIVATE);
            Context context = getApplicationContext();
            NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            Intent activity = new Intent(context, LaunchActivity.class);
            PendingIntent intent = PendingIntent.getActivity(context, PlayerState.notificationId, activity, PendingIntent.FLAG_CANCEL_CURRENT);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, String.valueOf(PlayerState.notificationId));
            builder.setContentTitle(getString(R.string.app_name));
            builder.setColor(getResources().getColor(R.color.black));
            builder.setSmallIcon(R.drawable.ic_icon);
            builder.setContentIntent(intent);
            Notification notification = builder.build();
            if(manager != null){

                manager.notify(PlayerState.notificationId, notification);
            }
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){

                NotificationChannel channel = new NotificationChannel(String.valueOf(PlayerState.notificationId), getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
                channel.enableLights(false);
                channel.enableVibration(false);
                channel.setSound(null, null);
                if(manager != null){

                    manager.createNotificationChannel(channel);
                }
            }
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){

                startForeground(PlayerState.notificationId, notification);
            }
            else{

                startService(activity);
            }
        }
        catch(Exception ex){

            //ERROR
        }
    }

    @Override
    public void onDestroy(){

        super.onDestroy();
        try{

            stopForeground(true);
            stopSelf();
        }
        catch(Exception ex){

            //ERROR
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){

        super.onStartCommand(intent, flags, startId);
        try{

            syncExtra = null;
            if(intent != null){

                syncExtra = intent.getStringExtra("sync");
            }
            if(syncExtra == null){

                PlayerState.updatingStatus = "Updating";
            }
            backupTried = false;
            PlayerState.favoriteStations = new JSONArray();
            syncUrl = "http://primary.example/embedded/SyncFavGZ_App.php";
            String dataStr = favoritePrefs.getString("list", "");
            if(dataStr == null){

                dataStr = "";
            }
            if(!dataStr.equals("")){

                JSONArray array = new JSONArray(dataStr);
                StringBuilder builder = new StringBuilder();
                for(int i = 0; i < array.length(); i++){

                    JSONObject object = array.getJSONObject(i);
                    builder.append(object.getString(String.valueOf(i)));
                    builder.append(",");
                }
                payload = builder.toString();
                payload = payload.trim();
                new SyncThread().start();
            }
            else{

                PlayerState.updatingStatus = "Done";
            }
        }
        catch(Exception ex){

            //ERROR
            PlayerState.updatingStatus = "Error";
            SharedPreferences.Editor editor = favoritePrefs.edit();
            editor.clear();
            editor.apply();
        }
        return START_NOT_STICKY;
    }

    private class SyncThread
            extends Thread{

        @Override
        public void run(){

            super.run();
            boolean synced = false;
            try{

                URL url = new URL(syncUrl);
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setUseCaches(false);
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.connect();
                DataOutputStream stream = new DataOutputStream(connection.getOutputStream());
                String postDataStr =
                        "lan=" + PlayerState.defaultLanguage +
                        "&os=Android" +
                        "&type=" + PlayerState.defaultScope +
                        "&version=" + PlayerState.versionName +
                        "&data=" + payload;
                stream.write(postDataStr.getBytes());
                stream.flush();
                stream.close();
                InputStream inputStream = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder builder = new StringBuilder();
                String data;
                while((data = reader.readLine()) != null){

                    builder.append(data);
                }
                String serverResponse = builder.toString();
                if(!serverResponse.equals("")){

                    PlayerState.favoriteStations = new JSONArray(serverResponse);
                    synced = true;
                }
            }
            catch(Exception ex){

                //ERROR
                if(!syncUrl.contains("http://mirror.example")){

                    setSyncUrl("http://secondary.example/embedded/SyncFavGZ_App.php");
                    if(backupTried){

                        setSyncUrl("http://mirror.example/embedded/SyncFavGZ_App.php");
                    }
                    new SyncThread().start();
                    backupTried = true;
                    return;
                }
            }
            catch(Throwable th){

                //RETRY ON THE NEXT SERVER BEFORE PASSING THE ERROR ON
                setSyncUrl("http://secondary.example/embedded/SyncFavGZ_App.php");
                if(backupTried){

                    setSyncUrl("http://mirror.example/embedded/SyncFavGZ_App.php");
                }
                new SyncThread().start();
                backupTried = true;
                throw th;
            }
            if(syncExtra == null){

                PlayerState.updatingStatus = "Done";
            }
            if(synced && PlayerState.favoriteStations.length() == 0){

                SharedPreferences.Editor editor = favoritePrefs.edit();
                editor.clear();
                editor.apply();
            }
        }
    }
}
