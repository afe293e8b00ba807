/*
 * Shows a list of calls read from the app's own database and fills in contact names and operator
 * data in the background. onCreateView checks permissions, runs readCallLog synchronously to fill
 * the static callList, shows it, then starts a CallLoadTask whose loadCalls enriches each entry in
 * place. Progress reaches the screen only through messages with arg1 26 sent to the main-thread
 * Handler, which hands callList to the adapter again. onPause sets stopped so the loop ends early
 * and needsLoad stays true, which makes the next onCreateView rebuild the list from scratch.
 * Search filters callList by name or number.
 */
package mag.com.infotel.trial.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mag.com.infotel.trial.PhoneNumberInfo;
import mag.com.infotel.trial.R;
import mag.com.infotel.trial.calls.CallAdapter;
import mag.com.infotel.trial.calls.CallItem;
import mag.com.infotel.trial.database.UserDatabaseHelper;
import mag.com.infotel.trial.mnp.SimInfo;

public class Frg_call extends Fragment implements SearchView.OnQueryTextListener {

    RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private boolean loading=false;
    View rootView;
    /**
     * Static, so the enriched list outlives this view; when needsLoad is false, onCreateView shows
     * it again without rereading.
     */
    public static List<CallItem> callList;
    CallAdapter adapter;
    CallLoadTask loadTask;
    int progress=0;
    /**
     * Stays true until one loadCalls pass finishes without being stopped.
     */
    boolean needsLoad=true;
    Handler handler;
    /**
     * Written by onPause on the main thread and read by the loadCalls loop on the worker thread.
     */
    boolean stopped = false;

    /**
     * Case-insensitive substring match on the name first, then the number, so each item is added
     * at most once. An empty query matches every item because contains("") is true. For example,
     * "12" matches the number "89012345678".
     */
    private List<CallItem> filterCalls(List<CallItem> models, String query) {
        final String lowerCaseQuery = query.toLowerCase();

        final List<CallItem> filteredModelList = new ArrayList<>();
        for (CallItem model : models) {
            final String text = model.getName().toLowerCase();
            if (text.contains(lowerCaseQuery)) {
                filteredModelList.add(model);
            } else {
                final String text2 = model.getNumber().toLowerCase();
                if (text2.contains(lowerCaseQuery)) filteredModelList.add(model);
            }
        }
        return filteredModelList;
    }

