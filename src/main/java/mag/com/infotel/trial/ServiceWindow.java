/*
 * Shows a floating caller-information window over other apps for the number in the static
 * phoneNumber, and removes it when the call ends or times out. Each start runs processCall. It
 * resolves the number through PhoneNumberInfo and looks up a contact name. It then builds either a
 * contact window or a plain number window from SharedPreferences, and may broadcast the details
 * for speech. Both window builders start a MonitorTask thread that polls the static callState and
 * callMode every 500 ms, removes the overlay, records the call and refreshes the widget. Public
 * static fields hold call state, the active window and the resolved location, so code outside the
 * service can read or set them.
 */
package mag.com.infotel.trial;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.format.Time;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import mag.com.infotel.trial.alarm.AlarmScheduler;
import mag.com.infotel.trial.widget.InfoWidget;

@SuppressLint("NewApi")
public class ServiceWindow extends Service {

    /**
     * Raw number that processCall resolves and shows. Nothing in this class assigns it, so it has
     * to be set before the service is started.
     */
    public static String phoneNumber;
    /**
     * Copied from infoStore at the end of each window build, so these fields, along with city and
     * region, describe the last call that was shown.
     */
    public static String country;
    public static String city;
    public static String region;
    /**
     * Pixel height given to the contact photo. The default is 120 times the truncated display
     * density.
     */
    public static int photoSize;
    /**
     * MonitorTask keeps looping while this is 1. Its timeout branch writes 3, then 0 when that
     * branch also records the call.
     */
    public static int callState;
    /**
     * Read from the flag_outcall preference by loadTimeouts. In this class, 1 keeps the monitor
     * running whatever callState is and skips speech. 4 skips speech, freezes the timeout counter
     * and suppresses recording after the loop. 3 marks a call already recorded, and the end of the
     * loop resets it to 0.
     */
    public static int callMode;
    /**
     * 0 makes the monitor record the call in infoStore; any other value skips recording.
     */
    public static int autoSave;
    public static int displayMode = 1;
    /**
     * After loadTimeouts runs in modes 1 and 2, this counts 500 ms monitor ticks, not seconds. The
     * value 300 stands until something replaces it.
     */
    public static int timeoutSeconds = 300;
    public static int counter = 0;
    /**
     * Set by each window build; hideWindow and MonitorTask remove the overlay through this
     * manager.
     */
    public static WindowManager windowManager;
    public static LayoutParams layoutParams;
    /**
     * processCall sets this to 7 while handling a call and back to 0 after a failure.
     */
    public static int lifecycleState = 0;
    /**
     * When true, loadSettings reads the db-prefixed preference keys instead of the plain ones.
     */
    public static boolean useDbSettings = false;
    /**
     * The single overlay view, shared statically. Each window build replaces it, and every removal
     * path goes through this reference.
     */
    static View windowView = null;
    static boolean enabled = true;

    /**
     * Contact display name for the current number. It becomes "" when none is found, or the
     * unknown-caller string when the number window is chosen for it.
     */
    private String lookupResult = null;
    /**
     * Assigned only in showContactWindow. sendSpeechIntent adds its fields whenever it is
     * non-null, including values left by an earlier contact call on this instance.
     */
    private ContactReader contactInfo;
    /**
     * Name text handed to the widget: the contact name, or the unknown-caller string.
     */
    private String windowText = "";

    /**
     * Recreated by processCall for every call. The display, speech, time and recording steps all
     * read its resolved fields.
     */
    private PhoneNumberInfo infoStore;

    private LayoutInflater inflater;
    private TextView operatorView;
    private TextView areaView;
    private TextView numberView;

    /**
     * Saved window offsets, applied to layoutParams.x and y.
     */
    private int xPosition;
    private int yPosition;

    private int windowColor;
    private int textColor;
    private int borderColor;

    /**
     * Background alpha, 0 to 255, applied to the GradientDrawable.
     */
    private int alpha;

    /**
     * Text sizes in pixels, used with TypedValue.COMPLEX_UNIT_PX and scaled by factors at each
     * view.
     */
    private int operFontSize;
    private int nameFontSize;
    private int contactFontSize;

    private int nameColor;
    private int contactColor;
    private boolean showPhoto;
    private boolean showAddress;
    private boolean showFirm;
    private boolean showPosition;
    private boolean showNote;
    private boolean showNumber;
    private boolean showContactNumber;
    private boolean showOperator;
    private boolean showOnCall;
    private boolean showName;
    private boolean showNik;
    private boolean showTime;
    private boolean showOperData;
    private boolean showGraph;
    private boolean showFlag;
    private boolean use3d;
    private boolean fullScreen;
    private boolean fullScreenContact;
    private boolean typeWindows;
    private boolean countInCall;
    /**
     * A found name shows the contact window only when both contactLookup and checkContact are
     * true.
     */
    private boolean contactLookup;
    private boolean speechEnabled;
    /**
     * Long-press closes the overlay only while this is true. loadSettings refreshes it from
     * closepushwin.
     */
    private boolean closeOnLongClick = true;
    private String mainFontName;
    private String contactFontName;
    private String noteFontName;

    boolean smsOnlyHead;
    boolean headsetStatus;
    int cornerRadius;
    /**
     * Starts as the raw number from handleNumber. Each window build replaces it with the formatted
     * form, which is then used for call counts, recording and the widget.
     */
    public String number = "";
    boolean silent = false;
    public boolean autoStart = true;
    private int ringLimit = 0;

    private TextView nikView;
    private TextView familyView;
    private TextView regionView;

    private TextView firmView;
    private TextView addressView;
    private TextView noteView;
    private TextView positionView;
    private TextView reportView;
    private TextView contactNumberView;
    private int silentLevel;
    private int fontSize = 10;

    /**
     * Set to this in onCreate and onStartCommand. Preferences, broadcasts and restart timers all
     * use it.
     */
    private Context appContext;
    private boolean checkContact;
    /**
     * Multiplier applied to the operator logo's measured width and height.
     */
    private float imageZoom = 1;

    /**
     * Queries phone rows whose stored NUMBER equals phoneNumber exactly, with no normalisation
     * here, so callers strip formatting first. Every matching row is tried. A later successful
     * load overwrites an earlier one, so the photo from the last row that loads is returned. Load
     * failures are swallowed, and null comes back when no row matches or none loads.
     */
    public static Bitmap getContactPhoto(Context context, String phoneNumber) {
        String where = ContactsContract.CommonDataKinds.Phone.NUMBER + " = ?";
        String[] whereArgs = new String[]{String.valueOf(phoneNumber)};
        ContentResolver cr = context.getContentResolver();
        Cursor cur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, where, whereArgs, null);

