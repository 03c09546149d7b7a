package dalrodor.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import dalrodor.player.state.PlayerState;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateFavBMPService
        extends Service{

    private static SharedPreferences favoritePrefs;
    private static String logoIds;

    private LocalBinder binder = new LocalBinder();
    private static class LocalBinder extends Binder {}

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

            PlayerState.refreshStatus = "Updating";
            logoIds = "";
            String dataStr = favoritePrefs.getString("list", "");
            if(dataStr != null && !dataStr.equals("")){

                JSONArray array = new JSONArray(dataStr);
                StringBuilder builder = new StringBuilder();
                for(int i = 0; i < array.length(); i++){

                    if(i != 5){

                        JSONObject object = array.getJSONObject(i);
                        builder.append(object.getString(String.valueOf(i)));
                        builder.append(",");
                    }
                    else{

                        break;
                    }
                }
                logoIds = builder.toString();
                logoIds = logoIds.trim();
            }
        }
        catch(Exception ex){

            //ERROR
        }
        finally{

            if(logoIds.equals("")){

                PlayerState.refreshStatus = "Done";
            }
            else{

                new LogoFetchThread().start();
            }
        }
        return START_NOT_STICKY;
    }

    private static class LogoFetchThread
            extends Thread{

        @Override
        public void run(){

            super.run();
            try{

                PlayerState.favoriteLogos = new ArrayList<Bitmap>();
                String[] logoIdArray = logoIds.split(",");
                for(String id : logoIdArray){

                    String fileName = id + ".png";
                    HttpURLConnection connection;
                    Bitmap bitmap = null;
                    try{

                        URL url = new URL("http://primary.example/logo/radio/" + fileName);
                        connection = (HttpURLConnection)url.openConnection();
                        connection.setConnectTimeout(2000);
                        connection.setReadTimeout(2000);
                        connection.setDoInput(true);
                        connection.connect();
                        bitmap = BitmapFactory.decodeStream(connection.getInputStream());
                    }
                    catch(Exception ex){

                        //ERROR
                    }
                    if(bitmap == null){

                        try{

                            URL url = new URL("http://mirror.example/logo/radio/" + fileName);
                            connection = (HttpURLConnection)url.openConnection();
                            connection.setConnectTimeout(2000);
                            connection.setReadTimeout(2000);
                            connection.setDoInput(true);
                            connection.connect();
                            bitmap = BitmapFactory.decodeStream(connection.getInputStream());
                        }
                        catch(Exception ex){

                            //ERROR
                        }
                    }
                    if(bitmap == null){

                        try{

                            URL url = new URL("http://secondary.example/logo/radio/" + fileName);
                            connection = (HttpURLConnection)url.openConnection();
                            connection.setConnectTimeout(2000);
                            connection.setReadTimeout(2000);
                            connection.setDoInput(true);
                            connection.connect();
                            bitmap = BitmapFactory.decodeStream(connection.getInputStream());
                        }
                        catch(Exception ex){

                            //ERROR
                        }
                    }
                    PlayerState.favoriteLogos.add(bitmap);
                }
            }
            catch(Exception ex){

                //ERROR
            }
            finally{

                PlayerState.refreshStatus = "Done";
            }
        }
    }
}
