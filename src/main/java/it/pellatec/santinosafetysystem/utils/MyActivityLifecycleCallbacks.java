/*
 * Detects when the user comes back to MainActivity from outside the app and reports an app-opened
 * event through Analytics. Only onActivityStarted acts on this; the other callbacks just count or
 * log, and the create, destroy and save-state callbacks are empty. The wentToOtherActivities flag
 * is the shared state. Starting any other activity sets it, and the next start of MainActivity
 * clears it without reporting. A start of MainActivity with the flag already clear reports.
 */
package it.pellatec.santinosafetysystem.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import it.pellatec.santinosafetysystem.activity.MainActivity;

import java.util.concurrent.atomic.AtomicInteger;

public class MyActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    private int resumed;
    private int paused;
    private int started;
    private int stopped;
    private AtomicInteger count = new AtomicInteger(0);
    private Context ctx;
    private boolean wentToOtherActivities = false;

    public MyActivityLifecycleCallbacks(Context context){
        this.ctx = context;
    }

    /**
     * Ignore create events.
     */
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    /**
     * Ignore destroy events.
     */
    public void onActivityDestroyed(Activity activity) {
    }

    public void onActivityResumed(Activity activity) {
        ++resumed;

        Log.d("Santino","Status RESUMED :"+activity.getLocalClassName());
    }

    public void onActivityPaused(Activity activity) {
        ++paused;
        Log.d("Santino","Status PAUSED :"+activity.getLocalClassName());
    }

    /**
     * Ignore state events.
     */
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    /**
     * A start of MainActivity that does not follow a visit to another
     * activity is treated as a return from background.
     */
    public void onActivityStarted(Activity activity) {
        ++started;
        Log.d("Santino","Status STARTED : "+activity.getLocalClassName());

        // Example: launching into MainActivity reports; opening another activity sets the flag;
        // going back clears it silently; leaving the app and returning to MainActivity reports
        // again.
        if(!(activity instanceof MainActivity)) {
            wentToOtherActivities = true;
        }
        else if(wentToOtherActivities){
            wentToOtherActivities=false;
        }
        else {
            Log.d("Santino", "Status FROM BACKGROUND");
            //report that the app was opened
            Analytics.getInstance(ctx);
            Analytics.sendAppOpened();
        }
    }

    public void onActivityStopped(Activity activity) {
        ++stopped;
        Log.d("Santino","Status STOPPED :"+activity.getLocalClassName());
    }

}
