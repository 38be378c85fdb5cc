/*
 * Handles widget click intents on IntentService's worker thread by recording which action was
 * clicked as JSON in the "NativeStorage" preferences, then starting MainActivity. Null intents and
 * unrecognized actions do nothing.
 */
package com.norsaro.ATracker;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class ClickIntentService extends IntentService {
    public static final String PREFS_NAME = "NativeStorage";
    public static final String ACTION_OPENAPP = "com.norsaro.ATracker.OPENAPP";
    public static final String ACTION_EDITTASKENTRY = "com.norsaro.ATracker.EDITTASKENTRY";
    public static final String ACTION_STOPTASKENTRY = "com.norsaro.ATracker.STOPTASKENTRY";

    public ClickIntentService() {
        super("ClickIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            final String action = intent.getAction();

            // The three checks are independent, but the action constants differ, so at most one
            // matches.
            if (ACTION_OPENAPP.equals(action)) {
                handleClick("OPENAPP");
            }
            if (ACTION_EDITTASKENTRY.equals(action)) {
                handleClick("EDITTASKENTRY");
            }
            if (ACTION_STOPTASKENTRY.equals(action)) {
                handleClick("STOPTASKENTRY");
            }
        }
    }

    private void handleClick(String action) {
        // Store the widget action as json for the app to pick up
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // commit() writes synchronously, so the value is stored before the activity launch below.
        // For example, an OPENAPP click stores {"action":"OPENAPP"}.
        prefs.edit().putString("widgetAction",
            "{\"action\":\"" + action + "\"}").commit();

        Context context = getApplicationContext();

        // Launch the app
        Intent i = new Intent(context, MainActivity.class);
        // A service has no task of its own, so the launch needs NEW_TASK.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Every click launches with this same action, so the activity must read the stored JSON to
        // tell which button was pressed.
        i.setAction("com.norsaro.ATracker.EDITTASKENTRY");
        context.startActivity(i);
    }
}
