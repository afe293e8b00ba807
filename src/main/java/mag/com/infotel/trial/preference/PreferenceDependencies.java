/*
 * Shows one of several settings pages chosen by the static prefPage value, and reacts both to
 * clicks on individual entries and to changes in the default shared preferences. Clicks open
 * helper activities, run database maintenance, or start list transfers, while the b_onof switch
 * turns the blacklist on or off and refreshes the home-screen widgets. The static selectedTab
 * decides whether the window-style options read and write the single-window keys or the second-tab
 * keys. Settings can be exported to a file in external storage as one serialized map, imported
 * back, or wiped together with every preferences file of the app.
 */
package mag.com.infotel.trial.preference;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.util.SparseBooleanArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import mag.com.infotel.trial.R;
import mag.com.infotel.trial.SimSettingShow;
import mag.com.infotel.trial.blsetting.BListEnabler;
import mag.com.infotel.trial.blsetting.BListSetting;
import mag.com.infotel.trial.database.OutgoingCallStore;
import mag.com.infotel.trial.database.UserDatabaseHelper;
import mag.com.infotel.trial.setting.SettingMessag;
import mag.com.infotel.trial.widget.InfoWidget;

/**
 * Activity отображения настроечного экрана.
 * Показываемая страница настроек задается в статическом свойстве prefPage
 */

