package mag.com.infotel.trial.rom;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/**
 * Tells which vendor firmware the device runs, from Build.MANUFACTURER and, for Flyme, the
 * Build.DISPLAY string. Frg_permission checks them in this order: first MIUI (Xiaomi), second
 * Flyme (Meizu), third EMUI (Huawei), fourth 360 OS (Qiku / 360), fifth ColorOS (Oppo).
 */
public class RomDetector {

    /**
     * MIUI: the manufacturer is Xiaomi.
     */
    public static boolean isFirstRom() {
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * Flyme: the manufacturer is Meizu, or the firmware display string names Flyme.
     */
    public static boolean isSecondRom() {
        String display = Build.DISPLAY == null ? "" : Build.DISPLAY.toLowerCase();
        return "meizu".equalsIgnoreCase(Build.MANUFACTURER) || display.contains("flyme");
    }

    /**
     * EMUI: the manufacturer is Huawei.
     */
    public static boolean isThirdRom() {
        return "huawei".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * 360 OS: the manufacturer is Qiku or 360.
     */
    public static boolean isFourthRom() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase();
        return manufacturer.contains("qiku") || manufacturer.contains("360");
    }

    /**
     * ColorOS: the manufacturer is Oppo.
     */
    public static boolean isFifthRom() {
        return "oppo".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * Starts the first of the vendor screens that the device has; without any, the app's system
     * details page. NEW_TASK lets a non-activity context start it.
     */
    static void openFirst(Context context, Intent... screens) {
        for (Intent screen : screens) {
            if (context.getPackageManager().resolveActivity(screen, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                context.startActivity(screen);
                return;
            }
        }
        context.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    static Intent screen(String action, String packageName, String className) {
        return new Intent(action).setComponent(new ComponentName(packageName, className))
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
