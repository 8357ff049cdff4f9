/*
 * Base application that makes each subclass create its database when the process starts, before
 * any activity runs.
 */
package nl.melranex.apps.base.view;

import android.app.Application;

/**
 * App maakt database aan
 */
public abstract class GezondheidsmeterApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        initDatabase();
    }

    protected abstract void initDatabase();
}