@SuppressWarnings("deprecation")
public class PreferenceDependencies extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    //страница настроек для показа
    public static int prefPage = 1;
    static boolean updateFlag = false;
    /**
     * Shared by all instances: 1 means the first tab's keys (win3d, WinPosicTest.useDb false,
     * SettingMessag.useDbPrefs false) are in use, and 2 means the second tab's (dbwin3d and the
     * true flags).
     */
    static int selectedTab = 1;

    //каталог сохранения настроек
    private static String infonumDir = "sdcard/infonum/";

    //инициируем объект настроек
    SharedPreferences prefs;

    //контекст приложения
    Context appContext;

    /**
     * Found only when prefPage is 1, where it is the "onbllist" entry, and enabled or disabled as
     * b_onof changes.
     */
    Preference callPref;

    //флажок prfCheckContact
    CheckBoxPreference contactCheckPref;

    //время отображения окна (Wtimeout)
    int waitTimeout;

    //уровень звонка (levelRing)
    int ringLevel;

    //инициируем класс для работы с БД регионов
    OutgoingCallStore regionDb;

    //инициируем курсор
    Cursor regionCursor;

    //инициируем построитель диалога регионов
    AlertDialog.Builder dialogBuilder;

    //открыта ли БД регионов
    boolean regionDbOpen = false;

    /**
     * Mirrors the "dblwin" preference, and decides whether the "onfonttab" entry can be used.
     */
    boolean doubleWindow = false;

    /**
     * Passed to showDialog and matched in onCreateDialog to build the region choice dialog.
     */
    final int regionDialogId = 3;

    String[] labels = new String[47];

    /**
     * Name of the preferences file that export dumps and import replaces.
     */
    private String prefsName = "mag.com.infotel.trial_preferences";

    //классы, допустимые в файле настроек
    private static final List<String> PREFS_FILE_CLASSES = Arrays.asList(
            "java.util.HashMap", "java.util.HashSet", "java.lang.Number",
            "java.lang.Boolean", "java.lang.Float", "java.lang.Integer",
            "java.lang.Long", "java.lang.String");

    /**
     * запись настроек в файл хранения
     */
    @SuppressWarnings({"resource", "unchecked"})
    private boolean writePrefsFile(File prefsFile) {

        // Kept outside the try so the finally block can flush and close it whether or not writing
        // succeeded.
        ObjectOutputStream output = null;

        boolean isOK = true;

        try {

            // Any existing file at this path is overwritten.
            output = new ObjectOutputStream(new FileOutputStream(prefsFile));
            // The whole map of keys to values is written as a single object, so import must read
            // exactly one object back.
            output.writeObject(getSharedPreferences(prefsName, MODE_PRIVATE)
                    .getAll());

            // Reached only when writeObject did not throw, so the success toast never follows a
            // failed write.
            Toast.makeText(getApplicationContext(), R.string.PreferenceDependencies1, Toast.LENGTH_LONG).show();

        } catch (FileNotFoundException ex) {
            // Failures are only reported through the return value; no message is shown.
            isOK = false;

        } catch (IOException ex2) {
            isOK = false;

        } finally {
            try {
                if (output != null) {
                    // Flushing before close pushes any buffered bytes of the object stream to the
                    // file.
                    output.flush();
                    output.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // True unless opening or writing the file threw an IOException.
        return isOK;

    }

    /**
     * чтение данных из файла
     */
    @SuppressWarnings({"resource", "unchecked"})
    private boolean readPrefsFile(File prefsFile) {

        ObjectInputStream input = null;
        // Starts false and becomes true only after the commit, so any exception leaves it false.
        boolean isOK = false;

        try {

            // The anonymous subclass limits which classes may be deserialized from the file.
            input = new ObjectInputStream(new FileInputStream(prefsFile)) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc)
                        throws IOException, ClassNotFoundException {
                    // A class name outside PREFS_FILE_CLASSES raises InvalidClassException, which
                    // is an IOException and lands in the catch below with a false result.
                    if (!PREFS_FILE_CLASSES.contains(desc.getName())) {
                        throw new InvalidClassException(desc.getName());
                    }
                    return super.resolveClass(desc);
                }
            };
            SharedPreferences.Editor prefEdit = getSharedPreferences(prefsName,
                    MODE_PRIVATE).edit();
            // The clear is applied only at commit, and the commit comes after the whole map is
            // read, so a file that fails to parse leaves the stored preferences untouched.
            prefEdit.clear();

            // получаем настройки
            Map<String, ?> entries = (Map<String, ?>) input.readObject();
            for (Map.Entry<String, ?> entry : entries.entrySet()) {

                Object v = entry.getValue();
                String key = entry.getKey();

                // The blacklist switch is never restored from the file; since clear runs first at
                // commit, its stored entry is removed and not written back.
                if (!key.equals("b_onof")) {

                    // Values of any other type, for example a set, match no branch and are
                    // dropped.
                    if (v instanceof Boolean)
                        prefEdit.putBoolean(key, ((Boolean) v).booleanValue());
                    else if (v instanceof Float)
                        prefEdit.putFloat(key, ((Float) v).floatValue());
                    else if (v instanceof Integer)
                        prefEdit.putInt(key, ((Integer) v).intValue());
                    else if (v instanceof Long)
                        prefEdit.putLong(key, ((Long) v).longValue());
                    else if (v instanceof String)
                        prefEdit.putString(key, ((String) v).toString());
                }
            }
            // commit writes synchronously, so the new values are in place before the success
            // toast.
            prefEdit.commit();

            isOK = true;
            // With an empty map the commit only clears the file, and the success toast still
            // appears.
            Toast.makeText(getApplicationContext(), R.string.PreferenceDependencies2, Toast.LENGTH_LONG).show();



        } catch (FileNotFoundException ex) {
            isOK = false;

        } catch (IOException ex2) {
            isOK = false;

        } catch (ClassNotFoundException ex) {
            isOK = false;

        } finally {
            if (input != null) {
                try {
                    input.close();

                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        // True only when the file was read, filtered and committed without an exception.
        return isOK;

    }

    /**
     * экспорт и записть файлов настроек
     */
    public void exportSettings() {

        // Creates the export directory when it is missing; errors here are ignored and writing is
        // tried anyway.
        try {
            if (!new File(Environment.getExternalStorageDirectory()
                    + "/infonum").exists()) {
                new File(Environment.getExternalStorageDirectory()
                        + "/infonum").mkdirs();
            }

        } catch (Exception ex) {
        }

        // The same path that onLoad reads from.
        File myFile = new File(Environment.getExternalStorageDirectory()
                + "/infonum/setting.txt");
        // The boolean result is discarded, so a failed write shows no message at all.
        writePrefsFile(myFile);

    }

    /**
     * обновление виджета
     */
    @SuppressLint("NewApi")
    public void refreshWidgets(Context context, boolean onoff) {
        try {
            Date nowDate = new Date();
            SimpleDateFormat df = new SimpleDateFormat(
                    "dd.MM hh:mm", Locale.getDefault());

            @SuppressWarnings("unused")
            String time = df.format(new Date(nowDate.getTime()));

            // Every placed instance of InfoWidget is looked up through its component name.
            ComponentName thisAppWidgetComponentName = new ComponentName(
                    context, InfoWidget.class);
            AppWidgetManager appWidgetManager = AppWidgetManager
                    .getInstance(context);
            int[] appWidgetIds = appWidgetManager
                    .getAppWidgetIds(thisAppWidgetComponentName);
            // With no widgets placed the loop is skipped and phoneText keeps its single-space
            // value.
            int N = appWidgetIds.length;
            // One RemoteViews object is built and reused for every widget id.
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                    R.layout.widgetmain);
            String phoneText = " ";

            // The on state shows the infonum_bl image with the widget_on text, and the off state
            // shows the infonum image with widget_off.
            for (int i = 0; i < N; ++i) {

                try {
                    int appWidgetId = appWidgetIds[i];

                    if (onoff) {
                        remoteViews.setImageViewResource(R.id.imgwidget,
                                R.drawable.infonum_bl);
                        phoneText = context.getString(R.string.widget_on);
                    } else {
                        remoteViews.setImageViewResource(R.id.imgwidget,
                                R.drawable.infonum);
                        phoneText = context.getString(R.string.widget_off);

                    }

                    // A failure for one widget id is swallowed and the loop moves on to the next
                    // id.
                    appWidgetManager.updateAppWidget(appWidgetId,
                            remoteViews);

                } catch (Exception ex) {
                }
            }

            // The texts are handed over through InfoWidget's static fields before it is asked to
            // redraw.
            InfoWidget.nameText = context.getString(R.string.PreferenceDependencies20);
            InfoWidget.numberText = phoneText;
            InfoWidget.updateWidget(context);

        } catch (Exception ex) {
        }
    }

    /**
     * загрузка данных настроек
     */
    public void loadDisplayPrefs() {
        // Создаем объект настроек
        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(this);
        // Считываем значения
        ringLevel = pref.getInt("levelRing", 0);
        // Read here so that onCreate can already decide at page 2 whether onfonttab is enabled.
        doubleWindow = pref.getBoolean("dblwin", false);
    }

    /**
     * при коде результата 1 снова открываем настройку черного списка
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only BListSetting is started for a result here, and a result code of 1 makes it open
        // again; any other code just returns to this screen.
        switch (resultCode) {
            case 1:
                startActivityForResult(new Intent(this, BListSetting.class), 0);
                break;
        }
    }


    /**
     * Логика создания активити и его заполнения экранами настроек
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Must run before the page is built, because doubleWindow is used below.
        loadDisplayPrefs();

        // Assumes a theme with an action bar; the Up arrow enabled here is handled in
        // onOptionsItemSelected.
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        getActionBar().setBackgroundDrawable(
                new ColorDrawable(getResources().getColor(
                        R.color.colorPrimaryDark)));

        // Only the values 1, 2, 5 and 6 load a page; any other value leaves the screen empty.
        if (prefPage == 1) {
            addPreferencesFromResource(R.xml.pref_work);
            actionBar.setSubtitle(R.string.PreferenceDependencies8);
            callPref = findPreference("onbllist");

        }

        if (prefPage == 2) {

            addPreferencesFromResource(R.xml.pref_win);
            actionBar.setSubtitle(R.string.PreferenceDependencies9);

        }

        if (prefPage == 5) {

            addPreferencesFromResource(R.xml.pref_table);
            actionBar.setSubtitle(R.string.PreferenceDependencies10);

        }

        if (prefPage == 6) {

            addPreferencesFromResource(R.xml.pref_sys);
            actionBar.setSubtitle(R.string.PreferenceDependencies11);

        }

        appContext = getApplicationContext();
        // Default preferences are taken from the application context, and the same object is
        // registered again in onResume.
        prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        // onPause unregisters the listener and onResume registers it again.
        prefs.registerOnSharedPreferenceChangeListener(this);

        // On page 2 the listener is also registered on the screen's own preferences, and the
        // checkbox shows the tab 1 value win3d by default.
        if (prefPage == 2) {
            getPreferenceScreen().getSharedPreferences()
                    .registerOnSharedPreferenceChangeListener(this);
            CheckBoxPreference checkbox = (CheckBoxPreference) findPreference("swin3d");
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(this);
            checkbox.setChecked(prefs.getBoolean("win3d", true));

            // The onfonttab entry can only be used in double-window mode.
            if (doubleWindow) {
                findPreference("onfonttab").setEnabled(true);
            } else {
                findPreference("onfonttab").setEnabled(false);
            }
        }
    }

    /**
     * создание и настройка диалогового окна для региона
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // showDialog creates a dialog once per id and reuses it, so this runs once per activity
        // instance for the region dialog.
        dialogBuilder = new AlertDialog.Builder(this);
        switch (id) {
            case regionDialogId:
                dialogBuilder.setTitle(R.string.PreferenceDependencies22);
                // The cursor supplies the label column "region" and the checked state column
                // "checked".
                dialogBuilder.setMultiChoiceItems(regionCursor, "checked",
                        "region", regionChoiceListener);
                break;
        }
        // The done button is added whatever the id is.
        dialogBuilder.setPositiveButton(R.string.PreferenceDependencies23,
                regionDoneListener);
        return dialogBuilder.create();
    }

    /**
     * пустой контролер региона
     */
    DialogInterface.OnMultiChoiceClickListener emptyChoiceListener = new DialogInterface.OnMultiChoiceClickListener() {
        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        }
    };

    /**
     * обработчик события изменения региона
     */
    DialogInterface.OnMultiChoiceClickListener regionChoiceListener = new DialogInterface.OnMultiChoiceClickListener() {
        // which is the clicked row's position in the list.
        public void onClick(DialogInterface dialog, int which, boolean isChecked) {

            ListView list = ((AlertDialog) dialog).getListView();

            // For a cursor-backed list the adapter returns the cursor moved to the clicked row, so
            // the region name can be read from it.
            Cursor clickedItem = (Cursor) list.getAdapter().getItem(which);
            String item = clickedItem.getString(clickedItem
                    .getColumnIndex("region"));

            // The store receives the position, the new state and the region name.
            regionDb.updateChecked(which, isChecked, item);
            // Requerying reloads the rows so the dialog shows the stored checked states.
            regionCursor.requery();


        }
    };


    /**
     * закрытие диалогового окна и активити
     */
    DialogInterface.OnClickListener regionDoneListener = new DialogInterface.OnClickListener() {

        public void onClick(DialogInterface dialog, int which) {

            ListView list = ((AlertDialog) dialog).getListView();
            SparseBooleanArray checked = list.getCheckedItemPositions();
            for (int i = 0; i < checked.size(); i++) {
            }

            // Done closes this whole settings activity, not just the dialog.
            finish();
        }
    };


    /**
     * закрываем БД регионов при уничтожении активити
     */
    @Override
    protected void onDestroy() {
        // The store is only opened from the "noretcall" click, so the flag prevents closing a
        // store that was never opened.
        if (regionDbOpen) {
            regionDbOpen = false;
            regionDb.close();
        }
        super.onDestroy();
    }

    /**
     * открываем страницу помощи
     */
    public void onHelp(View view) {

        Uri url = Uri.parse("http://help.example/helpInfo.html");
        // Opens the help page in whatever app handles a VIEW intent for that address.
        startActivity(new Intent(Intent.ACTION_VIEW, url));

    }

    /**
     * загружаем настройки
     */
    public void onLoad(View view) {

        try {
            // Shares its path with exportSettings.
            File myFile = new File(Environment.getExternalStorageDirectory()
                    + "/infonum/setting.txt");
            if (myFile.exists()) {
                File sdCardRoot = Environment.getExternalStorageDirectory();
                // Builds the same path again from the storage root, and readPrefsFile's result is
                // not checked.
                File myFile2 = new File(sdCardRoot, "/infonum/setting.txt");
                readPrefsFile(myFile2);

            } else {
                // Shown when no export has been made yet.
                Toast.makeText(getApplicationContext(), R.string.PreferenceDependencies7,
                        Toast.LENGTH_LONG).show();
            }

        } catch (Exception ex) {
        }
    }

    /**
     * обработка кнопки "назад" в панели действий
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = true;
        switch (item.getItemId()) {
            // The home id belongs to the Up arrow enabled in onCreate.
            case android.R.id.home:
                finish();
                break;
            default:
                retval = super.onOptionsItemSelected(item);
                break;
        }
        return retval;
    }

    /**
     * отписываемся от изменений настроек
     */
    protected void onPause() {
        super.onPause();
        // Unregisters through the preference screen's preferences, so the screen must exist by the
        // time the activity pauses.
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers again on the field set in onCreate, so onCreate must have run first.
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * обработка нажатий на пункты настроек
     */
    @SuppressLint("NewApi")
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
                                         Preference preference) {

        // A checkbox has already stored its new value when this click callback runs, so reading
        // dblwin gives the state just chosen.
        if (preference.getKey().equals("dblwin")) {
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(this);

            doubleWindow = prefs.getBoolean("dblwin", false);
            // если режим двойного то разрешаем выбор иначе запрещаем
            CheckBoxPreference doubleWindowPref = (CheckBoxPreference) findPreference("dblwin");
            if (doubleWindow) {
                doubleWindowPref.setTitle(R.string.PreferenceDependencies12);
                findPreference("onfonttab").setEnabled(true);
            } else {
                // Leaving double-window mode switches back to tab 1, so swin3d shows and edits
                // win3d again.
                selectTab1();
                doubleWindowPref.setTitle(R.string.PreferenceDependencies13);
                findPreference("onfonttab").setEnabled(false);
            }
        }

        //если разрешаем то записываем в настройки где какие мы выбрали
        // 2 или 1 таб
        if (preference.getKey().equals("swin3d")) {
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(this);
            boolean check = prefs.getBoolean("swin3d", true);
            doubleWindow = prefs.getBoolean("dblwin", false);
            if (doubleWindow) {
                if (selectedTab == 2) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("dbwin3d", check);
                    editor.commit();
                }
                if (selectedTab == 1) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("win3d", check);
                    editor.commit();
                }
            } else {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("win3d", check);
                editor.commit();
            }
        }

        if (preference.getKey().equals("onkey")) {
            // From Android 6.0 the preview needs permission to draw over other apps, and without
            // it only a toast is shown.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(this)) {
                    Intent intent = new Intent(this, WinPosicTest.class);
                    // The static flag must be set before the activity starts, so that WinPosicTest
                    // reads the selected tab's settings.
                    if (selectedTab == 1) {
                        WinPosicTest.useDb = false;
                    }
                    if (selectedTab == 2) {
                        WinPosicTest.useDb = true;
                    }
                    startActivity(intent);
                } else {
                    Toast.makeText(this,
                            R.string.PreferenceDependencies14, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Intent intent = new Intent(this, WinPosicTest.class);
                if (selectedTab == 1) {
                    WinPosicTest.useDb = false;
                }
                if (selectedTab == 2) {
                    WinPosicTest.useDb = true;
                }
                startActivity(intent);
            }
        }

        if (preference.getKey().equals("timeoutwin")) {
            // Refreshes waitTimeout from "Wtimeout" before the timeout screen opens.
            loadTimeout();
            startActivity(new Intent(this, TimeShow.class));
        }

        if (preference.getKey().equals("preferapp")) {
            if (Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
            }
        }

        if (preference.getKey().equals("sim_show_pref")) {
            loadTimeout();
            startActivity(new Intent(this, SimSettingShow.class));
        }

        //настройка исходящих
        if (preference.getKey().equals("noretcall")) {
            // The store is opened once; the dialog built on its cursor is kept and shown again.
            if (!regionDbOpen) {
                regionDbOpen = true;

                // The cursor is handed to the activity to manage, so its lifecycle follows this
                // screen's.
                regionDb = new OutgoingCallStore(this);
                regionDb.open();
                regionCursor = regionDb.queryUnchecked();
                startManagingCursor(regionCursor);
            }
            showDialog(regionDialogId);
        }

        //оптимизация
        if (preference.getKey().equals("onzip")) {
            // VACUUM rebuilds the database file to reclaim the space of deleted rows.
            UserDatabaseHelper helper = new UserDatabaseHelper(this.appContext);
            SQLiteDatabase db = helper.getReadableDatabase();
            db.execSQL("VACUUM");
            db.close();

        }

        //очистка активной БД
        if (preference.getKey().equals("onclear")) {
            // The user has to choose a button, because the dialog cannot be cancelled with back or
            // an outside tap.
            AlertDialog.Builder ad = new AlertDialog.Builder(this);
            ad.setMessage(R.string.PreferenceDependencies15);
            ad.setPositiveButton(R.string.PreferenceDependencies16, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int arg1) {
                    UserDatabaseHelper helper = new UserDatabaseHelper(appContext);
                    SQLiteDatabase db = helper.getReadableDatabase();
                    // Empties three tables; their structure stays in place.
                    db.execSQL("DELETE FROM stat_info");
                    db.execSQL("DELETE FROM bdpn_oper");
                    db.execSQL("DELETE FROM b_list");
                    db.close();
                    dialog.dismiss();
                }
            });
            ad.setNegativeButton(R.string.PreferenceDependencies17, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int arg1) {
                    dialog.cancel();
                }
            });
            ad.setCancelable(false);
            ad.show();
        }

        //настройка черного списка
        if (preference.getKey().equals("onbllist")) {
            Intent intent1 = new Intent(this, BListSetting.class);
            // Request code 0 routes the result to onActivityResult, which may reopen this screen.
            startActivityForResult(intent1, 0);
        }

        //настройка звонка
        if (preference.getKey().equals("ringVolPref")) {

        }

        if (preference.getKey().equals("onfont")) {
            // Font settings for plain numbers use mode 0, while onContactfont below uses mode 1;
            // the static fields are set before the activity starts.
            SettingMessag.windowMode = 0;
            Intent intent = new Intent(this, SettingMessag.class);
            SettingMessag.restoreOverlay = true;
            if (selectedTab == 1) {
                SettingMessag.useDbPrefs = false;
            }
            if (selectedTab == 2) {
                SettingMessag.useDbPrefs = true;
            }
            startActivity(intent);
        }

        if (preference.getKey().equals("onContactfont")) {
            SettingMessag.windowMode = 1;

            SettingMessag.restoreOverlay = true;
            Intent intent = new Intent(this, SettingMessag.class);
            if (selectedTab == 1) {
                SettingMessag.useDbPrefs = false;
            }
            if (selectedTab == 2) {
                SettingMessag.useDbPrefs = true;
            }
            startActivity(intent);
        }

        if (preference.getKey().equals("onfonttab")) {
        }

        //загрузка списка
        if (preference.getKey().equals("onload")) {
            // Loading and saving use the same table and file name, and differ only in the numeric
            // mode (2 here, 1 below) and in the message text.
            ListSyncTask updateTask = new ListSyncTask();
            updateTask.setup(this, "bdpn_oper", 2,
                    getString(R.string.PreferenceDependencies18),
                    "incall.txt", "", false);
            updateTask.execute();
        }

        //сохранение списка
        if (preference.getKey().equals("onsave")) {
            ListSyncTask updateTask = new ListSyncTask();
            updateTask.setup(this, "bdpn_oper", 1,
                    getString(R.string.PreferenceDependencies19), "incall.txt", "", false);
            updateTask.execute();
        }

        // The superclass still handles the click, for example by opening nested screens.
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    /**
     * обнуляем настройки
     */
    public void onReset(View view) {
        // Reset to the first page at once, whether or not the reset is confirmed.
        prefPage = 1;

        final DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                // Deletes every preferences file of the app, not just this screen's.
                clearAllSettings(getApplicationContext());
                Toast
                        .makeText(getApplicationContext(), R.string.PreferenceDependencies3,
                                Toast.LENGTH_LONG).show();

            }
        };

        final DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        };

        new AlertDialog.Builder(this).setTitle(R.string.PreferenceDependencies5)
                .setMessage(R.string.PreferenceDependencies6).setNegativeButton(
                        android.R.string.cancel, noListener).setPositiveButton(
                        android.R.string.ok, yesListener).create().show();
    }

    /**
     * Сохраняем настройки
     */

    public void onSave(View view) {

        // Writes the current preferences to the export file in external storage.
        exportSettings();

    }

    /**
     * функция изменения настроек
     */
    @SuppressLint("NewApi")
    public void onSharedPreferenceChanged(SharedPreferences prefs_, String key) {

        // Fires on any change of b_onof, including changes made by other screens while the
        // listener is registered.
        if (key.equals("b_onof")) {


            if (prefs_.getBoolean("b_onof", false)) {
                // Turning the blacklist on enables it, unlocks its settings entry and switches the
                // widget image to the on state.
                BListEnabler bListEnabler = new BListEnabler(this);
                bListEnabler.enable();
                callPref.setEnabled(true);
                this.refreshWidgets(this.appContext, true);
            } else {
                // Turning it off starts a ListSyncTask on table call_info with mode 5, and then
                // locks the entry and shows the off state on the widget.
                ListSyncTask task = new ListSyncTask();
                task.setup(this, "call_info", 5,
                        getString(R.string.PreferenceDependencies21), "", "", false);
                task.execute(new Void[0]);
                callPref.setEnabled(false);
                this.refreshWidgets(this.appContext, false);
            }
        }

        if (key.equals("asContact")) {

            // The contact check entry is usable only while asContact is on, and it is also
            // unchecked when asContact is turned off.
            contactCheckPref = (CheckBoxPreference) findPreference("prfCheckContact");
            Boolean asContact = prefs.getBoolean("asContact", false);

            if (asContact) {
                contactCheckPref.setEnabled(true);
            } else {
                contactCheckPref.setEnabled(false);
                contactCheckPref.setChecked(false);

            }
        }
    }

    /**
     * запуск активити
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * установка для 1 таба
     */
    public void ontab1(View view) {

        // Set before selectTab1, which sets the same value again.
        selectedTab = 1;
        selectTab1();

    }

    /**
     * установка для 2 таба
     */
    public void ontab2(View view) {

        selectedTab = 2;
        selectTab2();

    }

    /**
     * загрузка числового значения длительности отображения
     */
    private void loadTimeout() {
        // Создаем объект настроек
        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(this);
        // Считываем значения
        waitTimeout = pref.getInt("Wtimeout", 300);

    }

    /**
     * выбор первого таба
     */
    @SuppressLint("NewApi")
    private void selectTab1() {
        Button butTop = (Button) findViewById(R.id.tabbut1);
        Button butBottom = (Button) findViewById(R.id.tabbut2);


        // setBackground exists only from API 16, so older devices use the older setter.
        if (android.os.Build.VERSION.SDK_INT < 16) {
            butTop.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_on));
        } else {
            butTop.setBackground(getResources().getDrawable(R.drawable.tab_on));
        }
        if (android.os.Build.VERSION.SDK_INT < 16) {
            butBottom.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_of));
        } else {
            butBottom.setBackground(getResources().getDrawable(R.drawable.tab_of));
        }

        // The shared swin3d checkbox is filled from the first tab's key.
        CheckBoxPreference checkbox = (CheckBoxPreference) findPreference("swin3d");
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        checkbox.setChecked(prefs.getBoolean("win3d", true));

        selectedTab = 1;

    }

    /**
     * выбор второго таба
     */
    @SuppressLint("NewApi")
    private void selectTab2() {
        Button butTop = (Button) findViewById(R.id.tabbut1);
        Button butBottom = (Button) findViewById(R.id.tabbut2);

        // Mirror of selectTab1: the second button is highlighted and the first one dimmed.
        if (android.os.Build.VERSION.SDK_INT < 16) {
            butBottom.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_on));
        } else {
            butBottom.setBackground(getResources().getDrawable(R.drawable.tab_on));
        }
        if (android.os.Build.VERSION.SDK_INT < 16) {
            butTop.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_of));
        } else {
            butTop.setBackground(getResources().getDrawable(R.drawable.tab_of));
        }

        CheckBoxPreference checkbox = (CheckBoxPreference) findPreference("swin3d");
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        // Shows the second tab's key, dbwin3d, which defaults to true like win3d.
        checkbox.setChecked(prefs.getBoolean("dbwin3d", true));

        selectedTab = 2;
    }

    /**
     * очистка настроек и очистка всех настроек
     */
    public static void clearAllSettings(Context pContext) {

        try {
            // The shared_prefs directory sits next to the files directory in the app's data
            // folder.
            File sharedPreferenceFile = new File(pContext.getFilesDir()
                    .getParent()
                    + "/shared_prefs/");
            // File.list returns null for a missing directory, so the loop then throws and the
            // failure toast is shown.
            String[] fileNames = sharedPreferenceFile.list();
            for (int i = 0; i < fileNames.length; i++) {
                // Clearing through an editor first also empties any instances of these preferences
                // already loaded in memory.
                pContext.getSharedPreferences(
                        fileNames[i].replace(".xml", ""), MODE_PRIVATE)
                        .edit().clear().commit();
            }
            try {
                // добавляем паузу
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
            }
            // The files themselves are deleted only after the pause and after every file has been
            // cleared.
            for (int i = 0; i < fileNames.length; i++) {
                File sharedPreferenceFileLast = new File(
                        sharedPreferenceFile, fileNames[i]);
                sharedPreferenceFileLast.delete();
            }
        } catch (Exception ex) {
            Toast.makeText(pContext, "Не удалось!", Toast.LENGTH_LONG).show();

        }
    }

}
