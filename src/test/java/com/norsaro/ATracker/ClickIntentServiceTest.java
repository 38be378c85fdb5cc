/*
 * Checks that the widget's buttons reach the app. The stop and note buttons go through
 * ClickIntentService, which is expected to store a JSON widgetAction in the NativeStorage
 * preferences and open MainActivity in a new task with the EDITTASKENTRY action. A tap on the task
 * area opens MainActivity directly. press replays the system's handling of a service
 * PendingIntent, and the started intents are read in order, so each press needs its own check
 * before the next one.
 */
package com.norsaro.ATracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAppWidgetManager.class)
public class ClickIntentServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Presses a view and runs the service that its PendingIntent starts, as the system does. */
    private void press(View button) {
        button.performClick();
        Intent started = shadowOf(app).getNextStartedService();
        // Resolving against the package manager fails unless the manifest declares a matching
        // service, whereas buildService would create the service class either way.
        assertNotNull(app.getPackageManager().resolveService(started, 0));
        ClickIntentService service =
                Robolectric.buildService(ClickIntentService.class, started).create().startCommand(0, 1).get();
        // The work sits queued on the looper stored in the service's mServiceLooper field; idling
        // that looper runs it, so the stored action and the started activity can be checked
        // straight after.
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
    }

    private void assertAppOpenedWith(String widgetAction) {
        assertEquals(widgetAction, app.getSharedPreferences("NativeStorage", Context.MODE_PRIVATE)
                .getString("widgetAction", null));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("com.norsaro.ATracker.EDITTASKENTRY", opened.getAction());
        // The mask tests only NEW_TASK, which a non-activity context needs in order to start an
        // activity, so other flags the service sets do not fail the test.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void stopAndNoteButtonsReachTheApp() throws Exception {
        Launcher.storeWidgetData(app, MyAppWidgetTest.runningTask(System.currentTimeMillis(), 0));
        View widget = Launcher.view(app, Launcher.placeWidget(app));

        press(widget.findViewById(R.id.ATStopButton));
        // Both buttons start the same EDITTASKENTRY intent, so the app can tell stop from note
        // only by the stored widgetAction.
        assertAppOpenedWith("{\"action\":\"STOPTASKENTRY\"}");

        press(widget.findViewById(R.id.ATNoteButton));
        assertAppOpenedWith("{\"action\":\"EDITTASKENTRY\"}");
    }

    @Test
    public void tapOnTheTaskOpensTheApp() throws Exception {
        Launcher.storeWidgetData(app, MyAppWidgetTest.runningTask(System.currentTimeMillis(), 0));
        View widget = Launcher.view(app, Launcher.placeWidget(app));

        widget.findViewById(R.id.ATopenAppClickArea).performClick();

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertNotNull(app.getPackageManager().resolveActivity(opened, 0));
        // MainActivity is created and run through setup with the intent the widget started, and it
        // must not finish itself straight away.
        assertFalse(Robolectric.buildActivity(MainActivity.class, opened).setup().get().isFinishing());
    }
}
