/*
 * Renders a home-screen widget from a JSON string stored under "widgetData" in the "NativeStorage"
 * shared preferences. When a task entry is running, it shows the task's icon, name, start time,
 * session duration and today's duration, plus stop, note and open-app click targets; otherwise it
 * shows a single text that opens the app. onUpdate, option changes and broadcasts carrying the
 * auto-update or standard update action all end in updateAppWidgetData, which builds one
 * RemoteViews and applies it to every instance of this provider. onEnabled starts an
 * AppWidgetAlarm and onDisabled stops it once no instances remain.
 */
package com.norsaro.ATracker;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.content.res.ResourcesCompat;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.Format;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of App Widget functionality.
 */
public class MyAppWidget extends AppWidgetProvider {

    /**
     * Name of the SharedPreferences file that holds the widget JSON; it must match the file the
     * data is written into, or the widget always shows the no-task layout.
     */
    public static final String PREFS_NAME = "NativeStorage";
    /**
     * Custom broadcast action that onReceive turns into a full redraw; senders must use exactly
     * this string.
     */
    public static final String ACTION_AUTO_UPDATE = "AUTO_UPDATE";
    /**
     * Same text as the platform's standard widget update action; onReceive redraws on it directly,
     * whether or not the intent carries widget ids.
     */
    public static final String ACTION_APPWIDGET_UPDATE = "android.appwidget.action.APPWIDGET_UPDATE";

    /**
     * The manager and id are not used: every call redraws all instances through
     * updateAppWidgetData, so one widget's size or options never get a layout of their own.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

        //SET UP WIDGET LAYOUT
        updateAppWidgetData(context);
    }

    /**
     * Missing or empty stored data leaves hasRunningTaskEntry false, so the no-task layout is
     * shown with an empty text and the durations are never computed.
     */
    static void updateAppWidgetData(Context context) {

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String data = prefs.getString("widgetData", "");
        // Only the runs of double quotes at the very start and end are cut, e.g. "\"{...}\""
        // becomes "{...}", so a value saved with outer quote characters still parses as a JSON
        // object; quotes inside stay.
        data = removeLeadingQuotes(data);
        data = removeTrailingQuotes(data);
        String NOTaskRunningText = "";
        String ATTaskName = "";
        String ATColor = "";
        String ATIcon = "";
        long startTime = 0;
        long durationExceptThisTaskEntry = 0;
        boolean hasRunningTaskEntry = false;

        if (!data.equals("")) {
            try {
                JSONObject Jobject = new JSONObject(data);
                // Only the exact text "true" selects the running layout; any other value reads
                // noTaskRunningText instead, and a missing key goes to the error branch.
                String dataHasRunningTaskEntry = Jobject.getString("hasRunningTaskEntry");
                if (dataHasRunningTaskEntry.equals("true")){
                    hasRunningTaskEntry = true;
                    // taskName and taskIcon are URL-decoded, so "+" becomes a space and %XX
                    // sequences become UTF-8 characters; taskColor is used as stored.
                    ATTaskName = decodeValue(Jobject.getString("taskName"));
                    ATColor = Jobject.getString("taskColor");
                    ATIcon = decodeValue(Jobject.getString("taskIcon"));
                    // Both values are milliseconds: startTime is an epoch time passed to Date, and
                    // durationExceptThisTaskEntry is added to the live session span below.
                    startTime = Jobject.getLong("startTime");
                    durationExceptThisTaskEntry = Jobject.getLong("durationExceptThisTaskEntry");
                } else {
                    NOTaskRunningText = Jobject.getString("noTaskRunningText");
                }
            } catch (JSONException e) {
                // show the error in the running-task layout
                hasRunningTaskEntry = true;
                // Values read before the failing key keep their contents and startTime stays 0 if
                // it was not reached, so the times shown are then measured from the epoch.
                ATTaskName = "Error";
            }
        }

        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.my_app_widget);

