/*
 * Keeps a static reference to the running Application, set in onCreate, so code without a Context
 * can reach the application context.
 */
package com.nortetra.toneit;

import android.app.Application;
import android.content.Context;

public class ToneItApplication extends Application {

    private static ToneItApplication instance;

    public static ToneItApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return getInstance().getApplicationContext();
    }

    @Override
    public void onCreate() {
        instance = this;
        super.onCreate();
    }
}
