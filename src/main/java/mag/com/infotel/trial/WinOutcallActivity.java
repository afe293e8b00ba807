/*
 * Intercepts an outgoing call passed as a tel: URI and either dials at once or first shows a
 * system overlay asking the user. onCreate normalises the number into the static phoneNumber and
 * reads preferences. It may check the number's region through PhoneNumberInfo, then feeds
 * ServiceWindow through its static fields before starting it. redirectFlag then chooses between
 * the win_outcall overlay and an immediate ACTION_CALL. yesButtonClick dials from the overlay and
 * noButtonClick ends the process. onCheckbdn runs OperatorLookupTask, which fetches the number's
 * current operator from web services and stores it in the local database.
 */
package mag.com.infotel.trial;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class WinOutcallActivity extends Activity {

  /**
   * Set only by yesButtonClick, and only when PhoneStateBroadcastReceiver.outCall was false at
   * that moment; nothing in this class resets it.
   */
  public static boolean userConfirmed = false;
  public static boolean outCall = true;
  public static View overlayView = null;
  /**
   * Cleared in onPause, onDestroy and yesButtonClick, and nothing here sets it back to true. A new
   * instance that finds it false starts a TrialTimer at the top of onCreate.
   */
  public static boolean activityVisible = true;
  public static String phoneNumber = "+79000000000";
  /**
   * When it is 1, onCreate shows the overlay and resets it to 0; any other value dials directly.
   * Being static, it keeps its value between instances unless the region check in onCreate
   * overwrites it.
   */
  public static int redirectFlag = 0;
  /**
   * Reset to 0 for every valid number. A value of 1 makes onCreate give ServiceWindow callState 1
   * and callMode 4 instead of 0 and 1.
   */
  public static int redirectState = 0; // для запуска реширекта
  public static WindowManager overlayWindowManager = null;
  private PhoneNumberInfo dbHelper;
  public static Context appContext;
  LayoutInflater inflater;
  View view;
  WindowManager.LayoutParams layoutParams;
  int logoId;
  int deleteHeight;
  /**
   * Vertical offset of the win_outcall overlay; loadPreferences replaces the 500 default with
   * outwin_y.
   */
  int outwinY = 500;
  private int simX, simY;
  private int flagCall, flagOutcall;
  private boolean doubleWindow, showButton, yesCall,
          headsetStatus, bluetoothStatus, simShow;
  private boolean connected;
  public String operator;
  WindowManager windowManager = null;
  String phoneDigits = "";
  public Intent intentCallService;

  /**
   * Registers a listener that keeps connected current. Connecting counts as connected, and a
   * disconnect also sets ServiceWindow.timeoutSeconds to 5. Other states leave connected
   * unchanged.
   */
  private void listenDataConnection(final Context context) {
    PhoneStateListener mListener = new PhoneStateListener() {
      @Override
      public void onDataConnectionStateChanged(int status) {
        switch (status) {
          case TelephonyManager.DATA_CONNECTED:
            connected = true;
            break;
          case TelephonyManager.DATA_CONNECTING:
            connected = true;
            break;
          case TelephonyManager.DATA_DISCONNECTED:
            connected = false;
            ServiceWindow.timeoutSeconds = 5;
            break;
        }
      }
    };
    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    telephonyManager.listen(mListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
  }

  /**
   * Reads the global airplane-mode setting through Settings.System, with 0 when it is missing; any
   * non-zero value means airplane mode is on.
   */
  private static boolean isAirplaneMode(Context context)
  {
    return Settings.System.getInt(
            context.getContentResolver(),
            Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
  }

  /**
   * Copies display and call options from default shared preferences into fields. onCreate calls it
   * once at the start and again right before the overlay is shown.
   */
  private void loadPreferences() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    doubleWindow = prefs.getBoolean("dblwin", false);
    deleteHeight = prefs.getInt("delh", 25);
    showButton = prefs.getBoolean("btnshow", false);
    outwinY = prefs.getInt("outwin_y", 500);
    yesCall = prefs.getBoolean("outYesCall", false);
    outCall = prefs.getBoolean("outCall", true);
    headsetStatus = prefs.getBoolean("headset_status", true);
    bluetoothStatus = prefs.getBoolean("bluetooth", true);
    flagCall = prefs.getInt("flag_call", 1);
    flagOutcall = prefs.getInt("flag_outcall", 0);
    simX = prefs.getInt("sim_x", 0);
    simY = prefs.getInt("sim_y", 0);
    simShow = prefs.getBoolean("sim_show", false);
  }

  /**
   * Adds the wincloseedit overlay only when btnshow is on. A missing contacts permission only
   * shows a warning, and the overlay is still added. One ContactEditListener handles touches on
   * the root view and on both icons.
   */
  @SuppressLint("InflateParams")
  private void showCloseButton(final Context context) {
    if (showButton) {
      if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
        Toast.makeText(this, R.string.WinOutcallActivity1, Toast.LENGTH_LONG).show();
      }
      LayoutInflater inflatter = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      View overlay = inflatter.inflate(R.layout.wincloseedit, null);
      ContactEditListener contactEditListener = new ContactEditListener(this);

      overlay.setOnTouchListener(contactEditListener);
      ImageView imageViewClose = overlay.findViewById(R.id.imageCloseWin);
      imageViewClose.setOnTouchListener(contactEditListener);
      ImageView imageViewEdit = overlay.findViewById(R.id.imageEditContact);
      imageViewEdit.setOnTouchListener(contactEditListener);


      WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
      WindowManager.LayoutParams params;
      // Before Android O overlays use TYPE_SYSTEM_ALERT; from O on, apps must use
      // TYPE_APPLICATION_OVERLAY. Both variants turn the screen on, show over the lock screen and
      // let touches outside the window reach windows behind it.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
      } else {
        params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
      }

      // Centred horizontally and pushed down by the delh preference, 25 unless changed.
      params.gravity= Gravity.CENTER_HORIZONTAL;
      params.y=deleteHeight;
      manager.addView(overlay,params);
    }
  }

  /**
   * Issues a GET with a fixed desktop User-Agent and returns the whole body, with each line
   * followed by "\n". Any exception yields null, including the one getInputStream throws for an
   * error status. Callers parse the result inside their own try, so a null ends up as their
   * fallback text.
   */
  public String fetchUrl(String url) {
    String res = null;

    try {
      URL oracle = new URL(url) ;
      HttpURLConnection urlConnection = (HttpURLConnection)oracle.openConnection();
      urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 6.1; en-US; rv:1.9.2.6) Gecko/20100625 Firefox/3.6.6");
      System.out.println(urlConnection.getResponseCode());

      StringBuilder sb = new StringBuilder();

      BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
      while (true) {
        String line = reader.readLine();
        if (line == null) break;
        sb.append(line).append("\n");
      }

      return sb.toString();
    } catch(Exception e) {}
    return res;
  }


  /**
   * Writes flag_call 1 and flag_outcall 4 first, then inflates win_outcall and adds it at x 0, y
   * outwinY. FLAG_NOT_FOCUSABLE leaves key input to the window below, and FLAG_WATCH_OUTSIDE_TOUCH
   * reports touches outside the overlay. Any failure while adding is ignored, and the overlay then
   * does not appear.
   */
  @SuppressLint("InflateParams")
  public void showWindow() {

    savePreferenceFlags(this);
    inflater =  (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
    view = inflater.inflate(R.layout.win_outcall, null);

    try {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
      } else {
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
      }

      layoutParams.flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
      layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
      layoutParams.x = 0;
      layoutParams.y = outwinY;
      windowManager = (WindowManager) this.getSystemService(this.WINDOW_SERVICE);
      windowManager.addView(view, layoutParams);
    } catch(Exception e) {}
  }

  protected void savePreferenceFlags(Context context) {
    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
    editor.putInt("flag_call", 1);
    editor.putInt("flag_outcall", 4);
    editor.commit();
  }

  /**
   * Stores the number together with the current flagCall and flagOutcall, the keys ServiseReceiver
   * reads back when restarting ServiceWindow, and resets timeLocation to 0.
   */
  protected void savePhoneNumber(Context context, String phoneNumber) {
    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
    editor.putString("phoneNumber", phoneNumber);
    editor.putInt("timeLocation", 0);
    editor.putInt("flag_call", flagCall);
    editor.putInt("flag_outcall", flagOutcall);
    editor.commit();
  }

  /**
   * Appends phoneDigits to the given address and takes the first value after a ":" separator,
   * searching from index 1, up to the next ", pair. For a body {"operator":"X",... the separator
   * is at 10, the value starts at 13 and ends at the quote at 14, which gives X. A null body
   * throws, and the result stays "not connect".
   */
  public String fetchOperatorMegafon(String site) {
    String result = "not connect";
    try {
      String str = fetchUrl(site + phoneDigits);
      int i = str.indexOf("\":\"", 1);
      result = str.substring(i + 3, str.indexOf("\",", i + 3 + 1));
    } catch (Exception e) {
    }
    return result;
  }

  /**
   * True when any network reported as WIFI or MOBILE is connected; entries of other types are
   * ignored.
   */
  public boolean isNetworkAvailable() {
    boolean rv = false;
    ConnectivityManager conn = (ConnectivityManager)
            getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo[] networkInfo = conn.getAllNetworkInfo();
    boolean wifiAvailable = false;
    boolean mobileAvailable = false;

    for (NetworkInfo netInfo : networkInfo) {
      if (netInfo.getTypeName().equalsIgnoreCase("WIFI")) {
        if (netInfo.isConnected()) wifiAvailable = true;
      }
      if (netInfo.getTypeName().equalsIgnoreCase("MOBILE")) {
        if (netInfo.isConnected()) mobileAvailable = true;
      }
    }

    if (wifiAvailable || mobileAvailable) {
      rv = true;
    }
    return rv;
  }

  /**
   * Takes the text between <pre> and </pre>, skipping one character after the opening tag and
   * dropping the one before the closing tag. For <pre>\nX\n</pre>, i is 0, the start is 6 and the
   * end is 8 minus 1, which gives X. The base address comes from LookupAddress.of with the given
   * default.
   */
  public String fetchOperatorRosreestr() {
    String site = LookupAddress.of(this, "http://rosreestr.subnets.ru/?get=num&num=+7") +
            phoneDigits + "&field=moved2operator";
    String result = "not connect";

    try {
      String str = fetchUrl(site);
      int i = str.indexOf("<pre>");
      result = str.substring(i + 6, str.indexOf("</pre>", i + 4) - 1);
    } catch (Exception e) {
    }
    return result;
  }

  /**
   * Clears the popup flag and removes the overlay when a window manager was set, then kills the
   * app's own process.
   */
  public void noButtonClick(View button){
    PhoneStateBroadcastReceiver.popupShowing = false;
    if (windowManager != null) {

      windowManager.removeView(view);
    }
    android.os.Process.killProcess(android.os.Process.myPid());
    new TrialTimer(this, 4000, 0);
  }

  /**
   * Requires a network. The number is reduced to digits, commas and plus signs, a leading 8
   * becomes +7, and only numbers that then start with +79 go on. For 8 (912) 345-67-89 this gives
   * +79123456789, and phoneDigits becomes 9123456789 once the +7 is cut off.
   */
  public void onCheckbdn(View button){
    // dbHelper is created here and used later by showResult, so the lookup task depends on this
    // method having run.
    dbHelper = new PhoneNumberInfo(this);
    if (!isNetworkAvailable()) {
      Toast toast = Toast.makeText(this, R.string.WinOutcallActivity2, Toast.LENGTH_LONG);
      toast.setGravity(Gravity.TOP | Gravity.LEFT, 0, 0);
      toast.show();
    } else {

      String number = WinOutcallActivity.phoneNumber.replaceAll("[^0-9,+]","");
      number = number.replaceAll("^8","+7");
      // Reset so that a rejected number keeps no digits from an earlier lookup.
      phoneDigits = " ";
      int i = number.indexOf("+79");
      if (i != 0) {
        Toast toast = Toast.makeText(this, R.string.WinOutcallActivity3, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.TOP | Gravity.LEFT, 0, 0);
        toast.show();
      } else {
        PhoneNumberInfo phoneNumberInfo =new PhoneNumberInfo(this);
        phoneNumberInfo.resolveNumber(number);
        // The logo already known locally is captured before the task starts so showResult can
        // compare it with the fetched operator's logo.
        logoId = phoneNumberInfo.logo;

        phoneDigits = number.substring(i + 2);
        OperatorLookupTask operatorLookupTask = new OperatorLookupTask();
        operatorLookupTask.setUp(view.getContext(),
                "Данные из базы ЦНИИС");
        // The URL array is empty because the lookup methods build their own addresses.
        operatorLookupTask.execute(new URL[0]);
      }
    }
  }

  /**
   * Runs the operator lookup off the UI thread. onPreExecute resets failed and shows a spinner
   * whose message is the url field. doInBackground fills the outer operator field, and
   * onPostExecute passes control to showResult on the UI thread.
   */
  private class OperatorLookupTask extends AsyncTask {
    String url;
    Context context;
    ProgressDialog progressDialog;
    int failed = 0;

    private void showProgress(String url) {
      progressDialog = new ProgressDialog(context);
      progressDialog.setMessage(url);
      progressDialog.setIndeterminate(true);
      progressDialog.setCancelable(true);
      progressDialog.show();
    }

    /**
     * Asks the first service. Only an empty answer falls back to the second, so a "not connect"
     * from the first service is kept. Any exception sets failed to 1, and the return value is
     * always null.
     */
    protected Long fetchOperatorData(URL... urls) {
      try {

        operator = fetchOperatorRosreestr();
        if (operator.equals("")) {
          operator = fetchOperatorMegafon(LookupAddress.of(context, "http://www.megafon.ru/api/mfn/info?msisdn="));
          // One particular combined answer from the second service is replaced by a single
          // operator name.
          if (operator.equals("Ростелеком и др."))operator = "Теле2";
        }
      } catch (Exception e) {
        failed = 1;
      }
      return null;
    }

    public void setUp(Context context, String url) {
      this.context = context;
      this.url = url;
    }

    /**
     * After a failure only a retry message is shown. Otherwise a usable name (not null, empty or
     * "not connect") is looked up in def_oper for its logo, and bdpn_oper is checked for
     * phoneDigits. A row is written only when that check gives -1 and the logo differs from
     * logoId. After saving, ServiceWindow is hidden and started again with the number.
     */
    protected void showResult(Long result) {
      if(failed == 1){
        progressDialog.dismiss();
        Toast toast = Toast.makeText(context,
                "Не удалось, повтори попытку.", Toast.LENGTH_LONG);
        toast.setGravity(Gravity.TOP | Gravity.LEFT, 0, 0);
        toast.show();
      } else {
        try {

          if (operator.equals(null)) {
            TextView operatText = findViewById(R.id.operattxt);
            operatText.setText("Повторите попытку.");
            progressDialog.dismiss();
          }
          progressDialog.dismiss();
          String checkTxt = operator;
          if(checkTxt != null & !checkTxt.equals("") &!checkTxt.equals("not connect")) {

            // the operator name comes from a remote service, so quotes are escaped for the SQL literal
            String query = "SELECT logo  FROM def_oper WHERE operat = '" + checkTxt.replace("'", "''") + "'";
            int logo = dbHelper.queryIntField(query, "logo");

            String findQuery = "SELECT logotip FROM bdpn_oper WHERE number =  '" + phoneDigits + "'";
            int logoInBdpn = dbHelper.queryIntColumn(findQuery, "logotip");
            if ((logoInBdpn == -1) & (logoId != logo)) {

              dbHelper.saveOperator(phoneDigits, checkTxt, logo);
              Toast toast = Toast.makeText(context,
                      "Данные из базы ЦНИИС\n добавлены в таблицу!", Toast.LENGTH_LONG);
              toast.setGravity(Gravity.TOP | Gravity.LEFT, 0, 0);
              toast.show();
              ServiceWindow.hideWindow();
              ServiceWindow.phoneNumber = phoneNumber;
              Intent i = new Intent();
              // From Android O on, the service is started as a foreground service through
              // App.instance; earlier versions use a plain startService.
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ComponentName cn = new ComponentName(context.getPackageName(), ServiceWindow.class.getName());
                App.instance.startForegroundService(i.setComponent(cn));
              } else {
                i .setClass(context, ServiceWindow.class);
                context.startService(i);
              }
            }
          } else {
            Toast toast = Toast.makeText(context,
                    "Нет соединения с БДПН!", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP | Gravity.LEFT, 0, 0);
            toast.show();
          }
        } catch (Exception e) {
        }
        super.onPostExecute(result);
      }
    }

    @Override
    protected Object doInBackground(Object[] params) {
      return fetchOperatorData((URL[])params);
    }

    @Override
    protected void onCancelled() {
      super.onCancelled();
    }

    @Override
    protected void onPostExecute(Object result) {
      showResult((Long)result);
    }

    @Override
    protected void onPreExecute() {
      failed = 0;
      showProgress(url);
      super.onPreExecute();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A false left by an earlier instance starts a TrialTimer with 200 and 0 before anything else.
    if (!activityVisible)new TrialTimer(this, 200, 0);

    appContext = this;
    // getData may be null, which String.valueOf turns into "null". Stripping it leaves an empty
    // string, which fails the number check below and goes to the TrialTimer branch.
    WinOutcallActivity.phoneNumber = String.valueOf(getIntent().getData());
    WinOutcallActivity.phoneNumber = WinOutcallActivity.phoneNumber.replace("tel:", "");
    WinOutcallActivity.phoneNumber = WinOutcallActivity.phoneNumber.replaceAll("[^0-9,+]", "");
    // Lets ServiseReceiver act on its broadcasts from now on.
    TrialTimer.canStart = true;
    ServiceWindow.callMode = 1;

    loadPreferences();

    listenDataConnection(this);
    // Starts from the airplane-mode setting. The listener registered above may change connected
    // later, but only this first value decides the branch below.
    connected = !isAirplaneMode(this);
    if(connected) {

      String checkNumber = WinOutcallActivity.phoneNumber;
      // Accepts a plus sign followed by 6 to 15 digits, so +79123456789 passes while 89123456789
      // or a number containing commas does not.
      if (!checkNumber.matches("\\+\\d{6,15}")) {
        new TrialTimer(this, 200, 0);
      } else {
        redirectState = 0;
        // The region check runs only when outYesCall is on and either headset_status is on or
        // bluetooth is off. A resolved number whose region has no blocked entries sets both
        // redirect values. A non-zero count clears redirectFlag. An unresolved number leaves
        // redirectFlag unchanged.
        if (yesCall & (headsetStatus | !bluetoothStatus)) {
          PhoneNumberInfo phoneNumberInfo = new PhoneNumberInfo(this);
          if (phoneNumberInfo.resolveNumber(checkNumber)) {
            int blockedRegions = phoneNumberInfo.countBlockedRegions(phoneNumberInfo.region);
            if (blockedRegions != 0) redirectFlag = 0; else {
              redirectState = 1;
              redirectFlag = 1;
            }
          }
        }

        // With outCall enabled, ServiceWindow gets callState 1 and callMode 4 for a redirect,
        // otherwise 0 and 1. The same values are saved with the number before the service starts.
        if (outCall & (checkNumber != null & !checkNumber.equals(""))) {
          showCloseButton(this);
          if (redirectState == 1) {
            flagOutcall = 4;
            flagCall = 1;
          } else {
            flagOutcall = 1;
            flagCall = 0;
          }
          if (doubleWindow) ServiceWindow.useDbSettings = true;

          ServiceWindow.callState = flagCall;
          ServiceWindow.callMode = flagOutcall;

          ServiceWindow.phoneNumber = checkNumber;
          savePhoneNumber(this, checkNumber);
          intentCallService = new Intent();

          if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ComponentName cn = new ComponentName(getPackageName(), ServiceWindow.class.getName());
            startForegroundService(intentCallService.setComponent(cn));
          } else {
            intentCallService .setClass(this, ServiceWindow.class);
            startService(intentCallService);
          }
        }

        // When redirectFlag is 1, preferences are reloaded, the background layout and overlay are
        // shown, and the flag is reset. Otherwise the activity finishes and the call is placed
        // directly. Below Android M the permission is granted at install, so no check is made
        // there.
        if (redirectFlag == 1) {
          loadPreferences();
          setContentView(R.layout.win_outcallbg);
          redirectFlag = 0;
          showWindow();
          showCloseButton(this);
        } else {
          super.onBackPressed();
          String uri = "tel:" + WinOutcallActivity.phoneNumber;
          Intent intent = new Intent(Intent.ACTION_CALL);
          intent.setData(Uri.parse(uri));
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED)) {
              startActivity(intent);
          }
        }
      }
    } else {
      // In airplane mode nothing is dialled or shown: ServiceWindow.timeoutSeconds is set to 5 and
      // the activity closes.
      ServiceWindow.timeoutSeconds = 5;
      finish();
    }
  }

  @Override
  protected void onDestroy() {
    activityVisible = false;
    super.onDestroy();
  }

  @Override
  protected void onPause() {
    super.onPause();
    activityVisible = false;
  }

  /**
   * Dials the number from the overlay. It hides ServiceWindow, clears the popup flag, sets
   * userConfirmed when the receiver's outCall was false, and then resets that outCall. Without
   * CALL_PHONE on M and later nothing more happens and the activity stays open. Otherwise
   * ServiceWindow is started again with the flags chosen in onCreate; the callMode of 1 is
   * immediately overwritten by flagOutcall.
   */
  public void yesButtonClick(View button){
    activityVisible = false;
    ServiceWindow.hideWindow();
    PhoneStateBroadcastReceiver.popupShowing = false;
    if(!PhoneStateBroadcastReceiver.outCall) {
      WinOutcallActivity.userConfirmed = true;
    }
    PhoneStateBroadcastReceiver.outCall = false;
    if (windowManager != null) {
      windowManager.removeView(view);
      // Nulling the manager stops a later noButtonClick from removing the same view again.
      windowManager = null;
    }
    String uri = "tel:" + WinOutcallActivity.phoneNumber;
    Intent intent = new Intent(Intent.ACTION_CALL);
    intent.setData(Uri.parse(uri));
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED)) {
      startActivity(intent);
      ServiceWindow.callMode = 1;
      if (doubleWindow) ServiceWindow.useDbSettings = true;

      ServiceWindow.callState = flagCall;
      ServiceWindow.callMode = flagOutcall;

      ServiceWindow.phoneNumber = phoneNumber;
      savePhoneNumber(this, phoneNumber);
      Intent intent1 = new Intent();
      if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        ComponentName cn = new ComponentName(getPackageName(), ServiceWindow.class.getName());
        startForegroundService(intent1.setComponent(cn));
      } else {
        intent1 .setClass(this, ServiceWindow.class);
        startService(intent1);
      }
      super.onBackPressed();
    }
  }
}
