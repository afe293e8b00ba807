/*
 * Shows a searchable list of phone numbers with a stored operator change, and runs checks that
 * look up the current operator of numbers taken from the call log, contacts or SMS. A check cleans
 * and deduplicates the numbers into numbers and numberCount, shows a progress dialog and starts
 * NumberCheckThread. That thread runs one lookup method, chosen by serverIndex, which queries a
 * web source for each number and saves an operator when it differs from the range-based one. The
 * thread then posts message 24 to the static uiHandler, which rebuilds the static records list and
 * starts LoadTask. LoadTask fills the list through loadRecords and posts 26 to refresh the adapter
 * and the count. The stopped flag ends a check early and the static cancelled flag ends a load.
 */
package mag.com.infotel.trial.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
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
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import mag.com.infotel.trial.R;
import mag.com.infotel.trial.PhoneNumberInfo;
import mag.com.infotel.trial.LookupAddress;
import mag.com.infotel.trial.blsetting.ContactReader;
import mag.com.infotel.trial.blsetting.ContactEntry;
import mag.com.infotel.trial.mnp.ContactAdapter;
import mag.com.infotel.trial.mnp.ContactItem;
import mag.com.infotel.trial.mnp.SimInfo;

/**
 * Listens to its own progress dialog's neutral button and dismissal, to the search box and to the
 * screen's buttons. The two onClick overloads tell these sources apart by their signatures.
 */
