package com.velbetor.app;

import android.app.Application;
import android.content.Context;

/**
 * The app's process-wide context, for the helpers that are called without one.
 */
public class VelbetorApplication extends Application {

    static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }
}