        Bitmap photo = null;
        while (cur.moveToNext()) {

            String uri = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI));
            if (uri != null) {
                try {
                    photo = MediaStore.Images.Media.getBitmap(context.getContentResolver(), Uri.parse(uri));
                } catch (FileNotFoundException e) {
                } catch (IOException e) {
                }

            }

        }
        // The cursor is closed only after every row has been examined.
        cur.close();
        return photo;
    }

    /**
     * Uses the given context's window manager. A non-null parent means the view is still attached,
     * so a view already removed, for example by a long click, is not removed again.
     */
    public static void removeWindow(Context ctx) {
        WindowManager mWindowManager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        if (windowView.getParent() != null) {
            mWindowManager.removeView(windowView);
        }

    }

    /**
     * Uses the manager stored by the last window build. Both null checks guard removeView, and any
     * exception, such as the view not being attached, is discarded.
     */
    public static void hideWindow() {
        try {
            boolean windowsExists = windowManager != null;
            boolean viewExists = windowView != null;
            if (windowsExists & viewExists) {
                windowManager.removeView(windowView);
            }
        } catch (Exception ignored) {
        }
    }


    /**
     * Decides which window to show and whether to speak. The contact window needs a found name
     * plus checkContact and contactLookup. Otherwise the number window appears when contactLookup
     * is on, the name is unknown, or callMode is 1. Example: a known name with contactLookup off
     * and callMode 0 shows no window at all. With contactLookup on but checkContact off, the
     * number window shows the contact name as its text. Any exception cancels the alarm.
     */
    private void handleNumber(String numberValue) {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        // Settings must be loaded before the decision, because contactLookup and checkContact come
        // from preferences.
        loadSettings();
        try {
            number = numberValue;
            lookupResult = new ContactNameLookup(appContext).lookupDisplayName(numberValue);

            // Normalising null to "" lets the equals checks below run without a null guard.
            if (lookupResult == null) {
                lookupResult = "";
            }
            windowText = lookupResult;
            boolean shouldShowContact = (!lookupResult.equals("")) & (checkContact) & contactLookup;
            if (shouldShowContact) {
                showContactWindow(numberValue);
            } else {
                boolean unknownContact = lookupResult.equals("");
                boolean allowShowForAll = contactLookup | unknownContact;
                // callMode here is whatever an earlier loadTimeouts or outside code left, because
                // loadTimeouts only runs inside the window builders, after this decision.
                boolean shouldShowNumber = (callMode == 1) | allowShowForAll;
                if (shouldShowNumber) {
                    if (lookupResult.equals("")) {
                        lookupResult = getString(R.string.ServiceWindow1);
                    }
                    windowText = lookupResult;
                    showNumberWindow(numberValue);
                }
            }

            // Speech gets the formatted number; sendSpeechIntent strips it back to digits, commas
            // and plus signs.
            boolean skipSpeech = (callMode == 4) | (callMode == 1);
            if (!skipSpeech) {
                String speechNumber = formatPhone(numberValue);

                // With smsonlyhead on, speech is sent only when a Bluetooth headset is connected
                // (BluetoothReceiver stores headset_status false then) or a wired headset is
                // plugged in. shouldSpeak is true when neither holds, and then nothing is sent.
                if (smsOnlyHead) {
                    AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
                    boolean withoutHeadset = headsetStatus;
                    boolean headsetMissing = !audioManager.isWiredHeadsetOn();
                    boolean shouldSpeak = (withoutHeadset & headsetMissing);

                    if (!shouldSpeak) {
                        sendSpeechIntent(speechNumber);
                    }

                } else {
                    sendSpeechIntent(speechNumber);
                }
            }
        } catch (Exception e) {
            // Cancels the alarm registered under AlarmScheduler.requestCode so the failed call
            // does not leave it pending.
            cancelAlarm(ServiceWindow.this, AlarmScheduler.requestCode);
        }
    }


    /**
     * Returns the prefix string plus the HH:MM clock at the number's location, or a single space
     * if anything throws, for example a non-numeric utc value. utcOffset is in minutes.
     * infoStore.dst, also in minutes, replaces it only while London is an hour ahead of UTC and
     * dst is non-zero. Example: with London at +1 h, dst 240 and utc "180", the offset used is 240
     * minutes.
     */
    private String formatLocalTime(String utcOffset) {
        String result;
        result = " ";

        Calendar calendar;
        try {

            int offsetMinutes;
            // Clearing dst on the shared infoStore makes Moscow numbers always use utcOffset,
            // whatever the London check finds.
            if (infoStore.isMoscow) {
                infoStore.dst = 0;
            }

            calendar = Calendar.getInstance();

            TimeZone tztoCheak = TimeZone.getTimeZone("Europe/London"); //UTC0 //UTC+00:00
            boolean isEuropeLondon = false;
            // London's offset at this instant stands in for whether summer time is in force;
            // 3,600,000 ms is one hour.
            if (tztoCheak.getOffset(calendar.getTimeInMillis()) == 3600000) {
                isEuropeLondon = true;
            }

            if (isEuropeLondon) {

                if (infoStore.dst != 0) {
                    offsetMinutes = infoStore.dst;
                } else {
                    offsetMinutes = Integer.parseInt(utcOffset);
                }
            } else {
                offsetMinutes = Integer.parseInt(utcOffset);
            }

            // ZONE_OFFSET is the device zone's standard offset and DST_OFFSET its daylight saving.
            // Subtracting both and adding the target offset shifts the instant, so formatting it in
            // the device zone shows the target's clock. Example: a device at UTC+2 (7,200,000 ms)
            // with utcOffset "180" (10,800,000 ms) moves the instant forward by 3,600,000 ms, one
            // hour.
            long rawOffset = calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET);

            long convertedTime = calendar.getTimeInMillis() - rawOffset + (offsetMinutes * 60000);
            calendar.setTimeInMillis(convertedTime);


            // Time formats in the device's default zone, which the shift above has already
            // compensated for.
            Time time = new Time();
            time.set(convertedTime);
            result = getString(R.string.ServiceWindow2) + time.format("%H:%M").toString();
        } catch (Exception ignored) {
        }

        return result;
    }

    /**
     * Opens a new PhoneNumberInfo for each call. Only numbers that resolveNumber accepts go on to
     * display. lifecycleState is set to 7 here and reset to 0 only on failure, which also sets
     * canStart and queues a restart 500 ms later.
     */
    private void processCall() {
        // Runs at urgent-audio priority, the same as the other call-handling methods.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        // The new PhoneNumberInfo is created before the try, so a failure here is not caught by
        // the restart path below.
        infoStore = new PhoneNumberInfo(this);
        try {
            lifecycleState = 7;
            // When resolveNumber returns false, nothing is shown, spoken or monitored for this
            // call.
            if (infoStore.resolveNumber(phoneNumber)) {
                handleNumber(phoneNumber);
            }
        } catch (Exception e) {
            lifecycleState = 0;
            cancelAlarm(ServiceWindow.this, AlarmScheduler.requestCode);
            // Allowing TrialTimer to start and scheduling it 500 ms out re-runs the call flow
            // after a failure.
            TrialTimer.canStart = true;
            new TrialTimer(appContext, 500, 0);
        }
    }


    /**
     * Builds a display form from slices after the country prefix. Each part is appended once the
     * loop index reaches its start. Example: "+79161234567" with countryCode "7" gives s = 2 and
     * prefix "+7". Then i = 3 adds "(916)", i = 6 adds "123", i = 8 adds "-45" and i = 10 adds
     * "-67", for "+7(916)123-45-67". A number ending before a part's start index simply gets fewer
     * parts.
     */
    private String formatPhone(String numberValue) {

        // s spans the plus sign and the country code digits: 2 for code "7".
        int s = infoStore.countryCode.length() + 1;

        // A leading 8 is taken as the domestic form of +7, so "89161234567" becomes "+79161234567"
        // before slicing.
        numberValue = numberValue.replaceAll("^8", "+7");
        int len = numberValue.length();
        String newNumber;
        newNumber = numberValue.substring(0, s);
        for (int i = s + 1; i < len; i++) {
            if (i == s + 1) {
                newNumber = newNumber + "(" + numberValue.substring(s, s + 3) + ")";
            }

            if (i == s + 4) {
                newNumber = newNumber + numberValue.substring(s + 3, s + 6);
            }

            if (i == s + 6) {
                newNumber = newNumber + "-" + numberValue.substring(s + 6, s + 8);
            }

            if (i == s + 8) {
                newNumber = newNumber + "-" + numberValue.substring(s + 8);
            }
        }
        return newNumber;

    }

    /**
     * Reads every display option fresh from default SharedPreferences on each call, so changed
     * settings apply to the next call without restarting the service. Pixel defaults scale with
     * the display density truncated to an int: at density 2.75 the factor is 2, so the default
     * window font is 44 px, the contact font 36 px and the name font 56 px.
     */
    private void loadSettings() {

        float displayScale = getResources().getDisplayMetrics().density;
        int density = (int) (displayScale + 0);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);

        contactLookup = prefs.getBoolean("asContact", true);

        closeOnLongClick = prefs.getBoolean("closepushwin", true);

        checkContact = prefs.getBoolean("prfCheckContact", true);

        // Both branches read the same options. The db branch uses keys with a "db" prefix and font
        // keys fontname3 to fontname5 instead of fontname0 to fontname2, and its default font name
        // is lower-case.
        if (!useDbSettings) {
            imageZoom = prefs.getFloat("zoomImage", 1.0f);
            photoSize = prefs.getInt("zoomPhoto", 120* density);
            xPosition = prefs.getInt("intXPosition", 0);
            yPosition = prefs.getInt("intYPosition", 0);

            fontSize = prefs.getInt("fontSizeWin", 22*density );
            windowColor = prefs.getInt("colorWin", 0xEE444444);

            textColor = prefs.getInt("colorText", 0xFF000000);
            borderColor = prefs.getInt("colorBorder", 0xEE777777);
            alpha = prefs.getInt("alfaLevel", 255);

            // operFontSize reads the same key as fontSize, so the two always hold the same value
            // here.
            operFontSize = prefs.getInt("fontSizeWin", 22*density);

            nameColor = prefs.getInt("colorFIO", 0xFF000000);
            contactColor = prefs.getInt("colorContact", 0xFF000000);
            contactFontSize = prefs.getInt("fontSizeCont", 18*density);
            nameFontSize = prefs.getInt("fontSizeFIO",28*density);
            showPhoto = prefs.getBoolean("chFoto", false);
            showAddress = prefs.getBoolean("chAdres", false);
            showFirm = prefs.getBoolean("chFirma ", false);
            showPosition = prefs.getBoolean("chDolchnost", false);
            showNote = prefs.getBoolean("chPrim", false);
            showNumber = prefs.getBoolean("chNumberon", true);
            showContactNumber = prefs.getBoolean("chNumContact", true);
            showOperator = prefs.getBoolean("chOperContact", true);
            showOnCall = prefs.getBoolean("prfonTalle", true);
            showName = prefs.getBoolean("bcheckFIO", true);
            showNik = prefs.getBoolean("bcheckNIK", false);

            showTime = prefs.getBoolean("bchackTime", true);
            showOperData = prefs.getBoolean("bcheckOperData", true);
            showGraph = prefs.getBoolean("bcheckGraf", true);
            showFlag = prefs.getBoolean("bcheckFlag", true);

            use3d = prefs.getBoolean("win3d", true);

            fullScreen = prefs.getBoolean("bcheckOllScreen", false);
            fullScreenContact = prefs.getBoolean("bcheckOllScrcon", false);

            mainFontName = prefs.getString("fontname0", "Sans-serif");
            contactFontName = prefs.getString("fontname1", "Sans-serif");
            noteFontName = prefs.getString("fontname2", "Sans-serif");

            cornerRadius = prefs.getInt("winRadius", 5);

        } else {
            imageZoom = prefs.getFloat("dbzoomImage", 1.0f);
            photoSize = prefs.getInt("dbzoomPhoto", 120* density);
            cornerRadius = prefs.getInt("dbwinRadius", 5);

            xPosition = prefs.getInt("dbintXPosition", 0);
            yPosition = prefs.getInt("dbintYPosition", 0);

            fontSize = prefs.getInt("dbfontSizeWin", 22*density);

            windowColor = prefs.getInt("dbcolorWin", 0xEE444444);
            textColor = prefs.getInt("dbcolorText", 0xFF000000);
            borderColor = prefs.getInt("dbcolorBorder", 0xEE777777);
            alpha = prefs.getInt("dbalfaLevel", 255);

            operFontSize = prefs.getInt("dbfontSizeWin", 22*density);

            nameColor = prefs.getInt("dbcolorFIO", 0xFF000000);
            contactColor = prefs.getInt("dbcolorContact", 0xFF000000);
            contactFontSize = prefs.getInt("dbfontSizeCont", 18*density);
            nameFontSize = prefs.getInt("dbfontSizeFIO", 28*density);
            showPhoto = prefs.getBoolean("dbchFoto", false);

            showAddress = prefs.getBoolean("dbchAdres", false);
            showFirm = prefs.getBoolean("dbchFirma ", false);
            showPosition = prefs.getBoolean("dbchDolchnost", false);
            showNote = prefs.getBoolean("dbchPrim", false);
            showNumber = prefs.getBoolean("dbchNumberon", true);
            showContactNumber = prefs.getBoolean("dbchNumContact", true);
            showOperator = prefs.getBoolean("dbchOperContact", true);
            showOnCall = prefs.getBoolean("dbprfonTalle", true);
            showName = prefs.getBoolean("dbbcheckFIO", true);
            showNik = prefs.getBoolean("dbbcheckNIK", false);

            showTime = prefs.getBoolean("dbbchackTime", true);
            showOperData = prefs.getBoolean("dbbcheckOperData", true);
            showGraph = prefs.getBoolean("dbbcheckGraf", true);
            showFlag = prefs.getBoolean("dbbcheckFlag", true);

            use3d = prefs.getBoolean("dbwin3d", true);

            fullScreen = prefs.getBoolean("dbbcheckOllScreen", false);
            fullScreenContact = prefs.getBoolean("dbbcheckOllScrcon", false);

            mainFontName = prefs.getString("fontname3", "sans-serif");
            contactFontName = prefs.getString("fontname4", "sans-serif");
            noteFontName = prefs.getString("fontname5", "sans-serif");
        }

        // The options from here on are shared by both key sets.
        typeWindows = prefs.getBoolean("typewindows", true);
        countInCall = prefs.getBoolean("countInCall", true);

        ringLimit = prefs.getInt("ringBL", 6);

        silent = prefs.getBoolean("silent", false);
        silentLevel = prefs.getInt("sILENT1", 2);

        smsOnlyHead = prefs.getBoolean("smsonlyhead", false);
        // Defaults to true, meaning no Bluetooth headset is recorded as connected.
        headsetStatus = prefs.getBoolean("headset_status", true);

    }


    // Turns the stored '\n' markers into real line breaks
    private String cleanText(String value) {
        int markerIndex;

        // The marker is the four characters quote, backslash, n, quote; "A'\n'B" becomes two
        // lines. replace swaps every occurrence at once, so the loop body runs at most once.
        // Because the test is greater than zero, a value whose first marker sits at index 0 comes
        // back unchanged.
        markerIndex = value.indexOf("'\\n'");
        while (markerIndex > 0) {
            value = value.replace("'\\n'", "\n");
            markerIndex = value.indexOf("'\\n'");

        }
        return value;

    }

    /**
     * Builds the plain number overlay. It inflates win_number, adds it to the window manager,
     * fills country, region, city, operator, local time and call history from infoStore, publishes
     * the location statics and starts MonitorTask. loadTimeouts runs before the monitor starts, so
     * callMode and timeoutSeconds are current. Any exception after inflation cancels the alarm and
     * schedules a restart 500 ms later.
     */
    @SuppressLint("InflateParams")
    private void showNumberWindow(final String numberValue) {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        try {
            loadSettings();

            inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            windowView = inflater.inflate(R.layout.win_number, null);
            // Returning true consumes the long press. The getParent check keeps an
            // already-detached view from being removed again.
            windowView.findViewById(R.id.toast_layout_root).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    try {
                        if (closeOnLongClick) {
                            WindowManager manager = (WindowManager) ServiceWindow.this.getSystemService(Context.WINDOW_SERVICE);
                            if (windowView.getParent() != null) {
                                manager.removeView(windowView);
                            }
                        }
                    } catch (Exception e) {
                        Log.e("WIND", e.getMessage().toString());
                    }
                    return true;
                }
            });
            try {
                // fullScreen stretches the width to the screen; the height always wraps its
                // content.
                int layoutWidth = fullScreen ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;

                // Below API 26, typeWindows picks between an error-type window and a plain system
                // overlay. The error-type window takes no focus, lets outside touches pass, shows
                // over the lock screen and turns the screen on. From API 26,
                // TYPE_APPLICATION_OVERLAY is the overlay type apps may use.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    if (typeWindows) {
                        layoutParams = new LayoutParams(
                                layoutWidth,
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                0,
                                0,
                                LayoutParams.TYPE_SYSTEM_ERROR,
                                LayoutParams.FLAG_NOT_FOCUSABLE
                                        | LayoutParams.FLAG_NOT_TOUCH_MODAL
                                        | LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                        | LayoutParams.FLAG_TURN_SCREEN_ON
                                        | LayoutParams.FLAG_DISMISS_KEYGUARD,
                                PixelFormat.TRANSLUCENT);
                    } else {
                        layoutParams = new LayoutParams(
                                layoutWidth,
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                LayoutParams.TYPE_SYSTEM_OVERLAY,
                                LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                                PixelFormat.TRANSPARENT);
                    }
                } else {
                    layoutParams = new LayoutParams(
                            layoutWidth,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            LayoutParams.TYPE_APPLICATION_OVERLAY,
                            LayoutParams.FLAG_SHOW_WHEN_LOCKED | LayoutParams.FLAG_NOT_TOUCH_MODAL,
                            PixelFormat.TRANSPARENT);
                }
                layoutParams.x = xPosition;
                layoutParams.y = yPosition;
                windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                // A failed addView, such as when overlay permission is missing, is swallowed. The
                // view is still filled and MonitorTask still runs even though nothing is on
                // screen.
                windowManager.addView(windowView, layoutParams);
            } catch (Exception ignored) {
            }
            loadTimeouts();
            if (!showFlag) {
                ((LinearLayout) windowView.findViewById(R.id.tableRowGraf)).setVisibility(View.GONE);
            }

            int imageResource;
            int flagResource;

            ImageView imageOper = windowView.findViewById(R.id.image);
            ImageView imageCountry = windowView.findViewById(R.id.img_flag);

            // The layout's background has to be a GradientDrawable; a cast failure falls to the
            // outer catch and triggers the restart.
            GradientDrawable wd = (GradientDrawable) windowView.getBackground();

            // setColors needs API 16, hence the check. On older versions with use3d set, the
            // layout's own background colours stay.
            if (use3d) {
                int[] colors = {windowColor, 0xFFFFFFFF, windowColor};
                if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    wd.setColors(colors);
                }
            } else {
                wd.setColor(windowColor);
            }

            wd.setCornerRadius(cornerRadius);
            wd.setAlpha(alpha);

            wd.setStroke(2, borderColor);

            try {
                // Drawables are looked up by name: "i" plus the logo value, and "m" plus the
                // country code. getIdentifier returns 0 when no such drawable exists.
                imageResource = getResources().getIdentifier("i" + String.valueOf(infoStore.logo), "drawable", "mag.com.infotel.trial");
            } catch (Resources.NotFoundException ignored) {
                imageResource = 0;
            }
            try {
                flagResource = getResources().getIdentifier("m" + infoStore.countryCode, "drawable", "mag.com.infotel.trial");
            } catch (Resources.NotFoundException ignored) {
                flagResource = 0;
            }

            try {
                imageOper.setImageResource(imageResource);
                imageOper.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

                // The logo is measured at its natural size, then scaled: a 100 x 40 image with
                // zoom 1.5 is laid out at 150 x 60.
                int imgWidth = Math.round(imageOper.getMeasuredWidth() * imageZoom);
                int imgHeight = Math.round(imageOper.getMeasuredHeight() * imageZoom);
                LinearLayout.LayoutParams layParam = new LinearLayout.LayoutParams(imgWidth, imgHeight);
                imageOper.setLayoutParams(layParam);
            } catch (Resources.NotFoundException ignored) {
            }
            try {
                imageCountry.setImageResource(flagResource);
            } catch (Resources.NotFoundException ignored) {
            }

            TextView countryTextView = windowView.findViewById(R.id.acounrtytxt);
            // Sizes are fractions of fontSize. At 44 px, the country text is 30.8, the region 39.6
            // and the number 52.8.
            countryTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize * 0.7f);
            countryTextView.setTextColor(textColor);
            countryTextView.setText(infoStore.country);

            Typeface typeface;
            try {
                // "Default" selects the system font. Any other name loads fonts/<name>.ttf from
                // assets, and a missing or unreadable file falls back to the default.
                if (mainFontName.equals("Default"))
                    typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
                else
                    typeface = Typeface.createFromAsset(getAssets(), "fonts/" + mainFontName + ".ttf");

            } catch (Exception e) {
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
            }

            areaView = windowView.findViewById(R.id.aregtxt);
            areaView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize * 0.9f);
            areaView.setTextColor(textColor);
            areaView.setTypeface(typeface);

            String region = cleanText(infoStore.region);

            areaView.setText(region);
            // number is replaced by its formatted form here, before the call count lookup, so
            // history is looked up by the formatted string.
            number = formatPhone(numberValue);
            if (showNumber) {
                numberView = windowView.findViewById(R.id.txNumber);
                numberView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize * 1.2f);
                numberView.setTextColor(textColor);
                numberView.setTypeface(typeface);
                numberView.setText(number);
            }

            // The city view is only filled when infoStore has a city; otherwise the layout's own
            // text stays.
            if (!infoStore.city.equals("")) {
                TextView city = windowView.findViewById(R.id.acitytxt);
                city.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize * 0.9f);
                city.setTextColor(textColor);
                city.setTypeface(typeface);
                city.setText(infoStore.city);
            }

            if (showOperator) {
                if (infoStore.operator != "") {

                    operatorView = windowView.findViewById(R.id.operview);
                    operatorView.setTextSize(TypedValue.COMPLEX_UNIT_PX, operFontSize * 0.9f);
                    operatorView.setTextColor(textColor);
                    operatorView.setTypeface(typeface);

                    operatorView.setText(cleanText(infoStore.operator));
                }
            }
            if (showTime) {
				TextView localTime = windowView.findViewById(R.id.textTimeNumer);
                localTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, operFontSize * 0.8f);
                localTime.setTextColor(textColor);
                localTime.setTypeface(typeface);
                String localTimeString = formatLocalTime(infoStore.utc);
                localTime.setText(localTimeString);
            }
            reportView = windowView.findViewById(R.id.textReportwin);
            reportView.setTextColor(textColor);
            // Shows how many calls infoStore holds for this number, plus the last date and time.
            // callTime is read only after getLastCallDate has run for this number.
            if (countInCall) {
                int count = infoStore.getCallCount(number);
                reportView.setText(String.valueOf(count));

                TextView reportDate = windowView.findViewById(R.id.textVDate);
                reportDate.setTextColor(textColor);
                TextView reportTime = windowView.findViewById(R.id.textVtime);
                // 5570560 is 0x550000 added to the text colour: with the default 0xFF000000 the
                // result is 0xFF550000.
                reportTime.setTextColor(5570560 + textColor);

                String lastDate = infoStore.getLastCallDate(number);
                String lastTime = infoStore.callTime;
                reportDate.setText(lastDate);
                reportTime.setText(lastTime);
                reportView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize * 1.0f);
                reportTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize * 0.5f);
                reportDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize * 0.5f);
            }

            // Published before the monitor starts, so other code can read the location of the call
            // on screen.
            country = infoStore.country;
            city = infoStore.city;
            ServiceWindow.region = infoStore.region;

            // The monitor polls on its own thread, so its 500 ms sleeps do not block the thread
            // building the window.
            Thread monitorThread = new Thread(new MonitorTask());
            monitorThread.start();

        } catch (Exception e) {

            // Same recovery as processCall: cancel the alarm and schedule a fresh attempt 500 ms
            // later.
            cancelAlarm(ServiceWindow.this, AlarmScheduler.requestCode);
            TrialTimer.canStart = true;
            new TrialTimer(appContext, 500, 0);


        }

    }

    /**
     * Builds the contact overlay from win_contact. Contact details from ContactReader are shown
     * alongside infoStore's region, operator, time and call history, each behind its own
     * preference switch. Most sections have their own try, so one failing view leaves the rest of
     * the window filled. Failures outside those inner blocks cancel the alarm and schedule a
     * restart, as in showNumberWindow.
     */
    @SuppressLint("InflateParams")
    private void showContactWindow(final String numberValue) {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        try {

            loadSettings();
            inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            windowView = inflater.inflate(R.layout.win_contact, null);
            int winWidth = LayoutParams.WRAP_CONTENT;
            // fullScreenContact stretches this window's width, independent of fullScreen for the
            // number window.
            if (fullScreenContact) {
                winWidth = LayoutParams.MATCH_PARENT;
            }
            windowView.findViewById(R.id.toast_layout_root).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    try {
                        if (closeOnLongClick) {
                            WindowManager manager = (WindowManager) ServiceWindow.this.getSystemService(Context.WINDOW_SERVICE);
                            if (windowView.getParent() != null) {
                                manager.removeView(windowView);
                            }
                        }
                    } catch (Exception ignored) {
                    }
                    return true;
                }
            });
            try {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    if (typeWindows) {
                        layoutParams = new LayoutParams(
                                winWidth,
                                LayoutParams.WRAP_CONTENT,
                                0,
                                0,
                                LayoutParams.TYPE_SYSTEM_ERROR,
                                LayoutParams.FLAG_NOT_FOCUSABLE
                                        | LayoutParams.FLAG_NOT_TOUCH_MODAL
                                        | LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                        | LayoutParams.FLAG_TURN_SCREEN_ON
                                        | LayoutParams.FLAG_DISMISS_KEYGUARD,
                                PixelFormat.TRANSLUCENT);
                    } else {
                        layoutParams = new LayoutParams(
                                winWidth,
                                LayoutParams.WRAP_CONTENT,
                                LayoutParams.TYPE_SYSTEM_OVERLAY,
                                LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                                PixelFormat.TRANSPARENT);
                    }
                } else {
                    layoutParams = new LayoutParams(
                            winWidth,
                            LayoutParams.WRAP_CONTENT,
                            LayoutParams.TYPE_APPLICATION_OVERLAY,
                            LayoutParams.FLAG_SHOW_WHEN_LOCKED | LayoutParams.FLAG_NOT_TOUCH_MODAL,
                            PixelFormat.TRANSPARENT);
                }
                layoutParams.x = xPosition;
                layoutParams.y = yPosition;

                windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                windowManager.addView(windowView, layoutParams);
            } catch (Exception ignored) {

            }

            // Runs before the monitor starts so that callMode and timeoutSeconds match this call.
            loadTimeouts();
            Typeface typefaceData;
            Typeface typefaceNote;
            // The contact font is used for the name and nickname; the note font is used for every
            // other text in this window.
            try {
                if (contactFontName.equals("Default"))
                    typefaceData = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
                else
                    typefaceData = Typeface.createFromAsset(getAssets(), "fonts/" + contactFontName + ".ttf");

            } catch (Exception e) {
                typefaceData = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
            }
            try {
                if (noteFontName.equals("Default"))
                    typefaceNote = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
                else
                    typefaceNote = Typeface.createFromAsset(getAssets(), "fonts/" + noteFontName + ".ttf");

            } catch (Exception e) {
                typefaceNote = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
            }
            try {
                // contactInfo is replaced for each contact call. A failure while loading is
                // ignored here, and later sections use whatever loadContact managed to fill.
                contactInfo = new ContactReader();
                contactInfo.loadContact(appContext, numberValue);

            } catch (Exception ignored) {
            }
            number = formatPhone(numberValue);
            if (showContactNumber) {
                try {
                    contactNumberView = windowView.findViewById(R.id.txNumberContact);
                    contactNumberView.setTextSize(TypedValue.COMPLEX_UNIT_PX, contactFontSize * 1.2f);
                    contactNumberView.setTextColor(nameColor);
                    contactNumberView.setTypeface(typefaceNote);
                    contactNumberView.setText(number);
                } catch (Exception ignored) {
                }
            }
            // The name view is made visible explicitly, and only when there is a name and showName
            // is on.
            if (!contactInfo.name.equals("")) {
                if (showName) {
                    try {
                        familyView = windowView.findViewById(R.id.textfamil);
                        familyView.setVisibility(View.VISIBLE);
                        familyView.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameFontSize);
                        familyView.setTypeface(typefaceData);

                        familyView.setTextColor(nameColor);
                        familyView.setText(contactInfo.name);
                    } catch (Exception ignored) {
                    }
                }
            }
            if (!contactInfo.nickname.equals("")) {
                if (showNik) {
                    try {
                        nikView = windowView.findViewById(R.id.textNIK);
                        nikView.setVisibility(View.VISIBLE);
                        nikView.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameFontSize);
                        nikView.setTypeface(typefaceData);
                        nikView.setTextColor(nameColor);
                        nikView.setText(contactInfo.nickname);
                    } catch (Exception ignored) {
                    }
                }
            }
            try {
                // Region and operator are shown or hidden together by showOperData.
                if (showOperData) {
                    regionView = windowView.findViewById(R.id.textinforegion);
                    regionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, contactFontSize);
                    regionView.setTextColor(contactColor);
                    regionView.setTypeface(typefaceNote);
                    regionView.setText(cleanText(infoStore.region));


                    TextView operatorContact = windowView.findViewById(R.id.textOperContact);
                    operatorContact.setTextSize(TypedValue.COMPLEX_UNIT_PX, contactFontSize);
                    operatorContact.setTextColor(contactColor);
                    operatorContact.setTypeface(typefaceNote);
                    operatorContact.setText(cleanText(infoStore.operator));
                } else {
                    ((TextView) windowView.findViewById(R.id.textinforegion)).setVisibility(View.GONE);
                    ((TextView) windowView.findViewById(R.id.textOperContact)).setVisibility(View.GONE);
                }
            } catch (Exception ignored) {
            }
            // Company, title and address each need non-empty text and their own switch; the
            // address uses 0.9 of the contact font size.
            if ((!contactInfo.company.equals("")) & (showFirm)) {
                try {
                    firmView = windowView.findViewById(R.id.txtfirma);
                    firmView.setTextSize(TypedValue.COMPLEX_UNIT_PX, contactFontSize);
                    firmView.setTypeface(typefaceNote);
                    firmView.setTextColor(contactColor);
                    firmView.setText(contactInfo.company);
                } catch (Exception ignored) {
                }
            }
            if ((!contactInfo.title.equals("")) & (showPosition)) {
                try {
                    positionView = windowView.findViewById(R.id.txtdolchnoost);
                    positionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, contactFontSize);
                    positionView.setTypeface(typefaceNote);
                    positionView.setTextColor(contactColor);
                    positionView.setText(contactInfo.title);
                } catch (Exception ignored) {
                }
            }
            if ((!contactInfo.address.equals("")) & (showAddress)) {
                try {
                    addressView = windowView.findViewById(R.id.txtpost);
                    addressView.setTextSize(TypedValue.COMPLEX_UNIT_PX, contactFontSize * 0.9f);
                    addressView.setTypeface(typefaceNote);
                    addressView.setTextColor(contactColor);
                    addressView.setText(contactInfo.address);
                } catch (Exception ignored) {
                }
            }

            if ((!contactInfo.note.equals("")) &  (showNote)) {
                try {
                    noteView = windowView.findViewById(R.id.txtnote);
                    noteView.setTextSize(TypedValue.COMPLEX_UNIT_PX, contactFontSize);
                    noteView.setTypeface(typefaceNote);
                    noteView.setTextColor(contactColor);

                    String strNote = contactInfo.note;
                    // Only text before the first "@@" is shown: "Call after six@@x" displays "Call
                    // after six". A note starting with "@@" is shown whole.
                    int indNote = contactInfo.note.indexOf("@@");
                    if (indNote > 0) {
                        strNote = strNote.substring(0, indNote);

                    }
                    noteView.setText(strNote);
                } catch (Exception ignored) {
                }
            }
            try {
                if (showTime) {
                    TextView localTime = windowView.findViewById(R.id.texttimecont);
                    localTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, contactFontSize * 0.9f);
                    localTime.setTextColor(textColor);
                    localTime.setTypeface(typefaceNote);
                    String localTimeString = formatLocalTime(infoStore.utc);
                    localTime.setText(localTimeString);
                }
            } catch (Exception ignored) {
            }
            try {
                if (!showGraph) {
                    ((LinearLayout) windowView.findViewById(R.id.tableRoGraf)).setVisibility(View.GONE);

                }
            } catch (Exception ignored) {
            }
            try {
                if (showPhoto) {
                    // Formatting is stripped and a leading 8 becomes +7: "8 (916) 123-45-67" turns
                    // into "+79161234567", because getContactPhoto needs an exact match.
                    String num = numberValue.replaceAll("[^0-9,+]", "");
                    num = num.replaceAll("^8", "+7");

                    ImageView imageView = windowView.findViewById(R.id.photocontact);
                    Bitmap photo = getContactPhoto(this, num);

                    if (photo != null) {
                        // The height is fixed to photoSize and adjustViewBounds keeps the aspect
                        // ratio, so the width follows.
                        imageView.getLayoutParams().height = photoSize;
                        imageView.requestLayout();
                        imageView.setImageBitmap(photo);
                        imageView.setAdjustViewBounds(true);
                    }
                }

            } catch (Exception ignored) {
            }

            try {
                GradientDrawable wd = (GradientDrawable) windowView.getBackground();
                if (use3d) {
                    int[] colors = {windowColor, 0xFFFFFFFF, windowColor};
                    if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                        wd.setColors(colors);
                    }

                } else {
                    wd.setColor(windowColor);
                }

                wd.setCornerRadius(cornerRadius);
                wd.setAlpha(alpha);
                wd.setStroke(2, borderColor);
            } catch (Exception ignored) {
            }
            // Starting at 0 keeps the variable assigned even if the logo lookup fails.
            int imageResource = 0;
            int flagResource;
            ImageView imageOper = windowView.findViewById(R.id.imgoper);
            ImageView imageCountry = windowView.findViewById(R.id.img_flag);

            TextView phoneTypeView = windowView.findViewById(R.id.imgPhonetype);

            try {
                imageResource = getResources().getIdentifier("i" + String.valueOf(infoStore.logo), "drawable", "mag.com.infotel.trial");
            } catch (Resources.NotFoundException ignored) {
            }
            try {
                flagResource = getResources().getIdentifier("m" + infoStore.countryCode, "drawable", "mag.com.infotel.trial");
            } catch (Resources.NotFoundException ignored) {

                flagResource = 0;
            }
            try {
                imageOper.setImageResource(imageResource);
                imageOper.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

                int imgWidth = Math.round(imageOper.getMeasuredWidth() * imageZoom);
                int imgHeight = Math.round(imageOper.getMeasuredHeight() * imageZoom);
                LinearLayout.LayoutParams layParam = new LinearLayout.LayoutParams(imgWidth, imgHeight);
                imageOper.setLayoutParams(layParam);

            } catch (Resources.NotFoundException ignored) {
            }
            try {
                imageCountry.setImageResource(flagResource);
            } catch (Resources.NotFoundException ignored) {
            }
            try {
                // The phone type doubles as a drawable name. If no drawable has that name, the
                // type text is shown instead of an icon.
                int phoneTypeResource = getResources().getIdentifier(contactInfo.phoneType, "drawable", "mag.com.infotel.trial");

                if (phoneTypeResource == 0)
                    phoneTypeView.setText(contactInfo.phoneType);
                else phoneTypeView.setBackgroundResource(phoneTypeResource);

            } catch (Resources.NotFoundException ignored) {
            }

            reportView = windowView.findViewById(R.id.textReportwin);
            reportView.setTextColor(textColor);
            if (countInCall) {
                try {
                    int count = infoStore.getCallCount(number);
                    reportView.setText(String.valueOf(count));

                    TextView reportDate = windowView.findViewById(R.id.textVDate);
                    reportDate.setTextColor(textColor);
                    TextView reportTime = windowView.findViewById(R.id.textVtime);
                    reportTime.setTextColor(5570560 + textColor);

                    String lastDate = infoStore.getLastCallDate(number);
                    String lastTime = infoStore.callTime;
                    reportDate.setText(lastDate);
                    reportTime.setText(lastTime);
                    // Text sizes here differ from the number window: count 0.9, time 0.6 and date
                    // 0.5 of fontSize.
                    reportView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize * 0.9f);
                    reportTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize * 0.6f);
                    reportDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize * 0.5f);
                } catch (Resources.NotFoundException ignored) {
                }
            }
            country = infoStore.country;
            city = infoStore.city;
            region = infoStore.region;
            Thread monitorThread = new Thread(new MonitorTask());
            monitorThread.start();

        } catch (Exception e) {

            cancelAlarm(ServiceWindow.this, AlarmScheduler.requestCode);

            TrialTimer.canStart = true;
            new TrialTimer(appContext, 500, 0);


        }

    }


    /**
     * Reads callMode and converts the configured timeout into half-second ticks. Example: mode 2
     * with checkin on gives 120, doubled to 240 ticks, about two minutes. Modes other than 1 and 2
     * keep the previous value, so after a mode 2 call, a later mode 0 call still sees 240.
     */
    public void loadTimeouts() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        callMode = prefs.getInt("flag_outcall", 0);

        if (callMode == 2) {

            if (prefs.getBoolean("checkin", true)) {

                timeoutSeconds = 120;
            } else {
                timeoutSeconds = prefs.getInt("timeincall", 120);
            }

        }

        if (callMode == 1) {
            if (prefs.getBoolean("checkout", true)) {
                timeoutSeconds = 120;
            } else {
                timeoutSeconds = prefs.getInt("timeoutcall", 120);
            }

        }

        // the monitor loop ticks every half second; other modes keep the last value as it is
        if ((callMode == 1) | (callMode == 2)) timeoutSeconds = timeoutSeconds * 2;

    }
    public void cancelAlarm(Context context, int AlarmID) {

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent("com.mag.broadcast.ALRM_Infonum");
        intent.putExtra("AlarmID", AlarmID);
        // A PendingIntent is matched by action and request code, not extras, so this rebuilds the
        // handle of the scheduled broadcast.
        PendingIntent pd = PendingIntent.getBroadcast(context, AlarmID, intent, 0);

        // The PendingIntent itself is cancelled and any alarm set with it is also removed.
        pd.cancel();

        am.cancel(pd);

    }


    /**
     * Reads enableSpeech on every call. startSpeech is committed synchronously before the
     * broadcast, which goes to the speech app (another app). Null fields are left out of the
     * intent.
     */
    public void sendSpeechIntent(String numberValue) {

        // Preferences are read through appContext, so the flag is checked fresh for every call.
        SharedPreferences prefs2 = PreferenceManager.getDefaultSharedPreferences(appContext);
        speechEnabled = prefs2.getBoolean("enableSpeech", true);
        if (speechEnabled) {
            markSpeechStarted(appContext);
            // The formatted "+7(916)123-45-67" becomes "+79161234567" for the speech receiver.
            String phone = numberValue.replaceAll("[^0-9,+]", "");
            Intent speakIntent = new Intent("SpeakInfoAction");
            speakIntent.putExtra("Number", phone);

            boolean hasCountry = infoStore.country != null;
            if (hasCountry) {
                speakIntent.putExtra("Country", infoStore.country);
            }
            boolean hasRegion = infoStore.region != null;
            if (hasRegion) {
                speakIntent.putExtra("Region", infoStore.region);
            }

            boolean hasCity = infoStore.city != null;
            if (hasCity) {
                speakIntent.putExtra("City", infoStore.city);
            }

            boolean hasOperator = infoStore.operator != null;
            if (hasOperator) {
                speakIntent.putExtra("Operator", infoStore.operator);
            }

            // contactInfo is non-null only after a contact window has been built on this service
            // instance.
            if (contactInfo != null) {
                boolean hasName = contactInfo.name != null;
                if (hasName) {
                    speakIntent.putExtra("Fio", contactInfo.name);
                }
                boolean hasCompany = contactInfo.company != null;
                if (hasCompany) {
                    speakIntent.putExtra("Firma", contactInfo.company);
                }
                boolean hasTitle = contactInfo.title != null;
                if (hasTitle) {
                    speakIntent.putExtra("Dolvh", contactInfo.title);
                }

                boolean hasNote = contactInfo.note != null;
                if (hasNote) {
                    speakIntent.putExtra("Prim", contactInfo.note);
                }
            }
            // The broadcast is implicit, identified only by the SpeakInfoAction action.
            appContext.sendBroadcast(speakIntent);

        }
    }


    /**
     * Sets startSpeech to true; nothing in this class clears it.
     */
    protected void markSpeechStarted(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("startSpeech", true);
        editor.commit();
    }

    /**
     * Pushes the last caller's name, formatted number and a timestamp such as "05.03 14:07:09"
     * into InfoWidget's static fields, then asks the widget to redraw.
     */
    public void updateInfoWidget(Context context) {

        Date dateNow = new Date();
        SimpleDateFormat formatForDateNow = new SimpleDateFormat("dd.MM HH:mm:ss", Locale.getDefault());
        String dateString = formatForDateNow.format(new Date(dateNow.getTime()));

        // A null windowText falls back to a fixed resource string so the widget never shows
        // "null".
        boolean shouldSetName = windowText == null;
        if (shouldSetName) {
            windowText = getString(R.string.ServiceWindow4);
        }
        InfoWidget.nameText = " " + windowText;
        InfoWidget.numberText = number;
        InfoWidget.timeText = dateString;
        InfoWidget.updateWidget(context);
    }



    /**
     * Background loop that ends the overlay. It ticks every 500 ms while callState is 1 or
     * callMode is 1. On timeout it broadcasts a stop and changes state so the loop exits. After
     * the loop it removes the window, records the call unless the timeout path already did, and
     * schedules the next TrialTimer.
     */
    class MonitorTask implements Runnable {
        int elapsed = 0;

        @Override
        public void run() {
            // The condition re-reads the shared statics on each pass, so other code ends the loop
            // by changing callState or callMode.
            while (((callState == 1) | (callMode == 1))) {
                elapsed++;
                // Mode 4 resets the counter on every tick, so that mode never times out.
                if ((callMode == 4)) {
                    elapsed = 0;
                }

                // With timeoutSeconds at 240, the 241st tick, about 120.5 s in, triggers the
                // timeout.
                if (elapsed > timeoutSeconds) {
                    callState = 3;
                    if (callMode == 1)
                        callMode = 3;

                    // Sends a stop request under the MyStopService action, carrying "Stop" in
                    // Data.
                    Intent i = new Intent("MyStopService");
                    i.putExtra("Data", "Stop");
                    sendBroadcast(i);

                    // The call is recorded and the widget updated here only when the mode was not
                    // turned into 3 above. Mode 3 then keeps the end of the loop from doing it
                    // again.
                    if (callMode != 3) {
                        callState = 0;
                        boolean shouldSave = autoSave == 0;
                        if (shouldSave) {
                            infoStore.recordCall(number);
                        }

                        updateInfoWidget(appContext);
                        callMode = 3;
                    }

                    // Cancels the pending alarm and starts a TrialTimer with 150 as its first
                    // argument after a timeout.
                    AlarmScheduler sheduler = new AlarmScheduler(appContext);
                    sheduler.cancelAlarm(appContext,AlarmScheduler.requestCode);

                    new TrialTimer(appContext, 150, 0);

                }


                try {
                    // The 500 ms sleep is what makes each tick half a second; an interrupt just
                    // shortens one tick.
                    Thread.sleep(500);
                } catch (InterruptedException ignored) {
                }
            }
            // Blocks TrialTimer from starting while the window is torn down; this is re-enabled at
            // the end.
            TrialTimer.canStart = false;
            PhoneStateBroadcastReceiver.ringtoneOn = false;
            boolean windowVisible = windowManager != null;
            boolean exists = windowView != null;

            boolean hasWindow = windowVisible & exists;

            if (hasWindow) {
                try {
                    windowManager.removeView(windowView);
                    // Clearing the shared reference makes later hideWindow calls do nothing.
                    windowView = null;
                } catch (Exception ignored) {
                }
            }
            // Mode 4 calls are neither recorded nor reset. Mode 3 means already recorded, so it is
            // only reset to 0. Other modes record the call, update the widget and schedule a timer
            // here, then also reach the final restart below.
            boolean isOut = callMode != 4;
            if (isOut) {
                boolean notOut = callMode != 3;
                if (notOut) {
                    boolean shouldSave = autoSave == 0;
                    if (shouldSave) {
                        infoStore.recordCall(number);
                    }
                    updateInfoWidget(appContext);
                    TrialTimer.canStart = true;
                    new TrialTimer(appContext, 500, 0);


                } else {
                    callMode = 0;
                }
            }
            // The run always ends by allowing and scheduling a TrialTimer 500 ms later.
            TrialTimer.canStart = true;
            new TrialTimer(appContext, 500, 0);

        }
    }


    /**
     * Started only, never bound: returning null refuses binding.
     */
    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    /**
     * On API 26 and above, creates the magCall channel and enters the foreground with an empty
     * notification before any call is handled. appContext is set first so later steps have a
     * context.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel channel = new NotificationChannel("magCall", "Info caller", NotificationManager.IMPORTANCE_MAX);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);

            Notification notification = new Notification.Builder(this, "magCall").build();
            startForeground(12378906, notification);

        }
    }

    /**
     * Does nothing: the overlay and monitor thread are left to MonitorTask to clean up.
     */
    @Override
    public void onDestroy() {

    }

    /**
     * Raises the thread to foreground priority before handling the call.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);
        processCall();
    }

    /**
     * The stop request comes first, but processCall still runs in full within this call. The
     * monitor thread it starts is an ordinary thread and is not stopped with the service.
     * START_STICKY asks the system to recreate the service if its process is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        stopSelf(startId);
        appContext = this;
        processCall();
        return START_STICKY;
    }

}
