package mag.com.infotel.trial.rom;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

/**
 * MIUI (Xiaomi): the security center's permission editor for this package, where the pop-up
 * window permission is switched on.
 */
public class FirstRomPermission {

    /**
     * Tries the editor of MIUI 8 and later, then the one of MIUI 6 and 7. When neither resolves,
     * the app's system details page is opened instead. NEW_TASK lets a non-activity context start
     * it.
     */
    public static void openSettings(Context context) {
        String[] editors = {
                "com.miui.permcenter.permissions.PermissionsEditorActivity",
                "com.miui.permcenter.permissions.AppPermissionsEditorActivity"};
        for (String editor : editors) {
            Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
            intent.setComponent(new ComponentName("com.miui.securitycenter", editor));
            intent.putExtra("extra_pkgname", context.getPackageName());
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
