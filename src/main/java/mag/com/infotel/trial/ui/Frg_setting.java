/*
 * Hosts the settings screen: a reset that wipes every SharedPreferences file of the app, export
 * and import of the main preferences through Java serialization to infonum/setting.txt in external
 * storage, and links that open preference activities. onCreateView binds nine views to onClick,
 * which tests the view id against each action in turn. Export serializes the map from getAll;
 * import reads it back through a stream that resolves only an allowed list of classes, then
 * replaces the stored values type by type. Load and save both need the storage permission,
 * otherwise they select tab 9 and show a toast. Both also start a ListSyncTask, with setup number
 * 10 for load and 9 for save.
 */
package mag.com.infotel.trial.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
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
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import mag.com.infotel.trial.R;
import mag.com.infotel.trial.SimSettingShow;
import mag.com.infotel.trial.preference.ListSyncTask;
import mag.com.infotel.trial.preference.PreferenceDependencies;
import mag.com.infotel.trial.preference.TimeShow;

public class Frg_setting extends Fragment implements View.OnClickListener {
    private static String storageDir = "sdcard/infonum/";
    View rootView;
    String[] labels = new String[47];
    /**
     * Name of the preferences file that export reads and import rewrites; reset clears it together
     * with every other preferences file.
     */
    private String preferencesName = "mag.com.infotel.trial_preferences";
    /**
     * Allowed classes for readPreferencesFile's resolveClass. Any other class in the stream raises
     * InvalidClassException, which is an IOException, so the import returns false. HashMap holds
     * the top-level map and HashSet holds string-set values.
     */
    private static final Set<String> PREFERENCE_FILE_CLASSES = new HashSet<String>(Arrays.asList(
            "java.util.HashMap",
            "java.util.HashSet",
            "java.lang.String",
            "java.lang.Number",
            "java.lang.Boolean",
            "java.lang.Float",
            "java.lang.Integer",
            "java.lang.Long"));

    /**
     * Finds shared_prefs as the sibling of the files directory. Each file is cleared and committed
     * through the SharedPreferences API first, so in-memory instances are emptied too. After a
     * one-second pause the XML files are deleted. Any exception, including the null that list()
     * returns when the directory is missing, shows a toast instead.
     */
    public static void clearAllPreferences(Context context) {
        try {
            File xmlDir = new File(context.getFilesDir().getParent() + "/shared_prefs/");
            String[] prefNames = xmlDir.list();

            for (int i = 0; i < prefNames.length; i++)
            {
                // The preferences name is the file name without ".xml"; for example,
                // "mag.com.infotel.trial_preferences.xml" becomes
                // "mag.com.infotel.trial_preferences".
                context.getSharedPreferences(prefNames[i].replace(".xml", ""), Context.MODE_PRIVATE)
                        .edit()
                        .clear()
                        .commit();
            }

            try {
                // The pause separates committing from deleting; an interrupt only ends the wait
                // early.
                Thread.sleep(1000);
            } catch (InterruptedException e) {}
            for (int i = 0; i < prefNames.length; i++)
            {
                new File(xmlDir, prefNames[i]).delete();
            }
        } catch (Exception e) {
            Toast.makeText(context, R.string.Frg_setting10, Toast.LENGTH_LONG).show();
        }
    }

