/*
 * Lets the user enter a phone number or pick one from the call log, contacts or SMS list, then
 * shows its country, region, operator and city from a local lookup. For numbers starting with +79
 * it can also fetch the current operator from two web lookups on a background task, show it, and
 * store it locally when its logo differs from the local answer. onCreateView must run before any
 * click, because it sets rootView, numberField and database, which every click path and the task
 * use. The click handler sets the static phoneNumber and operatorId before the task starts. The
 * task writes operatorName on its worker thread and reads it back on the UI thread in showResult.
 */
package mag.com.infotel.trial.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import mag.com.infotel.trial.R;
import mag.com.infotel.trial.blsetting.ContactReader;
import mag.com.infotel.trial.blsetting.ContactEntry;
import mag.com.infotel.trial.PhoneNumberInfo;
import mag.com.infotel.trial.LookupAddress;

/**
 * One fragment acts as the click listener for all five buttons wired in onCreateView; onClick
 * tells them apart by view id.
 */
public class Frg_number extends Fragment implements View.OnClickListener {
    /**
     * Assigned the host activity in the btMPN branch just before the lookup task starts.
     */
    public static Context activity;
    /**
     * Holds the national part of the number, after "+7". The lookup URLs append it, and the
     * bdpn_oper query uses it as the key. Each btMPN click first resets it to a single space.
     */
    public static String phoneNumber = "";
    private static String failedStatus = "FAILED";
    public static boolean busy = false;
    public static boolean ready = true;
    View rootView;
    /**
     * Created in onCreateView and used only by showResult, to look up logo ids and save a fetched
     * operator.
     */
    private PhoneNumberInfo database;
    EditText numberField;
    /**
     * Written by lookup on the worker thread and read by showResult on the UI thread; AsyncTask
     * runs onPostExecute only after doInBackground returns.
     */
    public String operatorName = "";
    /**
     * Logo id from the local resolution of the number. showResult compares it with the logo of the
     * fetched operator name.
     */
    private int operatorId;
    private int textColor = Color.BLACK;
    private boolean hideTitle = false;
    /**
     * Both arrays are replaced on every list-button click, with values one slot longer than
     * labels.
     */
    private String[] dialogLabels = new String[3];
    private String[] dialogValues = new String[10];

