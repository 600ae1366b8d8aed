/*
 * Keeps the running Application in a static field and builds one PrefManager over it in onCreate.
 * getInstance returns null until onCreate has run, and each newly created Application replaces the
 * reference.
 */
package com.org.dmod.common;

import android.app.Application;

/**
 * The app's Application, reachable from anywhere through getInstance().
 */
public class DmodApplication extends Application {
    private static DmodApplication instance;
    private PrefManager prefManager;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        prefManager = new PrefManager(this);
    }

    public static DmodApplication getInstance() {
        return instance;
    }

    public PrefManager getPrefManager() {
        return prefManager;
    }
}
