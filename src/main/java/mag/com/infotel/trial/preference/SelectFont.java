/*
 * Lets the user pick a typeface for the text slot numbered by fontIndex, previews each choice, and
 * stores the chosen name in default shared preferences under "fontname" plus that index. onCreate
 * loads the stored name, applies it to the preview view and preselects its spinner row. After
 * that, spinner selections change only the in-memory choice and the preview. The choice is written
 * only by onSave; cancelling or pausing finishes the screen without writing.
 */
package mag.com.infotel.trial.preference;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import mag.com.infotel.trial.R;

public class SelectFont extends Activity {
    /**
     * Static, so every instance shares it; it builds the preference key, and the default 0 gives
     * "fontname0".
     */
    public static int fontIndex = 0;
    /**
     * Entry 0, "Default", maps to the system typeface, while every other entry doubles as an asset
     * file name, e.g. "AvantiBold" loads "fonts/AvantiBold.ttf". Spinner positions are indexes
     * into this array.
     */
    String[] fontNames = new String[]{"Default","Sans-serif", "3Dfontregular", "3Dgotica", "AGFuturaBold", "AGOptCyrillicNormal", "AGUniversityCyrMedium",

            "AvantiBold", "AvantiRegular", "BalticaBold Italic", "BalticaBold", "EuropeExtNormal",

            "KarinaRusItalic"};
    TextView previewText;
    String selectedFont = "Sans-serif";
    int selectedIndex = 0;

    protected void saveFont() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        // commit writes synchronously, so the value is stored before onSave calls finish.
        editor.putString("fontname" + String.valueOf(fontIndex), selectedFont);
        editor.commit();
    }

    public void loadFont() {
        // With nothing stored yet, the preview starts as "Sans-serif", which is row 1.
        selectedFont = PreferenceManager.getDefaultSharedPreferences(this).getString("fontname" + String.valueOf(fontIndex), "Sans-serif");
    }

    public void onCancel(View v) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.font_activity);
        loadFont();
        Typeface myTypeface;
        if(selectedFont.equals("Default")){
             myTypeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
            previewText = (TextView) this.findViewById(R.id.circleChart);
            previewText.setTypeface(myTypeface);
            selectedIndex = 0;
        }else {
            // The bound 13 equals the array length; for example, a stored "AvantiBold" gives index
            // 7. A name not in the array leaves selectedIndex at 0, so the spinner shows "Default"
            // while the preview still loads that name's asset.
            for (int i = 0; i < 13; i++) {
                if (selectedFont.equals(fontNames[i])) {
                    selectedIndex = i;
                }
            }
            myTypeface = Typeface.createFromAsset(getAssets(), "fonts/" + selectedFont + ".ttf");
            previewText = (TextView) this.findViewById(R.id.circleChart);
            previewText.setTypeface(myTypeface);
        }
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, fontNames) {
            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent) {
                // Each drop-down row is drawn in the font it names; any failure to load is
                // swallowed, and the row keeps its default typeface.
                View view = super.getDropDownView(position, convertView, parent);
                Typeface myTypeface;
                try {

                    if (fontNames[position].equals("Default")) {
                        myTypeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
                    } else {
                        myTypeface = Typeface.createFromAsset(getAssets(), "fonts/"
                                + fontNames[position] + ".ttf");
                    }
                    if (myTypeface != null)
                        ((TextView) view).setTypeface(myTypeface);
                } catch (Exception e) {
                }
                return view;

            }

            public View getView(int position, View convertView, ViewGroup parent) {
                Typeface myTypeface;
                // This is the same per-row font logic as the drop-down list, applied to the item
                // shown in the closed spinner.
                View v = super.getView(position, convertView, parent);
                try {
                    if (fontNames[position].equals("Default")) {
                        myTypeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
                    } else {
                        myTypeface = Typeface.createFromAsset(getAssets(), "fonts/"
                                + fontNames[position] + ".ttf");
                    }
                    if (myTypeface != null)
                        ((TextView) v).setTypeface(myTypeface);
                } catch (Exception e) {
                }
                return v;
            }
        };
        spinnerArrayAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner sItems = (Spinner) this.findViewById(R.id.spinner);
        sItems.setAdapter(spinnerArrayAdapter);
        sItems.setPrompt(this.getString(R.string.auto27));
        // Opens the spinner on the row matching the stored font.
        sItems.setSelection(selectedIndex);
        sItems.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // Only the field and the preview change here; the preference stays untouched until
                // onSave.
                selectedFont = fontNames[position];
                Typeface myTypeface;
                if (selectedFont.equals("Default")) {
                     myTypeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
                    previewText.setTypeface(myTypeface);
                } else {
                    myTypeface = Typeface.createFromAsset(getAssets(), "fonts/" + selectedFont + ".ttf");
                    previewText.setTypeface(myTypeface);
                }

            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Because the screen finishes on pause, leaving it (for example by pressing Home) drops an
        // unsaved selection.
        finish();
    }

    public void onSave(View v) {
        // Persists the choice first, then closes the screen.
        saveFont();
        finish();
    }

}
