package mag.com.infotel.trial.rom;

import android.content.Context;

/**
 * ColorOS (Oppo): the security center's floating window list.
 */
public class FifthRomPermission {

    /**
     * The security center of ColorOS 3 and later, else the one of ColorOS 2.
     */
    public static void openSettings(Context context) {
        RomDetector.openFirst(context,
                RomDetector.screen(null, "com.coloros.safecenter",
                        "com.coloros.safecenter.sysfloatwindow.FloatWindowListActivity"),
                RomDetector.screen(null, "com.color.safecenter",
                        "com.color.safecenter.permission.floatwindow.FloatWindowListActivity"));
    }
}
