/*
 * Lists device contacts and marks each with icons for the operators of its numbers. onCreateView
 * checks READ_CONTACTS and starts a CursorLoader over all contacts sorted by name. Its result goes
 * to readContacts, which builds MainActivity.contactList with the has-phone flag stored in each
 * number field and posts arg1 22. The Handler then shows the list and starts a FetchTask, which
 * runs loadContacts in the background to replace that flag with real numbers and icons, posting
 * arg1 20 to refresh. The static flags loaded, stopped and busy are shared by all instances:
 * loaded skips rebuilding the list, and stopped ends a pass early.
 */
package mag.com.infotel.trial.ui;

import android.Manifest;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import mag.com.infotel.trial.PhoneNumberInfo;
import mag.com.infotel.trial.R;
import mag.com.infotel.trial.showcontact.ContactAdapter;
import mag.com.infotel.trial.showcontact.ContactItem;
import mag.com.infotel.trial.showcontact.RecyclerViewFastScroller;

public class Frg_contact extends Fragment implements LoaderManager.LoaderCallbacks, DialogInterface.OnDismissListener, SearchView.OnQueryTextListener {

    RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    View rootView;
    /**
     * Static, so the Handler and the search callbacks reach the adapter of the most recently
     * created view.
     */
    public static ContactAdapter contactAdapter;
    /**
     * Set only after a full pass over the current list. While it is true, readContacts and
     * loadContacts do nothing, and onCreateView keeps the existing list.
     */
    static boolean loaded=false;
    static boolean fetching=false;
    /**
     * The column order matters: readContacts reads index 0 as the id, 1 as the name and 2 as the
     * has-phone value.
     */
    static final String[] projection = { ContactsContract.Data._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER};
    /**
     * Set by onStop when busy is false. It is cleared in onCreateView and again before each
     * FetchTask starts.
     */
    static boolean stopped=false;
    public static boolean busy=false;
    private boolean flag=false;

