/*
 * Runs the blacklist screen: a switch that turns blocking on or off, a list of blocked numbers
 * read from PhoneNumberInfo, and dialogs that add numbers from the call log, from contacts or from
 * typed input, or that edit or delete an entry. onCreateView restores the switch from "b_onof"
 * before attaching its listener, then creates the database, the edit intent and BListEnabler.
 * onResume rebuilds the entry list and adapter from scratch, and the add and delete paths call
 * onResume directly to refresh the screen. Other code reaches the fragment through the static
 * messageHandler; a message with arg1 27 carries a number and opens the action dialog. Toggling
 * the switch starts a BListSaveTask, redraws the home-screen widgets and saves the new state.
 */
package mag.com.infotel.trial.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import mag.com.infotel.trial.PhoneNumberInfo;
import mag.com.infotel.trial.R;
import mag.com.infotel.trial.blsetting.BListAdapter;
import mag.com.infotel.trial.blsetting.BListEnabler;
import mag.com.infotel.trial.blsetting.BListEntry;
import mag.com.infotel.trial.blsetting.BListSaveTask;
import mag.com.infotel.trial.blsetting.BListSetting;
import mag.com.infotel.trial.blsetting.ContactEntry;
import mag.com.infotel.trial.blsetting.ContactReader;
import mag.com.infotel.trial.blsetting.Edit_blist;
import mag.com.infotel.trial.widget.InfoWidget;

public class Frg_blist extends Fragment implements CompoundButton.OnCheckedChangeListener
{
    /**
     * Static and reassigned in each onCreateView, so senders always post to the handler of the
     * most recently created view.
     */
    public static Handler messageHandler;

    /**
     * Set to the hosting activity in onCreateView.
     */
    public static Context appContext;

    View rootView;
    Switch blSwitch;
    ListView  listView;
    /**
     * Replaced by a fresh list on every onResume; it stays null until the first onResume.
     */
    ArrayList<BListEntry> entries = null;
    BListAdapter adapter;

    /**
     * Each value picks a branch in createDialog.
     */
    private final int actionDialogId = 0, menuDialogId = 1, listDialogId = 3;
    /**
     * The number the action dialog acts on; the handler sets it before calling showDialog.
     */
    public String selectedNumber = "";
    Intent editIntent;
    PhoneNumberInfo database;
    BListEnabler nameStore;
    String dialogTitle;
    boolean blEnabled;

    /**
     * Overwritten by every createDialog call, so it holds whichever dialog was built last.
     */
    public Dialog currentDialog = null;
    /**
     * Only showDialog fills this cache. The menu and list dialogs are built directly through
     * createDialog and shown at once, so a list dialog always uses the current contactItems.
     */
    HashMap<Integer, Dialog> dialogCache = new HashMap<> ();

    /**
     * The order matters: menuListener treats index 0 as call-log import, 1 as contacts import and
     * 2 as typed entry.
     */
    String[] menuItems = new String[] {"вызовы", "контакты", "ввести"};
    /**
     * Filled by menuListener just before the list dialog is built; listListener reads it by the
     * clicked position.
     */
    String [] contactItems = new String[2];
    String[] tempItems = new String[2];
    String[] tempNames = new String[2];

