/*
 * Shows a screen of buttons that either request runtime permissions or open a system or vendor
 * settings page, and tints each tracked button to show whether its permission is held.
 * onCreateView inflates the layout, keeps the buttons and sends all their clicks to onClick, which
 * picks an action by view id. The runtime requests share one request code, and their result leads
 * back to onResume, which sets up the action bar and title and then calls refreshPermissionStatus
 * to recolor and relabel the buttons. On older API levels the vendor screen is chosen from
 * RomDetector checks; the autostart screen is chosen from the device manufacturer string.
 */
package mag.com.infotel.trial.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import mag.com.infotel.trial.R;
import mag.com.infotel.trial.rom.FifthRomPermission;
import mag.com.infotel.trial.rom.FirstRomPermission;
import mag.com.infotel.trial.rom.FourthRomPermission;
import mag.com.infotel.trial.rom.RomDetector;
import mag.com.infotel.trial.rom.SecondRomPermission;
import mag.com.infotel.trial.rom.ThirdRomPermission;

public class Frg_permission extends Fragment  implements View.OnClickListener {

    /**
     * Inflated layout, kept so that refreshPermissionStatus can later find the
     * manufacturer-specific section. It is set in onCreateView, so a refresh must not run before
     * that.
     */
    View rootView;
    /**
     * Each button is bound in onCreateView to one button9x id. refreshPermissionStatus tints five
     * of them (contacts, phone, overlay, battery, storage); the autostart and settings buttons are
     * only wired for clicks.
     */
    private Button contactsButton;
    private Button phoneButton;
    private Button overlayButton;
    private Button batteryButton;
    private Button autoStartButton;
    private Button storageButton;
    private Button settingsButton;

    /**
     * Shared by all three permission requests and matched in onRequestPermissionsResult.
     */
    final public int requestCode = 77885;

    /**
     * Opens the system draw-over-other-apps page for this package, addressed by a "package:" URI,
     * and does nothing below API 23. FLAG_ACTIVITY_NEW_TASK lets any Context start it, not only an
     * activity. Being static, it can be called without this fragment.
     */
    public static void openOverlayPermissionSettings(Context context) {
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    // before API 23 each detected ROM has its own permission screen
    private void dispatchVendorSettings(Context context) {
        // The ROM checks run in a fixed order, so a device that matches several of them gets the
        // first match. If none matches, nothing opens.
        if (android.os.Build.VERSION.SDK_INT < 23) {
            if (RomDetector.isFirstRom())
                openFirstRomSettings(context);
            else if (RomDetector.isSecondRom())
                openSecondRomSettings(context);
            else if (RomDetector.isThirdRom())
                openThirdRomSettings(context);
            else if (RomDetector.isFourthRom())
                openFourthRomSettings(context);
            else if (RomDetector.isFifthRom())
                openFifthRomSettings(context);
        } else {
            // On API 23 and above, the fallback is used regardless of which ROM was detected.
            openSettingsFallback(context);
        }
    }

    /**
     * The second ROM keeps its own vendor screen at every API level. Every other device gets the
     * standard overlay page, but only on M and above.
     */
    private void openSettingsFallback(Context context) {
        if (RomDetector.isSecondRom())
            openSecondRomSettings(context);
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // An exception from starting the settings activity, such as no activity handling that
            // action, is logged so the click does not crash the fragment.
            try {
                openOverlayPermissionSettings(context);
            } catch (Exception ex) {
                Log.e("ContentValues", Log.getStackTraceString(ex));
            }
        }
    }

    /**
     * Thin wrapper that hands the Context to one vendor permission class's openSettings; the four
     * wrappers below follow the same pattern.
     */
    private void openFourthRomSettings(Context context) {
        FourthRomPermission.openSettings(context);
    }

    private void openThirdRomSettings(Context context) {
        ThirdRomPermission.openSettings(context);
    }