    /**
     * Called from onResume. It casts the host to AppCompatActivity, so the fragment needs such a
     * host with a support action bar. It also clears MainActivity.actionBarReady.
     */
    private void setupActionBar() {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.ic_back);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        MainActivity.actionBarReady = false;
    }

    /**
     * Turns each four-character sequence quote, backslash, n, quote into a space; for example
     * Moscow'\n'region becomes "Moscow region". The loop only runs when a match starts after index
     * 0, and one replace call then clears every match.
     */
    private String cleanText(String source) {
        for(;source.indexOf("'\\n'")>0;){source = source.replace("'\\n'"," ");}
        return source;
    }

    /**
     * Requires MainActivity.activity to be set and to contain a TextView with id textTitle.
     */
    public void setTitle(String title){
        // The title view lives in MainActivity.activity, not in this fragment's layout.
        TextView titleText = (TextView) MainActivity.activity.findViewById(R.id.textTitle);
        titleText.setText(title);
    }

    /**
     * Returns true when any network whose type name is WIFI or MOBILE reports connected; all other
     * network types are ignored.
     */
    public boolean isNetworkAvailable() {
        //Определяет тип подключения через WIFI или моб. интернет
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] networkInfo = cm.getAllNetworkInfo();
        boolean isWiFi = false, isMobile = false;
        for (NetworkInfo ni : networkInfo) {
            if (ni.getTypeName().equalsIgnoreCase("WIFI")) {
                if (ni.isConnected())
                    isWiFi = true;
            }
            if (ni.getTypeName().equalsIgnoreCase("MOBILE")) {
                if (ni.isConnected())
                    isMobile = true;
            }
        }
        return isWiFi || isMobile;
    }

    /**
     * Builds the address from LookupAddress.of plus phoneNumber and a field parameter, then
     * returns the text between the first "<pre>" and the next "</pre>". Any failure leaves "not
     * connect", for example a null page from fetchUrl or missing tags.
     */
    public String fetchOperator(){
        String str = "not connect";
        try {
            String url = LookupAddress.of(getActivity(), "https://rosreestr.subnets.ru/?get=num&num=+7") + phoneNumber + "&field=moved2operator";
            String html = fetchUrl(url);
            // The search starts at index 1, so a "<pre>" at index 0 is not found.
            int start = html.indexOf("<pre>",1);
            // start+6 skips the five-character tag and one more character, and the -1 drops the
            // character before the closing tag. Example: "x<pre>\nTele2\n</pre>" gives start 1 and
            // substring(7, 12), which is "Tele2".
            str = html.substring(start + 6, html.indexOf("</pre>", start + 4) - 1);
        }
        catch(Exception e)
        {
        }
        return str;
    }

    /**
     * Returns the response body with a "\n" after every line, or null if anything throws.
     */
    public String fetchUrl(String urlParam){
        String line = "";
        String response=null;
        HttpURLConnection urlConnection = null;

        try
        {
            URL url = new URL(urlParam);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 6.1; en-US; rv:1.9.2.6) Gecko/20100625 Firefox/3.6.6");
            // getResponseCode sends the request; the code is printed to standard output.
            System.out.println(urlConnection.getResponseCode());

            StringBuilder total = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            // readLine strips line terminators, so each line gets "\n" appended again.
            while ((line=reader.readLine()) != null) {
                total.append(line).append("\n");
            }
            response = total.toString();
        }

        catch (Exception e)
        {
        }
        return response;
    }

    /**
     * Takes the value after the first ":" sequence found from index 1, up to the next quote-comma.
     * Example: {"operator":"Tele2",...} gives start 10 and substring(13, 18), which is "Tele2".
     * Any failure returns "not connect".
     */
    public String fetchOperatorFromUrl(String beginurl) {
        String str = "not connect";
        try {
            String html = fetchUrl(beginurl + phoneNumber);
            int start = html.indexOf("\":\"", 1);
            str = html.substring(start+3, html.indexOf("\",", start + 4));
        }
        catch(Exception e)
        {
        }
        return str;
    }

    @Override
    public void onClick(View v) {
        // The five branches are separate ifs, and a view id matches at most one of them.
        int id = v.getId();
        /***************************************
         ** Поиск номера по журналу вызовов   *
         ***************************************/
        if (id == R.id.btncallLog) {
            // Without the permission the handler switches the activity's tab bar to the tab at
            // index 9, shows a message and stops.
            int hasReadCallLogPermission = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CALL_LOG);
            if (hasReadCallLogPermission != PackageManager.PERMISSION_GRANTED) {
                TabLayout tab = (TabLayout) getActivity().findViewById(R.id.tabs);
                tab.getTabAt(9).select();
                Toast.makeText(getActivity(), R.string.Frg_number2, Toast.LENGTH_LONG).show();
                return;
            }
            ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
            progressBar.setVisibility(View.VISIBLE);
            ContactReader contactReader = new ContactReader(getActivity());
            ContactEntry[] calls = contactReader.readCallLog();
            // Labels get calls.length-1 slots and values get calls.length. The last reader entry
            // is left out, as the comment below explains.
            dialogLabels = new String[calls.length-1];
            this.dialogValues = new String[calls.length];
            // dialogLabels[i] and dialogValues[i] must stay aligned, because the dialog passes
            // back the chosen row index and that index picks the number. The loop stops one short
            // of calls.length, at the null slot that ends the reader's array.
            for (int i = 0; i < calls.length-1; i++) {
                dialogLabels[i] = calls[i].number + "\r\n" + calls[i].name;
                dialogValues[i] = calls[i].number;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setIcon(R.mipmap.ic_lphone);
            builder.setTitle("Список вызовов");
            // The dialog reports the chosen row index, and the same index picks the bare number
            // from dialogValues.
            builder.setItems(dialogLabels, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    dialog.dismiss();
                    // Only fills the number field; the user still presses the find button to
                    // resolve it.
                    numberField.setText(dialogValues[item]);
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
            progressBar.setVisibility(View.GONE);
        }
        /*************************************
         ** Поиск номера по списку контактов *
         *************************************/
        if (id == R.id.btnContacts) {
            int hasReadContactsPermission = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS);
            if (hasReadContactsPermission != PackageManager.PERMISSION_GRANTED) {
                TabLayout tab = (TabLayout) getActivity().findViewById(R.id.tabs);
                tab.getTabAt(9).select();
                Toast.makeText(getActivity(), R.string.Frg_number3, Toast.LENGTH_LONG).show();
                return;
            }
            ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
            progressBar.setVisibility(View.VISIBLE);
            ContactReader contactReader = new ContactReader(getActivity());
            ContactEntry[] contacts = contactReader.readContacts(getActivity());
            // When the reader returns null, this branch shows no dialog.
            if (contacts != null) {
                dialogLabels = new String[contacts.length-1];
                this.dialogValues = new String[contacts.length];
                for (int i = 0; i < contacts.length-1; i++) {
                    // A null entry inside the array leaves its label and value slots null.
                    if (contacts[i]!=null) {
                        dialogLabels[i] = contacts[i].number + "\r\n" + contacts[i].name;
                        dialogValues[i] = contacts[i].number;
                    }
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setIcon(R.mipmap.ic_contact);
                builder.setTitle("Список контактов");
                builder.setItems(dialogLabels, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        dialog.dismiss();
                        numberField.setText(dialogValues[item]);
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
                progressBar.setVisibility(View.GONE);
            }
        }
        /***********************************
         ** Поиск номера по списку смсок   *
         ***********************************/
        if (id == R.id.btnSMS) {
            int hasReadSMSPermission = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_SMS);
            if (hasReadSMSPermission != PackageManager.PERMISSION_GRANTED) {
                TabLayout tab = (TabLayout) getActivity().findViewById(R.id.tabs);
                tab.getTabAt(9).select();
                Toast.makeText(getActivity(), R.string.Frg_number4, Toast.LENGTH_LONG).show();
                return;
            }
            ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
            progressBar.setVisibility(View.VISIBLE);
            ContactReader contactReader = new ContactReader(getActivity());
            ContactEntry[] sms = contactReader.readSms();
            // A null SMS list ends the click with no dialog.
            if (sms == null) {
                return;
            }
            dialogLabels = new String[sms.length-1];
            this.dialogValues = new String[sms.length];
            for (int i = 0; i < sms.length-1; i++) {
                dialogLabels[i] = sms[i].number + "\r\n" + sms[i].name;
                dialogValues[i] = sms[i].number;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setIcon(R.mipmap.ic_sms);
            builder.setTitle(R.string.man12);
            builder.setItems(dialogLabels, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    dialog.dismiss();
                    numberField.setText(dialogValues[item]);
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
            progressBar.setVisibility(View.GONE);
        }
        /*****************
         **     I N F O  *
         *****************/
        if(v.getId() == R.id.btnFindNumber) {
            // Keeps digits, commas and plus signs, then turns a leading 8 into +7. For example "8
            // (912) 345-67-89" becomes "89123456789" and then "+79123456789".
            String number = ((EditText) rootView.findViewById(R.id.TextNumer)).getText().toString().replaceAll("[^0-9,+]", "").replaceAll("^8", "+7");
            // Accepts a plus sign followed by 6 to 15 digits; a kept comma makes the match fail.
            if (number.matches("\\+\\d{6,15}")) {
                ((EditText) rootView.findViewById(R.id.TextNumer)).setText(number);
                // resolveNumber fills the country, region, operator and city fields read on the
                // following lines.
                PhoneNumberInfo info = new PhoneNumberInfo(getActivity());
                info.resolveNumber(number);
                ((TextView) rootView.findViewById(R.id.operattxt)).setBackgroundColor(Color.TRANSPARENT);
                ((TextView) rootView.findViewById(R.id.counrtytxt)).setText(info.country);
                ((TextView) rootView.findViewById(R.id.regtxt)).setText(cleanText(info.region));
                ((TextView) rootView.findViewById(R.id.operattxt)).setText(cleanText(info.operator));
                ((TextView) rootView.findViewById(R.id.citytxt)).setText(cleanText(info.city));
            } else {
                EditText txtNumb = ((EditText) rootView.findViewById(R.id.TextNumer));
                // The field is rewritten with a "+7" prefix but not resolved until the next press.
                // "9123456789" becomes "+79123456789" and is written back. A lone "+7" is emptied
                // so it stays "+7", fails the pattern, and clears the result fields with a
                // message. "123" becomes "+7123", which has too few digits and also fails.
                if (number.equals("+7")) {
                    number = "";
                }
                number = "+7" + number;
                if (!number.matches("\\+\\d{6,15}")) {txtNumb.setText("+7");
                    Toast toast = Toast.makeText(getActivity(), R.string.Frg_number5,Toast.LENGTH_LONG);
                    ((TextView) rootView.findViewById(R.id.counrtytxt)).setText("");
                    ((TextView) rootView.findViewById(R.id.regtxt)).setText(cleanText(""));
                    ((TextView) rootView.findViewById(R.id.operattxt)).setText(cleanText(""));
                    ((TextView) rootView.findViewById(R.id.citytxt)).setText(cleanText(""));
                    // Places the message at the top centre, 50 pixels down.
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 50);
                    toast.show();
                } else {
                    txtNumb.setText(number);
                }
            }
            System.gc();
        }
        // Fetches the operator online, which only works when the number is valid and the device
        // has a connection.
        if (v.getId()==R.id.btMPN){
            if (!isNetworkAvailable())
            {
                Toast.makeText(getActivity(), R.string.Frg_number6, Toast.LENGTH_LONG).show();
            }else {
                activity = getActivity();
                ((TextView) rootView.findViewById(R.id.regtxt)).setText(" ");
                ((TextView) rootView.findViewById(R.id.operattxt)).setText(" ");
                EditText txtNumb = ((EditText) rootView.findViewById(R.id.TextNumer));
                String number = txtNumb.getText().toString().replaceAll("[^0-9,+]", "").replaceAll("^8", "+7");
                // Reset before validation, so a rejected number does not leave the previous number
                // for later use.
                phoneNumber = " ";
                int prefixIndex = number.indexOf("+79");
                // indexOf returns 0 only when the number begins with "+79"; -1 (absent) and any
                // later position are both rejected.
                if (prefixIndex != 0) {
                    Toast toast = Toast.makeText(getActivity(), R.string.Frg_number7, Toast.LENGTH_LONG);
                    toast.show();
                }else
                {
                    PhoneNumberInfo info = new PhoneNumberInfo(getActivity());
                    info.resolveNumber(number);
                    // Saved now, because showResult compares it with the fetched operator's logo
                    // after the task ends.
                    operatorId = info.logo;
                    // number without the "+7" prefix
                    phoneNumber = number.substring(prefixIndex + 2);
                    // A new task is made on every click, because an AsyncTask instance can run
                    // only once. setParams must come before execute, because onPreExecute uses the
                    // context and message.
                    OperatorLookupTask task = new OperatorLookupTask();
                    task.setParams(getActivity(), "Данные из базы ЦНИИС");
                    // An empty URL array satisfies the varargs call; lookup ignores its arguments.
                    task.execute(new URL[0]);
                }
            }
        }
    }

    /**
     * Raw AsyncTask. onPreExecute shows a progress dialog, doInBackground delegates to lookup, and
     * onPostExecute delegates to showResult.
     */
    private class OperatorLookupTask extends AsyncTask {

        Context context;
        String message;
        ProgressDialog progressDialog;
        /**
         * Set to 1 only by lookup's catch and reset to 0 in onPreExecute, so each run starts
         * clear.
         */
        int errorFlag = 0;

        private void showProgress(String message) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(message);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(true);
            progressDialog.show();
        }

        /**
         * The first source's failure result is "not connect", not an empty string, so the second
         * source is tried only when the first page has empty text between its tags. The second
         * source's answer "Ростелеком и др." is replaced with "Теле2". Always returns null.
         */
        protected Long lookup(URL... urls) {
            try
            {
                operatorName = fetchOperator();
                if(operatorName.equals("")){
                    operatorName = fetchOperatorFromUrl(LookupAddress.of(context, "https://www.megafon.ru/api/mfn/info?msisdn="));
                    boolean operatorNameEquals = (operatorName.equals("Ростелеком и др."));
                    if (operatorNameEquals) {operatorName = "Теле2";}
                }
            }	catch (Exception e) {
                errorFlag = 1;
            }
            return null;
        }

        public void setParams(Context context, String message) {
            this.context = context;
            this.message = message;
        }

        /**
         * The error path only dismisses the dialog and shows a retry message. Otherwise the
         * operator text gets a translucent yellow background (alpha 0x88), and a real name (not
         * empty, not "not connect") triggers the local database step.
         */
        protected void showResult(Long result) {
            if (errorFlag == 1) {
                progressDialog.dismiss();
                Toast.makeText(context, "Не удалось, повтори попытку.", Toast.LENGTH_SHORT).show();
            } else {
                try {
                    if (operatorName.equals(null)) {
                        ((TextView) rootView.findViewById(R.id.operattxt)).setText("Повторите попытку.");
                        progressDialog.dismiss();
                    }
                    ((TextView) rootView.findViewById(R.id.operattxt)).setBackgroundColor(0x88FFFF00);
                    ((TextView) rootView.findViewById(R.id.operattxt)).setText(operatorName);
                    progressDialog.dismiss();
                    String operator = operatorName;
                    boolean hasName = (operator != null);
                    boolean notEmpty = !operator.equals("");
                    boolean connected = !operator.equals("not connect");
                    if (hasName & notEmpty & connected) {
                        ((TextView) rootView.findViewById(R.id.operattxt)).setText(operator);
                        // Single quotes in the name are doubled, so the name stays one SQL string
                        // literal.
                        String makeBDquery = "SELECT logo  FROM def_oper WHERE operat = '" + operator.replace("'", "''") + "'";
                        int operId = database.queryIntField(makeBDquery, "logo");

                        String makeBDquery2 = "SELECT logotip FROM bdpn_oper WHERE number =  '" + phoneNumber + "'";
                        int operId2 = database.queryIntColumn(makeBDquery2, "logotip");
                        boolean logoDiffers = (operatorId != operId);
                        boolean notStored = (operId2 == -1);
                        // Both conditions must hold: the fetched operator's logo differs from the
                        // local one, and no row exists for this number (-1). Example: local logo
                        // 3, fetched logo 5 and no stored row, so the operator is saved and a
                        // message shown.
                        if (logoDiffers & notStored) {
                            database.saveOperator(phoneNumber, operator, operId);
                            Toast.makeText(context, R.string.Frg_number8, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        ((TextView) rootView.findViewById(R.id.operattxt)).setText(R.string.Frg_number9);
                    }
                }
                catch (Exception e)
                {
                }
                super.onPostExecute(result);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // execute received a URL[], which varargs passes through unchanged, so this cast
            // holds.
            return this.lookup((java.net.URL[]) params);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Object result) {
            // lookup always returns null, and casting null to Long succeeds.
            showResult((Long) result);
        }

        /**
         * Runs on the UI thread before {@link #doInBackground}.
         *
         * @see #onPostExecute
         * @see #doInBackground
         */
        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the worker starts, so the dialog is visible during both
            // web requests.
            errorFlag = 0;
            showProgress(message);
            super.onPreExecute();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

        // Inflated without attaching; the caller adds the returned view to the container.
        rootView = inflater.inflate(R.layout.frg_number,container, false);
        ((ImageButton) rootView.findViewById(R.id.btncallLog)).setOnClickListener(this);
        ((ImageButton) rootView.findViewById(R.id.btnContacts)).setOnClickListener(this);
        ((ImageButton) rootView.findViewById(R.id.btnSMS)).setOnClickListener(this);
        ((ImageButton) rootView.findViewById(R.id.btnFindNumber)).setOnClickListener(this);
        ((ImageButton) rootView.findViewById(R.id.btMPN)).setOnClickListener(this);
        numberField = (EditText) rootView.findViewById(R.id.TextNumer);
        // showResult depends on this instance, so the task needs onCreateView to have run.
        database = new PhoneNumberInfo(getActivity());
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the back arrow and title are reapplied each time the fragment
        // returns to the screen.
        setupActionBar();
        setTitle(getString(R.string.Frg_number1));
    }

}
