package mag.com.infotel.trial.blsetting;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

/**
 * Switches blocking in the Contacts provider on (type 4) or off (type 5) on a background thread
 * behind an indeterminate progress dialog, like ListSyncTask. configure must run before execute,
 * because onPreExecute already needs context and message.
 */
public class BListSaveTask extends AsyncTask<Void, Void, Void> {

    private String message;
    private ProgressDialog pd;
    private Context context;
    private int taskType = 0;

    /**
     * Same arguments as ListSyncTask.setup. The blocking jobs use only context, type and message;
     * the table, file, path and overwrite arguments are not needed by them.
     */
    public void configure(Context context, String primaryName, int taskType, String message,
                          String primaryFile, String path, boolean over) {
        this.context = context;
        this.taskType = taskType;
        this.message = message;
    }

    @Override
    protected void onPreExecute() {
        pd = new ProgressDialog(context);
        pd.setMessage(message);
        pd.setIndeterminate(true);
        pd.setCancelable(true);
        pd.show();
        super.onPreExecute();
    }

    /**
     * The type, not the b_onof preference, says which way to switch: Frg_blist saves the preference
     * only after execute returns.
     */
    @Override
    protected Void doInBackground(Void... params) {
        if (taskType == 4 || taskType == 5) {
            BListEnabler listEnabler = new BListEnabler(context);
            listEnabler.setBlocking(taskType == 4);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        pd.dismiss();
        pd = null;
    }
}
