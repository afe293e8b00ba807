package mag.com.infotel.trial;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

import mag.com.infotel.trial.database.DatabaseHelper;
import mag.com.infotel.trial.database.DatabaseInitializer;

/**
 * Runs the call jobs as the phone would: the reference data, the PHONE_STATE broadcasts, the
 * started ServiceWindow, the overlays, and the exit timers and window monitors of the app, which
 * are let run out after each test (their exits are refused by NoExit and counted here).
 */
public class CallRig extends ExternalResource {

    public Application app;

    @Override
    protected void before() {
        app = start();
    }

    @Override
    protected void after() {
        try {
            settle();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /** Exit attempts of the app's threads since start(). */
    public static final List<String> exits = new ArrayList<>();

    private static Application start() {
        NoExit.install();
        exits.clear();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> exits.add(e.getMessage()));
        Application app = RuntimeEnvironment.getApplication();
        DatabaseInitializer.prepareDatabase(app, DatabaseHelper.DATABASE_NAME);
        // The app's statics outlive a test in the shared sandbox; a new process starts with these.
        TrialTimer.canStart = true;
        ServiceWindow.windowView = null;
        ServiceWindow.windowManager = null;
        ServiceWindow.lifecycleState = 0;
        ServiceWindow.useDbSettings = false;
        PhoneStateBroadcastReceiver.offhookShown = false;
        PhoneStateBroadcastReceiver.ringtoneOn = true;
        WinOutcallActivity.activityVisible = true;
        WinOutcallActivity.redirectFlag = 0;
        return app;
    }

    public static void phone(String state, String number) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the ServiceWindow start the app asked for last, as the system would. */
    public static ServiceWindow runService() {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return Robolectric.buildService(ServiceWindow.class, started).create().startCommand(0, 1).get();
    }

    /** The overlay windows on screen. */
    public static List<View> overlays() {
        Object wm = RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    /** The overlays holding a view with this id. */
    public static int overlaysWith(int id) {
        int n = 0;
        for (View view : overlays()) {
            if (view.findViewById(id) != null) n++;
        }
        return n;
    }

    /** The view with this id in the overlays, or null. */
    public static View inOverlays(int id) {
        for (View view : overlays()) {
            if (view.findViewById(id) != null) return view.findViewById(id);
        }
        return null;
    }

    /** Ends a call still being watched and waits for the app's monitor and exit threads. */
    public static void settle() throws InterruptedException {
        ServiceWindow.callState = 0;
        ServiceWindow.callMode = 0;
        for (int round = 0; round < 3; round++) {
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                for (StackTraceElement frame : thread.getStackTrace()) {
                    if (frame.getClassName().equals(TrialTimer.ExitTimer.class.getName())
                            || frame.getClassName().equals(ServiceWindow.MonitorTask.class.getName())) {
                        thread.join(10000);
                        break;
                    }
                }
            }
        }
    }
}
