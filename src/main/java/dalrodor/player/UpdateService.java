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
import java.util.ArrayList;
import java.util.List;

import dalrodor.player.state.EmptyStrings;
import dalrodor.player.state.PlayerState;

public class UpdateService
        extends Service{

    private static SharedPreferences syncPrefs;
    private static List<String> requestUrls = new ArrayList<String>();
    private static List<String> outputPaths = new ArrayList<String>();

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

            syncPrefs = getSharedPreferences("sync", Context.MODE_PRIVATE);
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
        PlayerState.updatingStatus = "Updating";
        try{

            //STARTS THE FILE SYNC SERVICE IF ANY OF THE LOCAL FILES IS MISSING
            if(!PlayerState.loginId.equals("") && !PlayerState.loginPassword.equals("")){

                if(!PlayerState.myUFolderFile.exists() || !PlayerState.myUFavFile.exists() || !PlayerState.myUOptionFile.exists() ||
                   !PlayerState.myULocalFile.exists() || !PlayerState.myUManualFile.exists()){

                    Intent newIntent = new Intent();
                    newIntent.setClass(this, UpdateUService.class);
                    newIntent.putExtra("sync", "start");
                    startService(newIntent);
                }
            }
            String option = "";
            if(intent != null){

                String extraOption = intent.getStringExtra("option");
                option = (extraOption != null)? extraOption : "";
            }
            if(!option.equals("sleep")){

                requestUrls.add(PlayerState.baseQuery + "&tb=GENRE");
                outputPaths.add(PlayerState.genresFile.toString());
                requestUrls.add(PlayerState.baseQuery + "&tb=LOCATION");
                outputPaths.add(PlayerState.locationsFile.toString());
                requestUrls.add(PlayerState.baseQuery + "&tb=PROVINCE");
                outputPaths.add(PlayerState.provincesFile.toString());
                requestUrls.add(PlayerState.baseQuery + "&tb=CITY");
                outputPaths.add(PlayerState.citiesFile.toString());
                requestUrls.add(PlayerState.baseQuery + "&tb=TOP");
                outputPaths.add(PlayerState.topFile.toString());
            }
            requestUrls.add(PlayerState.baseQuery + "&tb=SLEEP");
            outputPaths.add(PlayerState.sleepFile.toString());
            requestUrls.add(PlayerState.baseQuery + "&tb=HIGHLIGHT");
            outputPaths.add(PlayerState.highlightFile.toString());
        }
        catch(Exception ex){

            //ERROR
        }
        finally{

            new SyncTask().execute();
        }
        return START_NOT_STICKY;
    }

    private static class SyncTask
            extends AsyncTask<String, Integer, String>{

        @Override
        protected String doInBackground(String... params){

            int fileNo = requestUrls.size();
            String result = "Fail";
            try{

                EmptyStrings.syncUrl = "http://primary.example/dsp/dspSyncGZ_App.php";
                URL url = new URL(EmptyStrings.syncUrl);
                for(int i = 0; i < fileNo; i++){

                    String dataStr = requestUrls.get(i);
                    String pathStr = outputPaths.get(i);
                    HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    connection.setUseCaches(false);
                    connection.setRequestProperty("Cookie", PlayerState.sessionCookie);
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    connection.connect();
                    DataOutputStream stream = new DataOutputStream(connection.getOutputStream());
                    stream.write(dataStr.getBytes());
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

                    //WRITE RESPONSE FILE
                    FileOutputStream fos = new FileOutputStream(pathStr);
                    fos.write(serverResponse.getBytes());
                    fos.close();
                    if(isCancelled()){

                        break;
                    }
                }
                result = "Done";
            }
            catch(IOException ex){

                //ERROR
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result){

            super.onPreExecute();
            try{

                PlayerState.updatingStatus = result;
                SharedPreferences.Editor editor = syncPrefs.edit();
                editor.clear();
                editor.putString("datetime", PlayerState.serverDataTime);
                editor.apply();
            }
            catch(Exception ex){

                //ERROR
            }
        }
    }
}
