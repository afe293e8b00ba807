/*
 * Marks the app as started and publishes itself in instance, which the phone-state receiver uses
 * to start its service on Android O and later.
 */
package mag.com.infotel.trial;

import android.app.Application;

import mag.com.infotel.trial.ui.MainActivity;

public class App
        extends Application {
    public static boolean enabled = true;
    public static Application instance;

    @Override
    public void onCreate() {
        MainActivity.appStarted = true;
        instance = this;
        super.onCreate();
    }
}
