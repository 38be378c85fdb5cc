/*
 * Checks that the widget provider keeps a repeating one-minute broadcast alarm to itself while any
 * widget exists, and cancels it only when none is left. The first test fires that alarm after
 * changing widgetData and expects the placed widget to show the new idle text, so the alarm is
 * what drives redraws. Both tests act through Launcher, which sends each broadcast to the provider
 * and idles the main looper, so the receiver has finished before anything is asserted.
 */
package com.norsaro.ATracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAppWidgetManager.class)
public class AppWidgetAlarmTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Asks the shadow AlarmManager afresh on each call, so each assertion sees what is scheduled
     * after the step just before it.
     */
    private List<ScheduledAlarm> alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    @Test
    public void firstWidgetStartsTheMinuteRefresh() throws Exception {
        Launcher.storeWidgetData(app, MyAppWidgetTest.runningTask(System.currentTimeMillis(), 0));
        int widgetId = Launcher.placeWidget(app);

        assertEquals(1, alarms().size());
        ScheduledAlarm alarm = alarms().get(0);
        assertEquals(60000, alarm.getIntervalMs());
        // The alarm must wrap a broadcast to MyAppWidget with ACTION_AUTO_UPDATE, so that firing
        // it reaches the provider rather than an activity or a service.
        assertTrue(shadowOf(alarm.operation).isBroadcast());
        Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(MyAppWidget.ACTION_AUTO_UPDATE, broadcast.getAction());
        assertEquals(MyAppWidget.class.getName(), broadcast.getComponent().getClassName());

        // widgetData changes before the alarm fires, so "Idle" can only appear if the alarm's
        // broadcast made the provider reread storage and redraw.
        Launcher.storeWidgetData(app, "{\"hasRunningTaskEntry\":false,\"noTaskRunningText\":\"Idle\"}");
        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(alarm);
        // Firing only queues the broadcast; idling the main looper runs the receiver before the
        // view is read.
        shadowOf(app.getMainLooper()).idle();
        TextView noTask = Launcher.view(app, widgetId).findViewById(R.id.NOTaskRunningText);
        assertEquals("Idle", noTask.getText().toString());
    }

    @Test
    public void refreshStopsOnlyWhenNoWidgetIsLeft() throws Exception {
        Launcher.send(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED), Launcher.provider(app));
        assertEquals(1, alarms().size());
        Launcher.send(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED), Launcher.provider(app));
        assertEquals(0, alarms().size());

        // This binds a widget id, so the DISABLED sent next finds one still present, and the alarm
        // is expected to survive it.
        Launcher.placeWidget(app);
        Launcher.send(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED), Launcher.provider(app));
        assertEquals(1, alarms().size());
    }
}