    /**
     * Sets the back-arrow indicator and clears MainActivity.actionBarReady each time the fragment
     * resumes.
     */
    private void configureActionBar() {
        AppCompatActivity activity=(AppCompatActivity)getActivity();
        ActionBar actionBar = activity.getSupportActionBar();

        actionBar.setHomeAsUpIndicator(R.drawable.ic_back);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        MainActivity.actionBarReady=false;
    }
    /**
     * Returns {contactId, displayName}. It stays {"0", ""} when nothing matches or the query
     * throws.
     */
    private String[] lookupContact(Context ctx,final String number) {
        String[] contact={"0",""};
        ContentResolver cr = ctx.getContentResolver();
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number));
        String[] projection=new String[] {
                ContactsContract.PhoneLookup.DISPLAY_NAME,
                ContactsContract.PhoneLookup._ID};
        try {
            Cursor cursor = cr.query(uri,projection, null, null, null);
            if (cursor != null) {
                // With several matching rows, the last row's id and name win.
                while (cursor.moveToNext()) {
                    contact[1]=cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME));
                    contact[0]=cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
                }
                cursor.close();
            }
        } catch(Exception ex) {}
        return contact;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
    /**
     * Wraps loadCalls so contact and operator lookups run off the main thread. onPostExecute posts
     * one more arg1 26 message so the items after the last multiple of ten also appear.
     */
    private class CallLoadTask extends AsyncTask<String, Void, Boolean>{
        private Context context;
        private Activity activity;
        public CallLoadTask(Activity activity){
            this.activity=activity;
            this.context=activity;
        }
        protected void onPreExecute() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);
            progress=0;
        }
        /**
         * Any exception from loadCalls ends the pass and turns into a false result.
         */
        protected Boolean doInBackground(String... params) {
            boolean failed=false;
            try
            {
                loadCalls(context);
            }
            catch(Exception ex){
                failed=true;
            }
            return !failed;
        }
        protected void onPostExecute(Boolean result) {
            Message msg = new Message();
            msg.arg1 = 26;
            handler.sendMessage(msg);
        }
    }
    /**
     * Walks callList by index and writes results into each CallItem in place, so the adapter sees
     * them on its next refresh.
     */
    private void loadCalls(Context context){
        progress=0;
        PhoneNumberInfo info=new PhoneNumberInfo(context);
        // The count is taken once. readCallLog has already finished before the task starts, so the
        // list does not grow during the loop.
        int count=callList.size();
        for(int i=0;i<count;i++) {
            if (stopped) break;
            // Resets the reused PhoneNumberInfo fields so values from the previous number do not
            // carry over when resolveNumber leaves them unset.
            info.logo=1;
            info.operator="";
            info.region = "";
            info.city = "";
            String number = callList.get(i).getNumber();
            String[] contact=lookupContact(context,number);
            callList.get(i).setContactId(contact[0]);
            callList.get(i).setName(contact[1]);
            if(info.resolveNumber(number)){
                // Turns a leading 8 into +7 and then removes "+7". For example, "89161234567"
                // becomes "+79161234567" and then "9161234567".
                String telnumber=number.replaceAll("^8","+7").replaceAll("\\+7","");
                SimInfo simInfo=info.findOperator(telnumber);
                // A non-null SimInfo marks the number as ported and takes its logo from it.
                // Otherwise the logo comes from info.
                if(simInfo!=null){
                    callList.get(i).setMnp(true);
                    callList.get(i).setOperator(simInfo.operator);
                    callList.get(i).setOperatorCode(String.valueOf(simInfo.logo));
                }
                else{
                    callList.get(i).setMnp(false);
                    callList.get(i).setOperator(info.operator);
                    callList.get(i).setOperatorCode(String.valueOf(info.logo));
                }
                callList.get(i).setCountryCode(info.countryCode);
                callList.get(i).setOperator(info.operator);
                // Region and city are joined by a space, so two empty values give " ".
                callList.get(i).setRegion(info.region+" "+info.city);
            }
            // Fires at indexes 0, 10, 20 and so on, so the list redraws in steps rather than once
            // per item.
            if(i%10==0){
                Message msg=new Message();
                msg.arg1=26;
                handler.sendMessage(msg);
            }
        }
        // A stopped pass leaves needsLoad true, so the next onCreateView starts over.
        if(stopped==false)needsLoad=false;
    }
    /**
     * Runs the SQL from R.string.qerulog against UserDatabaseHelper. It expects the columns _date,
     * _time, number, countcall and timeall, and appends one CallItem per row to callList. The
     * return value is always null.
     */
    public String readCallLog(Context context) {
        Cursor cursor = null;
        Date calldate;
        String calltype;
        int dbcalltype;
        String query=getString(R.string.qerulog);
        UserDatabaseHelper db=new UserDatabaseHelper(context);
        SQLiteDatabase getdb=db.getReadableDatabase();
        try {
            cursor = getdb.rawQuery(query,null);
            while(cursor.moveToNext()) {
                String callDate = cursor.getString(cursor.getColumnIndex("_date"));
                String callTime = cursor.getString(cursor.getColumnIndex("_time"));
                String number = cursor.getString(cursor.getColumnIndex("number"));
                // Keeps only digits, commas and plus signs. For example, "+7 (916) 123-45-67"
                // becomes "+79161234567".
                number = number.replaceAll("[^0-9,+]", "");
                int callerCount=cursor.getInt(cursor.getColumnIndex("countcall"));
                dbcalltype = cursor.getInt(cursor.getColumnIndex("timeall"));
                // The timeall column is used as the call type, and 0 is treated as CallLog's
                // INCOMING_TYPE (1).
                if(dbcalltype==0)dbcalltype=1;
                switch (dbcalltype) {
                    case CallLog.Calls.INCOMING_TYPE:
                        calltype = "INCOMING";
                        break;
                    case CallLog.Calls.OUTGOING_TYPE:
                        calltype = "OUTGOING";
                        break;
                    case CallLog.Calls.MISSED_TYPE:
                        calltype = "MISSED";
                        break;
                    // Unknown type values are shown as INCOMING, but dbcalltype keeps the raw
                    // value for the item.
                    default:
                        calltype = "INCOMING";
                }
                SimpleDateFormat dateFormat=new SimpleDateFormat("dd.MM.yyyy");
                try {
                    // The date is parsed as local midnight. Adding the offset of the time from
                    // "00:00:00" gives the time of day, so "14:30:00" adds 52,200,000 ms.
                    long ms=dateFormat.parse(callDate).getTime();
                    Time tm = Time.valueOf(callTime);
                    ms+=tm.getTime()-Time.valueOf("00:00:00").getTime();
                    calldate=new Date(ms);
                }catch (Exception e){
                    e.printStackTrace();
                    // If the date or time cannot be parsed, the call is dated at epoch 0 instead
                    // of being dropped.
                    calldate=new Date(0);
                }
                // The name, operator and region start empty; loadCalls fills them in later.
                callList.add(new CallItem("", number,
                        calltype, callDate, calldate, String.valueOf(callerCount),calltype,dbcalltype,"","",""));
            }
            cursor.close();
            getdb.close();
        } catch (Exception e) {
            if(cursor!=null)
            cursor.close();
            getdb.close();
        }
        return null;
    }
    /**
     * Writes into the title view of MainActivity.activity. Any failure, such as a missing view, is
     * ignored.
     */
    public void setTitle(String title){
        try {
            TextView tv=MainActivity.activity.findViewById(R.id.textTitle);
            tv.setText(title);
        } catch(Exception ex){}
    }

    /**
     * The search box filters through onQueryTextChange, and collapsing it gives the full callList
     * back to the adapter.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.contact_menu, menu);

        final MenuItem myActionMenuItem = menu.findItem(R.id.action_search);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(myActionMenuItem);
        searchView.setOnQueryTextListener(this);

        MenuItemCompat.setOnActionExpandListener(myActionMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                adapter.updateCalls(callList);
                return true;
            }
        });
    }

    /**
     * Both READ_PHONE_STATE and READ_CONTACTS are required. Otherwise it selects tab 9, shows a
     * toast and returns null, so the fragment has no view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        boolean noPhonePermission=ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) !=
                PackageManager.PERMISSION_GRANTED;
        boolean noContactsPermission=ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) !=
                PackageManager.PERMISSION_GRANTED;
        if(noPhonePermission|noContactsPermission){
            TabLayout tabLayout = getActivity().findViewById(R.id.tabs);
            tabLayout.getTabAt(9).select();
            Toast.makeText(getActivity(), R.string.Frg_call1, Toast.LENGTH_LONG).show();
            return null;
        }
        rootView = inflater.inflate(R.layout.frg_call, container, false);
        // Created here on the main thread, so messages sent from the worker run adapter updates on
        // the UI thread. It must exist before the task starts.
        handler=new Handler(){
            @Override
            public void handleMessage(Message msg){
                switch(msg.arg1){
                    case 26:
                        adapter.updateCalls(callList);
                        break;
                }
            }
        };

        recyclerView = (RecyclerView)rootView.findViewById(R.id.my_recycler_view);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // First load: a fresh list is read synchronously and shown raw, then enriched in the
        // background. stopped is cleared before execute so the new pass is not cut short by an
        // earlier pause.
        if(needsLoad) {
            callList = new ArrayList<CallItem>();
            adapter = new CallAdapter(getActivity(), callList, 0);
            recyclerView.setAdapter(adapter);
            readCallLog(getActivity());
            adapter.updateCalls(callList);
            stopped=false;
            loadTask=new CallLoadTask(getActivity());
            loadTask.execute(new String[0]);
        }else{
            // Reuses the static list from a completed pass, so no lookups run again.
            adapter = new CallAdapter(getActivity(), callList, 0);
            recyclerView.setAdapter(adapter);
        }

        return rootView;
    }
    @Override
    public void onPause() {
        super.onPause();
        // cancel(true) alone does not end the loop. Setting stopped makes loadCalls break at its
        // next item.
        if(loadTask!=null){
            loadTask.cancel(true);
            stopped=true;
        }
    }
    @Override
    public void onViewCreated(View v, Bundle savedInstanceState){
        super.onViewCreated(v, savedInstanceState);
        // Needed for onCreateOptionsMenu to be called, and with it the search item.
        setHasOptionsMenu(true);
    }
    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Always filters the full callList, so deleting characters widens the results again.
        final List<CallItem> filteredModelList = filterCalls(callList, newText);
        adapter.updateCalls(filteredModelList);
        return true;
    }
    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume so the action bar and title are reset when this fragment comes back
        // to the front.
        configureActionBar();
        setTitle(getString(R.string.Frg_call2));
    }
}