        if (hasRunningTaskEntry) {
            views.setViewVisibility(R.id.NOTaskRunningText, View.INVISIBLE);

            views.setViewVisibility(R.id.ATTaskIcon, View.VISIBLE);
            views.setViewVisibility(R.id.ATTaskName, View.VISIBLE);
            views.setViewVisibility(R.id.ATDatetimes, View.VISIBLE);
            views.setViewVisibility(R.id.ATSessionDuration, View.VISIBLE);
            views.setViewVisibility(R.id.ATTotalDuration, View.VISIBLE);
            views.setViewVisibility(R.id.ATNoteButton, View.VISIBLE);
            views.setViewVisibility(R.id.ATStopButton, View.VISIBLE);
            views.setViewVisibility(R.id.ATopenAppClickArea, View.VISIBLE);

            //datetime
            Date startDate = new Date(startTime);
            // Follows the device's 12/24-hour setting and shows only the time of day of the start,
            // to which " -" is appended below.
            Format formatter = DateFormat.getTimeFormat(context);
            String startTimeFormatted = formatter.format(startDate);

            long endDateMillis = System.currentTimeMillis();
            long durationMillis = endDateMillis - startTime;
            // A start time later than now would give a negative span; it is clamped to 0, which
            // formats as "<01'".
            if (durationMillis < 0) {
                durationMillis = 0;
            }

            startTimeFormatted = startTimeFormatted + " -";

            //sessionDuration
            String sessionDuration = durationStringFromMilliseconds(durationMillis);

            //total task duration
            Date startOfToday = atStartOfDay(new Date());
            long todayStartMillis = startOfToday.getTime();
            long todaysDurationMillis;
            // If the entry began before local midnight, today's total runs only from midnight to
            // now and durationExceptThisTaskEntry is ignored, e.g. start 23:00, now 01:30 gives
            // "01:30'"; otherwise the session span is added to the stored duration.
            if (startOfToday.after(startDate)) {
                todaysDurationMillis = endDateMillis - todayStartMillis;
            } else {
                todaysDurationMillis = durationMillis + durationExceptThisTaskEntry;
            }
            String todaysDurationString = durationStringFromMilliseconds(todaysDurationMillis);

            //set data stuff to views
            views.setImageViewBitmap(R.id.ATTaskIcon, textAsBitmap(context, ATIcon, 25, getIntFromColor(ATColor)));
            views.setTextViewText(R.id.ATTaskName, ATTaskName);
            views.setTextViewText(R.id.ATDatetimes, startTimeFormatted);
            views.setTextViewText(R.id.ATSessionDuration, sessionDuration);
            views.setTextViewText(R.id.ATTotalDuration, todaysDurationString);

            // Construct an Intent to stop whatever is running at Widget press of Stop button
            Intent stopIntent = new Intent(context, ClickIntentService.class);
            stopIntent.setAction("com.norsaro.ATracker.STOPTASKENTRY");
            // Both service PendingIntents use request code 0 but carry different actions, so they
            // remain distinct; FLAG_UPDATE_CURRENT refreshes the existing one on each redraw.
            PendingIntent pendingIntentStop = PendingIntent.getService(context, 0, stopIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.ATStopButton, pendingIntentStop);

            // Construct an Intent to edit whatever is running at Widget press of Note button
            Intent noteIntent = new Intent(context, ClickIntentService.class);
            noteIntent.setAction("com.norsaro.ATracker.EDITTASKENTRY");
            PendingIntent pendingIntentNote = PendingIntent.getService(context, 0, noteIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.ATNoteButton, pendingIntentNote);

            //When clicked in widget area, open the app
            Intent openApp = new Intent(context, MainActivity.class);
            PendingIntent openAppIntentPending = PendingIntent.getActivity(context, 0, openApp, PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.ATopenAppClickArea, openAppIntentPending);

        } else {
            // In this layout the open-app click is attached to the text itself, because the
            // dedicated click area is hidden.
            views.setViewVisibility(R.id.NOTaskRunningText, View.VISIBLE);
            views.setTextViewText(R.id.NOTaskRunningText, NOTaskRunningText);

            views.setViewVisibility(R.id.ATTaskIcon, View.INVISIBLE);
            views.setViewVisibility(R.id.ATTaskName, View.INVISIBLE);
            views.setViewVisibility(R.id.ATDatetimes, View.INVISIBLE);
            views.setViewVisibility(R.id.ATSessionDuration, View.INVISIBLE);
            views.setViewVisibility(R.id.ATTotalDuration, View.INVISIBLE);
            views.setViewVisibility(R.id.ATNoteButton, View.INVISIBLE);
            views.setViewVisibility(R.id.ATStopButton, View.INVISIBLE);
            views.setViewVisibility(R.id.ATopenAppClickArea, View.INVISIBLE);

            //When clicked in widget area, open the app
            Intent openApp = new Intent(context, MainActivity.class);
            PendingIntent openAppIntentPending = PendingIntent.getActivity(context, 0, openApp, PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.NOTaskRunningText, openAppIntentPending);
        }

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisWidget = new ComponentName(context, MyAppWidget.class);
        // Updating by component name applies these same views to every placed instance of this
        // provider.
        appWidgetManager.updateAppWidget(thisWidget, views);
    }

    /**
     * Decodes as UTF-8, which every Java runtime supports, so the catch is not expected to run; a
     * malformed %-sequence raises IllegalArgumentException, which the JSONException handler above
     * does not catch.
     */
    public static String decodeValue(String value){
        try {
            return URLDecoder.decode(value, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.getCause());
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        // The action string is used as the log tag, so entries can be filtered by action.
        Log.i(intent.getAction(), "Received");

        // Both recognised actions lead to the same full redraw; any other action is left to
        // super.onReceive.
        if (intent.getAction().equals(ACTION_AUTO_UPDATE)) {
            updateAppWidgetData(context);
        }
        if (intent.getAction().equals(ACTION_APPWIDGET_UPDATE)) {
            updateAppWidgetData(context);
        }
    }

    /**
     * Each id triggers a full redraw of all instances, so an update for N ids produces N identical
     * renders.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    /**
     * Called when the first instance is added; the alarm helper gets the application context
     * rather than the receiver's.
     */
    @Override
    public void onEnabled(Context context) {
        // Start the periodic update alarm when the first widget is created
        AppWidgetAlarm appWidgetAlarm = new AppWidgetAlarm(context.getApplicationContext());
        appWidgetAlarm.startAlarm();
    }

    @Override
    public void onDisabled(Context context) {
        // Stop the update alarm when no widgets are left
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        ComponentName cn = new ComponentName(context.getPackageName(),this.getClass().getName());
        // The alarm is stopped only when the manager reports no remaining ids for this provider.
        int nbrOfInstalledWidgets = mgr.getAppWidgetIds(cn).length;

        if (nbrOfInstalledWidgets==0) {
            AppWidgetAlarm appWidgetAlarm = new AppWidgetAlarm(context.getApplicationContext());
            appWidgetAlarm.stopAlarm();
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        updateAppWidget(context, appWidgetManager, appWidgetId);
    }

    /**
     * textSize is in dp and converted to pixels, e.g. 25 dp at density 2.0 gives 50 px; null or
     * empty text becomes a single space so there is something to measure, since createBitmap
     * rejects a zero width or height.
     */
    public static Bitmap textAsBitmap(Context context, String text, float textSize, int textColor) {
        int textSizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                textSize, context.getResources().getDisplayMetrics());

        if (text != null) {
            if (text.isEmpty()) {
                text = " ";
            }
        }
        else {
            text = " ";
        }
        // Get the Typeface from resources
        Typeface typeface = ResourcesCompat.getFont(context, R.font.atrackericon);

        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(textSizePx);
        textPaint.setColor(textColor);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setAntiAlias(true);
        textPaint.setSubpixelText(true);
        textPaint.setTypeface(typeface);

        // The bitmap spans from ascent to descent with the baseline at -ascent, so text drawn at x
        // 0 fits exactly; adding 0.5 before the cast rounds to the nearest pixel.
        float baseline = -textPaint.ascent(); // ascent() is negative
        int width = (int) (textPaint.measureText(text) + 0.5f); // round
        int height = (int) (baseline + textPaint.descent() + 0.5f);
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawText(text, 0, baseline, textPaint);
        return image;
    }

    /**
     * Expects four comma-separated numbers; the fourth is ignored and alpha is always opaque, e.g.
     * "255,128,0,1" gives 0xFFFF8000. Masking keeps only the low 8 bits, so 256 becomes 0; other
     * part counts return the fixed fallback, and non-numeric parts throw NumberFormatException.
     */
    static int getIntFromColor(String StringFromColor) {
        String[] RGBAarray = StringFromColor.split(",");
        if (RGBAarray.length == 4) {
            int red = Math.round(Float.parseFloat(RGBAarray[0]));
            int green = Math.round(Float.parseFloat(RGBAarray[1]));
            int blue = Math.round(Float.parseFloat(RGBAarray[2]));
            red = (red << 16) & 0x00FF0000; //Shift red 16-bits and mask out other stuff
            green = (green << 8) & 0x0000FF00; //Shift Green 8-bits and mask out other stuff
            blue = blue & 0x000000FF; //Mask out anything not blue.
            return 0xFF000000 | red | green | blue; //0xFF000000 for 100% Alpha. Bitwise OR everything together.
        } else {
            return -15658735;
        }
    }

    /**
     * Anything under one minute reads "<01'"; otherwise whole minutes are split into hours and
     * minutes, e.g. 5,400,000 ms is 90 minutes, giving "01:30'". Hours are not capped at 24, and
     * String.format uses the default locale's digits.
     */
    static String durationStringFromMilliseconds(long milliseconds){
        String durationLabel = "";
        if (milliseconds < 60000) {
            durationLabel = "<01'";
        } else {
            int durationMinutesAll = (int) Math.floor(milliseconds / 60 / 1000);
            int durationHours = (int) Math.floor(durationMinutesAll / 60);
            int durationMinutes = durationMinutesAll - durationHours * 60;
            durationLabel = String.format("%02d:%02d'", durationHours, durationMinutes);
        }
        return durationLabel;
    }

    /**
     * Returns local midnight of the given date in the device's default time zone, by keeping year,
     * month and day and zeroing the time fields.
     */
    public static Date atStartOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Hour, minute, second and millisecond are set to zero in the device's default time zone.
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * Interprets the instant in the system default zone, matching the zone atStartOfDay uses.
     */
    private static LocalDateTime dateToLocalDateTime(Date date) {
        return LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
    }

    /**
     * Reverses dateToLocalDateTime in the system default zone.
     */
    private static Date localDateTimeToDate(LocalDateTime localDateTime) {
        Instant instant = localDateTime.atZone(ZoneId.systemDefault()).toInstant();
        return Date.from(instant);
    }

    /**
     * Counts consecutive quote characters from the start; a string made only of quotes becomes
     * empty, e.g. "\"\"" gives "".
     */
    static String removeLeadingQuotes(String str){
        int cutBefore = 0;
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == '"') {
                cutBefore++;
            } else {
                break;
            }
        }
        return str.substring(cutBefore);
    }

    /**
     * Mirrors removeLeadingQuotes from the end; run after it, an all-quote string is already empty
     * and passes through unchanged.
     */
    static String removeTrailingQuotes(String str){
        int cutAfter = str.length();
        for (int i = cutAfter-1; i >= 0; i--) {
            if (str.charAt(i) == '"') {
                cutAfter--;
            } else {
                break;
            }
        }
        return str.substring(0,cutAfter);
    }
}