    /**
     * Needs the host activity to be an AppCompatActivity that has a support action bar; otherwise
     * the cast or the bar access throws. It shows the back arrow and title, then clears the shared
     * static flag MainActivity.actionBarReady.
     */
    private void configureActionBar() {
        AppCompatActivity activity = (AppCompatActivity) Frg_permission.this.getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.ic_back);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        MainActivity.actionBarReady = false;
    }

    private void openSecondRomSettings(Context context) {
        SecondRomPermission.openSettings(context);
    }

    private void openFirstRomSettings(Context context) {
        FirstRomPermission.openSettings(context);
    }

    private void openFifthRomSettings(Context context) {
        FifthRomPermission.openSettings(context);
    }

    /**
     * For each check, a granted state tints the matching button green with a MULTIPLY filter and
     * sets label Frg_permission1; a missing grant restores the default light button color and sets
     * Frg_permission2. The buttons must already be bound by onCreateView.
     */
    public void refreshPermissionStatus() {
        Button btnPermission;
        if (ContextCompat.checkSelfPermission(this.getActivity(), Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED) {
            btnPermission = contactsButton;
            btnPermission.getBackground().setColorFilter(0xff00ff00, PorterDuff.Mode.MULTIPLY);
            btnPermission.setText(R.string.Frg_permission1);
        } else {
            btnPermission = contactsButton;
            btnPermission.getBackground().setColorFilter(getResources().getColor(R.color.button_material_light), PorterDuff.Mode.MULTIPLY);
            btnPermission.setText(R.string.Frg_permission2);
        }
        // Only READ_PHONE_STATE drives this label. CALL_PHONE and READ_CALL_LOG, requested with it,
        // do not. The contacts button likewise follows READ_CONTACTS alone.
        if (ContextCompat.checkSelfPermission(this.getActivity(), Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED) {
            btnPermission = phoneButton;
            btnPermission.getBackground().setColorFilter(0xff00ff00, PorterDuff.Mode.MULTIPLY);
            btnPermission.setText(R.string.Frg_permission1);
        } else {
            btnPermission = phoneButton;
            btnPermission.getBackground().setColorFilter(getResources().getColor(R.color.button_material_light), PorterDuff.Mode.MULTIPLY);
            btnPermission.setText(R.string.Frg_permission2);
        }

        if (ContextCompat.checkSelfPermission(this.getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            btnPermission = storageButton;
            btnPermission.getBackground().setColorFilter(0xff00ff00, PorterDuff.Mode.MULTIPLY);
            btnPermission.setText(R.string.Frg_permission1);
        } else {
            btnPermission = storageButton;
            btnPermission.getBackground().setColorFilter(getResources().getColor(R.color.button_material_light), PorterDuff.Mode.MULTIPLY);
            btnPermission.setText(R.string.Frg_permission2);
        }
        // Overlay and battery status can only be read from API 23, so below that these two buttons
        // keep whatever state the layout gives them.
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            if (android.provider.Settings.canDrawOverlays(this.getActivity())) {
                btnPermission = overlayButton;
                btnPermission.getBackground().setColorFilter(0xff00ff00, PorterDuff.Mode.MULTIPLY);
                btnPermission.setText(R.string.Frg_permission1);
            } else {
                btnPermission = overlayButton;
                btnPermission.getBackground().setColorFilter(getResources().getColor(R.color.button_material_light), PorterDuff.Mode.MULTIPLY);
                btnPermission.setText(R.string.Frg_permission2);
            }

            // For the battery button, granted means PowerManager reports that this package is
            // ignoring battery optimizations.
            PowerManager pwrm = (PowerManager) this.getActivity().getSystemService(Context.POWER_SERVICE);
            String name = this.getActivity().getPackageName();
            if (pwrm.isIgnoringBatteryOptimizations(name)) {
                btnPermission = batteryButton;
                btnPermission.getBackground().setColorFilter(0xff00ff00, PorterDuff.Mode.MULTIPLY);
                btnPermission.setText(R.string.Frg_permission1);
            } else {
                btnPermission = batteryButton;
                btnPermission.getBackground().setColorFilter(getResources().getColor(R.color.button_material_light), PorterDuff.Mode.MULTIPLY);
                btnPermission.setText(R.string.Frg_permission2);
            }
        }

        // The autostart section is only ever made visible here, never hidden, and only when the
        // manufacturer matches one of four names, ignoring case. The same four names are handled
        // by openAutoStartSettings.
        String manufacturer = android.os.Build.MANUFACTURER;
        if (manufacturer.equalsIgnoreCase("xiaomi") | manufacturer.equalsIgnoreCase("oppo") | manufacturer.equalsIgnoreCase("vivo") | manufacturer.equalsIgnoreCase("huawei")) {
            LinearLayout v = (LinearLayout) rootView.findViewById(R.id.laylinxiaomi);
            v.setVisibility(LinearLayout.VISIBLE);
        }
    }

    /**
     * Opens the system-wide list of battery-optimization exemptions, not a prompt for this app
     * alone. Does nothing below API 23.
     */
    public void openBatteryOptimizationSettings(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            context.startActivity(intent);
        }
    }

    /**
     * Writes into the textTitle view of the activity held in the static MainActivity.activity, not
     * into this fragment's view, so that activity must be set and must contain the view.
     */
    public void setTitle(String title) {
        TextView textView = (TextView) MainActivity.activity.findViewById(R.id.textTitle);
        textView.setText(title);
    }

    /**
     * Sets a known autostart-management component for each of four manufacturers; for any other
     * manufacturer the intent gets neither component nor action. Any exception is swallowed, so a
     * failed click has no visible effect.
     */
    public void openAutoStartSettings() {
        try {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            String manufacturer = android.os.Build.MANUFACTURER;
            if ("xiaomi".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
            } else if ("oppo".equalsIgnoreCase(manufacturer))
                intent.setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"));
            else if ("vivo".equalsIgnoreCase(manufacturer))
                intent.setComponent(new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"));
            else if ("huawei".equalsIgnoreCase(manufacturer))
                intent.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"));

            // If nothing resolves the intent, for example because the vendor app is absent, the
            // list is empty and startActivity is skipped.
            List<ResolveInfo> list = getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (list.size() > 0)
                startActivity(intent);
        } catch (Exception ex) {
        }
    }

    /**
     * Uses the host activity as the Context for the vendor dispatch. onClick uses it for the
     * overlay button (button92).
     */
    public void openVendorSettings() {
        dispatchVendorSettings(this.getActivity());
    }

    @TargetApi(23)
    public void requestStoragePermission() {
        // The guard matches @TargetApi(23), since runtime requests exist only from API 23; below
        // that, nothing is requested. The outcome arrives in onRequestPermissionsResult under
        // requestCode.
        if (Build.VERSION.SDK_INT > 22)
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
    }

    @TargetApi(23)
    public void requestPhonePermissions() {
        // All three phone permissions appear in a single system dialog, and grantResults follows
        // the order of this array.
        if (Build.VERSION.SDK_INT > 22)
            requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE, Manifest.permission.READ_CALL_LOG},
                    requestCode);
    }

    @TargetApi(23)
    public void requestContactsPermissions() {
        // WRITE_CONTACTS comes first, so grantResults[0] in the result handler refers to it, while
        // the button label follows READ_CONTACTS.
        if (Build.VERSION.SDK_INT > 22)
            requestPermissions(new String[]{Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS},
                    requestCode);
    }

    @Override
    public void onClick(View v) {
        // Each case maps one button id bound in onCreateView to one action. An unmatched id does
        // nothing.
        final int id = v.getId();
        switch (id) {

            case R.id.button90:
                requestContactsPermissions();
                break;
            case R.id.button91:
                requestPhonePermissions();
                break;
            case R.id.button92:
                openVendorSettings();
                break;
            case R.id.button93:
                openBatteryOptimizationSettings(getActivity());
                break;
            case R.id.button94:
                openAutoStartSettings();
                break;
            case R.id.button95:
                requestStoragePermission();
                break;
            case R.id.button97: {
                // Opens this app's system details page, built from a "package" URI, as a general
                // route to any permission.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri
                        .fromParts("package", getActivity().getPackageName(), null));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching it to container; the framework attaches the returned view.
        rootView = inflater.inflate(R.layout.frg_table, container, false);
        contactsButton = (Button) rootView.findViewById(R.id.button90);
        phoneButton = (Button) rootView.findViewById(R.id.button91);
        overlayButton = (Button) rootView.findViewById(R.id.button92);
        batteryButton = (Button) rootView.findViewById(R.id.button93);
        autoStartButton = (Button) rootView.findViewById(R.id.button94);
        storageButton = (Button) rootView.findViewById(R.id.button95);
        settingsButton = (Button) rootView.findViewById(R.id.button97);
        contactsButton.setOnClickListener(this);
        phoneButton.setOnClickListener(this);
        overlayButton.setOnClickListener(this);
        batteryButton.setOnClickListener(this);
        autoStartButton.setOnClickListener(this);
        storageButton.setOnClickListener(this);
        settingsButton.setOnClickListener(this);
        // The saver and drawer sections are revealed only on API 23 and above; below that they
        // keep the visibility set by the layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            LinearLayout v = (LinearLayout) rootView.findViewById(R.id.saver);
            v.setVisibility(View.VISIBLE);
            v = (LinearLayout) rootView.findViewById(R.id.drawer);
            v.setVisibility(View.VISIBLE);
        }
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning true marks every menu item as handled here, so the selection is not passed on.
        // The item id is read and discarded.
        item.getItemId();
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int code, String permissions[], int[] grantResults) {
        // Only requestCode is handled; any other code falls out of the switch with no effect.
        switch (code) {
            // Whatever the outcome, onResume is re-run to redraw the
            // button states, so the grant result itself is unused.
            case requestCode: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onResume();
                } else {
                    onResume();
                }
                return;
            }
        }
    }

    @Override
    public void onResume() {
        // Runs on every return to the fragment, including back from any settings screen opened
        // here, so the buttons reflect changes made there. The action bar and title are set before
        // the refresh.
        super.onResume();
        configureActionBar();
        setTitle(getString(R.string.Frg_permission3));
        refreshPermissionStatus();
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