    /**
     * Handles the add menu. Both import branches need a permission; without it they select the tab
     * at index 9 and show a toast. With it, they build contactItems as name, CRLF, number and open
     * the list dialog. The third branch asks for a typed number.
     */
    private DialogInterface.OnClickListener menuListener = new DialogInterface.OnClickListener()
    {
        @SuppressLint("InflateParams")
        public void onClick(DialogInterface dialog, int item)
        {
            try
            {
                if (item == 0)
                {
                    if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED)
                    {
                        TabLayout.Tab tab = ((TabLayout) getActivity().findViewById(R.id.tabs)).getTabAt (9);
                        tab.select ();
                        Toast.makeText(getActivity(), R.string.Frg_blist11,Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        ContactReader contactReader = new ContactReader(getActivity());
                        ContactEntry [] entries = contactReader.readCallLog();
                        // The reader's array ends in a null slot, which the length-1 loop leaves
                        // out.
                        contactItems = new String[entries.length-1];
                        for (int i=0;i<entries.length-1;i++)
                        {
                            contactItems[i] = entries[i].name + "\r\n" + entries[i].number;
                        }
                         // Each import builds a new list dialog rather than taking one from the
                         // cache, so the freshly read items are shown.
                         createDialog(listDialogId).show();
                        System.gc();
                    }
                }
                if (item == 1)
                {
                    if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
                    {
                        TabLayout.Tab tab = ((TabLayout) getActivity().findViewById(R.id.tabs)).getTabAt (9);
                        tab.select ();
                        Toast.makeText(getActivity(), R.string.Frg_blist12,Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        ContactReader contactReader = new ContactReader(getActivity());
                        ContactEntry [] entries = contactReader.readContacts(getActivity());
                        // Uses the same length-1 bound as the call-log branch; the null check also
                        // skips empty slots, which stay null in contactItems.
                        contactItems = new String[entries.length-1];
                        for (int i=0;i<entries.length-1;i++)
                        {
                            if (entries[i]!=null)
                                contactItems[i] = entries[i].name + "\r\n" + entries[i].number;
                        }
                        createDialog(listDialogId).show();
                        System.gc();
                    }
                }
                if (item == 2)
                {
                    LayoutInflater factory = LayoutInflater.from(getActivity());
                    // dlg_number supplies the EditText that is read when the dialog is confirmed.
                    final View textServerView = factory.inflate(R.layout.dlg_number, null);
                    AlertDialog.Builder operatorBuilder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Holo_Light_Panel);
                    operatorBuilder.setView(textServerView);
                    final EditText numberInput = (EditText) textServerView.findViewById (R.id.editTextDialogUserInput);
                    // The button labelled OK is registered as the negative button, and its handler
                    // performs the insert; the button labelled Cancel only cancels the dialog.
                    operatorBuilder.setCancelable(false)
                            .setPositiveButton("Cancel", new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int id)
                                        {
                                            dialog.cancel();
                                        }
                                    }
                            ).setNegativeButton("OK", new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    String newNumber = numberInput.getText().toString();
                                    // Empty input closes the dialog without touching the list.
                                    if (newNumber.equals(""))
                                    {
                                        dialog.cancel();
                                    } else
                                    {
                                        // keep digits, commas and plus, and turn a leading 8 into +7
                                        newNumber = PhoneNumberUtils.stripSeparators(newNumber);
                                        // For example, "8 (912) 345-67-89" becomes "89123456789"
                                        // after stripSeparators and then "+79123456789"; only a
                                        // leading 8 is rewritten.
                                        newNumber = newNumber.replaceAll("[^0-9,+]", "");
                                        newNumber = newNumber.replaceAll("^8", "+7");
                                        BListEntry findEntry = database.findBlackListByNumber (newNumber);
                                        if (findEntry == null)
                                        {
                                            // A number is inserted only if findBlackListByNumber
                                            // finds no entry for it; a duplicate produces the
                                            // toast below instead.
                                            database.insertListEntry (newNumber, " ", 0, 100, R.mipmap.ic_lphone);
                                        }
                                        else
                                            Toast.makeText(getActivity(), R.string.Frg_blist13,Toast.LENGTH_SHORT).show();
                                        adapter.notifyDataSetChanged ();
                                        // onResume replaces the entries and the adapter, so the
                                        // refreshed list comes from this call rather than from the
                                        // notify on the old adapter.
                                        onResume();
                                    }
                                }
                            }
                    );
                    AlertDialog alertDialog = operatorBuilder.create();
                    alertDialog.show();
                }
            }
            catch (Exception e){}
        }
    };

    /**
     * Handles a pick from the imported list. If an entry with the contact's name already exists,
     * the editor opens for it; otherwise the normalized number is added, unless that number is
     * already listed.
     */
    private DialogInterface.OnClickListener listListener = new DialogInterface.OnClickListener()
    {
        public void onClick(DialogInterface dialog, int item)
        {
            String name;
            // Items are built as name + "\r\n" + number, and the number after the first "\r\n"
            // is taken.
            String selected = contactItems[item];
            int index = selected.indexOf("\r\n");
            // For "Ann\r\n+79123456789", index points at the CRLF, and substring(index+2) yields
            // "+79123456789".
            String selectedNum = selected.substring(index+2);

            // The name is looked up with the number as shown in the list, before it is normalized
            // below.
            name = lookupContactName(getActivity(), selectedNum);

            selectedNum = PhoneNumberUtils.stripSeparators(selectedNum);
            selectedNum = selectedNum.replaceAll("[^0-9,+]", "");
            selectedNum = selectedNum.replaceAll("^8", "+7");

            // The first duplicate check uses the contact name and opens Edit_blist with the stored
            // entry's fields instead of adding a new one.
            BListEntry findEntry = database.findBlackListByName (name);
            if (findEntry!=null)
            {
                Toast.makeText(getActivity(), getString(R.string.Frg_blist14)+name,Toast.LENGTH_LONG).show();
                editIntent.putExtra("number", findEntry.number);
                editIntent.putExtra("name", findEntry.name);
                editIntent.putExtra("bcheck", findEntry.bl);
                editIntent.putExtra("image", findEntry.image);
                startActivity (editIntent);
            }
            else
            {
                // A number with no contact name gets the name "+@" followed by the number, which
                // is registered in BListEnabler; the delete path uses that prefix to choose which
                // removeEntry form to call.
                if (name.contentEquals(""))
                {
                    name = "+@"+selectedNum;
                    BListEnabler nameStore = new BListEnabler(getActivity ());
                    nameStore.addEntry ("+@"+selectedNum, selectedNum);
                }

                // The second duplicate check uses the normalized number.
                if (database.findBlackListByNumber (selectedNum)== null)
                {
                    database.insertListEntry (selectedNum, name, 0, 100, R.mipmap.ic_lphone);
                    Toast.makeText(getActivity(), getString(R.string.Frg_blist15)+name,Toast.LENGTH_LONG).show();
                    TextView textHelp = (TextView) rootView.findViewById (R.id.textbhelp);
                    // The help text is made visible after a successful add.
                    textHelp.setVisibility (View.VISIBLE);
                    onResume();
                    adapter.notifyDataSetChanged ();
                }
                else
                    Toast.makeText(getActivity(), R.string.Frg_blist16,Toast.LENGTH_SHORT).show();

            }
        }
    };

    boolean handled = false;

    /**
     * Queries the PhoneLookup filter URI for the number and returns the display name from the
     * first row. It returns "" when the cursor is null or has no rows. Being static, it can be
     * called without a fragment instance.
     */
    public static String lookupContactName (Context context, String number)
    {
        String[] projection = new String[]
                {
                        ContactsContract.PhoneLookup.DISPLAY_NAME
                };

        Uri uri =  Uri.withAppendedPath
                (ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode (number));


        Cursor cursor =
                context.getContentResolver().query(uri, projection, null, null, null);
        String contactName = "";
        if(cursor == null)
        {
        }
        else
        {
            if(cursor.moveToFirst())
            {
                contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
            }
            if(cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }

        return contactName;
    }


    private void configureActionBar()
    {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setHomeAsUpIndicator (R.drawable.ic_back);
        actionBar.setDisplayShowHomeEnabled (true);
        actionBar.setDisplayShowTitleEnabled (true);
        actionBar.setDisplayHomeAsUpEnabled (true);
        MainActivity.actionBarReady = false;
    }



    /**
     * Returns {id, name} for the number's contact, defaulting to {"0", ""}. If several rows match,
     * the last one wins, and any query error leaves the defaults in place.
     */
    private String [] lookupContactInfo(Context context, String phoneNumber)
    {
        String [] info = new String[] {"0",""};
        ContentResolver cr = context.getContentResolver();
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        String[] projection = new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID};
        try
        {
            Cursor cursor = cr.query(uri, projection, null, null, null);
            if (cursor != null)
            {

                while (cursor.moveToNext())
                {
                    info[1] = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME));
                    info[0] = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
                }
                cursor.close();
            }
        }
        catch (Exception e)
        {

        }
        return info;
    }

    /**
     * Appends every stored entry, except the terminating slot, to entries, attaching a contact id
     * where one is found. entries must already be non-null, as onResume ensures. An exception
     * stops the loop silently and keeps the entries added so far.
     */
    private void loadEntries()
    {
        try
        {
            BListEntry [] dbEntries = database.loadBlackList();
            if (dbEntries!=null)
            {
                String [] contactInfo;
                // The loop stops at length-1, before the null slot that ends loadBlackList's array.
                for (int i=0;i<dbEntries.length-1;i++)
                {
                    String number = dbEntries[i].number;
                    contactInfo = lookupContactInfo(getActivity(),number);
                    // "0" is the default from lookupContactInfo and means no contact matched;
                    // otherwise the _ID string is parsed into contactId.
                    if (!contactInfo[0].equals("0"))
                        dbEntries[i].contactId = Integer.parseInt(contactInfo[0]);
                    entries.add (dbEntries[i]);
                }
            }
        }
        catch (Exception e)
        {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.frg_blist, container, false);
        // Needs rootView for the switch and runs before the listener is attached below, so
        // restoring the checked state does not rerun enable or disable.
        restoreSwitchState ();
        appContext = getActivity ();
        // The handler is created in onCreateView, on the UI thread, so handleMessage runs there
        // and can show dialogs.
        messageHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                // Only arg1 27 triggers anything; messages with 24, 25 or 26 are accepted and
                // ignored.
                if (msg.arg1 == 27)
                {
                    selectedNumber = (String) msg.obj;
                    showDialog (actionDialogId);
                }
                if (msg.arg1 == 26)
                {
                }
                if (msg.arg1 == 24)
                {
                }
                if (msg.arg1 == 25)
                {
                }
            }
        };

        View fabInBt = rootView.findViewById(R.id.fabbl);
        fabInBt.setOnClickListener (new View.OnClickListener()
        {
            @Override
            public void onClick (View v)
            {
                // A new menu dialog is built on every click, bypassing dialogCache.
                createDialog (menuDialogId).show();
            }
        });

        View imageb = rootView.findViewById (R.id.imagebSetting);
        imageb.setOnClickListener (new View.OnClickListener()
        {
            @Override
            public void onClick (View v)
            {
                Intent grid = new Intent(getActivity(), BListSetting.class);
                startActivity(grid);
            }
        });


        blSwitch = (Switch) rootView.findViewById (R.id.switch_bl);
        if (blSwitch!=null)
            blSwitch.setOnCheckedChangeListener (this);

        database = new PhoneNumberInfo(getActivity());
        editIntent = new Intent(getActivity(), Edit_blist.class);
        nameStore = new BListEnabler(getActivity ());

        return rootView;
    }

    /**
     * Does nothing but show a toast while the switch is off. Otherwise it reuses the cached dialog
     * for the id, or creates and caches one; a null from createDialog is neither cached nor shown.
     */
    public void showDialog(int id)
    {
        if (blSwitch.isChecked())
        {
            Dialog dialog = dialogCache.get(id);
            if (dialog == null)
            {
                dialog = createDialog(id);
                dialogCache.put(id, dialog);
            }
            if (dialog != null)
            {
                // A cached action dialog keeps its old message, so the current selectedNumber is
                // written in before every show.
                updateDialogText(dialog, id);
                dialog.show();
            }
        }
        else
            Toast.makeText(getActivity(), R.string.ble4, Toast.LENGTH_SHORT).show();
    }

    public void updateDialogText(Dialog dialog, int id)
    {
        switch (id)
        {
            case actionDialogId:
                AlertDialog alertDialog = (AlertDialog) dialog;
                alertDialog.setMessage(getString(R.string.Frg_blist7) + selectedNumber);
                break;
        }

    }

    /**
     * Starts the save task asynchronously, switches the widgets to the blocking image and saves
     * the switch state. blEnabled is set before saveSwitchState because that method writes this
     * field.
     */
    public void enableBlacklist(Context context)
    {
        BListSaveTask listTask = new BListSaveTask();
        listTask.configure(getActivity(),"call_info",4,getString(R.string.Frg_blist17),"","",true);
        listTask.execute();
        updateWidget(context, true);
        blEnabled = true;
        saveSwitchState();
    }

    public void updateWidget(Context context, boolean blocking)
    {
        Date date = new Date();
        // hh is the 12-hour field, with no AM/PM marker; for example, 14:05 on 3 March is
        // formatted as "03.03 02:05".
        String time =  new SimpleDateFormat("dd.MM hh:mm", Locale.getDefault()).format(new Date(date.getTime()));

        ComponentName componentName = new ComponentName(context, InfoWidget.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int [] appWidgetIds  = appWidgetManager.getAppWidgetIds(componentName);
        final int N = appWidgetIds.length;
        // One RemoteViews is reused for every widget id. With no widgets placed, the loop never
        // runs, and devicesStr stays " " when it is copied into InfoWidget.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widgetmain);
        String devicesStr=" ";
        for (int i = 0; i < N; i++)
        {
            try
            {
                int appWidgetId = appWidgetIds [i];
                if (blocking)
                {
                    remoteViews.setImageViewResource(R.id.imgwidget, R.drawable.infonum_bl);
                    devicesStr = getString(R.string.widget_on);
                }
                else
                {
                    remoteViews.setImageViewResource(R.id.imgwidget, R.drawable.infonum);
                    devicesStr = getString(R.string.widget_off);
                }
                appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
            }
            catch (Exception e){}
        }
        // These static InfoWidget fields are filled first, and InfoWidget.updateWidget then runs
        // with them.
        InfoWidget.nameText = getString(R.string.Frg_blist19);
        InfoWidget.numberText = devicesStr;
        InfoWidget.timeText = time;
        InfoWidget.updateWidget (context);
    }

    /**
     * Builds a new dialog for the id and records it in currentDialog; an id that matches no case
     * returns null.
     */
    public Dialog createDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case actionDialogId:
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.AlertDialogCustom);
                builder.setTitle(R.string.Frg_blist1);
                builder.setPositiveButton(R.string.Frg_blist2,new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        BListEntry findEntry = database.findBlackListByNumber (selectedNumber);
                        if (findEntry!=null)
                        {
                            editIntent.putExtra ("number",findEntry.number);
                            editIntent.putExtra ("name",findEntry.name);
                            editIntent.putExtra ("bcheck",findEntry.bl);
                            editIntent.putExtra ("image",findEntry.image);
                            startActivity (editIntent);
                            dialog.cancel ();
                        }
                    }
                }).setNegativeButton(R.string.Frg_blist3, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                        {
                            // Deleting requires READ_CONTACTS; without it, the tab at index 9 is
                            // selected and a toast is shown.
                            if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
                            {
                                TabLayout.Tab tab = MainActivity.tabLayout.getTabAt (9);
                                tab.select ();
                                Toast.makeText(getActivity(), R.string.Frg_blist4,Toast.LENGTH_LONG).show();
                                dialog.cancel ();
                            }
                            else
                            {
                                BListEntry findEntry = database.findBlackListByNumber (selectedNumber);
                                if (findEntry != null)
                                {
                                    database.deleteBlackListEntry(selectedNumber);
                                    // Names starting with "+@" are the synthetic ones made by
                                    // listListener and use the one-argument removeEntry; other
                                    // names use the two-argument form with 0.
                                    if (findEntry.name.indexOf("+@") == 0)
                                        nameStore.removeEntry(findEntry.name);
                                    else
                                        nameStore.removeEntry(findEntry.name, 0);

                                    // onResume reloads the list so that the deleted entry
                                    // disappears.
                                    onResume();
                                    dialog.cancel();
                                }
                            }
                    }
                }).setNeutralButton(R.string.Frg_blist5, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.cancel ();
                    }
                });
                // With cancelable off, the back key and outside taps do not close the dialog; only
                // its buttons do.
                builder.setCancelable(false);
                currentDialog = builder.create();
                dialog = currentDialog;
                break;

            case menuDialogId:
                AlertDialog.Builder builderMenu = new AlertDialog.Builder(getActivity());
                builderMenu.setTitle(R.string.Frg_blist6);
                builderMenu.setItems (menuItems, menuListener);
                currentDialog = builderMenu.create();
                dialog = currentDialog;
                break;
            case listDialogId:
                AlertDialog.Builder listBuilder = new AlertDialog.Builder(getActivity());
                listBuilder.setTitle (dialogTitle);
                listBuilder.setItems (contactItems, listListener);
                currentDialog = listBuilder.create();
                dialog = currentDialog;
                break;
        }
        return dialog;
    }

    /**
     * Mirrors enableBlacklist with 5 and false, and switches the widgets to the non-blocking
     * image.
     */
    public void disableBlacklist(Context context)
    {
        BListSaveTask listTask = new BListSaveTask();
        listTask.configure(getActivity(),"call_info",5,getString(R.string.Frg_blist18),"","",false);
        listTask.execute();
        updateWidget(context, false);
        blEnabled = false;
        saveSwitchState();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        // Called for every toggle once onCreateView has registered the listener.
        if (isChecked)
            enableBlacklist(getActivity());
        else
            disableBlacklist(getActivity());
    }

    /**
     * Writes blEnabled under "b_onof", the key that restoreSwitchState reads.
     */
    protected void saveSwitchState()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences (getActivity());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean ("b_onof", blEnabled );
        editor.commit();
    }

    private void restoreSwitchState()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences (getActivity());
        // Defaults to off when the key was never saved.
        blEnabled = prefs.getBoolean("b_onof", false);
        Switch onOff = (Switch) rootView.findViewById (R.id.switch_bl);
        onOff.setChecked(blEnabled);
    }

    /**
     * Rebuilds the list on every resume; loadEntries runs one contacts query per stored entry on
     * this thread.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        configureActionBar ();
        entries = new ArrayList<> ();
        adapter = null;
        // The static adapter context is set before the adapter is constructed.
        BListAdapter.context = getActivity();
        loadEntries();
        adapter = new BListAdapter(getActivity(),entries);
        listView = (ListView) rootView.findViewById (R.id.lvMain);
        listView.setAdapter(adapter);
    }

    @Override
    public void onDestroy()
    {
        System.gc();
        super.onDestroy();
    }


}