    // write shared preferencies data to the file
    private boolean writePreferencesFile(final File saveTo) {
        // Set to true once the map is written, which is before the stream is flushed and closed in
        // finally. Failures to open or write are swallowed and give false with no toast. The
        // target folder must already exist; exportSettings creates it.
        boolean ok = false;

        ObjectOutputStream objectOutputStream = null;
        try {
            objectOutputStream = new ObjectOutputStream(new FileOutputStream(saveTo));
            SharedPreferences sharedPrefs = getActivity().getSharedPreferences(preferencesName, Context.MODE_PRIVATE);

            // The whole map is serialized as one object, so only an ObjectInputStream such as
            // readPreferencesFile's can read the file back.
            objectOutputStream.writeObject(sharedPrefs.getAll());
            ok = true;
            Toast.makeText(getActivity(), R.string.Frg_setting11, Toast.LENGTH_LONG).show();

        } catch (final FileNotFoundException ex) {
        } catch (final IOException ex)
        {
        } finally {
            if (objectOutputStream != null) {
                try {
                    objectOutputStream.flush();
                    objectOutputStream.close();
                } catch (final IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return ok;
    }

    // set up the action bar for this fragment
    private void configureActionBar() {
        AppCompatActivity activity = (AppCompatActivity) Frg_setting.this.getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.ic_back);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Clears the static MainActivity.actionBarReady flag each time the fragment resumes.
        MainActivity.actionBarReady = false;
    }

    // read shared preferencies data from the file
    private boolean readPreferencesFile(final File source) {
        ObjectInputStream objectInputStream = null;
        boolean ok = false;
        try {
            objectInputStream = new ObjectInputStream(new FileInputStream(source)) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    // The name is checked before any class is loaded, so a class outside the list
                    // is never resolved.
                    if (!PREFERENCE_FILE_CLASSES.contains(desc.getName()))
                        throw new InvalidClassException(desc.getName());
                    return super.resolveClass(desc);
                }
            };
            SharedPreferences.Editor editor = getActivity().getSharedPreferences(preferencesName, Context.MODE_PRIVATE).edit();
            // clear() is only staged in the editor. If readObject or the cast fails, commit is
            // never reached and the stored values stay as they were.
            editor.clear();
            // If the top-level object is an allowed class that is not a Map, the cast throws
            // ClassCastException. This method does not catch it; onClick's surrounding try catches
            // it.
            Map<String, ?> entries = (Map<String, ?>) objectInputStream.readObject();
            for (Map.Entry<String, ?> entry : entries.entrySet()) {
                Object v = entry.getValue();
                String key = entry.getKey();
                // Because clear() is staged, skipping b_onof leaves it absent after commit, rather
                // than keeping its old value.
                if (key.equals("b_onof"))
                    continue;
                // Only these five value types are written back; any other value, such as a string
                // set, is dropped.
                if (v instanceof Boolean)
                    editor.putBoolean(key, ((Boolean) v).booleanValue());
                else if (v instanceof Float)
                    editor.putFloat(key, ((Float) v).floatValue());
                else if (v instanceof Integer)
                    editor.putInt(key, ((Integer) v).intValue());
                else if (v instanceof Long)
                    editor.putLong(key, ((Long) v).longValue());
                else if (v instanceof String)
                    editor.putString(key, (String) v);
            }
            // commit applies the staged clear and all puts together, synchronously.
            editor.commit();
            ok = true;
            Toast.makeText(getActivity(), R.string.Frg_setting12, Toast.LENGTH_LONG).show();

        } catch (final FileNotFoundException ex) {
        } catch (final IOException ex) {
        } catch (final ClassNotFoundException ex) {
        } finally {
            if (objectInputStream != null) {
                try {
                    objectInputStream.close();
                } catch (final IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return ok;
    }

    // export shared preferences to file
    public void exportSettings() {
        // Creates the infonum folder when it is missing; any failure here is ignored and shows up
        // only as a failed write.
        try {
            if (!(new File(Environment.getExternalStorageDirectory() + "/infonum")).exists())
                (new File(Environment.getExternalStorageDirectory() + "/infonum")).mkdirs();
        } catch (Exception ex) {
        }

        File file = new File(Environment.getExternalStorageDirectory() + "/infonum/setting.txt");
        // The boolean result is discarded, so the success toast inside writePreferencesFile is the
        // only feedback.
        writePreferencesFile(file);
    }

    public void setTitle(String title) {
        TextView textView = (TextView) MainActivity.activity.findViewById(R.id.textTitle);
        textView.setText(title);
    }

    @Override
    public void onClick(View v) {
        // One intent is shared by every navigation branch below; each branch sets its target class
        // before starting it.
        Intent myIntent = new Intent();
        int id = v.getId();

        //reset button click
        if (id == R.id.btn_reset) {
            // Reset runs only after the dialog's OK; cancel does nothing.
            DialogInterface.OnClickListener okListener =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            clearAllPreferences(getActivity());
                            Toast.makeText(getActivity(), R.string.Frg_setting1, Toast.LENGTH_LONG).show();
                        }
                    };

            DialogInterface.OnClickListener cancelListener =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    };

            AlertDialog myAlertDialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.Frg_setting2)
                    .setMessage(R.string.Frg_setting3)
                    .setNegativeButton(android.R.string.cancel, cancelListener)
                    .setPositiveButton(android.R.string.ok, okListener)
                    .create();
            myAlertDialog.show();
        }

