package mag.com.infotel.trial.rom;

import android.content.Context;

/**
 * MIUI (Xiaomi): the security center's permission editor for this package, where the pop-up
 * window permission is switched on.
 */
public class FirstRomPermission {

    /**
     * The editor of MIUI 8 and later, else the one of MIUI 6 and 7.
     */
    public static void openSettings(Context context) {
        RomDetector.openFirst(context,
                RomDetector.screen("miui.intent.action.APP_PERM_EDITOR", "com.miui.securitycenter",
                        "com.miui.permcenter.permissions.PermissionsEditorActivity")
                        .putExtra("extra_pkgname", context.getPackageName()),
                RomDetector.screen("miui.intent.action.APP_PERM_EDITOR", "com.miui.securitycenter",
                        "com.miui.permcenter.permissions.AppPermissionsEditorActivity")
                        .putExtra("extra_pkgname", context.getPackageName()));
    }
}
