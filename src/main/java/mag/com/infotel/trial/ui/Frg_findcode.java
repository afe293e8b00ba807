/*
 * Lets the user find dialing codes in two ways: by picking a country, region and city from three
 * chained spinners, or by typing a number or city name and searching. A spinner1 choice fills
 * spinner2 from the database, and a spinner2 choice fills spinner3, each step writing the code
 * built so far into the edit field. The fields num, iSpinner, regS and ussr carry state between
 * these steps, so the selections must arrive in that order. onCreateView loads views and the
 * country list before onResume builds spinner1; tapping Gfind switches from dialing to a search
 * that uses PhoneNumberInfo or a city query shown by QueryTable.
 */
package mag.com.infotel.trial.ui;

import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import mag.com.infotel.trial.PhoneNumberInfo;
import mag.com.infotel.trial.R;
import mag.com.infotel.trial.database.DatabaseHelper;
import mag.com.infotel.trial.widget.QueryTable;

public class Frg_findcode extends Fragment implements View.OnClickListener,
        AdapterView.OnItemSelectedListener {
    PhoneNumberInfo pinfo;
    ArrayList<String> district = new ArrayList<String>(1);
    ArrayList<String> regions = new ArrayList<String>(1);
    ArrayList<String> countries = new ArrayList<String>(1);
    EditText edit;
    Spinner spinner2;
	Spinner spinner3;
    Button btnfind;
    QueryTable resultTable;
    View view;
    /**
     * Code prefix that the spinner steps append to; spinner1 resets it to "+" plus the country's
     * _id.
     */
    String num = "+";
    /**
     * While true, a tap on the edit field opens the dialer; Gfind sets it to false.
     */
    boolean dial = true;
    /**
     * The ussr column of the chosen country; 7 selects the Russian tables (regru, city_RU), any
     * other value the world_table queries.
     */
    int iSpinner;
    /**
     * Region chosen in spinner2; the non-Russian spinner3 lookup filters on it too.
     */
    String regS = "";
    /**
     * _id that filters world_table cities: 1 for group 9, otherwise the country's own _id; the
     * Russian branch leaves it unchanged.
     */
    int ussr;

    // Replaces literal '\n' markers with line breaks.
    private String replaceLineBreaks(String note) {
        // String.replace substitutes every occurrence, so the condition fails on the next check
        // and the loop ends after one pass.
        while (note.indexOf("'\\n'") > 0) {
            note = note.replace("'\\n'", "\n");
        }
        return note;
    }

    /**
     * Called from onResume, so the view and the countries loaded in onCreateView already exist.
     */
    private void setupSpinner() {
        ActionBar actionBar = ( (AppCompatActivity) getActivity() ).getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.ic_back);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        MainActivity.actionBarReady = false;
        // Россия is selected by default.
        int i, default_choice = 0;
        // The loop does not break, so the last "Россия" entry wins; with no match, index 0 stays
        // selected.
        for (i = 0; i < countries.size(); i++) {
            if (countries.get(i).equals("Россия")) {
                default_choice = i;
            }
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, countries);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // адаптер
        Spinner spinner1 = (Spinner) view.findViewById(R.id.spinner1);
        spinner1.setAdapter(adapter);
        spinner1.setPrompt("Страна");

        spinner1.setSelection(default_choice);
        // The spinner still reports its initial selection to onItemSelected when laid out, and
        // that call fills spinner2 for the default country.
        spinner1.setOnItemSelectedListener(this);
    }// end setupSpinner

    /**
     * Must run before computeCellWidth and before the result table is sized, which both read these
     * pixel values.
     */
    public void readScreenSize() {
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }

    int screenWidth;
    int screenHeight;

    /**
     * Any exception from the lookup, the cast or setText is swallowed, leaving the title
     * unchanged.
     */
    public void setTitle(String txt) {
        if(MainActivity.activity!=null){
            try {
                TextView tv = (TextView) MainActivity.activity
                        .findViewById(R.id.textTitle);
                tv.setText(txt);
            } catch (Exception ex) {
            }
        }
    } // end setTitle

    /**
     * onItemSelected reads regions.get(pos) for spinner2 positions, so regions must stay the same
     * list the adapter shows.
     */
    public void fillSpinner2(String sqlString, String columnName) {
        regions = null;
        regions = new ArrayList<String>();
        regions = queryColumn(sqlString, columnName);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, regions);
        spinner2 = (Spinner) view.findViewById(R.id.spinner2);
        spinner2.setAdapter(adapter);


        spinner2.setPrompt("Регион");
        // Index 1 selects the second row, not the first; its selection event fills spinner3.
        spinner2.setSelection(1);
        spinner2.setOnItemSelectedListener(this);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        adapter.notifyDataSetChanged();
        // Binding again after the dropdown layout is set makes the adapter apply it.
        spinner2.setAdapter(adapter);
    }// end fillSpinner2

    int cellWidth;

    public void computeCellWidth() {
        // Example: a 1080-pixel-wide screen gives 60; the value is passed to the QueryTable
        // constructor.
        cellWidth = screenWidth / 18;
    }

    /**
     * Mirrors fillSpinner2 one level down: the city list becomes district, which onItemSelected
     * indexes by spinner3 position.
     */
    public void fillSpinner3(String sqlString, String columnName) {
        if (district != null) {
            district.clear();
        }

        district = queryColumn(sqlString, columnName);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, district);
        spinner3 = (Spinner) view.findViewById(R.id.spinner3);
        spinner3.setAdapter(adapter);

        spinner3.setPrompt("Район");
        spinner3.setSelection(1);
        spinner3.setOnItemSelectedListener(this);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        adapter.notifyDataSetChanged();
        spinner3.setAdapter(adapter);
    }// end fillSpinner3

    /**
     * Returns the column named columnName from every row, in query order; an empty result gives
     * an empty list. On any exception both cursor and database are closed and null is returned.
     */
    public ArrayList<String> queryColumn(String sqlString, String columnName) {
        ArrayList<String> res = new ArrayList<String>(2);
        // A new helper opens a readable database on each call, and both paths close it before
        // returning.
        SQLiteDatabase sdb = (new DatabaseHelper(getActivity())).getReadableDatabase();
        Cursor resultSet = sdb.rawQuery(sqlString, null);

        try {
            if (resultSet.moveToFirst()) {
                do {
                    String str = resultSet.getString(resultSet
                            .getColumnIndex(columnName));
                    res.add(str);
                } while (resultSet.moveToNext());
            }//end outer if
            resultSet.close();
            sdb.close();
        } catch (Exception ex) {
            resultSet.close();
            sdb.close();
            res = null;
        }
        return res;
    }// end queryColumn

    @Override
    public void onClick(View v) {
        // Dial mode: the key listener is removed so the field can't be typed into, then its text
        // goes to the dialer as a tel: URI; empty text opens nothing.
        if (v.getId() == R.id.editText2) {
            if (dial == true) {
                edit.setKeyListener(null);
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_DIAL);
                String str;
                str = String.valueOf(edit.getText());
                if (!str.equals("")) {
                    intent.setData(Uri.parse("tel:" + str));
                    startActivity(intent);

                }
            }
        }
        if (v.getId() == R.id.Gfind) {
            edit.setText("");
            // Gives back the typing that a tap in dial mode took away (the layout's "text" type).
            edit.setInputType(InputType.TYPE_CLASS_TEXT);
            btnfind.setVisibility(View.VISIBLE);
            // QueryTable.container is the shared results layout set in onCreateView, so old
            // results vanish before a new search.
            QueryTable.container.removeAllViews();
            dial = false;
        }
        if (v.getId() == R.id.btnfind) {
            String que = "";
            String searchText = edit.getText().toString();
            // Keeps only digits, commas and plus, then turns a leading 8 into +7; "8 (495)
            // 123-45-67" becomes "84951234567", then "+74951234567".
            searchText = searchText.replaceAll("[^0-9,+]", "");
            searchText = searchText.replaceAll("^8", "+7");
            // A plus and 6 to 14 digits count as a number, so "+74951234567" (11 digits) matches;
            // any comma or a short string falls through to the city search.
            if (searchText.matches("\\+\\d{6,14}")) {
                pinfo.resolveNumber(searchText);
                // Selects literal values from the country table, so QueryTable shows the resolved
                // PhoneNumberInfo fields under Russian column names.
                que = "Select '" + pinfo.country + "'[страна], '"
                        + replaceLineBreaks(pinfo.region) + "'[регион], '"
                        + pinfo.city + "'[город], '"
                        + replaceLineBreaks(pinfo.operator)
                        + "'[оператор] from country ";
                if (pinfo.country.equals("")) {
                }

                // The cell spans the screen width minus 10 pixels and half the screen height.
                resultTable.cellWidth = screenWidth - 10;
                resultTable.cellHeight = screenHeight / 2;
                resultTable.buildTable(resultTable.cellHeight, que, 1);
            } else {// search by city name
                // Uses the raw text again, not the digit-only form built above.
                searchText = edit.getText().toString();
                // Escape quotes so the search text stays inside the SQL literals.
                searchText = searchText.replace("'", "''");
                // SQLite LIKE folds case only for ASCII, so a Cyrillic prefix is also tried in
                // upper case: "моск" adds "МОСК".
                String upperSearchText = searchText.toUpperCase(new Locale("ru", "RU"));
                // Joins Russian cities (country fixed as Россия, code +7) with world cities, whose
                // country name comes from a subquery on _id; both halves give four columns in the
                // same order, as UNION ALL requires.
                que = "SELECT 'Россия'[страна],'+7'[kод],_id[код],city[город] FROM city_RU "
                        + "WHERE ( city LIKE  '"
                        + searchText
                        + "%') or  ( city LIKE  '"
                        + upperSearchText
                        + "%') "
                        + "union all "
                        + "SELECT (Select country from country where _id = world_table._id)[страна],'+'|| world_table._id[kод], numer[код], city[город] FROM world_table "
                        + "WHERE ( city LIKE  '" + searchText + "%') or  ( city LIKE  '"
                        + upperSearchText + "%')";
                resultTable.cellWidth = screenWidth - 10;
                resultTable.cellHeight = screenHeight / 2;
                resultTable.buildTable(resultTable.cellHeight, que, 15);

            }// end city search

        }// end button search
    }// end onClick

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.frg_findcode, container, false);
        // The static container makes every QueryTable draw into this fragment's shwlayout.
        QueryTable.container = (ViewGroup) view.findViewById(R.id.shwlayout);
        // Order matters: the screen size feeds cellWidth, which the QueryTable constructor takes.
        readScreenSize();
        computeCellWidth();
        resultTable = new QueryTable(getActivity(), cellWidth);
        resultTable.cellWidth = screenWidth - 10;
        resultTable.cellHeight = screenHeight / 2;
        edit = (EditText) view.findViewById(R.id.editText2);
        edit.setOnClickListener(this);
        ((TextView) view.findViewById(R.id.Gfind)).setOnClickListener(this);
        btnfind = (Button) view.findViewById(R.id.btnfind);
        btnfind.setOnClickListener(this);
        // The find button stays hidden until Gfind switches to search mode.
        btnfind.setVisibility(Button.GONE);
        pinfo = new PhoneNumberInfo(getActivity());

        // Loaded here so setupSpinner in onResume has the list to show.
        countries = queryColumn("SELECT DISTINCT country FROM country ORDER BY country",
                "country");
        return view;
    }// end onCreateView

    @Override
    public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
        // The country's _id serves as its dialing code, so _id 7 makes the field "+7"; its ussr
        // value then chooses which table and filter fill spinner2.
        if (parent.getId() == R.id.spinner1) {
            int index = 0;
            String country = countries.get(pos);
            String whQ = "SELECT * FROM country WHERE country ='" + country
                    + "'";
            String fieldName = "_id";
            index = pinfo.queryIntField(whQ, fieldName);
            num = "+";
            num = num + String.valueOf(index);
            edit.setText(num);
            fieldName = "ussr";
            whQ = "SELECT * FROM country WHERE country = '" + country
                    + "' ORDER BY country ";
            iSpinner = pinfo.queryIntField(whQ, fieldName);
            switch (iSpinner) {
                case (7):
                    fieldName = "regru";
                    whQ = "SELECT * FROM regru ORDER BY regru";
                    fillSpinner2(whQ, fieldName);
                    break;

                case (9):
                    fieldName = "region";
                    whQ = "SELECT DISTINCT region FROM world_table WHERE ussr = 9 "
                            + " ORDER BY region";
                    fillSpinner2(whQ, fieldName);
                    // The field keeps showing "+" and the _id, but later spinner steps build on
                    // "+1".
                    num = "+1";
                    ussr = 1;
                    break;
                default:
                    fieldName = "region";
                    whQ = "SELECT DISTINCT region FROM world_table WHERE _id = "
                            + String.valueOf(index) + " ORDER BY region";
                    fillSpinner2(whQ, fieldName);
                    ussr = index;
            }// end control based on Spinner(0) index

        }// end if spinner(1) selected

        if (parent.getId() == R.id.spinner2) {

            // Group 10 builds on "1" with no plus sign.
            if (iSpinner == 10) {
                num = "1";
            }

            // The region's _id is appended to num for display, then cities whose _id starts with
            // it fill spinner3; code 38 selects cities with _id LIKE '38%'.
            if (iSpinner == 7) {

                regS = regions.get(pos);
                int code = 0;
                String whQ = "Select _id FROM regru WHERE regru.regru = '"
                        + regS + "' ORDER BY _id";
                String fieldName = "_id";
                code = pinfo.queryIntField(whQ, fieldName);
                String num1 = num + String.valueOf(code);
                edit.setText(num1);
                whQ = "SELECT * FROM city_RU WHERE _id LIKE  '"
                        + String.valueOf(code) + "%' GROUP BY city ORDER BY _id";
                fieldName = "city";
                fillSpinner3(whQ, fieldName);

            } else// other countries
            {
                // Trimmed before it is compared to the region column and stored for the spinner3
                // query.
                regS = regions.get(pos).trim();
                String fieldName = "city";
                String whQ = "SELECT DISTINCT city FROM world_table WHERE region ='"
                        + regS + "' and _id=" + String.valueOf(ussr);
                fillSpinner3(whQ, fieldName);
            }

        }// end if spinner(2) selected

        if (parent.getId() == R.id.spinner3) { // we have city at position pos

            // num itself never took the region code, so the city's full _id replaces the region
            // text: num "+7" and _id 4951 give "+74951".
            if (iSpinner == 7) {
                int code = 1;
                String whQ;
                String city = district.get(pos);
                whQ = "Select * FROM city_RU WHERE city_RU.city = '"
                        + city + "'";
                String fieldName = "_id";
                code = pinfo.queryIntField(whQ, fieldName);
                String num2 = num + String.valueOf(code);
                edit.setText(num2);
            }// end Russian
            else {// other countries
                int code = 1;
                String whQ = "";
                // The city is looked up within regS, the region chosen in spinner2, and its numer
                // is appended to num.
                whQ = "Select numer  FROM world_table WHERE city = '"
                        + district.get(pos)
                        + "' and region ='"
                        + regS
                        + "'";
                String fieldName = "numer";
                code = pinfo.queryIntField(whQ, fieldName);
                String num2 = num + String.valueOf(code);
                edit.setText(num2);

            }
        }
    }// end onItemSelected

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }


    @Override
    public void onResume() {
        super.onResume();
        // Rebuilt on each resume; its initial selection event refills spinner2 and spinner3.
        setupSpinner();
        setTitle(getString(R.string.man7));

    }

}
