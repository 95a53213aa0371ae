/*
 * Tracks screens weakly in a static list, with one entry per helper built, so an entry never keeps
 * a closed screen alive. onActivityFinished walks the list from the newest entry, drops screens
 * that were collected or destroyed, and gives the first finishing one a fade before removing it.
 */
package com.dev.apkshare;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the screen each helper was made for, and gives the screen that is finishing the
 * platform's fade as its closing transition.
 */
public class ActivityHelper {

    private static final List<WeakReference<Activity>> screens = new ArrayList<>();

    public ActivityHelper(Activity activity) {
        screens.add(new WeakReference<>(activity));
    }

    /**
     * Called right after a screen finishes on its back path.
     */
    public static void onActivityFinished() {
        // Counting down keeps the lower indices valid while entries are removed.
        for (int i = screens.size() - 1; i >= 0; i--) {
            Activity activity = screens.get(i).get();
            if (activity == null || activity.isDestroyed()) {
                screens.remove(i);
            }
            else if (activity.isFinishing()) {
                activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                screens.remove(i);
                return;
            }
        }
    }
}
