/*
 * Robolectric tests for the dial-code screen of MainActivity. Choosing a country, region and city
 * in three chained spinners fills editText2 with the dial code, and tapping that field starts a
 * tel: intent. After Gfind switches to search mode, btnfind fills shwlayout with a result table.
 * Spinners run under the DeviceSpinner shadow, so a selection's listener fires only when the
 * looper runs; select therefore idles the main looper before it reads the field. search reads the
 * table back with collect, a depth-first walk of shwlayout, so cells come in view order with the
 * header first.
 */
package mag.com.infotel.trial.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsSpinner;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAbsSpinner;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mag.com.infotel.trial.R;
import mag.com.infotel.trial.TableBuilder;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Frg_findcodeTest.DeviceSpinner.class, instrumentedPackages = "findcode.own.sandbox")
public class Frg_findcodeTest {

    /**
     * Robolectric's AbsSpinner calls the listener inside setSelection(int); a device reports the
     * selection on the next layout, after the caller has finished. This keeps the device's order.
     * Robolectric keeps the shadow class of a Spinner made by an earlier test class in the same
     * sandbox; the extra (empty) instrumented package gives this class a sandbox of its own.
     */
    @Implements(AbsSpinner.class)
    public static class DeviceSpinner extends ShadowAbsSpinner {
        /**
         * The AbsSpinner this shadow is attached to, injected by Robolectric so the framework
         * method can be called on it.
         */
        @RealObject AbsSpinner spinner;

        @Implementation
        protected void setSelection(int position) {
            // Calls AbsSpinner's own setSelection through the reflector instead of
            // ShadowAbsSpinner's version, which notifies the listener inside the call.
            reflector(Real.class, spinner).setSelection(position);
        }

        @ForType(AbsSpinner.class)
        interface Real {
            @Direct
            void setSelection(int position);
        }
    }

    /**
     * Selects the item by label, lets the resulting cascade of listeners run, then returns the
     * dial code now in editText2; an absent label changes nothing and returns the current code.
     */
    private static String select(MainActivity a, int spinnerId, String item) {
        Spinner spinner = (Spinner) a.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            // Every match is selected in turn, so with duplicate labels the last one wins.
            if (spinner.getItemAtPosition(i).equals(item)) spinner.setSelection(i);
        }
        // Under DeviceSpinner the selection callbacks run only here; reading the field before this
        // idle would give the previous code.
        shadowOf(Looper.getMainLooper()).idle();
        return ((EditText) a.findViewById(R.id.editText2)).getText().toString();
    }

    /** The result table's cells with text, header first. */
    private static List<String> search(MainActivity a, String query) {
        ((EditText) a.findViewById(R.id.editText2)).setText(query);
        // No looper idle follows the click, so the table read below must already be built when the
        // click returns.
        a.findViewById(R.id.btnfind).performClick();
        List<String> cells = new ArrayList<>();
        collect(a.findViewById(R.id.shwlayout), cells);
        return cells;
    }

    /**
     * Adds the trimmed text of each TextView whose text is not blank, then recurses into children
     * in index order. Blank cells add nothing, so a row with an empty operator yields three cells,
     * not four.
     */
    private static void collect(View view, List<String> cells) {
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0)
            cells.add(((TextView) view).getText().toString().trim());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), cells);
    }

    @Test
    public void spinnersGiveTheDialCodeAndSearchShowsTheTable() {
        // start idles the looper, so the spinners' initial picks are in place before the first
        // assertion.
        MainActivity a = Frg_numberTest.start(6);
        // Россия is chosen at start; its first region and that region's first city follow.
        assertEquals("+781371", ((EditText) a.findViewById(R.id.editText2)).getText().toString());
        assertEquals("Ленинградская область", ((Spinner) a.findViewById(R.id.spinner2)).getSelectedItem());
        // In dial mode a tap on the code field starts an activity whose data is the tel: URI of
        // the shown code.
        a.findViewById(R.id.editText2).performClick();
        assertEquals("tel:+781371", shadowOf(a).getNextStartedActivity().getDataString());
        // Changing only the city moves the code from +781371 to +781378, with country and region
        // kept.
        assertEquals("+781378", select(a, R.id.spinner3, "Выборг"));
        // Picking a country makes its first region and city follow, as at start, so the code
        // changes in one step.
        assertEquals("+38044", select(a, R.id.spinner1, "Украина"));
        assertEquals("+4989", select(a, R.id.spinner1, "Германия"));
        assertEquals("+49911", select(a, R.id.spinner3, "Нюрнберг"));

        // Gfind switches to search mode, which shows btnfind.
        a.findViewById(R.id.Gfind).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnfind).getVisibility());
        // A full number gets the header country, region, city, operator. The operator cell here is
        // blank, so collect leaves it out and seven cells remain.
        assertEquals(Arrays.asList("страна", "регион", "город", "оператор", "Украина", "Киев", "Киев"),
                search(a, "+380441234567"));
        // A text query gets a different four-column header and one row per match; the lower-case
        // "гат" finds "Гатчина".
        assertEquals(Arrays.asList("страна", "kод", "код", "город", "Россия", "+7", "81371", "Гатчина"),
                search(a, "гат"));
    }

    @Test
    public void aTableOfItsHeaderAloneIsBuilt() {
        List<String> cells = new ArrayList<>();
        // The empty int array gives the builder no cells, so only the header is built; the header
        // labels carry a leading space, which collect trims.
        collect(new TableBuilder(RuntimeEnvironment.getApplication(), 2, 1, new String[] {" страна", " город"}, new int[0], 10).getRoot(), cells);
        assertEquals(Arrays.asList("страна", "город"), cells);
    }

    @Test
    public void anUnknownCountryCodeAfterAKnownOneShowsNoCountry() {
        MainActivity a = Frg_numberTest.start(6);
        a.findViewById(R.id.Gfind).performClick();
        assertEquals(Arrays.asList("страна", "регион", "город", "оператор", "Россия", "Москва и Московская область", "МТС"),
                search(a, "+79161234567"));
        // After a known number, an unknown code keeps the header but leaves no row behind, not
        // even the earlier country.
        assertEquals(Arrays.asList("страна", "регион", "город", "оператор"), search(a, "+2101234567"));
        // A short result after a long one shows only its own rows.
        search(a, "");
        // The expected rows span three countries, so a one-letter query is matched against all of
        // them, in the order given here.
        assertEquals(Arrays.asList("страна", "kод", "код", "город", "Россия", "+7", "495", "Москва", "Россия", "+7", "499",
                "Москва", "Беларусь", "+375", "17", "Минск", "Беларусь", "+375", "33", "МТС Беларусь", "Германия", "+49",
                "89", "Мюнхен"), search(a, "М"));
    }

    @Test
    public void afterATapInDialModeTheSearchFieldTakesTyping() {
        MainActivity a = Frg_numberTest.start(6);
        EditText edit = (EditText) a.findViewById(R.id.editText2);
        // In dial mode this tap starts a call intent; switching to search afterwards must not
        // leave the field blocked for typing.
        edit.performClick();
        a.findViewById(R.id.Gfind).performClick();
        edit.requestFocus();
        // Both key down and key up are sent, as from a real key; the field then holds the
        // lower-case letter.
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_M));
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_M));
        assertEquals("m", edit.getText().toString());
    }
}
