/*
 * Runs one number-list job off the UI thread while a progress dialog is shown. The caller fills in
 * the job with setup and then executes the task. onPreExecute shows the dialog with the stored
 * message, doInBackground passes the work to runTask on a worker thread, and onPostExecute
 * dismisses the dialog. runTask picks its work from taskType: it builds InfoNumberFiles helpers
 * for fixed table/file pairs and calls their export, import or write methods, or it runs
 * BListEnabler.
 */
package mag.com.infotel.trial.preference;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;

import mag.com.infotel.trial.blsetting.BListEnabler;
import mag.com.infotel.trial.database.InfoNumberFiles;

/**
 * An AsyncTask instance can be executed only once, so each job needs a fresh ListSyncTask and its
 * own setup call.
 */
public class ListSyncTask extends AsyncTask<Void, Void, Void> {

    private String message;
    private ProgressDialog pd;
    private Context context;
    private String primaryName;
    private String primaryFile;
    /**
     * Stays 0 without setup. A value with no branch, such as 0, 3 or 6, makes runTask return null
     * at once.
     */
    private int taskType = 0;
    private String path = "";

    /**
     * Runs on the UI thread from onPreExecute. Cancelling the dialog only closes it; nothing here
     * stops the background work.
     */
    private void showProgress(String mess) {
        pd = new ProgressDialog(context);
        pd.setMessage(mess);
        pd.setIndeterminate(true);
        pd.setCancelable(true);
        pd.show();
    }

    /**
     * Reused by every step, which replaces it with a helper for one table/file pair; the import
     * steps null it afterwards.
     */
    InfoNumberFiles listStore;
    private boolean overwrite = false;

    /**
     * The branches are separate if tests on one int, so one branch runs or none does. Export and
     * write helpers get a final argument of 1, import helpers get 0.
     */
    @SuppressLint("NewApi")
    protected Void runTask(Void... params) {

        // Type 1 handles the primary table from setup, then b_list, bdpn_oper and outgongcall; the
        // last goes through exportOutgoingTable.
        if (taskType == 1) {
            listStore = new InfoNumberFiles(context, primaryName,
                    primaryFile, 1);
            listStore.exportUserTable(primaryName);
            listStore = new InfoNumberFiles(context, "b_list",
                    "bl.txt", 1);
            listStore.exportUserTable("b_list");
            listStore = new InfoNumberFiles(context, "bdpn_oper",
                    "bdpn_oper.txt", 1);
            listStore.exportUserTable("bdpn_oper");
            listStore = new InfoNumberFiles(context, "outgongcall",
                    "outgongcall.txt", 1);
            listStore.exportOutgoingTable("outgongcall");
        }

        // Type 2 reads bl.txt, bdpn_oper.txt and outgongcall.txt from the public Downloads
        // directory, one table per file.
        if (taskType == 2) { // экспортируем из файлов sd в базу данных

            String dirName = "", fileName = "", fileNameOutgoingCall = "";
            dirName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    .getAbsolutePath();
            fileName = dirName + "/" + "bdpn_oper.txt";
            fileNameOutgoingCall = dirName + "/" + "outgongcall.txt";
            String fileNameBlist = dirName + "/" + "bl.txt";

            File vFile = new File(fileNameBlist);
            // With overwrite false the import runs whether or not the file exists. With overwrite
            // true a missing file skips only that table: no bl.txt leaves b_list alone while the
            // other two files still load.
            if (vFile.exists() || !overwrite) {
                listStore = new InfoNumberFiles(context, "b_list",
                        "bl.txt", 0);
                listStore.importCallInfo("bl.txt", "b_list", true, overwrite);
                listStore = null;
            }
            vFile = new File(fileName);
            if (vFile.exists() || !overwrite) {
                listStore = new InfoNumberFiles(context, "bdpn_oper",
                        "bdpn_oper.txt", 0);
                listStore.importNumbers("bdpn_oper.txt", "bdpn_oper",
                        overwrite);
                listStore = null;
            }
            vFile = new File(fileNameOutgoingCall);
            if (vFile.exists() || !overwrite) {
                listStore = new InfoNumberFiles(context, "outgongcall",
                        "outgongcall.txt", 0);
                listStore.importNumberList("outgongcall.txt", "outgongcall",
                        overwrite);
                listStore = null;
            }
        }
        if (taskType == 3) {

        }
        // Type 4 hands the path from setup to writeTextFile on the primary table's helper.
        if (taskType == 4) {
            listStore = new InfoNumberFiles(context, primaryName,
                    primaryFile, 1);
            listStore.writeTextFile(path);
        }

        if (taskType == 5) {
            BListEnabler listEnabler = new BListEnabler(context);
            listEnabler.enable();
        }
        // Types 7 to 10 repeat parts of types 1 and 2, each under the same file rule. Type 7 runs
        // the primary and b_list exports, 8 the b_list import, 9 the outgongcall export and 10 the
        // outgongcall import.
        if (taskType == 7) {

            listStore = new InfoNumberFiles(context, primaryName,
                    primaryFile, 1);
            listStore.exportUserTable(primaryName);
            listStore = new InfoNumberFiles(context, "b_list",
                    "bl.txt", 1);
            listStore.exportUserTable("b_list");
        }
        if (taskType == 8) { // экспортируем из файлов sd в базу данных

            String dirName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    .getAbsolutePath();
            String fileNameBlist = dirName + "/" + "bl.txt";
            File vFile = new File(fileNameBlist);
            if (vFile.exists() || !overwrite) {
                listStore = new InfoNumberFiles(context, "b_list",
                        "bl.txt", 0);
                listStore.importCallInfo("bl.txt", "b_list", true, overwrite);
                listStore = null;
            }
        }

        if (taskType == 9) {
            listStore = new InfoNumberFiles(context, "outgongcall",
                    "outgongcall.txt", 1);
            listStore.exportOutgoingTable("outgongcall");
        }
        if (taskType == 10) {
            String fileNameOutgoingCall = Environment
                    .getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()
                    + "/outgongcall.txt";

            File vFile = new File(fileNameOutgoingCall);
            if (vFile.exists() || !overwrite) {
                listStore = new InfoNumberFiles(context, "outgongcall",
                        "outgongcall.txt", 0);
                listStore.importNumberList("outgongcall.txt", "outgongcall",
                        overwrite);
                listStore = null;
            }

        }
        return null;
    }

    /**
     * Must be called before execute, because onPreExecute reads message and runTask reads the
     * other fields. over sets the overwrite flag that the import types use.
     */
    public void setup(Context context, String primaryName,
                      int taskType, String message, String primaryFile, String path,
                      boolean over) {
        this.primaryName = primaryName;
        this.primaryFile = primaryFile;
        this.context = context;
        this.taskType = taskType;
        this.message = message;
        this.path = path;
        overwrite = over;

    }

    /**
     * Called from onPostExecute on the UI thread; pd is set at this point because onPreExecute
     * created it.
     */
    protected void finishTask(Void result) {
        super.onPostExecute(result);
        pd.dismiss();
        pd = null;
    }

    /**
     * Runs on a worker thread, so runTask must not touch views; the dialog is handled in the
     * UI-thread callbacks around it.
     */
    @SuppressLint("NewApi")
    @Override
    protected Void doInBackground(Void... arg0) {
        return runTask(arg0);
    }

    @Override
    protected void onPostExecute(Void result) {

        finishTask(result);
    }

    @Override
    protected void onPreExecute() {
        showProgress(message);
        super.onPreExecute();
    }

}
