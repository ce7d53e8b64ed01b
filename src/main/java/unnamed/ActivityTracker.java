/*
 * Counts activity lifecycle callbacks in static counters once an instance is registered with the
 * Application, and reports the app as in the foreground while more resumes than pauses have been
 * seen. The created, save-state and destroyed callbacks are ignored.
 */
package unnamed;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * This class is used to count the activity lifecycle events onStarted, onResumed, onPaused
 * and onStopped
 *
 * @see {@link Application.ActivityLifecycleCallbacks}
 */
public class ActivityTracker implements Application.ActivityLifecycleCallbacks {

    /**
     * These are static, so every registered instance adds to the same totals, and the counters
     * only ever grow.
     */
    private static int resumedCount;
    private static int pausedCount;
    private static int startedCount;
    private static int stoppedCount;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumedCount++;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        pausedCount++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        stoppedCount++;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    public static boolean isInForeground() {
        // Example: after 3 resumes and 2 pauses this returns true. After 3 and 3 it returns false,
        // as when the last visible activity has paused.
        return resumedCount > pausedCount;
    }
}
