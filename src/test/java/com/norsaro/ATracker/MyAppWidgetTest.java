/*
 * Checks how the widget renders widgetData: the running task's name, start time, durations and
 * tinted icon, the idle text, data wrapped in extra quotes, and "Error" for broken or incomplete
 * JSON. It also checks the static colour and duration helpers. Local time is set by shifting the
 * default time zone with pinLocalTime, while durations still come from the real clock, so some
 * assertions allow one minute of slack. redraw stores new data and sends OPTIONS_CHANGED to get a
 * fresh render of a widget already placed.
 */
package com.norsaro.ATracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAppWidgetManager.class)
public class MyAppWidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Times are epoch milliseconds; the name is URL-encoded and expected as "Write report", and
     * "255,128,0,1" is expected as colour 0xFFFF8000.
     */
    static String runningTask(long startTime, long durationExceptThisTaskEntry) {
        return "{\"hasRunningTaskEntry\":true,\"taskName\":\"Write%20report\",\"taskColor\":\"255,128,0,1\","
                + "\"taskIcon\":\"A\",\"startTime\":" + startTime
                + ",\"durationExceptThisTaskEntry\":" + durationExceptThisTaskEntry + "}";
    }

    /** Sets the default time zone so that the local time now is minuteOfDay past midnight. */
    private static void pinLocalTime(int minuteOfDay) {
        // Current UTC minute of the day, for example 860 at 14:20 UTC.
        long utcMinute = System.currentTimeMillis() / 60000 % 1440;
        // Minutes to add to UTC to reach minuteOfDay, folded into [-720, 720); for 720 at
        // utcMinute 860 this gives floorMod(580, 1440) - 720 = -140, and 860 - 140 = 720.
        long offset = Math.floorMod(minuteOfDay - utcMinute + 720, 1440) - 720;
        // Converts minutes to milliseconds; every later Calendar and SimpleDateFormat in this JVM
        // uses this zone.
        TimeZone.setDefault(new SimpleTimeZone((int) offset * 60000, "pinned"));
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    private View redraw(int widgetId, String widgetData) {
        Launcher.storeWidgetData(app, widgetData);
        // An empty options bundle for this one id serves only as a trigger for the provider to
        // rebuild its views.
        Launcher.send(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, new Bundle()), Launcher.provider(app));
        return Launcher.view(app, widgetId);
    }

    @Test
    public void showsTheRunningTask() throws Exception {
        // At noon, a start 65 minutes earlier is still today, so the total is not cut at midnight.
        pinLocalTime(12 * 60);
        // Selects the 24-hour clock, matching the HH:mm pattern that the start time is checked
        // against.
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
        long start = System.currentTimeMillis() - 65 * 60000;
        Launcher.storeWidgetData(app, runningTask(start, 60 * 60000));

        View widget = Launcher.view(app, Launcher.placeWidget(app));

        assertEquals("Write report", text(widget, R.id.ATTaskName));
        assertEquals(new SimpleDateFormat("HH:mm").format(new Date(start)) + " -", text(widget, R.id.ATDatetimes));
        // The session is 65 minutes, "01:05'", and today's total is 60 logged + 65 = 125 minutes,
        // "02:05'".
        assertEquals("01:05'", text(widget, R.id.ATSessionDuration));
        assertEquals("02:05'", text(widget, R.id.ATTotalDuration));
        // Red 255, green 128, blue 0 at alpha 1 is 0xFFFF8000; at least one icon pixel must have
        // exactly that value.
        assertTrue(Arrays.stream(Launcher.pixels(Launcher.icon(widget))).anyMatch(pixel -> pixel == 0xFFFF8000));
        assertEquals(View.INVISIBLE, widget.findViewById(R.id.NOTaskRunningText).getVisibility());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.ATStopButton).getVisibility());
    }

    @Test
    public void showsThatNoTaskRuns() throws Exception {
        Launcher.storeWidgetData(app, "{\"hasRunningTaskEntry\":false,\"noTaskRunningText\":\"No task running\"}");

        View widget = Launcher.view(app, Launcher.placeWidget(app));

        assertEquals("No task running", text(widget, R.id.NOTaskRunningText));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.NOTaskRunningText).getVisibility());
        assertEquals(View.INVISIBLE, widget.findViewById(R.id.ATTaskName).getVisibility());
        assertEquals(View.INVISIBLE, widget.findViewById(R.id.ATStopButton).getVisibility());
        widget.findViewById(R.id.NOTaskRunningText).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void readsDataInExtraQuotesAndShowsErrorForBrokenData() throws Exception {
        int widgetId = Launcher.placeWidget(app);

        // Extra quotes around the JSON and "false" given as a string must still read as not
        // running.
        View widget = redraw(widgetId, "\"\"{\"hasRunningTaskEntry\":\"false\",\"noTaskRunningText\":\"Idle\"}\"");
        assertEquals("Idle", text(widget, R.id.NOTaskRunningText));

        // Truncated JSON must show "Error" in the task name field and make that field visible.
        widget = redraw(widgetId, "{\"hasRunningTaskEntry\":true,");
        assertEquals("Error", text(widget, R.id.ATTaskName));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.ATTaskName).getVisibility());

        // Parseable JSON without startTime and the other task fields must also give "Error".
        widget = redraw(widgetId, "{\"hasRunningTaskEntry\":true,\"taskName\":\"Write\"}");
        assertEquals("Error", text(widget, R.id.ATTaskName));
    }

    @Test
    public void todaysTotalOfAnEntryBegunBeforeMidnightCountsFromMidnight() throws Exception {
        // At 00:30, a task begun an hour ago started at 23:30 yesterday: the session is 60
        // minutes, but today's total counts only the 30 minutes since midnight, without the 5
        // logged hours; the 31 in the pattern covers a minute passing.
        pinLocalTime(30);
        Launcher.storeWidgetData(app, runningTask(System.currentTimeMillis() - 60 * 60000, 5 * 60 * 60000));

        int widgetId = Launcher.placeWidget(app);
        View widget = Launcher.view(app, widgetId);

        assertEquals("01:00'", text(widget, R.id.ATSessionDuration));
        assertTrue(text(widget, R.id.ATTotalDuration).matches("00:3[01]'"));

        // An entry begun at midnight itself counts as today's, with the other entries' time.
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        // Started exactly at midnight, the entry is today's, so the total is 5 h + 30 min,
        // "05:30'" or "05:31'".
        widget = redraw(widgetId, runningTask(midnight.getTimeInMillis(), 5 * 60 * 60000));
        assertTrue(text(widget, R.id.ATTotalDuration).matches("05:3[01]'"));
    }

    @Test
    public void colourThatIsNotRgbaFallsBackToDarkGrey() {
        // Three components with no alpha are not accepted as a colour, and the result is
        // 0xFF111111.
        assertEquals(0xFF111111, MyAppWidget.getIntFromColor("255,128,0"));
    }

    @Test
    public void durationLabels() {
        // Under a minute shows "<01'"; 3725000 ms is 62 min 5 s, shown as "01:02'" with the
        // seconds dropped.
        assertEquals("<01'", MyAppWidget.durationStringFromMilliseconds(59999));
        assertEquals("00:01'", MyAppWidget.durationStringFromMilliseconds(60000));
        assertEquals("01:02'", MyAppWidget.durationStringFromMilliseconds(3725000));
    }
}
