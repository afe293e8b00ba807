package mag.com.infotel.trial.rom;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

/**
 * ColorOS (Oppo): the security center's floating window list.
 */
public class FifthRomPermission {

    /**
     * Tries the security center of ColorOS 3 and later, then the one of ColorOS 2. When neither
     * resolves, the app's system details page is opened instead. NEW_TASK lets a non-activity
     * context start it.
     */
    public static void openSettings(Context context) {
        String[][] screens = {
                {"com.coloros.safecenter", "com.coloros.safecenter.sysfloatwindow.FloatWindowListActivity"},
                {"com.color.safecenter", "com.color.safecenter.permission.floatwindow.FloatWindowListActivity"}};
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
