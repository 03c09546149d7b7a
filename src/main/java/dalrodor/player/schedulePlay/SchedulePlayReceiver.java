/*
 * Arms, re-arms and cancels a single "schedule play" alarm through AlarmManager, taking the start
 * time, weekday mask and switches from the app's SharedPreferences. When the alarm fires, the
 * receiver briefly wakes the screen, re-arms the next occurrence and starts
 * PlayerControlMusicService. A target more than 12 hours away is first reached through an
 * intermediate alarm whose only job is to call setAlarm again. After boot the alarm is rebuilt
 * from the stored settings. One static wake lock is shared by all calls, and a status-bar
 * notification follows the alarm's on/off state.
 */
package dalrodor.player.schedulePlay;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;

import java.util.Calendar;
import java.util.TimeZone;

import dalrodor.player.PlayerControlMusicService;
import dalrodor.player.PlayerLaunch;
import dalrodor.player.R;
import dalrodor.player.common.Static;

public class SchedulePlayReceiver extends BroadcastReceiver
{
    /**
     * The shared screen wake lock; null means none has been created since the last release.
     */
    private static PowerManager.WakeLock mWakeLock = null;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String sAction = intent.getAction();

        LogI( "onReceive-" + sAction);

        if( Intent.ACTION_BOOT_COMPLETED.equals( sAction))
        {
            // AlarmManager alarms do not survive a reboot, so the stored schedule is armed again
            // here; bOnBoot lets setAlarm switch off a one-shot time that passed while the device
            // was off.
            setAlarm( context, true, true);
        }
        else if( "dalrodor.player.INTENT_ACTION_SCHEDULE_PLAY".equals( sAction))
        {
            // Releasing first nulls the field, so the next call builds a fresh lock, which then
            // holds the screen on for 5000 ms.
            releaseScreenLightWakeLock();
            acquireScreenLightWakeLock( context, 5000);

            // The target minute has just been reached, so it is not later than now and
            // getNewStartTime counts from tomorrow. bNew false makes a one-shot schedule turn
            // itself off.
            setAlarm( context, false, false);

            Intent serviceIntent = new Intent( context, PlayerControlMusicService.class);
            serviceIntent.setAction( "dalrodor.player.INTENT_ACTION_SCHEDULE_PLAY");
            context.startService( serviceIntent);
        }
        else if( "dalrodor.player.INTENT_ACTION_SCHEDULE_PLAY_SET_ALARM".equals( sAction))
        {
            setAlarm( context, true, false); //intermediate alarm for schedules more than 12 hours ahead
        }
    }

    private static long getTimeZoneRawOffset()
    {
        return TimeZone.getDefault().getRawOffset();
    }

    /**
     * Returns the next start as epoch millis, or as local wall-clock millis when bGMT is false.
     * Example: now Wednesday 10:00, target 08:00, nRepeat 16 (Friday): nAddIndex 1, Thursday
     * misses, Friday matches, so nIndex 2 and the result is Friday 08:00.
     */
    public static long getNewStartTime( int nHour, int nMin, int nRepeat, boolean bGMT)
    {
        long lNewStartTime = 0;

        int nSaveInWeek  = 7;

        int nIndex = 0, nCurrWeekdayIndex = 0;

        try
        {
            Calendar c = Calendar.getInstance();

            int nTimeInMinutes = c.get( Calendar.HOUR_OF_DAY) * 60 + c.get( Calendar.MINUTE);

            int nWeekday = c.get( Calendar.DAY_OF_WEEK);
            // Maps the weekday to 0 for Monday through 6 for Sunday, matching the bit order of
            // nRepeat.
            nCurrWeekdayIndex = ( nWeekday == Calendar.SUNDAY) ? ( nSaveInWeek-1) :  ( nWeekday - Calendar.MONDAY);

            c.set( Calendar.HOUR_OF_DAY, nHour);
            c.set( Calendar.MINUTE, nMin);
            c.set( Calendar.SECOND, 0);
            lNewStartTime = c.getTimeInMillis();

            // An equal minute counts as passed, so the search starts from tomorrow.
            int nAddIndex = ( ( ( nHour * 60 + nMin) > nTimeInMinutes) ? 0 : 1);
            nIndex = nAddIndex;

            //nRepeat is a weekday bit mask, bit 0 = Monday
            if( nRepeat!=0)
            for( int i = 0; i < nSaveInWeek; i++)
            {
                if( ( 1 << ( ( nCurrWeekdayIndex + i + nAddIndex) % nSaveInWeek) & nRepeat)!=0)
                    break;

                nIndex++;
            }
        }
        catch( IllegalArgumentException exception) { return lNewStartTime; }
        catch( ArrayIndexOutOfBoundsException exception) { return lNewStartTime; }

        // With nRepeat 0 the loop is skipped and nIndex is 0 or 1. If no weekday bit matches,
        // nIndex ends at nAddIndex plus 7.
        if( nIndex!=0) //to tomorroe
        {
            lNewStartTime += 86400000 * nIndex;
        }

        if( !bGMT)
        {
            // Adds only the raw offset, so the result counts local minutes the same way the stored
            // start time does.
            lNewStartTime += getTimeZoneRawOffset();
        }

        LogI( "getNewStartTime()-lNewStartTime/1000/60=" + (lNewStartTime/1000/60));

        return lNewStartTime;
    }

    /**
     * Returns false for a null context or a start time that was never stored, and true otherwise,
     * including when nothing is armed.
     */
    public static boolean setAlarm( Context context, boolean bNew, boolean bOnBoot)
    {
        boolean bReturn = false;

        if( context == null)
        {
            return false;
        }

        // The caller's context is kept only for Static.getDisplayTime; everything else uses the
        // application context.
        Context callerContext = context;
        context = context.getApplicationContext();
        // Clearing both pending alarms first ensures at most one is armed after this call.
        cancelAlarms( context);

        SharedPreferences sp = context.getSharedPreferences( context.getPackageName(), Context.MODE_PRIVATE);;

        boolean bSPOn                = sp.getBoolean( context.getString( R.string.key_sp_on), false);
        boolean bSPShowOnStatusBar   = sp.getBoolean( context.getString( R.string.key_sp_statbar_show), true);
        // The next start in minutes since the epoch, in local time (raw zone offset), as the
        // schedule screens store it; /60%24 and %60 give its hour and minute. A value of -1 means
        // no time was ever stored, and setAlarm then returns false.
        int     nStartTime  = sp.getInt    ( context.getString( R.string.key_sp_starttime), -1); //(/60)%24:(%60): nStartTime/60%24
        // 0 means a one-shot schedule; otherwise each bit is a weekday.
        int     nRepeat     = sp.getInt    ( context.getString( R.string.key_sp_repeat), 0);

        if( nStartTime==-1)
        {
            bReturn = false;
        }
        else if( bOnBoot && !bSPOn)
        {
            bReturn = true;
        }
        else
        {
            LogI( "setAlarm()-nStartTime=" + nStartTime);

            // Only the time of day is used. Example: a remainder of 450 minutes modulo 1440 gives
            // 07:30.
            int nHour = nStartTime/60%24;
            int nMin  = nStartTime%60;

            long lGMTTimeInMils = getNewStartTime( nHour, nMin, nRepeat, true);
            // This value is used only when the schedule is on, since otherwise the alarm is
            // cancelled.
            long lUpdateMilis = bSPOn ? lGMTTimeInMils : 0;

            boolean bExpiredAlarm = false;
            if( bOnBoot && nRepeat==0)
            {
                // For a one-shot schedule, the stored minute equals the next computed occurrence
                // only while that time still lies ahead. After booting past it, the next
                // occurrence falls on a later day, so the values differ and the alarm counts as
                // expired.
                int nBootTimeInMins = (int)((lGMTTimeInMils + getTimeZoneRawOffset())/1000/60);

                bExpiredAlarm = ( nBootTimeInMins != nStartTime);
            }

            //a one-shot schedule is switched off once it has fired or expired
            if( ( bSPOn && nRepeat==0 && !bNew) || ( bOnBoot && nRepeat==0 && bExpiredAlarm))
            {
                SharedPreferences.Editor spe = sp.edit();

                bSPOn = false;

                spe.putBoolean( context.getString( R.string.key_sp_on), false);
                spe.commit();

                if( bOnBoot && nRepeat==0)
                {
                    if( bExpiredAlarm)
                    {
                        // Returns without arming or touching the notification; cancelAlarms has
                        // already cleared any pending alarm.
                        return true; // ------------------------------------------ RETURN EARLY
                    }
                }
            }

            boolean bSubAlarm = false;
            String strTicker = null;

            if( bSPOn)
            {
                Calendar calendar = Calendar.getInstance();

                try
                {
                    //more than 12 hours ahead: set an intermediate alarm 12 hours earlier
                    bSubAlarm = ( ( lUpdateMilis - calendar.getTimeInMillis()) > 60*60*12*1000);

                    if( bSubAlarm)
                    {
                        lUpdateMilis -= 60*60*12*1000;
                    }
                }
                catch( IllegalArgumentException exception) {}
                catch( ArrayIndexOutOfBoundsException exception) {}

                // The ticker is built only for the real alarm. That alarm is at most 12 hours
                // ahead, so a matching weekday means today.
                if( bSPShowOnStatusBar && !bSubAlarm)
                {
                    int nIndexU = 0, nCurrWeekdayIndexU = 0;
                    try
                    {
                        int nWeekday = calendar.get( Calendar.DAY_OF_WEEK);
                        nCurrWeekdayIndexU = ( nWeekday == Calendar.SUNDAY) ? 6 : ( nWeekday - Calendar.MONDAY);

                        calendar.setTimeInMillis( lUpdateMilis);
                        nWeekday = calendar.get( Calendar.DAY_OF_WEEK);
                        nIndexU  = ( nWeekday == Calendar.SUNDAY) ? 6 : ( nWeekday - Calendar.MONDAY);
                    }
                    catch( IllegalArgumentException exception) {}
                    catch( ArrayIndexOutOfBoundsException exception) {}

                    String[] strDay = { context.getString( R.string.mon), context.getString( R.string.tue), context.getString( R.string.wed), context.getString( R.string.thu), context.getString( R.string.fri), context.getString( R.string.sat), context.getString( R.string.sun)};
                    // Same index gives today, the next index modulo 7 gives tomorrow, and anything
                    // else gives a day name. Example: now Sunday (6), target Monday (0): 7 % 7 is
                    // 0, so tomorrow.
                    String strDate = ( nCurrWeekdayIndexU!=nIndexU) ? ( ( ( ++nCurrWeekdayIndexU) % 7==nIndexU) ? context.getString( R.string.tomorrow) : strDay[nIndexU % 7]) : context.getString( R.string.today);

                    strTicker = context.getString( R.string.schedule_play) + ": " + strDate + " " + Static.getDisplayTime( callerContext, nHour, nMin);
                }

            }

            // schedule the alarm
            {
                Intent intent = new Intent();
                if( bSubAlarm)
                {
                    intent.setAction( "dalrodor.player.INTENT_ACTION_SCHEDULE_PLAY_SET_ALARM");
                }
                else
                {
                    intent.setAction( "dalrodor.player.INTENT_ACTION_SCHEDULE_PLAY");
                }

                intent.setClass( context, SchedulePlayReceiver.class);

                // Request code 0 and an action set the same way as in cancelAlarms, so those
                // cancel calls match this pending intent.
                PendingIntent sender = PendingIntent.getBroadcast( context, 0, intent, 0);

                AlarmManager am = (AlarmManager)( context.getSystemService( Context.ALARM_SERVICE));

                if( bSPOn)
                {
                    // RTC_WAKEUP takes wall-clock epoch millis, which is why the start time was
                    // computed with bGMT true.
                    am.set( AlarmManager.RTC_WAKEUP, lUpdateMilis, sender);

                    if( bSPShowOnStatusBar && !bSubAlarm)
                    {
                        showNotification( context, strTicker);
                    }
                    else
                    {
                        cancelNotification( context);
                    }
                }
                else
                {
                    // The schedule is off here, so the alarm is cancelled and the notification is
                    // removed.
                    am.cancel( sender);

                    cancelNotification( context);
                }
            }

            bReturn = true;
        }

        return bReturn;
    }

    /**
     * Cancels both the intermediate and the real alarm; both share request code 0 and differ only
     * by action. Returns false only for a null context.
     */
    public static boolean cancelAlarms( Context context)
    {
        boolean bReturn = false;

        if( context == null)
        {
            return false;
        }

        context = context.getApplicationContext();

        AlarmManager am = (AlarmManager)( context.getSystemService( Context.ALARM_SERVICE));

        Intent intent = new Intent();
        PendingIntent sender;

        intent.setClass( context, SchedulePlayReceiver.class);
        intent.setAction( "dalrodor.player.INTENT_ACTION_SCHEDULE_PLAY_SET_ALARM"); //the action tells the pending intents apart
        sender = PendingIntent.getBroadcast( context, 0, intent, 0);
        am.cancel( sender);

        intent.setAction( "dalrodor.player.INTENT_ACTION_SCHEDULE_PLAY");
        sender = PendingIntent.getBroadcast( context, 0, intent, 0);
        am.cancel( sender);

        bReturn = true;

        return bReturn;
    }

    /**
     * Posts the schedule notification under the id R.string.schedule_play, the same id
     * cancelNotification removes; tapping it opens PlayerLaunch.
     */
    private static void showNotification( Context context, String strTicker)
    {
        CharSequence from = context.getString( R.string.app_name);
        CharSequence message = strTicker;

        Intent intent = new Intent( context, PlayerLaunch.class);
        PendingIntent pendingIntent = PendingIntent.getActivity( context, 0, intent, 0);
        Notification notification = new Notification( R.drawable.img_schedule_play_on, strTicker, System.currentTimeMillis());

        notification.setLatestEventInfo( context, from, message, pendingIntent);

        NotificationManager nm = (NotificationManager)( context.getSystemService( Context.NOTIFICATION_SERVICE));
        nm.notify( R.string.schedule_play, notification);
    }

    private static void cancelNotification( Context context)
    {
        NotificationManager nm = (NotificationManager)( context.getSystemService( Context.NOTIFICATION_SERVICE));
        nm.cancel( R.string.schedule_play);
    }

    /**
     * Creates the lock on first use. Because it is not reference counted, a single release undoes
     * any number of acquires, and each acquire lapses after lTime milliseconds.
     */
    public static void acquireScreenLightWakeLock( Context context, long lTime)
    {
        LogI( "acquireScreenLightWakeLock-mWakeLock != null?" + ( mWakeLock != null));

        if( mWakeLock == null)
        {
            PowerManager pm = (PowerManager)( context = context.getApplicationContext()).getSystemService( Context.POWER_SERVICE);

            mWakeLock = pm.newWakeLock( PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, SchedulePlayReceiver.class.getName());
            mWakeLock.setReferenceCounted( false);
        }

        mWakeLock.acquire( lTime);
    }

    public static void releaseScreenLightWakeLock()
    {
        LogI( "releaseScreenLightWakeLock-mWakeLock != null?" + ( mWakeLock != null));

        if( mWakeLock != null)
        {
            if( mWakeLock.isHeld())
            {
                mWakeLock.release();
            }

            // Dropping the reference makes the next acquire create a new lock.
            mWakeLock = null;
        }
    }

    /**
     * Discards every message, so the LogI calls have no effect.
     */
    private static void LogI( String msg)
    {
        //logging disabled
    }
}
