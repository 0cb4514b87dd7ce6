/*
 * Stand-in for Android's home screen (a host program, not the app's own code): it places widgets as a
 * launcher does (allocates the id, binds the provider, starts its configuration screen), shows what the
 * widgets show and delivers taps, all under Robolectric.
 */
package standin.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public final class Host {
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    private static ActivityController<? extends Activity> lastConfiguration;

    private Host() {
    }

    /** Runs what other threads posted to the main thread until cond holds; false on timeout. */
    public static boolean idleUntil(BooleanSupplier cond, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Runs what is queued on the main thread now. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Places a widget of the provider as a launcher does: a new id bound to the provider with the
     * initial layout of its appwidget-provider xml, then its configuration screen started with
     * EXTRA_APPWIDGET_ID. Returns the widget id.
     */
    public static int placeWidget(Class<? extends AppWidgetProvider> provider,
            Class<? extends Activity> configActivity) {
        AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        int id = shadowOf(manager).createWidget(provider, initialLayout(provider));
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // A launcher deletes the widget when its configuration screen ends without RESULT_OK; here
        // the widget stays whatever the screen returns.
        lastConfiguration = Robolectric.buildActivity(configActivity, intent).setup();
        idle();
        return id;
    }

    /** The configuration screen that the last placeWidget started. */
    public static ActivityController<? extends Activity> lastConfiguration() {
        return lastConfiguration;
    }

    /** What the home screen shows for the widget. */
    public static View widgetView(int widgetId) {
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(widgetId);
    }

    /** The texts of every shown TextView under the view, in layout order, joined by " | ". */
    public static String texts(View view) {
        StringBuilder builder = new StringBuilder();
        collectTexts(view, builder);
        return builder.toString();
    }

    /** A tap on the view; the broadcasts and intents it sends are run before this returns. */
    public static void click(View view) {
        view.performClick();
        idle();
    }

    /**
     * The rows of a widget's collection view, as the home screen gets them from the app's
     * RemoteViewsService for the widget's adapter intent.
     */
    public static java.util.List<android.widget.RemoteViews> listRows(int widgetId,
            Class<? extends android.widget.RemoteViewsService> service) {
        android.content.Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, service);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // A home screen keeps the factory while the list is shown and reads rows on demand; here
        // every call creates it, reads all rows and destroys it.
        android.widget.RemoteViewsService.RemoteViewsFactory factory =
                Robolectric.buildService(service).create().get().onGetViewFactory(intent);
        factory.onCreate();
        factory.onDataSetChanged();
        java.util.List<android.widget.RemoteViews> rows = new java.util.ArrayList<android.widget.RemoteViews>();
        for (int i = 0; i < factory.getCount(); i++) {
            rows.add(factory.getViewAt(i));
        }
        factory.onDestroy();
        return rows;
    }

    private static void collectTexts(View view, StringBuilder builder) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                builder.append(builder.length() > 0 ? " | " : "").append(text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), builder);
            }
        }
    }

    /** The initialLayout of the provider's appwidget-provider meta-data, as a launcher reads it. */
    private static int initialLayout(Class<? extends AppWidgetProvider> provider) {
        try {
            android.content.Context app = RuntimeEnvironment.getApplication();
            ActivityInfo info = app.getPackageManager().getReceiverInfo(
                    new android.content.ComponentName(app, provider), PackageManager.GET_META_DATA);
            XmlResourceParser parser = app.getResources().getXml(
                    info.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
            while (parser.next() != XmlResourceParser.START_TAG) {
                // skip to the appwidget-provider element
            }
            return parser.getAttributeResourceValue(ANDROID_NS, "initialLayout", 0);
        } catch (Exception e) {
            throw new IllegalStateException("No appwidget-provider for " + provider, e);
        }
    }
}
