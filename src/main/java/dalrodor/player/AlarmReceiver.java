/*
 * Schedules, sounds and cancels a daily or weekly alarm whose station, start time, repeat days and
 * flags are stored as shared preferences. onReceive is the entry point. It fills the context,
 * service and flag fields, then either loads the stored settings and calls scheduleAlarm, or
 * cancels the alarm and its notification. scheduleAlarm works out the next trigger time and sets
 * an exact wake-up alarm that comes back to this receiver as a SetAlarm broadcast. Once the time
 * has been reached, it sounds the alarm through triggerAlarm or an activity. The fields carry
 * state between these methods, so onReceive must run before either of the others.
 */
package dalrodor.player;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import dalrodor.player.state.PlayerState;

import org.json.JSONObject;

public class AlarmReceiver extends BroadcastReceiver {

    // CLASS VARIABLES
    PendingIntent    alarmIntent;
    /**
     * These fields are filled by onReceive and read by scheduleAlarm and triggerAlarm instead of
     * being passed as arguments. triggerAlarm depends on pendingFlags and notificationManager
     * having been set there.
     */
    Context          context;
    AlarmManager     alarmManager;
    NotificationManager notificationManager;
    SharedPreferences  prefs;
    /**
     * Comma-separated day numbers in Calendar.DAY_OF_WEEK form, 1 for Sunday to 7 for Saturday,
     * read from the "repeat" preference. An empty string means the alarm does not repeat.
     */
    private String     repeatDays;
    /**
     * Start hour and minute come from the start_hour and start_min preferences, defaulting to 0.
     * beepCount counts the one-second ticks of the beep in triggerAlarm.
     */
    int                startHour, startMinute, pendingFlags, beepCount;
    /**
     * When repeatSkipped is true, scheduleAlarm cannot choose today, which is how it moves past an
     * alarm that has just sounded.
     */
    boolean            repeatSkipped, notifyEnabled;

