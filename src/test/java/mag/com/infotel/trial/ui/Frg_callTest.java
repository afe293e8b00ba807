/*
 * Checks the calls screen of MainActivity, which lists calls recorded in the app's own database
 * together with contact names, number lookups, the stored operators of ported numbers and call
 * types. setUp makes AsyncTask lookups run inline and tearDown removes that override, so each test
 * sees finished rows without working through a background queue. The tests cover row content,
 * search filtering, the photo and call buttons, the stored time of a call, and the jump to the
 * permissions tab.
 */
package mag.com.infotel.trial.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.TimeZone;

import mag.com.infotel.trial.DeviceBitmapFactory;
import mag.com.infotel.trial.PhoneNumberInfo;
import mag.com.infotel.trial.R;
import mag.com.infotel.trial.StubDevice;
import mag.com.infotel.trial.WinOutcallActivity;
import mag.com.infotel.trial.database.DatabaseHelper;
import mag.com.infotel.trial.database.DatabaseInitializer;
import mag.com.infotel.trial.database.UserDatabaseHelper;
import mag.com.infotel.trial.showcontact.ContactShow;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceBitmapFactory.class)
public class Frg_callTest {

    @Before
    public void setUp() {
        // The lookups run at once, in order.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // Passing null drops the inline executor so that it does not carry over into other test
        // classes.
        ShadowPausedAsyncTask.overrideExecutor(null);
    }

    private static MainActivity start() {
        // Screen extra 3 opens the calls tab.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("screen", 3);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int image(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** A row as name|number|region|operator|count|ported mark shown|operator logo|flag|call type. */
    private static String row(View row) {
        // Booleans and drawable resource ids are folded into one string, so a single assertion
        // shows every field of a row when it fails.
        return text(row, R.id.txt_name_call) + "|" + text(row, R.id.txt_numer_call) + "|" + text(row, R.id.textViewRegion)
                + "|" + text(row, R.id.textViewOper) + "|" + text(row, R.id.txtDuration)
                + "|" + (row.findViewById(R.id.imgMnp).getVisibility() == View.VISIBLE) + "|" + image(row, R.id.image_oper)
                + "|" + image(row, R.id.img_flag) + "|" + image(row, R.id.img_call_type);
    }

    @Test
    public void callsAreListedWithLookupsSearchedOpenedAndDialled() {
        Application app = RuntimeEnvironment.getApplication();
        StubDevice.install();
        // The contact id is kept to check the card intent further down.
        long boris = StubDevice.addContact("Борис", "+79161234567");
        // As the app stores them: the ported number's operator, a missed call (the window closed
        // unanswered), another missed one and an answered one (OFFHOOK).
        DatabaseInitializer.prepareDatabase(app, DatabaseHelper.DATABASE_NAME);
        PhoneNumberInfo store = new PhoneNumberInfo(app);
        // The operator is saved under the ten digits after the country code, and the call recorded
        // with +7 in front still finds it.
        store.saveOperator("9139123456", "МегаФон", 20);
        store.recordCall("+79139123456");
        store.recordCall("+380441234567");
        store.recordCallTimeAll("+79161234567", 1);
        // Both contacts and phone-state permissions are needed; the last test shows the tab
        // leaving when phone state is missing.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE);
        MainActivity a = start();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Вызовы", ((TextView) a.findViewById(R.id.textTitle)).getText().toString());
        RecyclerView list = a.findViewById(R.id.my_recycler_view);
        // Three calls give three rows, newest first: the answered call to Борис is row 0, the Kyiv
        // number is row 1 and the ported number is row 2.
        assertEquals(3, list.getAdapter().getItemCount());
        View known = list.getChildAt(0), unknown = list.getChildAt(1);
        // A known number shows the contact name, region, operator and count 1, and the answered
        // call gets the incoming icon.
        assertEquals("Борис|+7(916)123-45-67|Москва и Московская область |МТС|1|false|" + R.drawable.i22 + "|"
                + R.drawable.m7 + "|" + R.drawable.sym_call_incoming, row(known));
        // An unknown foreign number has no name and no operator, but it still gets a region and a
        // country flag; a call stored with recordCall shows as missed.
        assertEquals("|+380(441)234-56-7|Киев Киев||1|false|" + R.drawable.i1 + "|" + R.drawable.m380 + "|"
                + R.drawable.sym_call_missed, row(unknown));

        SearchView search = (SearchView) ((Toolbar) a.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.action_search).getActionView();
        // Filtering works on the number digits: 913 leaves only the ported number, whose row shows
        // the saved operator and the ported mark.
        search.setQuery("913", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("|+7(913)912-34-56|Новосибирская область |МегаФон|1|true|" + R.drawable.i20 + "|"
                + R.drawable.m7 + "|" + R.drawable.sym_call_missed, row(list.getChildAt(0)));
        // The empty query brings back all three rows in their first order, which the
        // position-based clicks below rely on.
        search.setQuery("", false);
        shadowOf(Looper.getMainLooper()).idle();

        // The photo of a number with no contact starts ACTION_INSERT with that number, while a
        // known contact's photo opens ContactShow with its id as a string.
        list.getChildAt(1).findViewById(R.id.callPhoto).performClick();
        Intent insert = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("+380441234567", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        list.getChildAt(0).findViewById(R.id.callPhoto).performClick();
        Intent card = shadowOf(a).getNextStartedActivity();
        assertEquals(ContactShow.class.getName(), card.getComponent().getClassName());
        assertEquals(String.valueOf(boris), card.getStringExtra("idcontact"));
        // The call button starts WinOutcallActivity with a tel URI of the stored number.
        list.getChildAt(0).findViewById(R.id.callButton_layout).performClick();
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(WinOutcallActivity.class.getName(), dial.getComponent().getClassName());
        assertEquals("tel:+79161234567", dial.getDataString());
    }

    @Test
    public void aPortedCallShowsItsStoredOperatorAndTheTimeItWasStored() {
        Application app = RuntimeEnvironment.getApplication();
        TimeZone zone = TimeZone.getDefault();
        // A fixed default zone, put back in the finally block, keeps the shown time independent of
        // the machine's zone, both here and for later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Moscow"));
        try {
            DatabaseInitializer.prepareDatabase(app, DatabaseHelper.DATABASE_NAME);
            new PhoneNumberInfo(app).saveOperator("9161234567", "Билайн", 12);
            // The row is written straight into stat_info with its own time and date text.
            new UserDatabaseHelper(app).getWritableDatabase().execSQL("INSERT INTO stat_info (_time, _date, number,"
                    + " countcall, timeall) VALUES ('10:15:00', '03.03.2019', '+79161234567', 1, 1)");
            shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE);
            View row = ((RecyclerView) start().findViewById(R.id.my_recycler_view)).getChildAt(0);
            // The stored 03.03.2019 is shown as 03-03-19 next to the unchanged time, and the saved
            // operator appears with the ported mark.
            assertEquals("Билайн|true|10:15:00 03-03-19", text(row, R.id.textViewOper) + "|"
                    + (row.findViewById(R.id.imgMnp).getVisibility() == View.VISIBLE) + "|"
                    + text(row, R.id.textVtime) + " " + text(row, R.id.textVDate));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void withoutPhonePermissionTheTabJumpsToPermissions() {
        // Only contacts is granted; without phone state the calls tab switches to tab 9 with the
        // Frg_call1 toast.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        MainActivity a = start();
        assertEquals(9, ((TabLayout) a.findViewById(R.id.tabs)).getSelectedTabPosition());
        assertEquals(a.getString(R.string.Frg_call1), ShadowToast.getTextOfLatestToast());
    }
}
