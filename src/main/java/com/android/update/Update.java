package com.android.update;

import android.app.Application;

/**
 * The application. Code without a context of its own (Utils, the workers, the dialogs) reaches
 * it through getInstance(), which is set once the application is created.
 */
public class Update extends Application {
    private static Update instance;

    public static Update getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
