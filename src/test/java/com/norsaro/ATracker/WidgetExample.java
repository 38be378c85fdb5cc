/*
 * Runs as a test but only prints. It stores widgetData, places the widget through Launcher and,
 * for each listed view, writes its resource name and what it shows: "hidden", its text in quotes,
 * or for an image the task icon's size and its first fully opaque colour. This makes the rendered
 * widget visible from the command line without a device.
 */
package com.norsaro.ATracker;

import android.app.Application;
import android.graphics.Bitmap;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The README's start: stores widgetData (the system property, else a task that began 65 minutes
 * ago with 60 minutes logged today), places the widget as a launcher does and prints its views.
 * Run with mvn -B -q test -Dtest=WidgetExample [-DwidgetData='{...}'].
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAppWidgetManager.class)
public class WidgetExample {
    @Test
    public void show() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the device's clock setting
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
        // The widgetData system property, when set, is stored as given; otherwise the runningTask
        // default is used.
        Launcher.storeWidgetData(app, System.getProperty("widgetData",
                MyAppWidgetTest.runningTask(System.currentTimeMillis() - 65 * 60000, 60 * 60000)));

        View widget = Launcher.view(app, Launcher.placeWidget(app));

        int[] ids = {R.id.ATTaskIcon, R.id.ATTaskName, R.id.ATDatetimes, R.id.ATSessionDuration,
                R.id.ATTotalDuration, R.id.NOTaskRunningText, R.id.ATNoteButton, R.id.ATStopButton,
                R.id.ATopenAppClickArea};
        for (int id : ids) {
            View view = widget.findViewById(id);
            String shows = "visible";
            // Visibility is tested first, so a hidden view prints "hidden" whatever its type;
            // ImageView comes before TextView.
            if (view.getVisibility() != View.VISIBLE) {
                shows = "hidden";
            } else if (view instanceof ImageView) {
                Bitmap icon = Launcher.icon(widget);
                // The unsigned shift keeps the alpha byte from sign-extending, so only fully
                // opaque pixels match; 0 is printed when none is opaque.
                shows = icon.getWidth() + "x" + icon.getHeight() + " icon drawn in #" + Integer.toHexString(Arrays
                        .stream(Launcher.pixels(icon)).filter(pixel -> pixel >>> 24 == 0xFF).findFirst().orElse(0));
            } else if (view instanceof TextView) {
                shows = "\"" + ((TextView) view).getText() + "\"";
            }
            // The entry name is the id as written in the layout, for example ATTaskName.
            System.out.println(app.getResources().getResourceEntryName(id) + ": " + shows);
        }
    }
}
