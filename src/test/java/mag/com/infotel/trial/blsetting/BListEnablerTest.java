/*
 * Checks the b_onof switch on the pref_show preference page. Иван is seeded through StubDevice,
 * and the same number is entered in the app's list. Turning the switch on sets the contact's
 * SEND_TO_VOICEMAIL column to 1, and turning it off sets it back to 0. AsyncTask work runs inline
 * through Runnable::run, so each click has finished its background work before the next assertion.
 */
package mag.com.infotel.trial.blsetting;

import static mag.com.infotel.trial.preference.PreferenceDependenciesTest.clickPref;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.database.Cursor;
import android.provider.ContactsContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import mag.com.infotel.trial.PhoneNumberInfo;
import mag.com.infotel.trial.R;
import mag.com.infotel.trial.StubDevice;
import mag.com.infotel.trial.preference.PreferenceDependencies;
import mag.com.infotel.trial.preference.PreferenceDependenciesTest;

@RunWith(RobolectricTestRunner.class)
public class BListEnablerTest {

    private static int mark(Application app, String name) {
        Cursor c = app.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[] {ContactsContract.Contacts.SEND_TO_VOICEMAIL}, "display_name = ?", new String[] {name}, null);
        c.moveToFirst();
        int mark = c.getInt(0);
        c.close();
        return mark;
    }

    @Test
    public void thePreferencePageSwitchMarksAndFreesTheListedContacts() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Application app = RuntimeEnvironment.getApplication();
        StubDevice.install();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        StubDevice.addContact("Иван", "+79161234567");
        // The list entry uses the contact's number, so the switch has a listed contact to mark.
        new PhoneNumberInfo(app).insertListEntry("+79161234567", "Иван", 0, 100, 0);
        PreferenceDependencies page = PreferenceDependenciesTest.openPage(R.id.pref_show);

        clickPref(page, "b_onof");
        assertEquals(1, mark(app, "Иван"));
        // off goes through ListSyncTask type 5
        clickPref(page, "b_onof");
        assertEquals(0, mark(app, "Иван"));
    }
}
