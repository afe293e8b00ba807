package mag.com.infotel.trial.rom;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/**
 * Flyme (Meizu): the security app's page for this package, which holds the floating window
 * permission. Frg_permission opens it on every API level, so on API 23+ the fallback is the
 * standard overlay screen.
 */
public class SecondRomPermission {

    /**
     * When the Meizu page does not resolve, API 23+ gets the system overlay screen for this
     * package and older versions the app's details page.
     */
    public static void openSettings(Context context) {
        Intent page = RomDetector.screen("com.meizu.safe.security.SHOW_APPSEC", "com.meizu.safe",
                "com.meizu.safe.security.AppSecActivity").putExtra("packageName", context.getPackageName());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && context.getPackageManager().resolveActivity(page, PackageManager.MATCH_DEFAULT_ONLY) == null) {
            context.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + context.getPackageName())).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else {
            RomDetector.openFirst(context, page);
        }
    }
}