    /**
     * Case-insensitive match on the name, then the number field. Before loadContacts reaches a
     * contact, that field still holds the has-phone value, not real numbers.
     */
    private List<ContactItem> filterContacts(List<ContactItem> models, String query) {
        final String lowerCaseQuery = query.toLowerCase();

        final List<ContactItem> filteredModelList = new ArrayList<>();
        for (ContactItem model : models) {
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
     * Replaces each contact's phone-count string with its numbers, then builds one "-i<logo>"
     * entry per number that resolves. For example, two numbers with logos 3 and 5 give "-i3-i5".
     * A pass works on the list its FetchTask was made with and ends once contactList is replaced.
     */
    private void loadContacts(Context context, List<ContactItem> list){
        if(loaded==false) {
            PhoneNumberInfo info = new PhoneNumberInfo(context);
            int count=list.size();
            for (int i = 0; i < count; i++) {
                if (stopped || list != MainActivity.contactList) break;
                String hasPhone=list.get(i).getNumber();
                String phoneNumbers="";
                try {
                    // The number field holds the HAS_PHONE_NUMBER string here. A non-numeric value
                    // throws NumberFormatException, which is caught, and the number then becomes
                    // "".
                    if (Integer.parseInt(hasPhone) > 0) {
                        Cursor pCur = getActivity().getContentResolver().query(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + list.get(i).getId(), null, null);
                        while (pCur.moveToNext()) {
                            String phoneNo = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            // Empty numbers are skipped, and the rest are joined by newlines, for
                            // example "111\n222".
                            if(!TextUtils.isEmpty(phoneNo)) {
                                if (phoneNumbers.equals(""))
                                    phoneNumbers+=phoneNo;
                                else
                                    phoneNumbers = phoneNumbers + "\n" + phoneNo;
                            }
                        }
                        pCur.close();
                    }
                }
                catch(Exception ex){}
                list.get(i).setNumber(phoneNumbers);
                String operators="";
                // An empty number string splits into one empty element, which is still passed to
                // resolveNumber.
                String[] formatNumbers=list.get(i).getNumber().split("\n");
                int numbercount=formatNumbers.length;
                for(int j=0;j<numbercount;j++){
                    // A leading 7 or 8 becomes +7, then every character other than a digit, comma
                    // or plus is stripped. For example, "8 (916) 123-45-67" becomes
                    // "+79161234567".
                    formatNumbers[j]=formatNumbers[j].replaceAll("^7","+7");
                    formatNumbers[j]=formatNumbers[j].replaceAll("^8","+7");
                    formatNumbers[j]=formatNumbers[j].replaceAll("[^0-9,+]","");
                    if(info.resolveNumber(formatNumbers[j]))
                        operators+="-i"+String.valueOf(info.logo);
                }
                list.get(i).setIcons(operators);
                // One early refresh after index 10, so the first screen shows icons before the
                // whole pass ends.
                if(i==10) {
                    Message msg = new Message();
                    msg.arg1 = 20;
                    handler.sendMessage(msg);
                }
            }
            // This final refresh is sent even when the pass was stopped or the list was replaced.
            Message msg = new Message();
            msg.arg1 = 20;
            handler.sendMessage(msg);
            busy=false;
            if(!stopped && list == MainActivity.contactList)
                loaded=true;
        }
    }
    /**
     * When loaded is false, builds a new list, so any FetchTask still working on the old list
     * stops at its next item. Names starting with "+@" are skipped, and rows that throw, such as a
     * null name, are dropped. Message 22 is posted even when loaded is true, and the FetchTask it
     * starts then returns at once.
     */
    public void readContacts(Loader<Cursor> loader, Cursor cursor){
        if(loaded==false) {
            MainActivity.contactList = new ArrayList<ContactItem>();
            int count = cursor.getCount();

            for (int i = 0; i < count; i++) {
                try {
                    cursor.moveToPosition(i);
                    String id = cursor.getString(0);
                    String name = cursor.getString(1);
                    if (!name.startsWith("+@")) {
                        String phoneCount = cursor.getString(2);
                        MainActivity.contactList.add(new ContactItem(id, name, phoneCount, ""));
                    }
                } catch (Exception ex) {
                }
            }
        }
        Message msg=new Message();
        msg.arg1=22;
        handler.sendMessage(msg);
    }

    /**
     * Built when the fragment is constructed and bound to that thread's looper. Message 20 only
     * refreshes the adapter, while 22 refreshes it and starts a new FetchTask.
     */
    Handler handler=new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg){
            if(msg.arg1==20)
                contactAdapter.setContacts(MainActivity.contactList);
            if(msg.arg1==22)
                contactAdapter.setContacts(MainActivity.contactList);
            if(msg.arg1==22){
                fetching=true;
                stopped=false;
                contactAdapter.setContacts(MainActivity.contactList);
                FetchTask fetchTask=new FetchTask();
                fetchTask.setContext(getActivity());
                fetchTask.execute();
            }
            return false;
        }
    });
    private class FetchTask extends AsyncTask<URL,Integer,Long>{
        Context context;
        /**
         * Captures MainActivity.contactList when the task is created, so a later replacement of
         * that list is detected by the identity check in loadContacts.
         */
        List<ContactItem> list=MainActivity.contactList;
        int failed=0;
        @Override
        protected void onPreExecute(){
        }
        protected Long doInBackground(URL... urls){
            try
            {
                // Set inside doInBackground, so it changes the worker thread's priority.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);

                loadContacts(context, list);
            }
            catch(Exception ex){
                // Any exception ends the pass before loaded is set, so the next readContacts and
                // FetchTask start over.
                failed=1;
            }
            return null;
        }
        public void setContext(Context context){
            this.context=context;
        }
        protected  void onPostExecute(Long size){
            super.onPostExecute(size);
        }
        @Override
        protected void onCancelled(){
            cancel(true);
            super.onCancelled();
        }
    }
    /**
     * The null check and the catch let the title be skipped when MainActivity.activity or its
     * title view is not available.
     */
    public void setTitle(String title){
        if(MainActivity.activity!=null) {
            try {
                TextView tv = MainActivity.activity.findViewById(R.id.textTitle);
                tv.setText(title);
            } catch(Exception ex){}
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri uri = ContactsContract.Contacts.CONTENT_URI;
        return new CursorLoader(getActivity(), uri, projection, null, null,
                ContactsContract.Contacts.DISPLAY_NAME );
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The raw Loader type gives an Object, which is cast to the Cursor returned by
        // onCreateLoader.
        readContacts(loader,(Cursor)data);
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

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
                // Collapsing the search shows the whole list again, however far loadContacts has
                // filled it in.
                contactAdapter.setContacts(MainActivity.contactList);
                return true;
            }
        });
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is inflated before the permission check, so without permission an empty view is
        // still returned.
        rootView=inflater.inflate(R.layout.frg_contact, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.my_recycler_view);
        recyclerView.setHasFixedSize(true);
        busy=false;

        boolean noContactsPermission=ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) !=
                PackageManager.PERMISSION_GRANTED;
        if(noContactsPermission){
            TabLayout tabLayout = getActivity().findViewById(R.id.tabs);
            // Without READ_CONTACTS it switches to tab 9 and shows a toast; no loader starts.
            tabLayout.getTabAt(9).select();
            Toast.makeText(getActivity(), R.string.Frg_contact1, Toast.LENGTH_LONG).show();
        }
        else {
            layoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(layoutManager);
            if(loaded==false)
                MainActivity.contactList = new ArrayList<ContactItem>();

            contactAdapter = new ContactAdapter(getActivity(), MainActivity.contactList, 0);
            recyclerView.setAdapter(contactAdapter);

            final RecyclerViewFastScroller fastScroller = (RecyclerViewFastScroller) rootView.findViewById(R.id.fastscroller);
            // Replaces the layout manager set above. The fast scroller is hidden when nothing is
            // visible, or when the top of the list is showing and every item fits on screen. For
            // example, with 12 items and positions 0 to 9 visible, 12 > 10 makes it visible. In
            // other positions it keeps its last state.
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false) {
                @Override
                public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                    super.onLayoutChildren(recycler, state);
                    int firstVisibleItemPosition = findFirstVisibleItemPosition();
                    if (firstVisibleItemPosition != 0) {
                        if (firstVisibleItemPosition == -1)
                            fastScroller.setVisibility(View.GONE);
                    } else {
                        int visibleItemCount = findLastVisibleItemPosition() - firstVisibleItemPosition + 1;
                        fastScroller.setVisibility(contactAdapter.getItemCount() > visibleItemCount ? View.VISIBLE : View.GONE);
                    }
                }
            });
            fastScroller.setRecyclerView(recyclerView);
            fastScroller.setViewsToUse(R.layout.contact_fast_scroller, R.id.fastscroller_bubble, R.id.fastscroller_handle);

            View fab = rootView.findViewById(R.id.fab);
            // Opens the system screen for adding a new contact.
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent addContactIntent = new Intent(ContactsContract.Intents.Insert.ACTION, ContactsContract.Contacts.CONTENT_URI);
                    startActivity(addContactIntent);
                }
            });
            stopped = false;

            // Loader id 0. Its cursor reaches readContacts through onLoadFinished.
            getLoaderManager().initLoader(0, null, this);
        }
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    public void onDismiss(DialogInterface dialog){
    }
    @Override
    public void onViewCreated(View v, Bundle savedInstanceState){
        super.onViewCreated(v, savedInstanceState);
        setHasOptionsMenu(true);
    }
    @Override
    public void onStart() {
        super.onStart();
    }
    @Override
    public void onStop() {
        super.onStop();
        // Sets stopped only while busy is false. busy is cleared in onCreateView and at the end of
        // loadContacts.
        if(!busy)stopped=true;
    }
    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Always filters the full shared list, so deleting characters widens the results again.
        final List<ContactItem> filteredModelList = filterContacts(MainActivity.contactList, newText);
        contactAdapter.setContacts(filteredModelList);
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume so the action bar and the contacts title are reset when this
        // fragment comes back to the front.
        configureActionBar();
        setTitle(getString(R.string.Frg_contact2));
    }
}
