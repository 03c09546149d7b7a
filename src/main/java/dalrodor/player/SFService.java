/*
 * Downloads FM and DAB schedule JSON for a city code and stores each as a file under
 * PlayerState.rootDirectory, running as a foreground service with a notification. onStartCommand
 * marks PlayerState.updatingStatus as updating, resets the static url and retried state to the
 * primary server, and calls fetchSchedules, which makes two POST requests on a new thread. When
 * neither request yields a valid list, its finally block moves url to a secondary and then a
 * backup server and calls fetchSchedules again. The chain stops once data arrives or the backup
 * has been tried, and only then is updatingStatus set to Done.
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
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import dalrodor.player.state.PlayerState;

public class SFService extends Service
{
    // Binder
    private final LocalBinder binder = new LocalBinder();
    // Static vars
    private static String url;
    /**
     * False means the next failure retries on the secondary server; true means it moves on to the
     * backup server.
     */
    private static Boolean retried;

    //region Private Methods
    /**
     * Fetch and store schedules from the server
     *
     * @param local The local code
     */
    private void fetchSchedules(final String local)
    {
        // Each call, including each retry, gets its own thread, keeping network work off the main
        // thread.
        Runnable runnable = () ->
        {
            boolean success = false;
            try
            {
                // Set file paths
                PlayerState.fmListFile = new File(PlayerState.rootDirectory, "SF_FM.json");
                PlayerState.dabListFile = new File(PlayerState.rootDirectory, "SF_DAB.json");
                // Retrieve FM schedule
                URL url = new URL(SFService.url);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setUseCaches(false);
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                connection.connect();
                // Send parameters
                String params = "os=" + "Android" + "&type=" + "FM" + "&city_id=" + local;
                DataOutputStream out = new DataOutputStream(connection.getOutputStream());
                out.write(params.getBytes());
                // Flush data
                out.flush();
                out.close();
                // Retrieve content
                InputStream is = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                String line;
                StringBuilder builder = new StringBuilder();
                // Store contents to a string
                while ((line = reader.readLine()) != null)
                    builder.append(line);
                // Validate
                String schedule = builder.toString();
                // A response containing the quoted token NONE or ERROR counts as a server-side
                // failure; anything else, even an empty body, is written to the file.
                if (!schedule.contains("\"NONE\"") && !schedule.contains("\"ERROR\""))
                {
                    // Save to json file
                    FileOutputStream os = new FileOutputStream(PlayerState.fmListFile);
                    os.write(schedule.getBytes());
                    os.close();
                    success = true;
                }
                else
                {
                    // Error occurred. Remove the file
                    if (PlayerState.fmListFile.exists())
                        PlayerState.fmListFile.delete();
                    // success reflects only FM at this point; the DAB step can only set it to
                    // true, so it ends true when either list was saved.
                    success = false;
                }
                // Retrieve DAB schedule
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setUseCaches(false);
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                connection.connect();
                // Send parameters
                params = "os=" + "Android" + "&type=" + "DAB" + "&city_id=" + local;
                out = new DataOutputStream(connection.getOutputStream());
                out.write(params.getBytes());
                // Flush data
                out.flush();
                out.close();
                // Retrieve content
                is = connection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(is));
                builder = new StringBuilder();
                // Store contents to a string
                while ((line = reader.readLine()) != null)
                    builder.append(line);
                // Validate
                schedule = builder.toString();
                if (!schedule.contains("\"NONE\"") && !schedule.contains("\"ERROR\""))
                {
                    // Save to json file
                    FileOutputStream os = new FileOutputStream(PlayerState.dabListFile);
                    os.write(schedule.getBytes());
                    os.close();
                    success = true;
                }
                else
                {
                    // Error occurred. Remove the file
                    if (PlayerState.dabListFile.exists())
                        PlayerState.dabListFile.delete();
                }
                // Reached only when both requests completed without an exception, whatever the
                // responses contained.
                PlayerState.dabFetchDone = true;
            }
            catch (Exception ex)
            {
                // The retry is decided below
            }
            finally
            {
                // Retry on another server unless data was fetched or the backup server was already used
                if (!url.contains("http://backup.radio-data.example") && !success)
                {
                    // No data file was fetched or an exception occurred.
                    // Switch to the secondary server
                    url = "http://data2.radio-data.example/embedded/SF_App.php";
                    if (retried)
                    {
                        // Switch to the backup server
                        url = "http://backup.radio-data.example/embedded/SF_App.php";
                        // Try the final time. Don't care if it succeeds or not
                        fetchSchedules(local);
                        retried = true;
                    }
                    else
                    {
                        // Retry once more. Don't care if it succeeds or not
                        fetchSchedules(local);
                        // The next failure switches to the backup server
                        retried = true;
                    }
                }
                else
                {
                    // Updating finished
                    PlayerState.updatingStatus = "Done";
                }
            }
        };
        // Start the thread
        new Thread(runnable).start();
    }
    //endregion

    //region Overridden Methods
    @Override
    public IBinder onBind(Intent intent)
    {
        // The binder carries no methods, so a bound client gets no handle on the service's state.
        return binder;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        try
        {
            final Context context = getApplicationContext();
            NotificationManager mNotificationManager;
            NotificationChannel notificationChannel;
            NotificationCompat.Builder builder;
            Notification notification;
            PendingIntent pIntent;
            Intent intent;

            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            intent = new Intent(context, LaunchActivity.class);
            // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with this request code, so
            // the tap target is always this LaunchActivity intent.
            pIntent = PendingIntent.getActivity(context, PlayerState.notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            // Build a Notification required for foreground service.
            builder = new NotificationCompat.Builder(SFService.this, String.valueOf(PlayerState.notificationId));
            builder.setContentTitle(getString(R.string.app_name));
            builder.setColor(getResources().getColor(R.color.black));
            builder.setSmallIcon(R.drawable.ic_icon);
            builder.setContentIntent(pIntent);
            notification = builder.build();
            if (mNotificationManager != null)
                mNotificationManager.notify(PlayerState.notificationId, notification);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                notificationChannel = new NotificationChannel(String.valueOf(PlayerState.notificationId), getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
                // Lights, vibration and sound are off, so the standing notification stays silent.
                notificationChannel.enableLights(false);
                notificationChannel.enableVibration(false);
                notificationChannel.setSound(null, null);
                if (mNotificationManager != null)
                    mNotificationManager.createNotificationChannel(notificationChannel);
            }
            // Uses the same id as the notify call above, so one notification serves both.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) startForeground(PlayerState.notificationId, notification);
        }
        catch (Exception ex) {
            // no-op
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Stop Notification
        NotificationManager mNotificationManager;
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager != null)
            mNotificationManager.cancel(PlayerState.notificationId);
        // Removes the foreground notification as the service ends.
        stopForeground(true);
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        super.onStartCommand(intent, flags, startId);
        try
        {
            // Update status
            PlayerState.updatingStatus = "Updating";
            // Default the retried to false
            retried = false;
            // Set the url
            url = "http://file.radio-data.example/embedded/SF_App.php";
            // Get the local code
            if (intent != null)
            {
                // A missing extra gives a null local; a null intent skips the fetch entirely,
                // leaving updatingStatus at Updating.
                String local = intent.getStringExtra("local");
                fetchSchedules(local);
            }
        }
        catch (Exception ignored) {}
        // If the system kills the service it is not restarted; a new fetch needs an explicit
        // start.
        return START_NOT_STICKY;
    }
    //endregion

    //region Private Class
    /**
     * Subclass of Binder to return this service
     */
    private class LocalBinder extends Binder {}
    //endregion
}
