package com.norsaro.ATracker;

import android.app.Activity;

/**
 * Stand-in for the app's own screen, which is not part of this source: the time-tracking UI that
 * writes "widgetData" and reads "widgetAction" in NativeStorage. It only gives the widget's
 * intents an activity to open.
 */
public class MainActivity extends Activity {
}
