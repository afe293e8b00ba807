package mag.com.infotel.trial.rom;

import android.os.Build;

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
}
