package com.norsaro.ATracker;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Calendar;

/**
 * Schedules and cancels a broadcast to MyAppWidget that repeats every minute.
 */
public class AppWidgetAlarm
{
  private Context mContext;

  private final int ALARM_ID = 0;

  /**
   * One minute, used both as the delay before the first alarm and as the repeat period.
   */
  private final int INTERVAL_MILLIS = 60000;

  public AppWidgetAlarm(Context context)
  {
    mContext = context;
  }

  public void startAlarm()
  {
    // first run one interval from now
    Calendar calendar = Calendar.getInstance();
    calendar.add(Calendar.MILLISECOND, INTERVAL_MILLIS);

    Intent intent = new Intent(mContext, MyAppWidget.class);
    intent.setAction("AUTO_UPDATE");
    // Request code ALARM_ID plus the AUTO_UPDATE action identify this alarm; stopAlarm() must build
    // the same pair to cancel it.
    PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, ALARM_ID, intent,
        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    // RTC uses wall-clock time and does not wake a sleeping device.
    AlarmManager alarm = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

    // schedule repeating alarm!
    alarm.setRepeating(
        AlarmManager.RTC, calendar.getTimeInMillis(), INTERVAL_MILLIS, pendingIntent);

    Log.i("Alarm: ", "Started");
  } // end startAlarm()

  public void stopAlarm()
  {
    // cancel the repeating alarm; the intent must match the one used in startAlarm()
    Intent intent = new Intent(mContext, MyAppWidget.class);
    intent.setAction("AUTO_UPDATE");
    PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, ALARM_ID, intent,
        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    AlarmManager alarm = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
    alarm.cancel(pendingIntent);

    Log.i("Alarm: ", "Stopped");
  } // end stopAlarm()
}
