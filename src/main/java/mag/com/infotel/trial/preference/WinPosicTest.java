/*
 * Previews four overlay windows built from preference values and lets the user drag them into
 * place. A number card filled with sample text, a sim window, a close-edit bar and an
 * outgoing-call bar are added through WindowManager when the activity starts and removed when it
 * stops, with winManager doubling as the flag that they exist. The radio buttons set selectedMode,
 * and onTouchEvent turns each touch into an offset from the screen centre and moves the selected
 * window there; the seek bar changes the card's corner radius. loadPreferences and savePreferences
 * use the default SharedPreferences, switching to a "db"-prefixed key set when the static useDb is
 * true.
 */
package mag.com.infotel.trial.preference;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import mag.com.infotel.trial.R;

public class WinPosicTest extends Activity implements View.OnTouchListener,
        CompoundButton.OnCheckedChangeListener {

    /**
     * Style values filled by loadPreferences and read only while showNumberWindow builds the card,
     * so changing them later leaves a shown card as it is.
     */
    private int winColor;
    private int textColor;
    private int borderColor;
    private int alphaLevel;
    private int fontSize;

    /**
     * Managers for the sim, outgoing-call and close-edit windows; each is set just before its
     * addView and nulled by onStop.
     */
    WindowManager simWindowManager;
    WindowManager outcallWindowManager;
    WindowManager closeEditWindowManager;
    private LayoutInflater inflater;
    /**
     * Manager for the number card. A non-null value also tells onStart that the windows already
     * exist.
     */
    private WindowManager winManager;
    /**
     * Filled by readScreenSize in onCreate; half of each gives the centre that touch offsets are
     * measured from.
     */
    private int screenWidth;
    private int screenHeight;
    int lastX;
    int lastY;

    /**
     * The sim and outgoing-call positions use the same preference keys in both key sets, so useDb
     * does not separate them.
     */
    int simX;
    int simY;
    int outWinY;

    /**
     * Offset of the latest touch from the screen centre, copied into whichever position
     * selectedMode picks.
     */
    private int deltaX = 0;
    private int deltaY = 0;

    /**
     * Picks the "db"-prefixed keys in loadPreferences and savePreferences. Being static, it is
     * shared by every instance and keeps its value across launches within the process.
     */
    public static boolean useDb = false;

    /**
     * Set to 1 on a touch down in onTouchEvent and back to 0 in onStop.
     */
    public static int touchState = 0;
    public static boolean checkOllScreen = false;
    public static boolean checkOllScrcon = false;
    /**
     * The params the card was added with; onTouch writes winX and winY into them again before each
     * update.
     */
    WindowManager.LayoutParams winParams;
    /**
     * Corner radius in pixels, shared by the seek bar's progress and the card's background.
     */
    int winRadius;
    SeekBar radiusSeekBar;
    View closeEditView;
    public View numberView;
    View simView;
    View outcallView;
    /**
     * Vertical offset of the close-edit bar, default -50. It has no x because the bar is full
     * width and centred horizontally.
     */
    int closeEditY;
    TextView regionText;
    TextView countryText;
    TextView operatorText;
    TextView cityText;
    TextView numberText;
    /**
     * Offset of the number card, stored under intXPosition/intYPosition or their db forms.
     */
    int winX;
    int winY;
    TextView reportText;
    TextView dateText;
    TextView timeText;
    TextView timeTextV;
    /**
     * Display switches from preferences; each decides whether showNumberWindow looks up and fills
     * its group of text views.
     */
    boolean showNumber;
    boolean showOperContact;
    boolean countInCall;
    boolean win3D;
    String fontNameFirst;
    String fontNameSecond;
    String fontNameThird;
    /**
     * Scale for the header image, read from "zoomImage", or "dbzoomImage" with useDb. 1.0 keeps
     * the image's measured size.
     */
    float zoom = 1.0f;
    int widthPixel;
    /**
     * Chooses which window touches move: 1 the card, 2 the sim window, 3 the close-edit bar, 4 the
     * outgoing-call bar. onCreate starts at 1 and onCheckedChanged changes it.
     */
    int selectedMode;
    int seekMax = 100;

    /**
     * Builds all four windows: the three helper windows first, then the number card, styled from
     * the loaded fields and added at winX/winY. Exceptions raised before the final try reach
     * onStart's catch; those from the card's addView are swallowed here.
     */
    @SuppressLint({"NewApi", "InflateParams"})
    private void showNumberWindow(String number) {

        // Loads the fields before any window reads them; addOutcallWindow loads them again and
        // gets the same values.
        loadPreferences();
        addCloseEditWindow();
        addSimWindow();
        addOutcallWindow();

        Typeface typeFace;
        // "Default" uses the system face; any other name loads assets/fonts/<name>.ttf, so the
        // stored default "Sans-serif" needs fonts/Sans-serif.ttf. createFromAsset throws when the
        // asset is absent, after the three helper windows were already added.
        if (fontNameFirst.equals("Default")) {
            typeFace = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
        } else {
            typeFace = Typeface
                    .createFromAsset(getAssets(), "fonts/"
                            + fontNameFirst + ".ttf");
        }

        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        numberView = inflater.inflate(R.layout.win_number, null);

        ImageView iv = (ImageView) numberView.findViewById(R.id.image);
        iv.setImageResource(R.drawable.i22);
        // A spec of 0 is an unspecified size, so the image measures at its drawable's natural size
        // before zoom scales it. For example, 120 x 80 at zoom 1.5 becomes 180 x 120.
        iv.measure(0, 0);
        int width = Math.round(iv.getMeasuredWidth() * zoom);
        int height = Math.round(iv.getMeasuredHeight() * zoom);
        iv.setLayoutParams(new LinearLayout.LayoutParams(width, height));

        ImageView flagImage = (ImageView) numberView.findViewById(R.id.img_flag);
        flagImage.setImageResource(R.drawable.m7);
        // The cast expects the layout's root background to be a GradientDrawable. It is changed in
        // place, and onTouch later reaches the same object.
        GradientDrawable gd = (GradientDrawable) numberView.getBackground();

        // The 3D look is a winColor, white, winColor gradient. setColors exists only from API 16,
        // so on older versions with win3D on, the drawable keeps its layout colours.
        if (win3D) {
            int[] colors = {winColor, 0xffffffff, winColor};
            if (Build.VERSION.SDK_INT > 15) {
                gd.setColors(colors);
            }
        } else {
            gd.setColor(winColor);
        }
        gd.setCornerRadius(winRadius);
        // Alpha runs from 0 to 255, and the default 255 is opaque. The border is 2 px wide in
        // borderColor.
        gd.setAlpha(alphaLevel);
        gd.setStroke(2, borderColor);

        countryText = (TextView) numberView
                .findViewById(R.id.acounrtytxt);
        // Sizes are raw pixels scaled from fontSize. With fontSize 66: country and time 46.2,
        // number 79.2, operator and city 59.4, region 52.8, report 59.4, date and call time 33.
        countryText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize * 0.7f);
        countryText.setTextColor(textColor);

        timeText = (TextView) numberView
                .findViewById(R.id.textTimeNumer);
        timeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize * 0.7f);
        timeText.setTextColor(textColor);
        timeText.setTypeface(typeFace);
        timeText.setText(R.string.wintime);
        // The text views inside these flag blocks are looked up only when their flag is on and
        // stay null otherwise.
        if (showNumber) {
            numberText = (TextView) numberView.findViewById(R.id.txNumber);
            numberText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize * 1.2f);
            numberText.setTextColor(textColor);
            numberText.setTypeface(typeFace);
            numberText.setText("+7(900)000-00-00");
        }

        if (showOperContact) {
            operatorText = (TextView) numberView.findViewById(R.id.operview);

            operatorText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize * 0.9f);
            operatorText.setTextColor(textColor);
            operatorText.setTypeface(typeFace);
            operatorText.setText(R.string.WinPosicTest1);

            cityText = (TextView) numberView.findViewById(R.id.acitytxt);
            cityText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize * 0.9f);
            cityText.setTypeface(typeFace);
            cityText.setTextColor(textColor);

            regionText = (TextView) numberView
                    .findViewById(R.id.aregtxt);
            regionText
                    .setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize * 0.8f);
            regionText.setTypeface(typeFace);
            regionText.setTextColor(textColor);
            regionText.setText(R.string.WinPosicTest2);
            cityText.setText(R.string.WinPosicTest3);
        }

        if (countInCall) {
            reportText = (TextView) numberView
                    .findViewById(R.id.textReportwin);
            reportText
                    .setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize * 0.9f);
            reportText.setText((String.valueOf("123")));

            dateText = (TextView) numberView.findViewById(R.id.textVDate);
            dateText.setTextColor(textColor);
            dateText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize * 0.5f);
            dateText.setText("1.03.2015");

            timeTextV = (TextView) numberView.findViewById(R.id.textVtime);
            // Adding 0x550000 raises the red byte of the ARGB colour: the default 0xff000000 gives
            // 0xff550000. A red byte above 0xaa carries into the alpha byte.
            timeTextV.setTextColor(textColor + 0x550000);
            timeTextV.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize * 0.5f);
            timeTextV.setText("22:14:05");
        }

        // countryText is found unconditionally above, so its text is set outside the flag blocks.
        countryText.setText("Россия");

        try {
            // Before Android O the card is a system overlay shown over the lock screen. From O on,
            // apps must use TYPE_APPLICATION_OVERLAY, and FLAG_NOT_TOUCHABLE lets touches fall
            // through to this activity so onTouchEvent still sees drags. The same choice is made
            // for every window here.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                winParams = new WindowManager.LayoutParams(
                        LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                        PixelFormat.TRANSLUCENT);
            } else
                winParams = new WindowManager.LayoutParams(
                        LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                        PixelFormat.TRANSLUCENT);

            winParams.x = winX;
            winParams.y = winY;

            // winManager is set before addView, so if addView throws, the catch leaves it non-null
            // with numberView unattached. onStart then skips rebuilding, and onStop's getParent
            // checks cover the unattached view.
            winManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            winManager.addView(numberView, winParams);
        } catch (Exception ex) {

        }

    }

    /**
     * Adds a full-width bar, centred horizontally, at vertical offset closeEditY. It has no try,
     * so a failure propagates through showNumberWindow to onStart.
     */
    @SuppressLint("InflateParams")
    private void addCloseEditWindow() {

        WindowManager.LayoutParams params;
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        closeEditView = inflater.inflate(R.layout.wincloseedit, null);
        closeEditWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            params = new WindowManager.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                    PixelFormat.TRANSLUCENT);
        else
            params = new WindowManager.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    PixelFormat.TRANSLUCENT);

        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.y = closeEditY;

        closeEditWindowManager.addView(closeEditView, params);
    }

    /**
     * Adds the sim window at simX/simY; like the close-edit bar, a failure here propagates.
     */
    @SuppressLint("InflateParams")
    private void addSimWindow() {
        LayoutInflater inflater;
        WindowManager.LayoutParams params;
        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        simView = inflater.inflate(R.layout.win_sim_num, null);
        simWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            params = new WindowManager.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                    PixelFormat.TRANSLUCENT);
        else
            params = new WindowManager.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    PixelFormat.TRANSLUCENT);

        params.x = simX;
        params.y = simY;
        simWindowManager.addView(simView, params);
    }

    /**
     * Reloads preferences itself, so it does not depend on an earlier loadPreferences call. The
     * bar is full width at x 0 and y outWinY. Errors inside the try are swallowed, and
     * outcallWindowManager is already set if addView was the step that failed.
     */
    @SuppressLint("InflateParams")
    public void addOutcallWindow() {
        loadPreferences();
        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        outcallView = inflater.inflate(R.layout.win_outcall, null);
        try {
            WindowManager.LayoutParams params;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                params = new WindowManager.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                        PixelFormat.TRANSLUCENT);
            else
                params = new WindowManager.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                        PixelFormat.TRANSLUCENT);

            params.x = 0;
            params.y = outWinY;

            outcallWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            outcallWindowManager.addView(outcallView, params);
        } catch (Exception ex) {

        }
    }

    /**
     * Reads the default display's size in pixels; the results only feed the centre that
     * onTouchEvent measures from.
     */
    public void readScreenSize() {
        WindowManager wm = getWindowManager();
        Display display = wm.getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        screenWidth = outMetrics.widthPixels;
        screenHeight = outMetrics.heightPixels;
    }

    /**
     * The sim and outgoing-call keys are written in both modes. closeEditY goes to "delh" after
     * the branch either way, so in db mode it also replaces the non-db value. commit writes
     * synchronously on the calling thread.
     */
    protected void savePreferences() {
        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(this);
        SharedPreferences.Editor ed = sharedPref.edit();

        ed.putInt("sim_x", simX);
        ed.putInt("sim_y", simY);
        ed.putInt("outwin_y", outWinY);

        if (useDb) {
            ed.putInt("dbwinRadius", winRadius);
            ed.putInt("dbintXPosition", winX);
            ed.putInt("dbintYPosition", winY);
            ed.putInt("dbdelh", closeEditY);
            ed.commit();
        } else {
            ed.putInt("intXPosition", winX);
            ed.putInt("intYPosition", winY);
            ed.putInt("winRadius", winRadius);

        }
        ed.putInt("delh", closeEditY);
        ed.commit();
    }

    /**
     * Chooses between two parallel key sets by useDb, with the same defaults in each. countInCall
     * reads the same key in both sets, and the fonts use fontname0 to 2 or fontname3 to 5.
     */
    public void loadPreferences() {
        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(this);
        // Density truncated to int: 1.5 gives 1, so the default font size is 22 px, while
        // density 3 gives 66 px.
        int density = (int) getResources().getDisplayMetrics().density;
        zoom = sharedPref.getFloat(useDb ? "dbzoomImage" : "zoomImage", 1.0f);
        simX = sharedPref.getInt("sim_x", 0);
        simY = sharedPref.getInt("sim_y", 0);
        outWinY = sharedPref.getInt("outwin_y", 500);

        if (useDb == false) {
            winX = sharedPref.getInt("intXPosition", 0);
            winY = sharedPref.getInt("intYPosition", 0);
            closeEditY = sharedPref.getInt("delh", -50);

            win3D = sharedPref.getBoolean("win3d", true);
            winRadius = sharedPref.getInt("winRadius", 5);
            winColor = sharedPref.getInt("colorWin", 0xee444444);
            textColor = sharedPref.getInt("colorText", 0xff000000);
            borderColor = sharedPref.getInt("colorBorder", 0xee777777);
            alphaLevel = sharedPref.getInt("alfaLevel", 255);

            fontSize = sharedPref.getInt("fontSizeWin", density * 22);

            widthPixel = sharedPref.getInt("widthPixel", 240);

            /**** вспомогательные параметры ***************/
            showNumber = sharedPref.getBoolean("chNumberon", true);
            showOperContact = sharedPref.getBoolean("chOperContact", true);
            checkOllScreen = sharedPref.getBoolean("bcheckOllScreen", false);
            checkOllScrcon = sharedPref.getBoolean("bcheckOllScrcon", false);
            countInCall = sharedPref.getBoolean("countInCall", true);
            fontNameFirst = sharedPref.getString("fontname0", "Sans-serif");
            fontNameSecond = sharedPref.getString("fontname1", "Sans-serif");
            fontNameThird = sharedPref.getString("fontname2", "Sans-serif");
        } else {
            winX = sharedPref.getInt("dbintXPosition", 0);
            winY = sharedPref.getInt("dbintYPosition", 0);
            winRadius = sharedPref.getInt("dbwinRadius", 5);
            closeEditY = sharedPref.getInt("dbdelh", -50);

            win3D = sharedPref.getBoolean("dbwin3d", true);
            winColor = sharedPref.getInt("dbcolorWin", 0xee444444);
            textColor = sharedPref.getInt("dbcolorText", 0xff000000);
            borderColor = sharedPref.getInt("dbcolorBorder", 0xee777777);
            alphaLevel = sharedPref.getInt("dbalfaLevel", 255);

            fontSize = sharedPref.getInt("dbfontSizeWin", density * 22);

            widthPixel = sharedPref.getInt("dbwidthPixel", 240);

            /**** вспомогательные параметры ***************/
            showNumber = sharedPref.getBoolean("dbchNumberon", true);
            showOperContact = sharedPref.getBoolean("dbchOperContact", true);

            checkOllScreen = sharedPref.getBoolean("dbbcheckOllScreen", false);
            checkOllScrcon = sharedPref.getBoolean("dbbcheckOllScrcon", false);
            countInCall = sharedPref.getBoolean("countInCall", true);
            fontNameFirst = sharedPref.getString("fontname3", "Sans-serif");
            fontNameSecond = sharedPref.getString("fontname4", "Sans-serif");
            fontNameThird = sharedPref.getString("fontname5", "Sans-serif");
        }

    }

    /**
     * Saves before closing, so leaving through the Home arrow stores the current positions; onStop
     * and onDestroy save again later.
     */
    @Override
    public void finish() {
        savePreferences();

        super.finish();
    }

    @Override
    public void finishActivity(int requestCode) {
        super.finishActivity(requestCode);
    }

    /**
     * Only the checked event of a button sets a mode; the uncheck event of the old button leaves
     * the mode alone. Both events still reach savePreferences, so each switch saves twice.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        if (buttonView.getId() == R.id.radWin && isChecked) { // флаг выбора
            // окна
            selectedMode = 1;
        }
        if (buttonView.getId() == R.id.radSim && isChecked) { // флаг выбора
            // номера оператора
            // sim номера
            selectedMode = 2;
        }
        if (buttonView.getId() == R.id.radBut && isChecked) { // флаг выбора
            // зачеркнутих
            // дополнительных
            // клавиш
            selectedMode = 3;
        }
        if (buttonView.getId() == R.id.radioOutselect && isChecked) { // флаг
            // выбора
            // состояния
            // исходящего
            // вызова
            selectedMode = 4;
        }

        savePreferences();
        onRestart();
    }

    /**
     * The action bar exists only from API 11, hence the version test. Preferences load before the
     * seek bar is set up, so it starts at the saved radius; the windows themselves are built later
     * in onStart.
     */
    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selectedMode = 1;
        setContentView(R.layout.win_test_posic);

        if (Build.VERSION.SDK_INT > 10) {
            ActionBar actionBar = getActionBar();
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            getActionBar()
                    .setBackgroundDrawable(
                            new ColorDrawable(
                                    getResources()
                                            .getColor(
                                                    R.color.colorPrimaryDark)));
        }

        // Each button reports to onCheckedChanged, which maps its id to a mode.
        RadioButton winRadio = (RadioButton) findViewById(R.id.radWin);
        winRadio.setOnCheckedChangeListener(this);
        RadioButton simRadio = (RadioButton) findViewById(R.id.radSim);
        simRadio.setOnCheckedChangeListener(this);
        RadioButton closeEditRadio = (RadioButton) findViewById(R.id.radBut);
        closeEditRadio.setOnCheckedChangeListener(this);

        RadioButton outcallRadio = (RadioButton) findViewById(R.id.radioOutselect);
        outcallRadio.setOnCheckedChangeListener(this);

        loadPreferences();
        readScreenSize();

        radiusSeekBar = (SeekBar) findViewById(R.id.seekRadius);
        radiusSeekBar.setProgress(winRadius);
        radiusSeekBar.setOnTouchListener(this);


    }

    @Override
    protected void onDestroy() {
        savePreferences();
        super.onDestroy();
    }

    /**
     * The Home arrow goes through finish, which saves first.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Overlays are built each time the activity becomes visible, but only while winManager is
     * null. onStop removes them and nulls it, so every start builds them afresh. If they cannot be
     * built, the screen has nothing to place and closes.
     */
    @Override
    protected void onStart() {
        super.onStart();
        try {
            if (winManager == null) {
                showNumberWindow("1234567890");

            }

        } catch (Exception ex) {
            finish();
        }
    }

    /**
     * Pushes the last positions into each window, saves, then removes all four windows and nulls
     * their managers. Windows that a failed start never added are skipped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        WindowManager.LayoutParams closeEditParams;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            closeEditParams = new WindowManager.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                    PixelFormat.TRANSLUCENT);
        else
            closeEditParams = new WindowManager.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    PixelFormat.TRANSLUCENT);

        closeEditParams.gravity = Gravity.CENTER_HORIZONTAL;
        closeEditParams.y = closeEditY;
        // The manager is tested first. Each manager is set only after its view is inflated, so a
        // non-null manager means getParent is never reached on a null view.
        if (closeEditWindowManager != null && closeEditView.getParent() != null)
            closeEditWindowManager.updateViewLayout(closeEditView, closeEditParams);

        WindowManager.LayoutParams numberParams;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            numberParams = new WindowManager.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                    PixelFormat.TRANSLUCENT);
        else
            numberParams = new WindowManager.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    PixelFormat.TRANSLUCENT);

        numberParams.x = winX;
        numberParams.y = winY;
        if (winManager != null && numberView.getParent() != null)
            winManager.updateViewLayout(numberView, numberParams);  // новый параметр для НОМЕРОНА

        WindowManager.LayoutParams simParams;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            simParams = new WindowManager.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                    PixelFormat.TRANSLUCENT);
        else
            simParams = new WindowManager.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    PixelFormat.TRANSLUCENT);

        simParams.x = simX ;
        simParams.y = simY ;
        if (simWindowManager != null && simView.getParent() != null)
            simWindowManager.updateViewLayout(simView, simParams);


        WindowManager.LayoutParams outcallParams;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            outcallParams = new WindowManager.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                    PixelFormat.TRANSLUCENT);
        else
            outcallParams = new WindowManager.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    PixelFormat.TRANSLUCENT);

        outcallParams.x = 0;
        outcallParams.y = outWinY;
        if (outcallWindowManager != null && outcallView.getParent() != null)
            outcallWindowManager.updateViewLayout(outcallView,outcallParams);


        // Clears the touch-down marker that onTouchEvent sets.
        touchState = 0;
        savePreferences();

        // Each manager is nulled even when its view was never attached, so the next onStart
        // rebuilds every window.
        if (winManager != null) {
            if (numberView.getParent() != null)
                winManager.removeView(numberView);
            winManager = null;
        }
        if (closeEditWindowManager != null) {
            if (closeEditView.getParent() != null)
                closeEditWindowManager.removeView(closeEditView);
            closeEditWindowManager = null;
        }
        if (simWindowManager != null) {
            if (simView.getParent() != null)
                simWindowManager.removeView(simView);
            simWindowManager = null;
        }

        if (outcallWindowManager != null) {
            if (outcallView.getParent() != null)
                outcallWindowManager.removeView(outcallView);
            outcallWindowManager = null;
        }


    }

    /**
     * Seek bar touches apply the radius live on down and move, and save it on up. The SeekBar
     * handles this event first, so progress is read after it. Returning true keeps it from
     * processing the touch a second time.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        v.onTouchEvent(event);
        if (v.getId() == R.id.seekRadius) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                try {
                    winRadius = radiusSeekBar.getProgress();
                    // This is the same drawable that showNumberWindow styled, so changing its
                    // radius changes the shown card.
                    GradientDrawable gd = (GradientDrawable) numberView.getBackground();
                    gd.setCornerRadius(winRadius);
                    numberView.setBackgroundDrawable(gd);
                } catch (Exception ex) {

                }
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                try {
                    winRadius = radiusSeekBar.getProgress();
                    GradientDrawable gd = (GradientDrawable) numberView.getBackground();
                    gd.setCornerRadius(winRadius);
                    numberView.setBackgroundDrawable(gd);
                } catch (Exception ex) {

                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // Touch up only stores the value; down and move already applied it to the card.
                winRadius = radiusSeekBar.getProgress();
                savePreferences();
            }

        }

        // Runs for every touch on the seek bar. Reusing winParams with the current winX/winY makes
        // the card lay itself out again after the radius change. It relies on the card existing,
        // since winManager and winParams are used without checks.
        winParams.x = winX;
        winParams.y = winY;
        winManager.updateViewLayout(numberView, winParams);

        return true;

    }

    /**
     * Receives the touches that reach the activity, including those passing through the
     * non-touchable overlays on O and later. Every event, moves included, repositions the selected
     * window at once; nothing is saved here.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        int eventX = (int) event.getX();
        int eventY = (int) event.getY();

        if (eventX > lastX)
            deltaX += eventX - lastX;
        if (eventY < lastY)
            deltaY -= lastY - eventY;
        if (eventY > lastY)
            deltaY += eventY - lastY;
        if (eventX < lastX)
            deltaX -= lastX - eventX;

        lastX = eventX;
        lastY = eventY;

        int actionMask = event.getAction();
        switch (actionMask) {

            case MotionEvent.ACTION_DOWN:
                touchState = 1;
                break;
        }

        // positions are offsets from the screen centre
        deltaX = eventX - screenWidth / 2;
        // Example: on a 1080 x 1920 screen, a touch at (700, 400) gives deltaX 160 and deltaY
        // -560, right of and above the centre.
        deltaY = eventY - screenHeight / 2;
        // Mode 1 builds fresh params instead of reusing winParams; winParams catches up with
        // winX/winY in onTouch.
        if (selectedMode == 1) {
            WindowManager.LayoutParams params;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                params = new WindowManager.LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                        PixelFormat.TRANSLUCENT);
            else
                params = new WindowManager.LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                        PixelFormat.TRANSLUCENT);

            winX = deltaX;
            winY = deltaY;

            params.x = winX;
            params.y = winY;
            winManager.updateViewLayout(numberView, params);

        }
        if (selectedMode == 2) {
            WindowManager.LayoutParams params;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                params = new WindowManager.LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                        PixelFormat.TRANSLUCENT);
            else
                params = new WindowManager.LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                        PixelFormat.TRANSLUCENT);

            // Mode 2 moves the sim window freely in both axes.
            simX = deltaX;
            simY = deltaY;

            params.x = simX;
            params.y = simY;

            simWindowManager.updateViewLayout(simView, params);

        }

        // Mode 3 moves only vertically, since the bar spans the width and is centred horizontally.
        if (selectedMode == 3) {
            closeEditY = deltaY;

            WindowManager.LayoutParams params;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                params = new WindowManager.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                        PixelFormat.TRANSLUCENT);
            else
                params = new WindowManager.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                        PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            params.y = closeEditY;
            closeEditWindowManager.updateViewLayout(closeEditView, params);

        }

        // Mode 4 also changes only y. The new params leave x at 0, as in addOutcallWindow.
        if (selectedMode == 4) {
            outWinY = deltaY;
            WindowManager.LayoutParams params;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                params = new WindowManager.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                        PixelFormat.TRANSLUCENT);
            else
                params = new WindowManager.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                        PixelFormat.TRANSLUCENT);
            params.y = outWinY;
            closeEditWindowManager.updateViewLayout(outcallView, params);

        }

        // Returns the base result, so the activity's default handling of the event is unchanged.
        return super.onTouchEvent(event);

    }
}
