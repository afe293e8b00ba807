/*
 * Keeps the "headset_status" preference in step with Bluetooth ACL connect and disconnect
 * broadcasts; PhoneStateBroadcastReceiver reads the same key. Each event reloads the settings,
 * overwrites the flag, commits it, and may then show a toast.
 */
package mag.com.infotel.trial;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

public class BluetoothReceiver
        extends BroadcastReceiver {
    boolean bluetoothEnabled;
    Context context;
    boolean headsetConnected = true;
    boolean outYesCall;
    
    private void loadSettings() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        this.outYesCall = preferences.getBoolean("outYesCall", false);
        this.headsetConnected = preferences.getBoolean("headset_status", true);
        this.bluetoothEnabled = preferences.getBoolean("bluetooth", true);
    }
    
    protected void saveHeadsetStatus() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.context).edit();
        editor.putBoolean("headset_status", this.headsetConnected);
        // commit() writes synchronously, so the new flag is stored before onReceive returns.
        editor.commit();
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        // Kept per broadcast because loadSettings and saveHeadsetStatus read the context from this
        // field.
        this.context = context;
        String action = intent.getAction();
        if (action.equals("android.bluetooth.device.action.ACL_CONNECTED")) {
            loadSettings();
            // A connection stores false and a disconnection stores true, overwriting the value
            // just loaded.
            this.headsetConnected = false;
            saveHeadsetStatus();
            // The toast shows only when both outYesCall and bluetooth are true.
            if ((this.outYesCall & this.bluetoothEnabled)) {
                Toast.makeText(this.context, R.string.BluetoothReceiver1, Toast.LENGTH_LONG).show();
            }
        }
        if (action.equals("android.bluetooth.device.action.ACL_DISCONNECTED")) {
            loadSettings();
            this.headsetConnected = true;
            saveHeadsetStatus();
            if ((this.outYesCall & this.bluetoothEnabled)) {
                Toast.makeText(this.context, R.string.BluetoothReceiver2, Toast.LENGTH_LONG).show();
            }
        }
    }
}