public class Frg_mpn extends Fragment implements DialogInterface.OnClickListener,
        DialogInterface.OnDismissListener,
        SearchView.OnQueryTextListener,
        View.OnClickListener {

    /**
     * Rows shown in the list. It is static, so LoadTask and the handler work on whatever list was
     * last assigned. Each load replaces it with a fresh CopyOnWriteArrayList, so the background
     * thread can add rows while the main thread reads them.
     */
    public static List<ContactItem> records;

    /**
     * Set by onPause and checked by loadRecords between rows. Once it is true the load stops early
     * and loadPending stays set.
     */
    static boolean cancelled = false;
    public static String lastQuery = "";
    /**
     * Cleared only when loadRecords reaches its end without being cancelled.
     */
    boolean loadPending = true;
    ContactAdapter adapter;
    /**
     * Fragment-wide database helper created in onCreateView. The lookup methods use it as this.db
     * for the stored-operator table, while a local helper of their own resolves number ranges.
     */
    PhoneNumberInfo db;
    private RecyclerView.LayoutManager layoutManager;
    RecyclerView recycler;
    private final int initialMode = 0;
    private static String failedMarker = "FAILED";
    LoadTask loadTask;
    /**
     * Recreated by each start...Check method; the worker thread sets its progress and closes it.
     */
    ProgressDialog progressDialog;
    String currentNumber = "";
    public Dialog dialog = null;
    final int dialogTheme = 5;
    /**
     * Created on the main thread in onCreateView, so messages from the worker thread and from
     * LoadTask are handled there. 24 starts a reload, 26 refreshes the list, and 27 shows the
     * delete dialog for the number carried in obj.
     */
    public static Handler uiHandler;
    private int progressValue = 20;
    boolean active = true;
    int progressIndex = 0;
    /**
     * Only the first numberCount entries hold numbers; the rest of the array stays null.
     */
    String[] numbers;
    /**
     * Written on the main thread by the progress dialog's button, and read by the lookup loops on
     * the worker thread before each number.
     */
    boolean stopped = false;
    boolean resultOk = true;
    NumberCheckThread workerThread;
    View rootView;
    Context context;
    /**
     * Serves both as the lookup mode given to NumberCheckThread and as the checked row in
     * serverNames: 0 is the rosreestr lookup, 1 phonenum and 2 megafon.
     */
    public int serverIndex = 0;
    int numberCount;
    /**
     * Dialogs built by createDialog, cached by id so that showDialog reuses them.
     */
    HashMap<Integer, Dialog> dialogs = new HashMap<Integer, Dialog>();
    /**
     * Labels for the server picker; picking row i selects lookup mode i.
     */
    String[] serverNames = new String[]{"Сервер1", "Сервер2", "Сервер3", };

    /**
     * Runs one lookup pass off the main thread, because each lookup makes network requests. A mode
     * other than 0, 1 or 2 runs no lookup but still closes the dialog and posts 24.
     */
    public class NumberCheckThread extends Thread implements Runnable {
        int mode;
        Context context;

        public NumberCheckThread(Context context, int mode) {
            this.mode = mode;
            this.context = context;
        }

        @Override
        public void run() {
            switch (mode) {
                case 0:
                    resultOk = lookupRosreestr(context);
                    break;
                case 1:
                    resultOk = lookupPhonenum(context);
                    break;
                case 2:
                    resultOk = lookupMegafon(context);
                    break;
            }
            // The progress dialog is closed from this thread once the pass ends, whether it
            // finished, was stopped or failed.
            progressDialog.cancel();
            progressDialog.dismiss();
            // Message 24 makes the handler reload the list, so newly saved operators appear.
            Message msg = new Message();
            msg.arg1 = 24;
            uiHandler.sendMessage(msg);
        }
    }

    /**
     * Keeps the records whose flag code or number contains the query, ignoring case. The else
     * branch ensures a record that matches on both fields is added only once. An empty query
     * matches every record. Example: the query "912" keeps a record numbered 9123456789.
     */
    private List<ContactItem> filterRecords(List<ContactItem> records, String query) {
        query = query.toLowerCase();
        final List<ContactItem> filteredRecords = new ArrayList<>();
        for (final ContactItem record : records) {
            final String text = record.getFlagCode1().toLowerCase();
            if (text.contains(query)) {
                filteredRecords.add(record);
            } else {
                final String text2 = record.getNumber().toLowerCase();
                if (text2.contains(query)) {
                    filteredRecords.add(record);
                }
            }
        }
        return filteredRecords;
    }

    /**
     * Runs on the LoadTask thread in two passes. The first pass appends a row for each stored
     * operator entry except the last one in the array, adding the contact's name when the number
     * is found in the contacts. The second pass moves each row's stored logo into flag code 2 and
     * puts the number range's logo into flag code 1 and its region into the region field. A null
     * result from loadOperators returns before the second pass.
     */
    private void loadRecords( Context context, List<ContactItem> records) {
        try {
            SimInfo simInfos[] = db.loadOperators();
            if (simInfos == null)
                return;
            int size = simInfos.length;
            for (int i = 0; i < size - 1; i++) {
                String contactName = "";
                mag.com.infotel.trial.ContactReader lookup = null;
                try {
                    lookup = new mag.com.infotel.trial.ContactReader();
                    try {
                        lookup.loadContact(getActivity(), simInfos[i].number);
                    } catch (Exception ignore) {
                    }
                } catch (Exception ignore) {
                }
                // lookup is null only if the constructor threw; in that case the row gets an empty
                // name.
                if (lookup != null)
                    contactName = lookup.displayName;
                // The stored logo fills both flag codes here; the second pass overwrites the first
                // one.
                records.add(new ContactItem(simInfos[i].number, String.valueOf(simInfos[i].logo), String.valueOf(simInfos[i].logo),
                        simInfos[i].operator, contactName));
            }
        } catch (Exception ignore) {
        }
        progressValue = 0;
        // A new local helper shadows the field. applyDefaultRange leaves its result in the
        // helper's logo and region fields, which are read right after each call.
        PhoneNumberInfo db = new PhoneNumberInfo(context);
        int size = records.size();
        // Stops at the first check after cancelled turns true; rows updated before that keep their
        // new values.
        for (int i = 0; i < size && !cancelled; i++) {
            String number = records.get(i).getNumber();
            records.get(i).setFlagCode2(records.get(i).getFlagCode1());
            // Splits the number into a three-digit code and the rest, for example 9123456789 into
            // 912 and 3456789. A number shorter than three characters throws here, which ends the
            // load; LoadTask catches the exception.
            db.applyDefaultRange(number.substring(0, 3), number.substring(3));
            records.get(i).setFlagCode1(String.valueOf(db.logo));
            records.get(i).setRegion(db.region);
            // Posts a refresh at rows 0, 10, 20 and so on, so a long list appears in steps while
            // the loop runs.
            if (i % 10 == 0 ) {
                Message msg = new Message();
                msg.arg1 = 26;
                uiHandler.sendMessage(msg);
            }
        }
        if (!cancelled)
            loadPending = false;
    }

    /**
     * Returns null and changes nothing; every caller ignores the result.
     */
    private String resetRecords( Context context) {
        return null;
    }

    /**
     * The cast requires the host to be an AppCompatActivity that has a support action bar.
     */
    private void setupActionBar() {
        // Show the Up button in the action bar.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.ic_back);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        MainActivity.actionBarReady = false;
    }

    /**
     * Sends a GET with a desktop browser User-Agent and returns the body with a newline after each
     * line. It returns null on any failure, including an error status, for which
     * HttpURLConnection's getInputStream throws. The lookup methods rely on that null making their
     * parsing fail, so the number is skipped.
     */
    public String fetchUrl(String url) {
        String contents = null;
        try {
            URL theurl = new URL(url);
            HttpURLConnection con = (HttpURLConnection) theurl.openConnection();
            con.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 6.1; en-US; rv:1.9.2.6) Gecko/20100625 Firefox/3.6.6");
            System.out.println(con.getResponseCode());
            StringBuilder sb = new StringBuilder();
            String line;
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(con.getInputStream()));
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            contents = sb.toString();

        } catch (Exception ignore) {
        }
        return contents;
    }

    /**
     * Uses commit, so the value is written before the method returns. loadServerPref reads the
     * same key.
     */
    protected void saveServerPref() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("mpnServer", serverIndex);
        editor.commit();
    }

    /**
     * Creates the dialog for an id on first use and reuses it afterwards. createDialog returns
     * null for any id other than 0, so such ids show nothing. updateDialog runs before every show
     * because a cached dialog still holds the number from an earlier call.
     */
    public void showDialog(int id) {
        Dialog aDialog = dialogs.get(id);
        if (aDialog == null) {
            aDialog = createDialog(id);
            dialogs.put(id, aDialog);
        }
        if (aDialog != null) {
            updateDialog(aDialog, id);
            aDialog.show();
        }
    }

    /**
     * Only id 0 has text to refresh; its message and title are rebuilt from currentNumber.
     */
    public void updateDialog(Dialog dialog, int id) {
        if (id == 0) { // Alert
            ((AlertDialog) dialog).setMessage(getString(R.string.Frg_mpn1) + currentNumber);
            ((AlertDialog) dialog).setTitle(getString(R.string.qwero5) + " " + getString(R.string.qwero6));
        }
    }

    /**
     * Checks each collected number against the Megafon info source. It resolves the logo of the
     * number's range operator, reads the operator name from the response, and stores that name in
     * bdpn_oper only when its logo differs from the range logo and the number has no stored row
     * yet. Returns false if anything outside the per-number parse throws, in which case the local
     * helper is not closed.
     */
    public boolean lookupMegafon(final Context context) {
        boolean res = true;
        try {
            // A local helper shadows the field and answers the range and operator-name queries,
            // while this.db holds the stored operators.
            PhoneNumberInfo db = new PhoneNumberInfo(context);
            for (int i = 0; i < numberCount && !stopped; i++) {
                String number = numbers[i];
                db.resolveNumber("+7" + number);
                int logotip = db.logo;
                // Progress counts the numbers started, not the ones found. A stop request ends the
                // loop before the next number.
                progressDialog.setProgress(i);
                String opname = "";
                try {
                    // The bare ten-digit number, without +7, is appended to the address that
                    // LookupAddress.of returns.
                    String contents = fetchUrl(LookupAddress.of(context, "http://www.megafon.ru/api/mfn/info?msisdn=") + number);
                    // Takes the value of the first string field. For a body such as
                    // {"a":"X","b":1}, parsingStart lands on the quote before ":", +3 moves past
                    // it to X, and parsingEnd finds the quote that closes X. A null body or a
                    // missing marker throws, and the number is skipped.
                    int parsingStart = contents.indexOf("\":\"", 1);
                    int parsingEnd = contents.indexOf("\",", parsingStart + 4);
                    opname = contents.substring(parsingStart + 3, parsingEnd);
                } catch (Exception ignore) {
                    continue;
                }


                // This name is mapped to Теле2 before it is looked up in def_oper.
                if (opname.equals( "Ростелеком и др." )) opname = "Теле2";

                if (!opname.equals(null)) {
                    // Apostrophes are doubled so the name stays a single SQL string literal.
                    int newlogotip = db.queryIntField("SELECT logo  FROM def_oper WHERE operat = '" + opname.replace("'", "''") + "'", "logo");
                    int currLogotip = this.db.queryIntColumn("SELECT logotip FROM bdpn_oper WHERE number =  '" + number + "'", "logotip");

                    // A result of -1 is treated as meaning there is no stored row for the number.
                    boolean notStored = currLogotip == -1;

                    // Saves only new changes: a number whose reported logo equals its range logo
                    // is not stored, and an already stored number is never overwritten.
                    if ((logotip != newlogotip) & notStored) {
                        this.db.saveOperator(number, opname, newlogotip);
                    }
                }

            }
            // Reached only when the loop ends without an exception.
            db.closeDatabase();
        } catch (Throwable e) {
            res = false;
        }
        return res;
    }

    /**
     * Builds the dialog for id 0, which asks whether to remove the stored operator for
     * currentNumber; any other id returns null. The dialog cannot be cancelled by the back key or
     * an outside touch, so one of its two buttons must close it.
     */
    public Dialog createDialog(int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder = null;
        switch (id) {
            case 0:
                builder = new AlertDialog.Builder(getActivity(), dialogTheme);
                builder.setTitle(getString(R.string.qwero5) + " +7" + currentNumber + getString(R.string.qwero6));
                builder.setNegativeButton(R.string.qwero3, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The stored row is deleted and the list is then reloaded, so the removed
                        // number disappears from the screen.
                        db.deleteOperator(currentNumber);
                        dialog.cancel();
                        dialog.dismiss();

                        // Uses the same reload steps as the handler's message 24: a new list, a
                        // new adapter and a new LoadTask.
                        Frg_mpn.this.records = new CopyOnWriteArrayList<>();
                        adapter = new ContactAdapter(getActivity(), records, 0);
                        recycler.setAdapter(adapter);

                        resetRecords(getActivity());
                        adapter.updateItems(records);
                        Frg_mpn.cancelled = false;
                        loadTask = new LoadTask(getActivity());
                        loadTask.execute(new String[0]);
                    }
                });
                builder.setNeutralButton(R.string.qwero4, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        dialog.dismiss();
                    }
                });
                builder.setCancelable(false);
                dialog = builder.create();
                this.dialog = dialog;
                break;
            default:
                break;
        }
        return dialog;
    }

    /**
     * Turns a registry-style operator name into a short brand name. Legal-form words and quotes
     * are removed first, then each known substring of the lowercased input overrides the result,
     * with later checks winning. Example: ПАО "ВымпелКом" becomes ВымпелКом and then Билайн. A
     * name matching no known substring keeps its stripped form, with Теле2 replaced by Tele2.
     */
    public String normalizeOperator(String opname) {
        String res = opname.replace("ЗАО", "").replace("ОАО", "").replace("ООО", "").replace("ПАО", "").replace("\"", "").trim();
        if (opname.toLowerCase(Locale.getDefault()).contains("мегафон")) res = "МегаФон";
        if (opname.toLowerCase(Locale.getDefault()).contains("скартел")) res = "Yota";
        if (opname.toLowerCase(Locale.getDefault()).contains("вымпелком")) res = "Билайн";
        if (opname.toLowerCase(Locale.getDefault()).contains("билайн")) res = "Билайн";
        if (opname.toLowerCase(Locale.getDefault()).contains("мобильные телесистемы")) res = "МТС";
        if (opname.toLowerCase(Locale.getDefault()).contains("т2 мобайл")) res = "Tele2";
        if (opname.toLowerCase(Locale.getDefault()).contains("к-телеком")) res = "Win-mobile";
        if (opname.toLowerCase(Locale.getDefault()).contains("ктк телеком")) res = "Волна мобайл";
        if (opname.toLowerCase(Locale.getDefault()).contains("севастополь телеком")) res = "Севмобайл";
        if (opname.toLowerCase(Locale.getDefault()).contains("севтелекомсвязь")) res = "Севмобайл";
        if (opname.toLowerCase(Locale.getDefault()).contains("крымтелеком")) res = "Крымтелеком";
        if (opname.toLowerCase(Locale.getDefault()).contains("интернациональные телеком")) res = "ИНТЕРТЕЛЕКОМ";
        if (opname.toLowerCase(Locale.getDefault()).contains("екатеринбург-2000")) res = "Мотив";
        if (opname.contains("Теле2")) res = res.replace("Теле2", "Tele2");
        return res;
    }

    /**
     * Defaults to 1 when the key was never saved, so the phonenum lookup is used until the user
     * picks another server.
     */
    public void loadServerPref() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        serverIndex = settings.getInt("mpnServer", 1);
    }

    /**
     * Follows the same flow as lookupMegafon, but reads the operator from the page title of the
     * phonenum source and normalizes it first. The 300 ms pause before each request spaces the
     * requests out.
     */
    public boolean lookupPhonenum(final Context context) {
        boolean res = true;
        try {
            PhoneNumberInfo db = new PhoneNumberInfo(context);
            for (int i = 0; i < numberCount && !stopped; i++) {
                SystemClock.sleep(300);
                String number = numbers[i];

                db.resolveNumber("+7" + number);
                int logotip = db.logo;
                progressDialog.setProgress(i);
                String opname = "";
                try {
                    String contents = fetchUrl(LookupAddress.of(context, "https://phonenum.info/phone/") + number);
                    // Takes the text between "Оператор:" and "</title>". In a title ending
                    // "Оператор: ПАО МегаФон</title>", +9 skips the nine-character label, trim
                    // gives "ПАО МегаФон", and normalizeOperator turns that into МегаФон.
                    int parsingStart = contents.indexOf("Оператор:", 1);
                    int parsingEnd = contents.indexOf("</title>", parsingStart + 9);
                    opname = contents.substring(parsingStart + 9, parsingEnd).trim();
                } catch (Exception ignore) {
                    continue;
                }

                if (!opname.equals(null)) {
                    opname = normalizeOperator(opname);
                    int newlogotip = db.queryIntField("SELECT logo  FROM def_oper WHERE operat = '" + opname.replace("'", "''") + "'", "logo");
                    int currLogotip = this.db.queryIntColumn("SELECT logotip FROM bdpn_oper WHERE number =  '" + number + "'", "logotip");

                    boolean notStored = currLogotip == -1;

                    if ((logotip != newlogotip) & notStored) {
                        this.db.saveOperator(number, opname, newlogotip);
                    }
                }
            }
            db.closeDatabase();
        } catch (Throwable e) {
            res = false;
        }
        return res;
    }

    /**
     * Any failure, such as the title view being absent, is ignored and the title stays as it was.
     */
    public void setToolbarTitle(String newTitle) {
        try {
            TextView yourText = (TextView) MainActivity.activity.findViewById(R.id.textTitle);
            yourText.setText(newTitle);
        } catch (Exception ignore) {
        }
    }

    /**
     * Returns true when any network of type WIFI or MOBILE is connected; networks of other types
     * are not counted.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] netInfo = manager.getAllNetworkInfo();
        boolean isWifiConn = false;
        boolean isMobileConn = false;
        for (NetworkInfo net : netInfo) {
            if (net.getTypeName().equalsIgnoreCase("WIFI"))
                if (net.isConnected()) {
                    isWifiConn |= true;
                }
            if (net.getTypeName().equalsIgnoreCase("MOBILE"))
                if (net.isConnected()) {
                    isMobileConn |= true;
                }
        }
        return isWifiConn || isMobileConn;
    }

    /**
     * Follows the same flow as lookupMegafon, against the rosreestr source. Here a failed fetch or
     * parse leaves the name empty, and the empty-name check skips the number.
     */
    public boolean lookupRosreestr(final Context context) {
        boolean res = true;
        try {
            PhoneNumberInfo db = new PhoneNumberInfo(context);
            for (int i = 0; i < numberCount && !stopped; i++) {
                String number = numbers[i];
                db.resolveNumber("+7" + number);
                int logotip = db.logo;
                progressDialog.setProgress(i);
                String opname = "";
                try {
                    String contents = fetchUrl(LookupAddress.of(context, "http://rosreestr.subnets.ru/?get=num&num=+7") + number + "&field=moved2operator");
                    // Takes what lies inside the pre element. +6 skips the five-character <pre>
                    // tag and one more character, and the -1 drops the last character before
                    // </pre>.
                    int parsingStart = contents.indexOf("<pre>", 1);
                    int parsingEnd = contents.indexOf("</pre>", parsingStart + 4) - 1;
                    opname = contents.substring(parsingStart + 6, parsingEnd);
                } catch (Exception ignore) {
                }

                if (opname.equals(""))
                    continue;
                if (!opname.equals(null)) {
                    int newlogotip = db.queryIntField("SELECT logo  FROM def_oper WHERE operat = '" + opname.replace("'", "''") + "'", "logo");
                    int currLogotip = this.db.queryIntColumn("SELECT logotip FROM bdpn_oper WHERE number =  '" + number + "'", "logotip");

                    boolean notStored = currLogotip == -1;

                    if ((logotip != newlogotip) & notStored) {
                        this.db.saveOperator(number, opname, newlogotip);
                    }
                }
            }
            db.closeDatabase();
        } catch (Throwable e) {
            res = false;
        }
        return res;
    }

    /**
     * Collects the distinct mobile numbers from the call log and starts a check with a progress
     * dialog. Only the items before the last one in the array are read, and nothing starts when
     * the reader returns null.
     */
    public void startCallLogCheck() {
        this.numbers = null;
        this.numbers = new String[3];
        ContactEntry items[] = null;
        ContactReader reader = new ContactReader(getActivity());
        items = reader.readCallLog();

        numberCount = 0;
        if (items != null) {
            this.numbers = new String[items.length - 1];
            for (int i = 0; i < items.length - 1; i++) {
                String number = items[i].number;
                if (number == null)
                    continue;
                // Reduces each number to ten digits without the country code. "8 (912) 345-67-89"
                // first becomes 89123456789, the leading 8 becomes +7, and removing +7 leaves
                // 9123456789. Only numbers that then start with 9 are kept.
                number = number.replaceAll("[^0-9,+]", "").replaceAll("^8", "+7").replaceAll("\\+7", "");
                if (number.indexOf("9") == 0) {
                    boolean present = false;
                    // A linear duplicate check over the numbers kept so far, so each number is
                    // looked up once.
                    for (int j = 0; j < numberCount; j++) {
                        if (numbers[j].equals(number))
                            present = true;
                    }
                    if (!present) {
                        this.numbers[numberCount] = number;
                        numberCount++;
                    }
                }
            }
            stopped = false;
            progressValue = 0;
            // API levels above 19 get the Material light alert theme.
            if (Build.VERSION.SDK_INT > 19) {
                progressDialog = new ProgressDialog(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
            } else {
                progressDialog = new ProgressDialog(getActivity());
            }
            // Keeps the screen on while a long check runs.
            progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            progressDialog.setTitle(getString(R.string.qwero11));
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.qwero12));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setProgress(progressValue);
            // The bar's maximum is the count of distinct numbers; the lookup loop sets the bar to
            // each index in turn.
            progressDialog.setMax(numberCount);
            // The neutral button calls onClick(DialogInterface, int) on this fragment, which sets
            // stopped.
            progressDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.qwero13), this);
            progressDialog.setOnDismissListener(this);
            progressDialog.setIcon(R.drawable.bdpnm);
            progressDialog.show();
            // serverIndex becomes the lookup mode, and the activity is passed as the context the
            // lookups use.
            workerThread = new NumberCheckThread(getActivity(), serverIndex);
            workerThread.start();
        }
    }

    /**
     * Works like startCallLogCheck, but takes numbers from the contacts and also skips null
     * entries.
     */
    public void startContactsCheck() {
        this.numbers = null;
        this.numbers = new String[3];
        ContactEntry items[] = null;
        ContactReader reader = new ContactReader(getActivity());
        items = reader.readContacts(getActivity());
        numberCount = 0;
        if (items != null) {
            this.numbers = new String[items.length - 1];
            for (int i = 0; i < items.length - 1; i++) {
                if (items[i] == null)
                    continue;
                String number = items[i].number;
                if (number == null)
                    continue;
                number = number.replaceAll("[^0-9,+]", "").replaceAll("^8", "+7").replaceAll("\\+7", "");
                if (number.indexOf("9") == 0) {
                    boolean present = false;
                    for (int j = 0; j < numberCount; j++) {
                        if (numbers[j].equals(number))
                            present = true;
                    }
                    if (!present) {
                        this.numbers[numberCount] = number;
                        numberCount++;
                    }
                }
            }
            stopped = false;
            progressValue = 0;
            if (Build.VERSION.SDK_INT > 19) {
                progressDialog = new ProgressDialog(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
            } else {
                progressDialog = new ProgressDialog(getActivity());
            }
            progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            progressDialog.setTitle(getString(R.string.qwero15));
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.qwero12));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMax(numberCount);
            progressDialog.setProgress(progressValue);
            progressDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.qwero13), this);
            progressDialog.setOnDismissListener(this);
            progressDialog.setIcon(R.drawable.bdpnm);
            progressDialog.show();
            workerThread = new NumberCheckThread(getActivity(), serverIndex);
            workerThread.start();
        }
    }

    /**
     * Works like startContactsCheck, but takes numbers from SMS. confirmCheck calls it only after
     * READ_SMS has been granted.
     */
    public void startSmsCheck() {
        this.numbers = null;
        this.numbers = new String[3];
        ContactEntry items[] = null;
        ContactReader reader = new ContactReader(getActivity());
        items = reader.readSms();
        numberCount = 0;
        if (items != null) {
            this.numbers = new String[items.length - 1];
            for (int i = 0; i < items.length - 1; i++) {
                if (items[i] == null)
                    continue;
                String number = items[i].number;
                if (number == null)
                    continue;
                number = number.replaceAll("[^0-9,+]", "").replaceAll("^8", "+7").replaceAll("\\+7", "");
                if (number.indexOf("9") == 0) {
                    boolean present = false;
                    for (int j = 0; j < numberCount; j++) {
                        if (numbers[j].equals(number))
                            present = true;
                    }
                    if (!present) {
                        this.numbers[numberCount] = number;
                        numberCount++;
                    }
                }
            }
            stopped = false;
            progressValue = 0;
            if (Build.VERSION.SDK_INT > 19) {
                progressDialog = new ProgressDialog(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
            } else {
                progressDialog = new ProgressDialog(getActivity());
            }
            progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            progressDialog.setTitle(getString(R.string.qwero18));
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.qwero12));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMax(numberCount);
            progressDialog.setProgress(progressValue);
            progressDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.qwero13), this);
            progressDialog.setOnDismissListener(this);
            progressDialog.setIcon(R.drawable.bdpnm);
            progressDialog.show();
            workerThread = new NumberCheckThread(getActivity(), serverIndex);
            workerThread.start();
        }
    }


    /**
     * Runs loadRecords off the main thread, on the records list that was current when the task was
     * made, so a later reload's new list gets no rows from it. It posts 26 when done whether the
     * load succeeded or not.
     */
    private class LoadTask extends AsyncTask {
        private Activity activity;
        private Context context;
        private List<ContactItem> records = Frg_mpn.records;

        public LoadTask(Activity activity) {
            this.activity = activity;
            this.context = activity;
        }

        /**
         * Returns true whenever loadRecords returns normally, including after a cancellation; any
         * exception, such as one from a number that is too short, gives false.
         */
        protected Boolean loadContactsInBackground(String... args) {
            boolean result = false;
            try {
                loadRecords( context, records);
                result = true;
            } catch (Exception ignore) {
            }
            return result;
        }

        protected void notifyUpdated(Boolean result) {

            Message msg = new Message();
            msg.arg1 = 26;
            uiHandler.sendMessage(msg);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // execute is called with a String[], which becomes the params array itself, so this
            // cast holds.
            return loadContactsInBackground((String[]) params);
        }

        /**
         * AsyncTask does not call onPostExecute for a cancelled task, so after onPause no final 26
         * comes from here. Refreshes that loadRecords already posted still arrive.
         */
        @Override
        protected void onPostExecute(Object aBoolean) {
            notifyUpdated((Boolean) aBoolean);
        }

        @Override
        protected void onPreExecute() {
        }
    }

    /**
     * Handles the progress dialog's neutral button. The lookup loop sees the flag before its next
     * number, and the button closes the dialog by itself.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        stopped = true;
    }

    /**
     * Every button first requires a connected network and only shows a notice otherwise. The three
     * check buttons ask for confirmation through confirmCheck with actions 1, 2 and 3. The server
     * icon opens a single-choice list that saves the pick at once.
     */
    @Override
    public void onClick(View view) {
        if(!isNetworkAvailable()){
            Toast.makeText(getActivity(), R.string.qwero7,Toast.LENGTH_LONG).show();
        } else {
            int id = view.getId();
            if (id == R.id.btncallLog) {
                confirmCheck(1, getString(R.string.qwero10), getString(R.string.qwero9));
            }

            if (id == R.id.btnContacts) {
                confirmCheck(2, getString(R.string.qwero10), getString(R.string.qwero14));
            }
            if (id == R.id.btnSMS) {
                confirmCheck(3, getString(R.string.qwero10), getString(R.string.qwero17));
            }

            if (id == R.id.img_setserv) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setIcon(R.drawable.bdpnm);
                builder.setTitle("Выберите сервер проверки");
                // The current serverIndex is preselected, and the picked index becomes the lookup
                // mode for later checks.
                builder.setSingleChoiceItems(serverNames, serverIndex, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        serverIndex = item;
                        saveServerPref();
                        dialog.dismiss();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Connects the search box to onQueryTextChange; collapsing the box shows the full records list
     * again.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.contact_menu, menu);
        SearchView mSearchView;
        MenuItem mSearchMenuItem = menu.findItem(R.id.action_search);

        mSearchView = (SearchView) MenuItemCompat.getActionView(mSearchMenuItem);

        mSearchView.setOnQueryTextListener(this);
        MenuItemCompat.setOnActionExpandListener(mSearchMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true; // Return true to expand action view
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                adapter.updateItems(records);
                return true; // Return true to collapse action view
            }
        });
    }

    /**
     * Without both READ_PHONE_STATE and READ_CONTACTS it selects tab index 9, shows a notice and
     * returns no view. Otherwise it loads the saved server, builds the screen, creates the handler
     * and starts a fresh load.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The non-short-circuit | checks both permissions; if either one is missing, this branch
        // runs.
        if ((ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) | (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)) {

            TabLayout tabLayout = (TabLayout) getActivity().findViewById(R.id.tabs);
            TabLayout.Tab tab = tabLayout.getTabAt(9);
            tab.select();
            Toast.makeText(getActivity(), R.string.Frg_mpn2,Toast.LENGTH_LONG).show();
            return null;
        } else {
            loadServerPref();
            rootView = inflater.inflate(R.layout.frg_npn, container, false);

            context = getActivity();
            db = new PhoneNumberInfo(context);

            ImageButton button;
            button = (ImageButton) rootView.findViewById(R.id.btncallLog);
            button.setOnClickListener(this);
            button = (ImageButton) rootView.findViewById(R.id.btnContacts);
            button.setOnClickListener(this);
            button = (ImageButton) rootView.findViewById(R.id.btnSMS);
            button.setOnClickListener(this);
            ImageView image = (ImageView) rootView.findViewById(R.id.img_setserv);
            image.setOnClickListener(this);
            uiHandler = new Handler() {
                public void handleMessage(Message msg) {
                    if (msg.arg1 == 27) {
                        currentNumber = (String) msg.obj;
                        showDialog(0);
                    }
                    // Refreshes from the current static list, so both the partial posts from
                    // loadRecords and the final one show the rows added so far. It also replaces
                    // any filtered view with the full list, shows its size and hides the spinner.
                    if (msg.arg1 == 26) {
                        Frg_mpn.this.adapter.updateItems(Frg_mpn.this.records);
                        TextView title = (TextView) rootView.findViewById(R.id.textmnp_count);
                        title.setText(getString(R.string.mnp22)+String.valueOf(Frg_mpn.this.records.size()));
                        ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progressMpnBar);
                        progressBar.setVisibility(ProgressBar.GONE);
                    }
                    // Sent by NumberCheckThread after a check. It shows the spinner and reloads
                    // into a new list, so operators saved by the check appear.
                    if (msg.arg1 == 24) {
                        ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progressMpnBar);
                        progressBar.setVisibility(ProgressBar.VISIBLE);
                        records = new CopyOnWriteArrayList<>();
                        adapter = new ContactAdapter(getActivity(), records, 0);
                        recycler.setAdapter(adapter);

                        resetRecords(getActivity());
                        adapter.updateItems(records);
                        cancelled = false;
                        loadTask = new LoadTask(getActivity());
                        loadTask.execute(new String[0]);
                    }
                    if (msg.arg1 == 25) {
                    }
                }
            };

            ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progressMpnBar);
            progressBar.setVisibility(ProgressBar.VISIBLE);
            recycler = (RecyclerView) rootView.findViewById(R.id.mpn_recycler);
            recycler.setHasFixedSize(true);
            // use a linear layout manager
            layoutManager = new LinearLayoutManager(getActivity());
            recycler.setLayoutManager(layoutManager);
            // Set just before the test, so every newly created view starts a fresh load.
            loadPending = true;

            if (this.loadPending) {
                // A CopyOnWriteArrayList lets LoadTask add rows on its own thread while the main
                // thread reads the list.
                records = new CopyOnWriteArrayList<>();
                adapter = new ContactAdapter(getActivity(), records, 0);
                recycler.setAdapter(adapter);

                resetRecords(getActivity());
                adapter.updateItems(records);
                cancelled = false;
                loadTask = new LoadTask(getActivity());
                loadTask.execute(new String[0]);
            } else {
                adapter = new ContactAdapter(getActivity(), records, 0);
                recycler.setAdapter(adapter);
            }
        }
       return rootView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
    }

    /**
     * The row loop in loadRecords watches the cancelled flag, so the flag is set together with
     * cancelling the task, and loadPending stays true.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (loadTask != null) {
            loadTask.cancel(true);
            this.cancelled = true;
        }
    }

    /**
     * Filters the full static list on every keystroke, so deleting characters widens the result
     * again.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        final List<ContactItem> filteredModelList = filterRecords(Frg_mpn.records, newText);
        adapter.updateItems(filteredModelList);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    /**
     * Shows an OK/Cancel dialog and starts the chosen check only on OK; Cancel does nothing.
     * Action 3 also requires READ_SMS; without it, the fragment selects tab index 9 and shows a
     * notice.
     */
    public void confirmCheck(final int action, String prompt, String text) {
        DialogInterface.OnClickListener onOk = new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                switch (action) {
                    case 1:
                        startCallLogCheck();
                        break;
                    case 2:
                        startContactsCheck();
                        break;
                    case 3:
                        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED){
                            TabLayout tabLayout = (TabLayout) getActivity().findViewById(R.id.tabs);
                            TabLayout.Tab tab = tabLayout.getTabAt(9);
                            tab.select();
                            Toast.makeText(getActivity(), R.string.Frg_mpn3,Toast.LENGTH_LONG).show();
                        } else {
                        startSmsCheck();
                        }
                        break;
                }
            }
        };
        DialogInterface.OnClickListener onCancel = new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
            }
        };

        new AlertDialog.Builder(getActivity()).setTitle(prompt).setMessage(text)
                .setNegativeButton(android.R.string.cancel, onCancel).setPositiveButton(android.R.string.ok, onOk).create()
                .show();
    }

    /**
     * Reapplies the Up button and the MNP title each time the fragment returns.
     */
    @Override
    public void onResume() {
        super.onResume();
        setupActionBar();
        setToolbarTitle("MNP");
    }

    /**
     * Enables the options menu, so onCreateOptionsMenu adds the search box.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true);
    }
}
