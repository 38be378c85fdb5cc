/*
 * Does in tests what a launcher and the system do when a widget is placed. widgetData goes into
 * the NativeStorage preferences. The provider is the first receiver that the manifest registers
 * for APPWIDGET_UPDATE. placeWidget installs that provider's info, binds a new id, sends ENABLED
 * for the first widget only, and then sends UPDATE. Every broadcast goes through send, which
 * targets the provider and idles the main looper so its work is done before returning. view, icon
 * and pixels read back what the HostAppWidgetManager shadow holds for an id, so tests must declare
 * that shadow in @Config.
 */
package com.norsaro.ATracker;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import org.robolectric.shadow.api.Shadow;

/**
 * Test-side host part: does what a launcher and the system do when a widget is placed, with the
 * provider found through the manifest.
 */
final class Launcher {
    /**
     * XML namespace for reading android: attributes from the provider's appwidget XML.
     */
    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private Launcher() {}

    /** Stores widgetData as the app does. */
    static void storeWidgetData(Context context, String widgetData) {
        // commit writes synchronously, so the provider sees the new value on the very next
        // broadcast.
        context.getSharedPreferences("NativeStorage", Context.MODE_PRIVATE)
                .edit().putString("widgetData", widgetData).commit();
    }

    /** The receiver that the manifest registers for widget updates. */
    static ActivityInfo providerReceiver(Context context) {
        // Takes the first match and throws if none is registered; GET_META_DATA is needed so that
        // metaData holds the provider XML's resource id.
        return context.getPackageManager().queryBroadcastReceivers(
                new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE), PackageManager.GET_META_DATA)
                .get(0).activityInfo;
    }

    static ComponentName provider(Context context) {
        return providerReceiver(context).getComponentName();
    }

    /** Places one widget of the manifest's provider and returns its id. */
    static int placeWidget(Context context) throws Exception {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        HostAppWidgetManager host = Shadow.extract(manager);
        ActivityInfo receiver = providerReceiver(context);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = receiver.getComponentName();
        try (XmlResourceParser parser = context.getResources()
                .getXml(receiver.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER))) {
            // Advances past the document start to the root element, whose initialLayout is read,
            // or 0 when that attribute is absent.
            while (parser.next() != XmlResourceParser.START_TAG) {}
            info.initialLayout = parser.getAttributeResourceValue(ANDROID_NS, "initialLayout", 0);
        }
        // The provider must be installed in the shadow before an id can be bound to it.
        host.addInstalledProvider(info);
        // Read before binding, because afterwards the new widget would count itself and ENABLED
        // would never be sent.
        boolean first = manager.getAppWidgetIds(info.provider).length == 0;
        int id = new AppWidgetHost(context, 1).allocateAppWidgetId();
        host.bindAppWidgetId(id, info.provider);
        if (first) {
            send(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED), info.provider);
        }
        // UPDATE names only the new id, as the system does for a single placement.
        send(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}), info.provider);
        return id;
    }

    /** Delivers a broadcast to the provider as the system does. */
    static void send(Context context, Intent intent, ComponentName provider) {
        // setComponent makes the broadcast explicit, so it reaches the provider whatever its
        // intent filter; it also changes the caller's intent.
        context.sendBroadcast(intent.setComponent(provider));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The task icon that the widget shows, and its pixels. */
    static Bitmap icon(View widget) {
        // Throws ClassCastException if the task icon's drawable is not a BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) widget.findViewById(R.id.ATTaskIcon)).getDrawable()).getBitmap();
    }

    static int[] pixels(Bitmap bitmap) {
        // One ARGB int per pixel in row order with stride equal to the width, so a 48x48 icon
        // gives 2304 entries.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    static View view(Context context, int widgetId) {
        HostAppWidgetManager host = Shadow.extract(AppWidgetManager.getInstance(context));
        return host.getViewFor(widgetId);
    }
}
