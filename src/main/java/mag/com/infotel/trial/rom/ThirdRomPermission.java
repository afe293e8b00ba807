package mag.com.infotel.trial.rom;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

/**
 * EMUI (Huawei): the phone manager's floating window list.
 */
public class ThirdRomPermission {

    /**
     * Tries the floating window manager of EMUI 3.1 and later, then the notification manager of
     * EMUI 3.0, which holds the same switch. When neither resolves, the app's system details page
     * is opened instead. NEW_TASK lets a non-activity context start it.
     */
    public static void openSettings(Context context) {
        String[] screens = {
                "com.huawei.systemmanager.addviewmonitor.AddViewMonitorActivity",
                "com.huawei.systemmanager.notificationmanager.ui.NotificationManagmentActivity"};
        for (String screen : screens) {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.huawei.systemmanager", screen));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                context.startActivity(intent);
                return;
            }
        }
        Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        details.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(details);
    }
}
