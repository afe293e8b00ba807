/*
 * Drives the receiver with PHONE_STATE broadcasts through CallRig.phone and checks what each call
 * path leaves behind. That covers the widget's name and number text, the started ServiceWindow and
 * its overlay, the SIM badge and close strip, alarms, call counts, list blocking and contact
 * edits. Robolectric only records service starts, so each test runs the service itself with
 * CallRig.runService after a ring. Overlays are counted by the view ids they contain, so 1 means
 * exactly one overlay holds that view. The rule waits for the monitor and exit threads after each
 * test.
 */
package mag.com.infotel.trial;

import static android.telephony.TelephonyManager.EXTRA_STATE_IDLE;
import static android.telephony.TelephonyManager.EXTRA_STATE_OFFHOOK;
import static android.telephony.TelephonyManager.EXTRA_STATE_RINGING;
import static mag.com.infotel.trial.CallRig.overlaysWith;
import static mag.com.infotel.trial.CallRig.phone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

import mag.com.infotel.trial.widget.InfoWidget;

@RunWith(RobolectricTestRunner.class)
public class PhoneStateBroadcastReceiverTest {
    @Rule
    public final CallRig rig = new CallRig();
    private Application app;

    @Before
    public void setUp() {
        app = rig.app;
    }

    /**
     * Reads the text of a TextView in an overlay. An id missing from the window fails with a
     * NullPointerException.
     */
    private String text(View window, int id) {
        return ((TextView) window.findViewById(id)).getText().toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Copies until read returns -1, so the whole raw resource becomes the photo bytes.
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private int image(View window, int id) {
        // Compares images by the resource id Robolectric recorded when the drawable was created,
        // not by their pixels.
        return shadowOf(((ImageView) window.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void ringFromAnUnknownNumberShowsItsWindowUntilTheCallEnds() throws InterruptedException {
        // The receiver sets the widget's label and the raw number on the ring itself, before the
        // service runs.
        phone(EXTRA_STATE_RINGING, "+79161234567");
        assertEquals(" Входящий вызов", InfoWidget.nameText);
        assertEquals("+79161234567", InfoWidget.numberText);
        // Creates and starts the service the receiver asked for, because Robolectric does not
        // start it on its own.
        CallRig.runService();

        View window = ServiceWindow.windowView;
        assertEquals(1, overlaysWith(R.id.txNumber));
        assertEquals("Россия", text(window, R.id.acounrtytxt));
        // The window shows the number formatted with country code, area code in brackets and
        // dashes.
        assertEquals("+7(916)123-45-67", text(window, R.id.txNumber));
        assertEquals("МТС", text(window, R.id.operview));
        assertEquals("Москва и Московская область", text(window, R.id.aregtxt));
        assertTrue(text(window, R.id.textTimeNumer).startsWith("Местное время: "));
        assertEquals("0", text(window, R.id.textReportwin));
        assertEquals(R.drawable.i22, image(window, R.id.image));
        assertEquals(R.drawable.m7, image(window, R.id.img_flag));
        // An alarm is pending while the window is up; the answered-call test checks that OFFHOOK
        // removes it.
        assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm() != null);

        phone(EXTRA_STATE_IDLE, null);
        // Waits for the monitor and exit threads, so the overlay removal and the count below are
        // final.
        CallRig.settle();
        assertEquals(0, overlaysWith(R.id.txNumber));
        // The unanswered ring counts as one call for the number.
        assertEquals(1, new PhoneNumberInfo(app).getCallCount("+79161234567"));
        assertEquals(" Неизвестный абонент", InfoWidget.nameText);
        assertEquals("+7(916)123-45-67", InfoWidget.numberText);
        // The exit timer tried to end the process after the call. NoExit turned that into an
        // uncaught SecurityException whose message CallRig recorded.
        assertTrue(CallRig.exits.contains("exit 0"));
    }

    @Test
    public void simBadgeAndCloseStripShowOnceWhereTheirPrefsAreOn() {
        // The badge label is read from opername1, as the textSimOper assert shows; btnshow turns
        // on the close strip.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("sim_show", true)
                .putInt("countSim", 2).putString("opername1", "МТС").putString("imgopersim1", "i22")
                .putBoolean("btnshow", true).putBoolean("asContact", false).commit();
        StubDevice.install();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // One active subscription in slot 0, together with READ_PHONE_STATE, gives the receiver a
        // slot for the ringing SIM.
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(Collections.singletonList(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).buildSubscriptionInfo()));

        // With the contact window off, the strip still shows for a number with no contact.
        phone(EXTRA_STATE_RINGING, "+79161234567");
        // The receiver adds the badge and the strip on the ring, before the service runs.
        assertEquals(1, overlaysWith(R.id.imageSim));
        assertEquals("МТС", ((TextView) PhoneStateBroadcastReceiver.popupView.findViewById(R.id.textSimOper)).getText().toString());
        assertEquals(1, overlaysWith(R.id.imageCloseWin));

        CallRig.runService();
        assertEquals(1, overlaysWith(R.id.txNumber));
        // A touch down on the close button removes the info window but not the strip, whose edit
        // button is used next.
        CallRig.inOverlays(R.id.imageCloseWin).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(0, overlaysWith(R.id.txNumber));

        // Edit on an unknown number makes it a placeholder contact and opens that in the editor.
        CallRig.inOverlays(R.id.imageEditContact).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // The placeholder's display name is "!temp-" followed by the number.
        assertEquals("!temp-+79161234567", new ContactNameLookup(app).lookupDisplayName("+79161234567"));
        // Its address is the one the window showed.
        try (Cursor postal = app.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[] {StructuredPostal.REGION, StructuredPostal.CITY}, ContactsContract.Data.MIMETYPE + " = ?",
                new String[] {StructuredPostal.CONTENT_ITEM_TYPE}, null)) {
            assertTrue(postal.moveToFirst());
            // Region holds the region text from the window and city is empty, so the joined string
            // ends with the bar.
            assertEquals("Москва и Московская область|", postal.getString(0) + "|" + postal.getString(1));
        }
        // After creating the placeholder, the edit button starts the editor with ACTION_EDIT.
        assertEquals(Intent.ACTION_EDIT, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void ringFromAListedNumberTakesTheBlockedPath() {
        // b_onof turns list handling on. The two entries differ only in the third argument, the
        // block mark: 1 for the first number, 0 for the second.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("b_onof", true).commit();
        PhoneNumberInfo info = new PhoneNumberInfo(app);
        info.insertListEntry("+79161234567", "Спам", 1, 100, 0);
        info.insertListEntry("+74956291234", "Курьер", 0, 100, 0);

        phone(EXTRA_STATE_RINGING, "+79161234567");
        // A blocked ring starts no service and schedules no alarm; only the widget text changes.
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
        assertEquals(" Вызов заблокирован", InfoWidget.nameText);
        assertEquals("+79161234567", InfoWidget.numberText);
        // Each read of silent defaults to the opposite of the expected value, so only a stored
        // value passes. Blocking leaves it false, and the unblocked listed ring sets it true.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("silent", true));

        // A listed number whose block mark is off rings on with its window.
        phone(EXTRA_STATE_RINGING, "+74956291234");
        assertTrue(shadowOf(app).getNextStartedService() != null);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("silent", false));
    }

    @Test
    public void ringFromAKnownContactShowsItsCard() throws IOException {
        StubDevice.install();
        long id = StubDevice.addContact("Иван Петров", "+79161234567");
        // The note is stored with a "@@" marker, and the txtnote assert expects only the text
        // before it.
        StubDevice.addDetails(id, null, "Ромашка", "Директор", "Ваня", "Сосед@@скрыто", "Москва, Тверская 1");
        StubDevice.addPhoto(id, readAll(app.getResources().openRawResource(R.drawable.foto120)));
        // The keys must match the app's exactly, including "chFirma " with its trailing space.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("chFoto", true).putBoolean("chFirma ", true)
                .putBoolean("chDolchnost", true).putBoolean("chPrim", true).putBoolean("chAdres", true)
                .putBoolean("bcheckNIK", true).putBoolean("btnshow", true).commit();

        phone(EXTRA_STATE_RINGING, "+79161234567");
        CallRig.runService();

        View card = ServiceWindow.windowView;
        assertEquals(1, overlaysWith(R.id.textfamil));
        // Given name and family name are shown on separate lines.
        assertEquals("Иван\nПетров", text(card, R.id.textfamil));
        assertEquals("Ваня", text(card, R.id.textNIK));
        assertEquals("+7(916)123-45-67", text(card, R.id.txNumberContact));
        assertEquals("МТС", text(card, R.id.textOperContact));
        assertEquals("Москва и Московская область", text(card, R.id.textinforegion));
        assertEquals("Ромашка", text(card, R.id.txtfirma));
        assertEquals("Директор", text(card, R.id.txtdolchnoost));
        assertEquals("Москва, Тверская 1", text(card, R.id.txtpost));
        assertEquals("Сосед", text(card, R.id.txtnote));
        assertEquals(R.drawable.i22, image(card, R.id.imgoper));
        assertTrue(((ImageView) card.findViewById(R.id.photocontact)).getDrawable() != null);

        // The strip's edit button opens the contact in the editor.
        CallRig.inOverlays(R.id.imageEditContact).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // For a known contact, the edit button opens the Contacts URI with its id, and the card is
        // removed.
        assertEquals(ContactsContract.Contacts.CONTENT_URI + "/" + id, shadowOf(app).getNextStartedActivity().getDataString());
        assertEquals(0, overlaysWith(R.id.textfamil));
    }

    @Test
    public void answeredCallIsCountedOnceAndStopsTheWatchdog() throws InterruptedException {
        phone(EXTRA_STATE_RINGING, "+74956291234");
        CallRig.runService();
        // Answering removes the pending alarm, and IDLE then ends the call with a count of one.
        phone(EXTRA_STATE_OFFHOOK, null);
        assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
        phone(EXTRA_STATE_IDLE, null);
        CallRig.settle();
        assertEquals(1, new PhoneNumberInfo(app).getCallCount("+74956291234"));
        assertEquals(0, overlaysWith(R.id.txNumber));

        // A missed call next is marked missed, and an outgoing call after it counts for no caller.
        phone(EXTRA_STATE_RINGING, "+74956291234");
        CallRig.runService();
        phone(EXTRA_STATE_IDLE, null);
        // callState is read here, before settle resets it to 0. 3 is the value an unanswered ring
        // ends with after IDLE.
        assertEquals(3, ServiceWindow.callState);
        CallRig.settle();
        // An OFFHOOK with no ring before it is an outgoing call, so the count stays at 2, one per
        // ring.
        phone(EXTRA_STATE_OFFHOOK, null);
        assertEquals(2, new PhoneNumberInfo(app).getCallCount("+74956291234"));
    }

    @Test
    public void simBadgeWithoutPhoneStateTakesNoSlotFromAnIccIdOrAMissingValue() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("sim_show", true).putInt("countSim", 2).commit();
        // The SIM is named only by icc_id and READ_PHONE_STATE is not granted; the service still
        // starts.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "+79161234567").putExtra("icc_id", "89701012345678901234"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(app).getNextStartedService() != null);
        // A ring with a null number is handled as well, and neither broadcast adds a SIM badge.
        phone(EXTRA_STATE_RINGING, null);
        assertEquals(0, overlaysWith(R.id.imageSim));
    }
}