    // ========================================================
    // METHOD TO SCHEDULE THE ALARM
    // ========================================================
    private void scheduleAlarm(String stationName) {
        // The whole computation sits in one try block. A repeat entry that Integer.parseInt cannot
        // read, or any other exception, ends the call silently without setting an alarm.
        try {
            // first define working variables
            long msNow, msElapse;
            int offSet = 0;
            int currHour, currMinute, currDay;
            boolean selectNext, foundNext;
            Calendar target;

            // get current time
            target = Calendar.getInstance(Locale.getDefault());
            target.setTimeInMillis(System.currentTimeMillis());
            currHour   = target.get(Calendar.HOUR_OF_DAY);
            currMinute = target.get(Calendar.MINUTE);
            currDay    = target.get(Calendar.DAY_OF_WEEK);   // 1-7, 1 = sunday
            // msNow is the single instant used for every later comparison, so the hour and minute
            // checks and msElapse agree with each other.
            msNow      = target.getTimeInMillis();

            long msTrigger;
            String strDayOff = "";   // day off in text

            // check weekly recurrence items
            ArrayList<String> repeat = new ArrayList<>();
            // An empty string would split into one empty item, so it is checked first and leaves
            // the list empty.
            if (!repeatDays.equals("")) {
                repeat = new ArrayList<>(Arrays.asList(repeatDays.split(",")));
            }

            // how many days recurring?
            int daysRecur = repeat.size();

            // find next day to trigger
            if (daysRecur > 0) {
                // look up to today first
                selectNext = (repeat.indexOf(currDay + "") != -1);
                // Today qualifies only if it is a repeat day, has not been skipped, and its start
                // time has not passed by more than a minute. For a start of 07:30, a current time
                // of 07:31 still passes (30 >= 30), so the alarm sounds at once below; 07:32 does
                // not (30 >= 31 is false).
                selectNext = !repeatSkipped && selectNext && (startHour > currHour || (currHour == startHour && startMinute >= (currMinute - 1)));
                foundNext  = false;

                // up to today
                if (selectNext) {
                    foundNext = true;
                    offSet    = 0;
                }

                // if no day found, search up to next week
                if (!foundNext) {
                    // Takes the first listed day later than today, so the result is the nearest
                    // later day only if the list is in ascending order. With "2,4,6" on a
                    // Wednesday (4) it picks 6, an offset of 2.
                    for (String item : repeat) {
                        int nextDay = Integer.parseInt(item);
                        if (nextDay > currDay) {
                            offSet    = nextDay - currDay;
                            foundNext = true;
                            break;
                        }
                    }
                }

                // still no valid day? -> use first item next week
                int addDays = 0;
                if (!foundNext) {
                    // Falls back to the first listed day in the next week. offSet is zero or
                    // negative here, so adding 7 gives 1 to 7 days. Friday (6) with "2,4" gives -4
                    // + 7 = 3 days, landing on Monday, and a single listed day equal to today
                    // gives 7.
                    offSet  = Integer.parseInt(repeat.get(0)) - currDay;
                    addDays = offSet + 7;
                }

                // set next day & day text
                target.add(Calendar.DAY_OF_MONTH, (addDays <= 0) ? offSet : addDays);
                // Reads the weekday back from the moved calendar so the label names the day the
                // alarm will actually fire.
                currDay = target.get(Calendar.DAY_OF_WEEK);
                switch (currDay) {
                    case Calendar.SUNDAY    : strDayOff = context.getResources().getString(R.string.sun); break;
                    case Calendar.MONDAY    : strDayOff = context.getResources().getString(R.string.mon); break;
                    case Calendar.TUESDAY   : strDayOff = context.getResources().getString(R.string.tue); break;
                    case Calendar.WEDNESDAY : strDayOff = context.getResources().getString(R.string.wed); break;
                    case Calendar.THURSDAY  : strDayOff = context.getResources().getString(R.string.thu); break;
                    case Calendar.FRIDAY    : strDayOff = context.getResources().getString(R.string.fri); break;
                    case Calendar.SATURDAY  : strDayOff = context.getResources().getString(R.string.sat); break;
                    default: strDayOff = "";
                }
            }

            // no repeats - move to tomorrow if the time has passed
            else {
                // Without repeats the same one-minute tolerance applies. Only a start time more
                // than a minute in the past moves to tomorrow; one within the last minute gives a
                // negative msElapse and sounds immediately.
                if (startHour < currHour || (currHour == startHour && startMinute < (currMinute - 1))) {
                    target.add(Calendar.DAY_OF_MONTH, 1);
                }
            }

            // set off-event
            String strOff = "";
            if (startHour < 10)   strOff += "0";
            strOff += startHour + ":";
            if (startMinute < 10)   strOff += "0";
            strOff += startMinute;
            // Builds the zero-padded notification text, so hour 7 and minute 5 give "07:05",
            // prefixed by the weekday label when repeating. trim drops the leading space when the
            // label is empty.
            strOff = (strDayOff + " " + strOff).trim();

            // set to next sequence trigger time
            int YEAR  = target.get(Calendar.YEAR);
            int MONTH = target.get(Calendar.MONTH);
            int DATE  = target.get(Calendar.DAY_OF_MONTH);
            // Keeps the date chosen above but replaces the clock time with the start hour and
            // minute and zero seconds.
            target.set(YEAR, MONTH, DATE, startHour, startMinute, 0);
            msTrigger = target.getTimeInMillis();
            // A positive difference means the start is still ahead. Zero or negative means it has
            // been reached, which is what happens when the SetAlarm alarm fires and brings control
            // back here.
            msElapse  = (msTrigger - msNow);

            // set the alarm
            if (msElapse > 0 && alarmManager != null) {
                ComponentName mReceiver = new ComponentName(context, AlarmReceiver.class);
                // Enables this receiver component without stopping the app process
                // (DONT_KILL_APP), so it can go on receiving the broadcasts that restore the
                // alarm.
                context.getPackageManager().setComponentEnabledSetting(mReceiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Converts the wall-clock difference into an elapsed-realtime deadline, which
                    // later wall-clock changes do not shift. The AllowWhileIdle variant lets the
                    // alarm fire while the device is dozing.
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                                                           SystemClock.elapsedRealtime() + msElapse,
                                                           alarmIntent);
                } else {
                    alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                                          SystemClock.elapsedRealtime() + msElapse,
                                          alarmIntent);
                }

                // add notify if required
                if (notifyEnabled) {
                    // Tapping this reminder opens LaunchActivity with option "alarm_check". The
                    // notification appears when the alarm is set, not when it sounds.
                    Intent popup = new Intent(context, LaunchActivity.class);
                    Bundle extras = new Bundle();
                    extras.putString("option", "alarm_check");
                    popup.putExtras(extras);
                    popup.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    // The notification id serves as request code here and in triggerAlarm. With
                    // FLAG_CANCEL_CURRENT in pendingFlags, each new content intent replaces the
                    // previous one.
                    PendingIntent  contentIntent = PendingIntent.getActivity(context.getApplicationContext(),
                                                                             PlayerState.alarmNotificationId,
                                                                             popup,
                                                                             pendingFlags);

                    // configure channel
                    if (notificationManager != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // Android 8 and later need a channel for notifications. Its id is the
                            // notification id as text and its name is the station.
                            NotificationChannel channel = new NotificationChannel(String.valueOf(PlayerState.alarmNotificationId), stationName, NotificationManager.IMPORTANCE_HIGH);
                            channel.setDescription(context.getString(R.string.alarm));
                            channel.setBypassDnd(true);
                            channel.canBypassDnd();
                            notificationManager.createNotificationChannel(channel);
                        }

                        // build message
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext(), String.valueOf(PlayerState.alarmNotificationId));
                        builder.setContentTitle(stationName);
                        builder.setContentText(strOff);
                        builder.setSmallIcon(R.drawable.ic_alarm_u);
                        builder.setContentIntent(contentIntent);
                        builder.setShowWhen(false);
                        builder.setPriority(NotificationCompat.PRIORITY_MAX);

                        // show message
                        Notification message = builder.build();
                        notificationManager.notify(PlayerState.alarmNotificationId, message);
                    }
                } else if (notificationManager != null) {
                    // With reminders switched off, any reminder left from an earlier schedule is
                    // removed.
                    notificationManager.cancel(PlayerState.alarmNotificationId);
                }
            }

            // trigger the alarm if possible
            else {
                // Reached when the start time has come or alarmManager is unavailable. From
                // Android 10 on, background apps are largely barred from starting activities, so a
                // notification with a beep is shown instead of opening LaunchActivity.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                    triggerAlarm(context, stationName);
                } else {
                    Intent popup  = new Intent(context, LaunchActivity.class);
                    Bundle extras = new Bundle();
                    extras.putString("option", "alarm");
                    popup.putExtras(extras);
                    popup.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(popup);
                }

                // schedule next day if repeat selected
                if (daysRecur > 0) {
                    // Marks today as used and recurses; with today excluded, the recursive call
                    // computes the next repeat day.
                    repeatSkipped = true;
                    scheduleAlarm(stationName);
                }
            }
        } catch (Exception ignored) { }
    }

    // ========================================================
    // METHOD TO TRIGGER ALARM IF POSSIBLE
    // ========================================================
    public void triggerAlarm(Context context, String radName) {
        try {
            // Tapping the notification opens LaunchActivity with option "alarm". The flags start
            // it as a fresh task from this non-activity context.
            Intent snooze = new Intent(context, LaunchActivity.class);
            Bundle extras = new Bundle();
            extras.putString("option", "alarm");
            snooze.putExtras(extras);
            snooze.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Uses the same request code and target as the reminder intent in scheduleAlarm, and
            // PendingIntent matching ignores extras. FLAG_CANCEL_CURRENT therefore cancels the
            // reminder's intent, and this one carries the "alarm" option.
            PendingIntent  contentIntent = PendingIntent.getActivity(context.getApplicationContext(),
                    PlayerState.alarmNotificationId, snooze, pendingFlags);

            // configure channel
            if (notificationManager != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel channel = new NotificationChannel(String.valueOf(PlayerState.alarmNotificationId), radName, NotificationManager.IMPORTANCE_HIGH);
                    channel.setDescription(context.getString(R.string.alarm));
                    channel.setBypassDnd(true);
                    channel.canBypassDnd();
                    notificationManager.createNotificationChannel(channel);
                }

                // build message
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext(), String.valueOf(PlayerState.alarmNotificationId));
                builder.setContentTitle(radName);
                builder.setContentText(context.getString(R.string.alarm));
                builder.setSmallIcon(R.drawable.ic_alarm_u);
                builder.setContentIntent(contentIntent);
                builder.setShowWhen(false);
                builder.setPriority(NotificationCompat.PRIORITY_MAX);

                // show message
                Notification message = builder.build();
                // Posting under alarmNotificationId replaces the reminder shown by scheduleAlarm,
                // since both use that id.
                notificationManager.notify(PlayerState.alarmNotificationId, message);

                // play beep
                final MediaPlayer player = MediaPlayer.create(context,context.getResources().getIdentifier("beep","raw", context.getPackageName()));
                player.setLooping(true);
                player.start();

                // timed-loop to self stop
                beepCount = 0;
                // The no-argument Handler binds to the calling thread's Looper, and beepCount is a
                // field shared with the runnable. Ticks come every 1000 ms, reaching counts 1 to 4
                // at 1–4 s. At the fifth tick (4 > 3) the player is stopped and released, so the
                // beep lasts about five seconds.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (beepCount > 3) {
                            player.stop();
                            player.release();
                        }
                        else {
                            ++beepCount;
                            handler.postDelayed(this, 1000);
                        }
                    }
                }, 1000);
            }
        } catch (Exception ignored) { }
    }

    /**
     * Reschedules and cancels act on the same alarm through this request code and action, so a
     * cancel matches the alarm set earlier.
     */
    private PendingIntent alarmPendingIntent() {
        // Because of the explicit component and the "SetAlarm" action, the fired alarm comes back
        // to onReceive as a SetAlarm broadcast. That broadcast reloads the settings and finds the
        // start time reached.
        Intent alarmInt = new Intent(context, AlarmReceiver.class);
        alarmInt.setAction("SetAlarm");
        return PendingIntent.getBroadcast(context,
                                          PlayerState.alarmRequestCode,
                                          alarmInt,
                                          PendingIntent.FLAG_UPDATE_CURRENT);
    }

    // ========================================================
    // MAIN ON-RECEIVE METHOD
    // ========================================================
    @Override
    public void onReceive(Context myContext, Intent myIntent) {
        try {
            // Broadcasts without an action are ignored entirely.
            if (myIntent.getAction() != null) {
                context = myContext;
                alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // These flags apply to the activity PendingIntents built in scheduleAlarm and
                // triggerAlarm.
                pendingFlags = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT;

                // set alarm from shared storage
                if (myIntent.getAction().equals("SetAlarm") ||
                    myIntent.getAction().equals(Intent.ACTION_BOOT_COMPLETED) ||
                    myIntent.getAction().equals("android.intent.action.ACTION_BOOT_COMPLETED") ||
                    myIntent.getAction().equals(Intent.ACTION_INPUT_METHOD_CHANGED) ||
                    myIntent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) {
                    // Every fresh schedule starts with today eligible again; only the recursion in
                    // scheduleAlarm sets this flag.
                    repeatSkipped = false;

                    // restore scheduled time
                    alarmIntent = alarmPendingIntent();
                    prefs = context.getSharedPreferences("alarm", Context.MODE_PRIVATE);

                    // get data
                    String data = prefs.getString("data", "");
                    if (data == null) return;
                    // An empty or malformed data string, or a missing rad_id or rad_name key,
                    // makes the JSON calls throw. The outer catch then ends the call without
                    // scheduling or cancelling.
                    JSONObject json = new JSONObject(data);

                    // set variables
                    String stationId   = json.getString("rad_id");
                    String stationName = json.getString("rad_name");
                    startHour          = prefs.getInt("start_hour", 0);
                    startMinute        = prefs.getInt("start_min", 0);
                    repeatDays         = prefs.getString("repeat", "");
                    boolean isEnabled  = prefs.getBoolean("enable", false);
                    notifyEnabled      = prefs.getBoolean("notify", false);

                    // restore alarm - if a station has been specified
                    if (!stationId.equals("") && !stationName.equals("") && isEnabled) {
                        scheduleAlarm(stationName);
                    }

                    // disable otherwise
                    else {
                        // Disabled or incomplete settings remove both the pending alarm and any
                        // notification still showing.
                        if (alarmManager != null) alarmManager.cancel(alarmIntent);
                        if (notificationManager == null) return;
                        notificationManager.cancel(PlayerState.alarmNotificationId);
                    }
                }

                // disabling - cancel any alarm in place *********
                else {
                    // cancel any alarm in place
                    alarmIntent = alarmPendingIntent();
                    if (alarmManager != null) alarmManager.cancel(alarmIntent);
                    if (notificationManager == null) return;
                    notificationManager.cancel(PlayerState.alarmNotificationId);
                }
            }
        } catch (Exception ignored) { }
    }

}
