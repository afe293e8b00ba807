/*
 * Robolectric tests for the permissions screen that MainActivity shows for screen extra 9. Each
 * button either starts a permission request, read back from the request intent's
 * EXTRA_REQUEST_PERMISSIONS_NAMES, or opens a settings or vendor screen, read back as the next
 * started activity. The vendor test rewrites Build.MANUFACTURER and Build.VERSION.SDK_INT, so the
 * values captured when the test instance is made are put back after every test.
 */
package mag.com.infotel.trial.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import mag.com.infotel.trial.R;

@RunWith(RobolectricTestRunner.class)
public class Frg_permissionTest {

    /**
     * Captured when the test instance is created, before any test changes them.
     */
    private final String manufacturer = Build.MANUFACTURER;
    private final int sdk = Build.VERSION.SDK_INT;

    @After
    public void restoreDevice() {
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", manufacturer);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    private static ActivityController<MainActivity> openTab() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("screen", 9);
        // setup runs create, start and resume; the controller is returned so a test can pause and
        // resume the same activity.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static String[] requested(MainActivity activity) {
        // A permission request shows up as an activity started for result, whose extra lists the
        // permission names asked for.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        return request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
    }

    private static Intent click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null if the click started nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void buttonsRequestGrantsAndShowTheirState() {
        // Only READ_CONTACTS is granted, so button90 reads as granted and button91 as missing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        ActivityController<MainActivity> controller = openTab();
        MainActivity activity = controller.get();
        String granted = activity.getString(R.string.Frg_permission1);
        String missing = activity.getString(R.string.Frg_permission2);
        assertEquals(granted, ((Button) activity.findViewById(R.id.button90)).getText().toString());
        assertEquals(missing, ((Button) activity.findViewById(R.id.button91)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.drawer).getVisibility());

        activity.findViewById(R.id.button91).performClick();
        // button91 asks for phone state, calls and the call log, in this order.
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE, Manifest.permission.READ_CALL_LOG},
                requested(activity));
        // the permission dialog grants it and the screen comes back
        controller.pause();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // After the resume, button91 is expected to show the new grant.
        controller.resume();
        assertEquals(granted, ((Button) activity.findViewById(R.id.button91)).getText().toString());
        activity.findViewById(R.id.button90).performClick();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS},
                requested(activity));
        activity.findViewById(R.id.button95).performClick();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requested(activity));

        // These three buttons open system settings screens, each checked by its intent action.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, click(activity, R.id.button92).getAction());
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, click(activity, R.id.button93).getAction());
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, click(activity, R.id.button97).getAction());
    }

    @Test
    public void vendorScreensOpenOnTheirFirmware() {
        ComponentName miui = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
        ComponentName emui = new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.addviewmonitor.AddViewMonitorActivity");
        ComponentName meizu = new ComponentName("com.meizu.safe", "com.meizu.safe.security.AppSecActivity");
        for (ComponentName c : new ComponentName[]{miui, emui, meizu}) {
            // The three vendor activities are registered so that their intents resolve.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(c);
        }
        IntentFilter meizuFilter = new IntentFilter("com.meizu.safe.security.SHOW_APPSEC");
        meizuFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // The Meizu screen is reached through the SHOW_APPSEC action in the default category, so
        // it needs a matching intent filter.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(meizu, meizuFilter);
        // Set before the tab opens, so the Xiaomi row laylinxiaomi is shown.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Xiaomi");
        MainActivity activity = openTab().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.laylinxiaomi).getVisibility());
        assertEquals(miui, click(activity, R.id.button94).getComponent());

        // Flyme keeps its own screen on every version
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Meizu");
        // The manufacturer is changed on the already open activity, so each click reads it anew.
        assertEquals(meizu, click(activity, R.id.button92).getComponent());

        // before Android 6 each firmware has its own overlay screen, else the app details
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Huawei");
        assertEquals(emui, click(activity, R.id.button92).getComponent());
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "OPPO");
        // An unlisted manufacturer on SDK 22 gets the app details screen.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, click(activity, R.id.button92).getAction());
    }
}
