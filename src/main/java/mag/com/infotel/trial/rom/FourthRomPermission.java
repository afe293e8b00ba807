package mag.com.infotel.trial.rom;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

/**
 * 360 OS (Qiku / 360): the overlay list in the firmware's settings, or the 360 security app.
 */
public class FourthRomPermission {

    /**
     * Tries the settings overlay list, then the 360 security app. When neither resolves, the
     * app's system details page is opened instead. NEW_TASK lets a non-activity context start it.
     */
    public static void openSettings(Context context) {
        String[][] screens = {
                {"com.android.settings", "com.android.settings.Settings$OverlaySettingsActivity"},
                {"com.qihoo360.mobilesafe", "com.qihoo360.mobilesafe.ui.index.AppEnterActivity"}};
        for (String[] screen : screens) {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(screen[0], screen[1]));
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
