package mag.com.infotel.trial.rom;

import android.content.Context;

/**
 * EMUI (Huawei): the phone manager's floating window list.
 */
public class ThirdRomPermission {

    /**
     * The floating window manager of EMUI 3.1 and later, else the notification manager of EMUI
     * 3.0, which holds the same switch.
     */
    public static void openSettings(Context context) {
        RomDetector.openFirst(context,
                RomDetector.screen(null, "com.huawei.systemmanager",
                        "com.huawei.systemmanager.addviewmonitor.AddViewMonitorActivity"),
                RomDetector.screen(null, "com.huawei.systemmanager",
                        "com.huawei.systemmanager.notificationmanager.ui.NotificationManagmentActivity"));
    }
}
