package tw.garrivan.fdwari;

import android.app.Application;
import android.content.Context;

/**
 * The application; services and callbacks without an activity at hand reach the app's context
 * through getAppContext().
 */
public class MyApplication extends Application {
    /**
     * Null until onCreate runs. It holds the application context, not an activity's.
     */
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    /**
     * Returns null if called before MyApplication.onCreate.
     */
    public static Context getAppContext() {
        return context;
    }
}
