/*
 * Extends Robolectric's AppWidgetManager shadow so tests can place and remove widgets, drain
 * broadcasts and service starts, fire alarms and read a widget's views as text.
 */
package com.brinedor.weather.widget.stubs;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the home screen and the system around the widget: the AppWidgetManager update by
 * ComponentName and the partial update that Robolectric lacks, placing and removing widgets,
 * running the services that the code starts and stops, delivering broadcasts and firing the
 * scheduled alarm. As on a device, the system keeps the last full update with the partial ones
 * merged into it, and reconstructWidgetViewAsIfPhoneWasRotated rebuilds the widget from that.
 */
@Implements(AppWidgetManager.class)
public class HomeScreen extends ShadowAppWidgetManager {

    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    public static HomeScreen get() {
        return (HomeScreen) Shadow.extract(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
    }

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        updateAppWidget(getAppWidgetIds(provider), views);
    }

    @Implementation
    protected void partiallyUpdateAppWidget(int[] appWidgetIds, RemoteViews views) {
        for (int id : appWidgetIds) {
            Object widget = ReflectionHelpers.<Map<Integer, ?>>getField(this, "widgetInfos").get(id);
            RemoteViews kept = ReflectionHelpers.getField(widget, "lastRemoteViews");
            if (kept == null)
                ReflectionHelpers.setField(widget, "lastRemoteViews", new RemoteViews(views));
            else
                kept.mergeRemoteViews(views);
            views.reapply(RuntimeEnvironment.getApplication(), getViewFor(id));
        }
    }

    public int place(Class<? extends AppWidgetProvider> provider, int layout) {
        int id = createWidget(provider, layout);
        runSystem();
        return id;
    }

    /**
     * On a device the system delivers the deleted and disabled events as broadcasts to the
     * provider; here onReceive is called directly, at once, before runSystem.
     */
    public void remove(int id) {
        Application context = RuntimeEnvironment.getApplication();
        AppWidgetProvider provider = getAppWidgetProviderFor(id);
        ReflectionHelpers.<Map<Integer, ?>>getField(this, "widgetInfos").remove(id);
        provider.onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        if (getAppWidgetIds(new ComponentName(context, provider.getClass())).length == 0) {
            provider.onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
            ReflectionHelpers.setStaticField(ShadowAppWidgetManager.class, "isWidgetsEnabled", false);
        }
        runSystem();
    }

    /** Fires the next scheduled alarm; false when there is none. */
    public boolean fireAlarm() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        if (alarm == null)
            return false;
        alarms.fireAlarm(alarm);
        runSystem();
        return true;
    }

    /** Delivers pending broadcasts and runs the started and stopped services until all is quiet. */
    @SuppressWarnings("unchecked")
    public void runSystem() {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = application.getNextStartedService();
            Intent stopped = started == null ? application.getNextStoppedService() : null;
            if (started != null) {
                services.computeIfAbsent(started.getComponent().getClassName(), name -> {
                    try {
                        return Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create();
                    } catch (ClassNotFoundException e) {
                        throw new IllegalStateException(e);
                    }
                }).withIntent(started).startCommand(0, 0);
            } else if (stopped != null) {
                ServiceController<? extends Service> service = services.remove(stopped.getComponent().getClassName());
                if (service != null)
                    service.destroy();
            } else {
                return;
            }
        }
    }

    public boolean isRunning(Class<? extends Service> service) {
        return services.containsKey(service.getName());
    }

    /** What the widget shows, a line each: its texts and images by view id, and the forecast rows. */
    public static String describe(View view) {
        StringBuilder text = new StringBuilder();
        describe(view, text);
        return text.toString();
    }

    private static void describe(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        String name = view.getId() == View.NO_ID ? null : view.getResources().getResourceEntryName(view.getId());
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            text.append(name).append(": ").append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            int resource = ReflectionHelpers.getField(view, "mResource");
            text.append(name).append(": ").append(resource == 0 ? "bitmap" : view.getResources().getResourceEntryName(resource)).append('\n');
        } else if (view instanceof ProgressBar) {
            text.append(name).append(": spinning\n");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                describe(((ViewGroup) view).getChildAt(i), text);
        }
    }
}
