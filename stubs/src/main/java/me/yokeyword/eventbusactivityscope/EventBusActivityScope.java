/*
 * Stand-in for Fragmentation's EventBusActivityScope (me.yokeyword.eventbusactivityscope) written for
 * this project: one EventBus per Activity, dropped when that Activity is destroyed.
 */
package me.yokeyword.eventbusactivityscope;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import org.greenrobot.eventbus.EventBus;

import java.util.Map;
import java.util.WeakHashMap;

public final class EventBusActivityScope {
    private static final Map<Activity, EventBus> BUSES = new WeakHashMap<>();
    private static final Map<Application, Boolean> WATCHED = new WeakHashMap<>();

    private EventBusActivityScope() {
    }

    public static synchronized EventBus getDefault(Activity activity) {
        if (activity == null) return EventBus.getDefault();
        watch(activity.getApplication());
        EventBus bus = BUSES.get(activity);
        if (bus == null) {
            bus = EventBus.builder().build();
            BUSES.put(activity, bus);
        }
        return bus;
    }

    private static void watch(Application app) {
        if (app == null || WATCHED.containsKey(app)) return;
        WATCHED.put(app, Boolean.TRUE);
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityDestroyed(Activity a) {
                synchronized (EventBusActivityScope.class) {
                    BUSES.remove(a);
                }
            }

            @Override public void onActivityCreated(Activity a, Bundle b) { }
            @Override public void onActivityStarted(Activity a) { }
            @Override public void onActivityResumed(Activity a) { }
            @Override public void onActivityPaused(Activity a) { }
            @Override public void onActivityStopped(Activity a) { }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
        });
    }
}