        // load preferencies button click
        if (id == R.id.btn_load_pref) {
            // Without the storage permission the tabs widget jumps to tab 9 and a toast explains
            // why; nothing is read.
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                TabLayout mTabLayout = (TabLayout) getActivity().findViewById(R.id.tabs);
                mTabLayout.getTabAt(9).select();
                Toast.makeText(getActivity(), R.string.Frg_setting4, Toast.LENGTH_LONG).show();
            } else {
                ListSyncTask myListSyncTask = new ListSyncTask();
                // The sync task is started whether or not setting.txt exists.
                myListSyncTask.setup(getActivity(), "outgongcall", 10, getString(R.string.Frg_setting5), "outgongcall.txt", "", false);
                myListSyncTask.execute();

                try {
                    // проверить существует ли файл пользовательских настроек
                    if ((new File(Environment.getExternalStorageDirectory() + "/infonum/setting.txt")).exists()) {
                        // The same path that exportSettings writes. The result is discarded; a
                        // failed read simply shows no success toast.
                        File myFile = new File(Environment.getExternalStorageDirectory(), "/infonum/setting.txt");
                        readPreferencesFile(myFile);
                    } else {
                        Toast.makeText(getActivity(), R.string.Frg_setting6, Toast.LENGTH_LONG).show();
                    }

                } catch (Exception e) {
                }
            }
        }

        // save preferencies button click
        if (id == R.id.btn_save_pref) {
            // Same permission gate as load, but with a different toast message.
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                TabLayout mTabLayout = (TabLayout) getActivity().findViewById(R.id.tabs);
                mTabLayout.getTabAt(9).select();
                Toast.makeText(getActivity(), R.string.Frg_setting7, Toast.LENGTH_LONG).show();
            } else {
                ListSyncTask myListSyncTask = new ListSyncTask();
                myListSyncTask.setup(getActivity(), "outgongcall", 9, getString(R.string.Frg_setting8), "outgongcall.txt", "", false);
                myListSyncTask.execute();

                exportSettings();
            }
        }

        // open preference page 1
        if (id == R.id.pref_show) {
            // The target page is passed through the static PreferenceDependencies.prefPage, not
            // through intent extras, so it must be set before startActivity. This class uses pages
            // 1, 2, 5 and 6.
            PreferenceDependencies.prefPage = 1;
            myIntent.setClass(getActivity(), PreferenceDependencies.class);
            startActivity(myIntent);
        }

        // open preference page 2, needs the overlay permission on API 23+
        if (id == R.id.pref_win) {
            // Below M the overlay permission is granted at install, so no check is needed.
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                PreferenceDependencies.prefPage = 2;
                myIntent.setClass(getActivity(), PreferenceDependencies.class);
                startActivity(myIntent);
            } else {
                if (android.provider.Settings.canDrawOverlays(getActivity())) {
                    PreferenceDependencies.prefPage = 2;
                    myIntent.setClass(getActivity(), PreferenceDependencies.class);
                    startActivity(myIntent);
                } else {
                    // Missing overlay permission leads to tab 9 with a toast instead of opening
                    // the page.
                    TabLayout mTabLayout = (TabLayout) getActivity().findViewById(R.id.tabs);
                    mTabLayout.getTabAt(9).select();
                    Toast.makeText(getActivity(), R.string.Frg_setting9, Toast.LENGTH_LONG).show();
                }
            }
        }

        // open time settings
        if (id == R.id.pref_timeshow) {
            myIntent.setClass(getActivity(), TimeShow.class);
            startActivity(myIntent);
        }

        // open sim settings
        if (id == R.id.pref_sim) {
            myIntent.setClass(getActivity(), SimSettingShow.class);
            startActivity(myIntent);
        }

        // open table settings
        if (id == R.id.pref_table) {
            PreferenceDependencies.prefPage = 5;
            myIntent.setClass(getActivity(), PreferenceDependencies.class);
            startActivity(myIntent);
        }

        // open system settings
        if (id == R.id.pref_sys) {
            PreferenceDependencies.prefPage = 6;
            myIntent.setClass(getActivity(), PreferenceDependencies.class);
            startActivity(myIntent);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The casts below only pick the view type; every click goes to this fragment's onClick.
        rootView = inflater.inflate(R.layout.frg_setting, container, false);

        ((Button) rootView.findViewById(R.id.btn_reset)).setOnClickListener(this);
        ((Button) rootView.findViewById(R.id.btn_load_pref)).setOnClickListener(this);
        ((Button) rootView.findViewById(R.id.btn_save_pref)).setOnClickListener(this);
        ((TextView) rootView.findViewById(R.id.pref_show)).setOnClickListener(this);
        ((TextView) rootView.findViewById(R.id.pref_win)).setOnClickListener(this);
        ((TextView) rootView.findViewById(R.id.pref_timeshow)).setOnClickListener(this);
        ((TextView) rootView.findViewById(R.id.pref_sim)).setOnClickListener(this);
        ((TextView) rootView.findViewById(R.id.pref_table)).setOnClickListener(this);
        ((TextView) rootView.findViewById(R.id.pref_sys)).setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onResume() {
        // Sets the title first and then the action bar, each time the fragment resumes.
        super.onResume();
        setTitle(getString(R.string.sett1));
        configureActionBar();
    }

}
