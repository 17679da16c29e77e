/*
 * Registers the activity lifecycle callbacks, with this application as their context, when the
 * application is created.
 */
package it.pellatec.santinosafetysystem.utils;

import android.app.Application;

public class SantinoApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        MyActivityLifecycleCallbacks callbacks = new MyActivityLifecycleCallbacks(this);
        registerActivityLifecycleCallbacks(callbacks);
    }

}
