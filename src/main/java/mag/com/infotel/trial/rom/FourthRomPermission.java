package mag.com.infotel.trial.rom;

import android.content.Context;

/**
 * 360 OS (Qiku / 360): the overlay list in the firmware's settings, or the 360 security app.
 */
public class FourthRomPermission {

    public static void openSettings(Context context) {
        RomDetector.openFirst(context,
                RomDetector.screen(null, "com.android.settings",
                        "com.android.settings.Settings$OverlaySettingsActivity"),
                RomDetector.screen(null, "com.qihoo360.mobilesafe",
                        "com.qihoo360.mobilesafe.ui.index.AppEnterActivity"));
    }
}
