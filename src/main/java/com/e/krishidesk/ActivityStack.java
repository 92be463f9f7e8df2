package com.e.krishidesk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * The screens the app has open, in the order they opened; each leaves the stack as it closes.
 * base.BaseActivity starts the tracking, which then follows every screen of the application.
 */
public final class ActivityStack implements Application.ActivityLifecycleCallbacks {
    /**
     * Shared by every instance; only the one callback registered in track adds or removes screens.
     */
    private static final ArrayList<Activity> screens = new ArrayList<>();
    private static Application tracked;

    /** Tracks the application's screens from here on; called before a screen's onCreate. */
    public static void track(Application application) {
        // Registers once per application; a second registration would add every screen twice.
        if (tracked != application) {
            tracked = application;
            screens.clear();
            application.registerActivityLifecycleCallbacks(new ActivityStack());
        }
    }

    /** Finishes every tracked screen. */
    public static void clear() {
        // Iterates a copy, so removals by onActivityDestroyed cannot disturb the loop.
        for (Activity screen : new ArrayList<>(screens)) {
            screen.finish();
        }
        screens.clear();
    }

    /** Finishes the most recently opened tracked screen. */
    public static void pop() {
        if (!screens.isEmpty()) {
            // Removed before finishing, so a second pop before the destroy callback reaches the
            // next screen down.
            screens.remove(screens.size() - 1).finish();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        screens.add(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        screens.remove(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
