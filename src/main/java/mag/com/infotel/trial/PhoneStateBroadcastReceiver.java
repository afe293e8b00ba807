/*
 * Handles phone-state broadcasts, and does nothing while TrialTimer.canStart is false. On RINGING
 * it reloads settings from the default SharedPreferences, may show a SIM overlay, checks the
 * number against a blacklist and may show a close/edit overlay. It then hands the number to
 * ServiceWindow statics, preferences and the InfoWidget, starts ServiceWindow and arms an alarm.
 * OFFHOOK records the call and notes whether the in-call view is on; IDLE turns that into
 * ServiceWindow.callState, stops the service and starts a TrialTimer. State that must last between
 * broadcasts is kept in static fields, while instance settings are reloaded each time.
 */
package mag.com.infotel.trial;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import mag.com.infotel.trial.alarm.AlarmScheduler;
import mag.com.infotel.trial.blsetting.BListEntry;
import mag.com.infotel.trial.widget.InfoWidget;

public class PhoneStateBroadcastReceiver
        extends BroadcastReceiver {
    /**
     * IDLE takes its short path only when this equals 1; OFFHOOK resets it to 0.
     */
    public static int outCallCount = 0;
    /**
     * Set on RINGING and cleared on IDLE. The OFFHOOK branch reads the number from this call's
     * ringing broadcast, or null if none came.
     */
    public static String incomingNumber;
    public static boolean outCall;
    /**
     * Last SIM overlay inflated by showSimWindow; each call replaces it, even when nothing is then
     * added to the screen.
     */
    public static View popupView = null;
    public static boolean popupShowing = false;
    /**
     * Set to true right before it is tested on each RINGING broadcast and cleared inside that
     * block, so it never causes the block to be skipped.
     */
    public static boolean ringing = true;
    public static int callStatus = 0;
    public static boolean ringtoneOn = true;
    public static boolean sim2Enabled = true;
    /**
     * Set on OFFHOOK when the in-call view is on and callMode is not 4; IDLE turns it into
     * callState 2 and then clears it.
     */
    public static boolean offhookShown = false;
    /**
     * Window service last used to add an overlay; both showSimWindow and showCloseWindow set it.
     */
    public static WindowManager windowManager = null;
    /**
     * Number shown by showInfoWidget; only the blocked-number path sets it, and otherwise it stays
     * empty.
     */
    public String phoneNumber = "";
    /**
     * Application context taken at the start of each handled broadcast. loadSettings, saveSettings
     * and the overlays read it, so they must not run before onReceive sets it.
     */
    private Context appContext;
    private boolean asContact;
    /**
     * Loaded from flag_call and flag_outcall; the ringing path overwrites them with 1 and 2 before
     * savePhoneNumber stores them.
     */
    private int callFlag;
    private PhoneNumberInfo callDb;
    private boolean bluetoothEnabled;
    private String contactName;
    private int deleteDelay;
    private boolean doubleWindow;
    private boolean headsetConnected;
    private boolean levelUpRing;
    private boolean onOff;
    private int outCallFlag;
    private boolean preferOnTalk;
    private int ringLevel = 0;
    private int silentLevel;
    private boolean simShow;


    /**
     * Overlay position for the SIM window, read from sim_x and sim_y, each defaulting to 0.
     */
    private int simX;
    private int simY;
    private boolean showButton;
    private boolean showInCall;
    /**
     * Widget status text. It stays null until the blocked-number path sets it, and while it is
     * null each widget update falls back to a string resource.
     */
    private String statusText = null;

    private boolean yesOutCall;


    private boolean silent = false;
    private boolean outYesCall;
    private boolean simWindowOpen = false;

    /**
     * Builds an overlay with the operator name and icons for SIM slot numSim (0 or 1) and adds it
     * at the stored sim_x/sim_y position. Nothing is shown when countSim is 0, and a slot other
     * than 0 or 1 keeps the layout's default texts and images. Any exception is caught and
     * ignored, so a failed overlay does not stop the ringing flow.
     */
    @SuppressLint("InflateParams")
    private void showSimWindow(Context context, int numSim) {
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.appContext);
            // While no countSim is stored (default 0), no SIM overlay is ever shown.
            int countSim = preferences.getInt("countSim", 0);

            String operSim1 = preferences.getString("opername1", "");
            String imgopersim1 = preferences.getString("imgopersim1", "");
            String operSim2 = preferences.getString("opername2", "");
            String imgopersim2 = preferences.getString("imgopersim2", "");


            Log.d("tag", "countSim=" + countSim);
            Log.d("tag", "numSim=" + numSim);

            // Inflated before the countSim check, so popupView is replaced even when the method
            // returns right after.
            popupView = ((LayoutInflater) context.getSystemService("layout_inflater")).inflate(R.layout.win_sim_num, null);

            if (countSim == 0) {
                return;
            } else {
                if (numSim == 0) {
                    ((TextView) popupView.findViewById(R.id.textSimOper)).setText(operSim1);
                    try {
                        int id = context.getResources().getIdentifier("sim1", "drawable", "mag.com.infotel.trial");

                        ((ImageView) popupView.findViewById(R.id.imageSim)).setImageResource(id);

                    } catch (Resources.NotFoundException e) {
                    }
                    try {
                        // The operator icon is found by the drawable name saved under imgopersim1,
                        // so that stored name must match a drawable in this package.
                        int id = context.getResources().getIdentifier(imgopersim1, "drawable", "mag.com.infotel.trial");
                        ((ImageView) popupView.findViewById(R.id.imgOperSim)).setImageResource(id);

                    } catch (Resources.NotFoundException e) {
                    }
                }
                if (numSim == 1) {
                    ((TextView) popupView.findViewById(R.id.textSimOper)).setText(operSim2);
                    try {
                        int id = context.getResources().getIdentifier("sim2", "drawable", "mag.com.infotel.trial");

                        ((ImageView) popupView.findViewById(R.id.imageSim)).setImageResource(id);

                    } catch (Resources.NotFoundException e) {
                    }
                    try {
                        int id = context.getResources().getIdentifier(imgopersim2, "drawable", "mag.com.infotel.trial");
                        ((ImageView) popupView.findViewById(R.id.imgOperSim)).setImageResource(id);

                    } catch (Resources.NotFoundException e) {
                    }
                }
                windowManager = (WindowManager) context.getSystemService("window");


                WindowManager.LayoutParams layoutParams = null;
                // Below Android O the window is a TYPE_SYSTEM_OVERLAY; from O on, app overlays
                // must use TYPE_APPLICATION_OVERLAY.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY, WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, PixelFormat.TRANSLUCENT);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, 524320, PixelFormat.TRANSPARENT);
                }
                // One of the two branches above always runs, so layoutParams is set by this point.
                layoutParams.x = this.simX;
                // The window sits 16 pixels above the stored sim_y; for example, sim_y 100 gives y
                // 84.
                layoutParams.y = (this.simY - 16);

                windowManager.addView(popupView, layoutParams);
            }
        } catch (Exception err) {

        }
    }


    /**
     * Reads every setting into fields, using the defaults given here when a key is missing. It
     * runs several times per broadcast and overwrites the fields each time, so callers commit
     * changed values with saveSettings before reloading, as the OFFHOOK and IDLE branches do.
     */
    private void loadSettings() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.appContext);
        outCall = preferences.getBoolean("outCall", true);
        this.showInCall = preferences.getBoolean("showIncall", true);
        this.onOff = preferences.getBoolean("b_onof", false);
        this.ringLevel = preferences.getInt("ringBL", 6);
        this.silent = preferences.getBoolean("silent", false);
        this.silentLevel = preferences.getInt("sILENT1", 2);
        this.yesOutCall = preferences.getBoolean("YesOutCall", true);
        this.outYesCall = preferences.getBoolean("outYesCall", false);
        this.levelUpRing = preferences.getBoolean("levelupring", false);
        this.headsetConnected = preferences.getBoolean("headset_status", true);
        this.bluetoothEnabled = preferences.getBoolean("bluetooth", true);
        this.asContact = preferences.getBoolean("asContact", true);
        this.showButton = preferences.getBoolean("btnshow", false);
        this.deleteDelay = preferences.getInt("delh", 25);
        this.preferOnTalk = preferences.getBoolean("prfonTalle", true);
        this.callFlag = preferences.getInt("flag_call", 1);
        this.outCallFlag = preferences.getInt("flag_outcall", 0);
        this.doubleWindow = preferences.getBoolean("dblwin", false);

        this.simX = preferences.getInt("sim_x", 0);
        this.simY = preferences.getInt("sim_y", 0);
        this.simShow = preferences.getBoolean("sim_show", false);

    }

    /**
     * When showButton is set, adds a full-width, horizontally centered close/edit overlay, and the
     * overlay and both of its icons share one ContactEditListener. Without READ_CONTACTS it warns
     * with a toast but still shows the overlay. With showButton off, or on any exception, nothing
     * is shown.
     */
    @SuppressLint("InflateParams")
    private void showCloseWindow(Context context) {
        try {
            if (this.showButton) {
                LayoutInflater inflater;
                View view;
                WindowManager manager;
                if (ActivityCompat.checkSelfPermission(context, "android.permission.READ_CONTACTS") != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(context, R.string.PhoneStateBroadcastReceiver3, Toast.LENGTH_LONG).show();
                }
                inflater = (LayoutInflater) context.getSystemService("layout_inflater");
                view = inflater.inflate(R.layout.wincloseedit, null);
                ContactEditListener touchListener = new ContactEditListener(appContext);
                view.setOnTouchListener(touchListener);
                ((ImageView) view.findViewById(R.id.imageCloseWin)).setOnTouchListener(touchListener);
                ((ImageView) view.findViewById(R.id.imageEditContact)).setOnTouchListener(touchListener);
                // Both variables get the same window service: the view is added through the local
                // one, while the static field keeps the last manager used.
                manager = (WindowManager) context.getSystemService("window");
                windowManager = (WindowManager) context.getSystemService("window");
                WindowManager.LayoutParams layoutParams = null;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, 296, PixelFormat.TRANSLUCENT);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, 524584, PixelFormat.TRANSPARENT);
                }
                layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                // deleteDelay, read from "delh" with default 25, is used as the overlay's vertical
                // offset.
                layoutParams.y = this.deleteDelay;
                manager.addView(view, layoutParams);
                return;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns 0 if slot 0 has an active subscription, else 1 if slot 1 has one, else -1. It also
     * returns -1 below Android M or without READ_PHONE_STATE. It never looks at the broadcast, so
     * with two active SIMs it reports 0 whichever slot the call came in on.
     */
    public int findActiveSimSlot(Context context) {
        int simSlot = -1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            SubscriptionManager subscriptionManager = (SubscriptionManager) context.getSystemService("telephony_subscription_service");

            if (ActivityCompat.checkSelfPermission(context, "android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED) {
                return simSlot;
            }

            SubscriptionInfo subscriptionInfoSIM1 = subscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(0);
            SubscriptionInfo subscriptionInfoSIM2 = subscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(1);

            // The first slot with an active subscription wins
            if (subscriptionInfoSIM1 != null) {
                simSlot = 0;
            } else {
                if (subscriptionInfoSIM2 != null) {
                    simSlot = 1;
                }
            }
        }
        return simSlot;
    }


    /**
     * Writes back only silent, ringBL, sILENT1 and YesOutCall, the fields this receiver changes.
     * commit() finishes the write before returning, so a following loadSettings reads the new
     * values.
     */
    protected void saveSettings() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.appContext).edit();
        editor.putBoolean("silent", this.silent);
        editor.putInt("ringBL", this.ringLevel);
        editor.putInt("sILENT1", this.silentLevel);
        editor.putBoolean("YesOutCall", this.yesOutCall);
        editor.commit();
    }

    /**
     * Stores the number with timeLocation reset to 0, along with the current flags; on the ringing
     * path these are flag_call 1 and flag_outcall 2.
     */
    protected void savePhoneNumber(Context context, String number) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("phoneNumber", number);
        editor.putInt("timeLocation", 0);
        editor.putInt("flag_call", this.callFlag);
        editor.putInt("flag_outcall", this.outCallFlag);
        editor.commit();
    }

    /**
     * Fills the InfoWidget statics with the status text (with a leading space), phoneNumber and
     * the current time as dd.MM HH:mm:ss, then refreshes the widget.
     */
    public void showInfoWidget(Context context) {
        Date dt_current = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM HH:mm:ss", Locale.getDefault());
        Date dt_temp = new Date(dt_current.getTime());
        String s_date_in = sdf.format(dt_temp);

        if (this.statusText == null) {
            this.statusText = context.getString(R.string.PhoneStateBroadcastReceiver5);
        }
        InfoWidget.nameText = (" " + this.statusText);
        InfoWidget.numberText = this.phoneNumber;
        InfoWidget.timeText = (s_date_in);

        InfoWidget.updateWidget(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Raises the thread priority before any work; RINGING and OFFHOOK raise it further to
        // urgent-audio level.
        Process.setThreadPriority(Process.THREAD_PRIORITY_FOREGROUND);
        // Every branch is skipped while TrialTimer.canStart is false; IDLE clears it when
        // ServiceWindow.lifecycleState is 7.
        if (TrialTimer.canStart) {
            Intent serviceIntent;
            Bundle extras;
            this.appContext = context.getApplicationContext();
            // The broadcast must carry a state extra, because getStringExtra returns null without
            // it and the comparisons below would then throw.
            String state = intent.getStringExtra("state");
            if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING)) {
                TrialTimer.canStart = true;
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

                loadSettings();
                // With sim_show on, the slot comes from active subscriptions first and from
                // SimSlotDetector only when that gives -1. A result still below 0 shows no SIM
                // overlay.
                if (simShow) {
                    int numSim = findActiveSimSlot(context);
                    if (numSim < 0) {
                        numSim = SimSlotDetector.getSimSlot(intent, context);
                    }
                    if (numSim >= 0) {
                        showSimWindow(this.appContext, numSim);
                    }
                }


                ringing = true;
                if (ringing) {
                    ringing = false;
                    loadSettings();


                    extras = intent.getExtras();
                    // Without an incoming_number extra the rest of the ringing work is skipped,
                    // leaving at most the SIM overlay on screen.
                    incomingNumber = extras.getString("incoming_number");
                    if (incomingNumber != null) {
                        // With b_onof on, the number is checked against the blacklist: any match
                        // saves silent as true, and a non-match saves it as false.
                        if (onOff) {
                            callDb = new PhoneNumberInfo(context);
                            BListEntry find = callDb.findBlackListByNumber(incomingNumber);
                            if (find != null) {
                                this.silent = true;
                                saveSettings();
                                // An entry with bl 1 is handled as blocked: the widget shows the
                                // blocked texts, silent is restored to false, the alarm is
                                // cancelled, and the method returns without starting
                                // ServiceWindow. Entries with any other bl value keep silent true
                                // and carry on as normal calls.
                                if (find.bl == 1) {
                                    statusText = appContext.getString(R.string.PhoneStateBroadcastReceiver1);
                                    phoneNumber = incomingNumber;
                                    contactName = appContext.getString(R.string.PhoneStateBroadcastReceiver2);

                                    ServiceWindow.callState = 0;
                                    ServiceWindow.autoSave = 4;
                                    callDb.resolveNumber(incomingNumber);
                                    showInfoWidget(appContext);
                                    this.silent = false;
                                    saveSettings();
                                    ServiceWindow.callState = 0;

                                    AlarmScheduler alarmScheduler = new AlarmScheduler(appContext);
                                    alarmScheduler.cancelAlarm(appContext, AlarmScheduler.requestCode);

                                    return;
                                }
                            } else {
                                this.silent = false;
                            }

                            saveSettings();
                        }


                        // With asContact off, a number that has a contact name stops here, so only
                        // unknown numbers go on; with it on, contacts go on too.
                        if (!this.asContact) {
                            ContactNameLookup cnl = new ContactNameLookup(this.appContext);
                            this.contactName = cnl.lookupDisplayName(incomingNumber);
                            if (!this.contactName.equals("")) {
                                return;
                            }
                        }

                        // Whenever this point is reached the inner condition holds: with asContact
                        // off only numbers without a name get here, and with it on the second
                        // operand is true.
                        if (this.showButton) {

                            ContactNameLookup cnl1 = new ContactNameLookup(this.appContext);
                            this.contactName = cnl1.lookupDisplayName(incomingNumber);
                            if ((this.contactName.equals("")) | this.asContact) {
                                showCloseWindow(appContext);
                            }
                        }


                        // The ringing call is published as callState 1, callMode 2 and autoSave 0
                        // and saved to preferences before ServiceWindow is started below.
                        this.callFlag = 1;
                        this.outCallFlag = 2;
                        ServiceWindow.autoSave = 0;
                        ServiceWindow.callState = this.callFlag;
                        ServiceWindow.callMode = this.outCallFlag;
                        ServiceWindow.phoneNumber = incomingNumber;
                        savePhoneNumber(this.appContext, incomingNumber);

                        Date dt_current = new Date();
                        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM HH:mm:ss", Locale.getDefault());
                        Date dt_temp = new Date(dt_current.getTime());
                        String s_date_in = sdf.format(dt_temp);

                        // On this path statusText falls back to a different string than the one
                        // showInfoWidget uses, and the widget shows incomingNumber rather than
                        // phoneNumber.
                        if (this.statusText == null) {
                            this.statusText = appContext.getString(R.string.ServiceWindow4);
                        }
                        InfoWidget.nameText = (" " + this.statusText);
                        InfoWidget.numberText = incomingNumber;
                        InfoWidget.timeText = (s_date_in);
                        InfoWidget.updateWidget(appContext);

                        serviceIntent = new Intent();
                        // From Android O the service is started with startForegroundService
                        // through App.instance, which App.onCreate sets; earlier versions use a
                        // plain startService.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            ComponentName name = new ComponentName(appContext.getPackageName(), ServiceWindow.class.getName());
                            App.instance.startForegroundService(serviceIntent.setComponent(name));
                        } else {
                            serviceIntent.setClass(this.appContext, ServiceWindow.class);
                            this.appContext.startService(serviceIntent);
                        }

                        // restartAlarm(3000) arms the alarm that the OFFHOOK, IDLE and
                        // blocked-number paths cancel by AlarmScheduler.requestCode.
                        AlarmScheduler alarmScheduler = new AlarmScheduler(appContext);
                        alarmScheduler.restartAlarm(3000);

                        return;
                    }
                }
            }

            if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
                PhoneNumberInfo reg = new PhoneNumberInfo(appContext);
                // Uses the number stored by the ringing broadcast, which is null if this call
                // never rang here (IDLE clears it).
                reg.recordCallTimeAll(incomingNumber, 1);


                ServiceWindow.autoSave = 1;


                // An answered or outgoing call resets outCallCount and sets YesOutCall, saving it
                // before loadSettings runs so the reload keeps the new value.
                outCallCount = 0;
                this.yesOutCall = true;
                saveSettings();
                AlarmScheduler alarmScheduler = new AlarmScheduler(appContext);
                alarmScheduler.cancelAlarm(appContext, AlarmScheduler.requestCode);


                loadSettings();
                // Unless callMode is 4, an enabled in-call view is remembered in offhookShown for
                // IDLE; with the view off, callState becomes 2 at once.
                if (ServiceWindow.callMode != 4) {
                    if (this.showInCall) {
                        offhookShown = true;
                    } else {
                        ServiceWindow.callState = 2;
                    }
                }
            }
            if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                this.yesOutCall = true;
                saveSettings();
                // After this, an OFFHOOK with no ringing broadcast before it records a null
                // number; userConfirmed is also reset for the next call.
                incomingNumber = null;
                Log.v("Infonumber", "Сбросил не принят");
                WinOutcallActivity.userConfirmed = false;
                // An outCallCount of 1 takes the short path at the end: stop ServiceWindow, allow
                // starts and run a TrialTimer with 10 instead of 1000. Any other count runs the
                // full cleanup.
                if (outCallCount != 1) {
                    // lifecycleState 7 turns off handling of later broadcasts until canStart is
                    // set true again; any other state keeps handling on.
                    if (ServiceWindow.lifecycleState == 7) {
                        TrialTimer.canStart = false;
                    } else {
                        TrialTimer.canStart = true;
                    }

                    AlarmScheduler alarmScheduler = new AlarmScheduler(appContext);
                    alarmScheduler.cancelAlarm(appContext, AlarmScheduler.requestCode);

                    // No shown offhook gives state 3, and a shown offhook gives 2. offhookShown is
                    // cleared here, so the next call starts without it.
                    if (!offhookShown) {
                        ServiceWindow.callState = 3;
                    } else {
                        ServiceWindow.callState = 2;
                    }
                    offhookShown = false;
                    loadSettings();
                    // Only callMode 1 changes at call end, becoming 3; every other mode keeps its
                    // value.
                    if (ServiceWindow.callMode == 1) {
                        ServiceWindow.callMode = 3;
                    }
                    // The service is stopped only after callState and callMode are final, and then
                    // a TrialTimer is started with 1000.
                    appContext.stopService(new Intent(appContext, ServiceWindow.class));
                    new TrialTimer(appContext, 1000, 0);
                } else {
                    appContext.stopService(new Intent(appContext, ServiceWindow.class));
                    TrialTimer.canStart = true;
                    new TrialTimer(appContext, 10, 0);

                }
            }
        }
    }
}
