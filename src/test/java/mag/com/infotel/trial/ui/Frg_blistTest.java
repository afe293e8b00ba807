/*
 * Exercises the block-list screen of MainActivity against a stub device that holds contacts and
 * calls. Helpers start the screen with phone, call-log and contacts permissions, drive the add
 * button's two-step dialog, render the list through its adapter and read a contact's
 * send_to_voicemail flag. The tests cover adding from the call log, from contacts or by typed
 * number, with duplicate checks. They also cover the on/off switch marking contacts and updating a
 * preference and the home widget, row taps that edit or delete, and clearing the list from the
 * settings activity.
 */
package mag.com.infotel.trial.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import mag.com.infotel.trial.DeviceBitmapFactory;
import mag.com.infotel.trial.PhoneNumberInfo;
import mag.com.infotel.trial.R;
import mag.com.infotel.trial.StubDevice;
import mag.com.infotel.trial.blsetting.BListEnabler;
import mag.com.infotel.trial.blsetting.BListSetting;
import mag.com.infotel.trial.blsetting.Edit_blist;
import mag.com.infotel.trial.widget.InfoWidget;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceBitmapFactory.class)
public class Frg_blistTest {

    /**
     * Robolectric gives each test a fresh application; the helpers share it for permissions, the
     * content resolver and preferences.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private ActivityController<MainActivity> start() {
        // The stub device is installed and the permissions granted before the activity is built,
        // so the fragment's first load already sees them; the controller is returned so a test can
        // pause and resume later.
        StubDevice.install();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.READ_CONTACTS);
        // Screen extra 5 selects the block-list fragment.
        Intent intent = new Intent(app, MainActivity.class).putExtra("screen", 5);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog() {
        // Every helper acts on the newest dialog, so each step must have opened its dialog before
        // the next lookup.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(View view) {
        view.performClick();
        // Idling after the click lets the handlers the click posted run before the caller checks
        // anything.
        idle();
    }

    /** The add button, then menu item `source`; a pick list's row `row`, or the typed number. */
    private static void add(MainActivity a, int source, int row, String typed) {
        // As the tests use them, menu item 0 picks from the call log, 1 from contacts and 2 asks
        // for a typed number, which is confirmed with the dialog's negative button.
        click(a.findViewById(R.id.fabbl));
        shadowOf(dialog()).clickOnItem(source);
        idle();
        if (typed == null) {
            shadowOf(dialog()).clickOnItem(row);
        } else {
            ((EditText) dialog().findViewById(R.id.editTextDialogUserInput)).setText(typed);
            click(dialog().getButton(AlertDialog.BUTTON_NEGATIVE));
        }
        idle();
    }

    /** The rows on screen: name|number; */
    private static String rows(MainActivity a) {
        // Each adapter row is built with getView and no recycled view, so rows count even when the
        // ListView has not laid them out.
        ListView list = a.findViewById(R.id.lvMain);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            text.append(((TextView) row.findViewById(R.id.txtBlistName)).getText()).append('|')
                    .append(((TextView) row.findViewById(R.id.txtBlistNumber)).getText()).append(';');
        }
        return text.toString();
    }

    private static void tapRow(MainActivity a, int i) {
        ListView list = a.findViewById(R.id.lvMain);
        // The freshly built row is clicked directly, so the tap reaches the click handler the
        // adapter sets on the row view itself.
        click(list.getAdapter().getView(i, null, list));
    }

    /** The contact's send_to_voicemail mark, or -1 when there is no such contact. */
    private int mark(String name) {
        // Looks the contact up by display name: an empty cursor gives -1, 0 means present but
        // unmarked, and 1 means its calls go to voicemail.
        Cursor c = app.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[] {ContactsContract.Contacts.SEND_TO_VOICEMAIL}, "display_name = ?", new String[] {name}, null);
        int mark = c.moveToFirst() ? c.getInt(0) : -1;
        c.close();
        return mark;
    }

    @Test
    public void addsFromTheCallLogContactsAndTypedNumber() {
        // Inserted before the screen starts, so it is the only row at first; contacts and calls
        // added afterwards still show up once the pick lists open.
        new PhoneNumberInfo(app).insertListEntry("+74956291234", "Курьер", 1, 100, R.mipmap.ic_lphone);
        MainActivity a = start().get();
        StubDevice.addContact("Иван", "+79161234567");
        StubDevice.addCall("89031112233", null, CallLog.Calls.INCOMING_TYPE, 2000);
        StubDevice.addCall("+79161234567", "Иван", CallLog.Calls.INCOMING_TYPE, 1000);
        StubDevice.addCall("89165554433", null, CallLog.Calls.MISSED_TYPE, 3000);
        assertEquals("Курьер|+74956291234;", rows(a));

        // Call-log rows come newest first (times 3000, 2000, 1000), so row 1 is the call at 2000
        // from 89031112233. It is stored as +79031112233 under "+@+" plus that number because no
        // contact has it, and the toast names that entry.
        add(a, 0, 1, null);
        assertEquals(a.getString(R.string.Frg_blist15) + "+@+79031112233", ShadowToast.getTextOfLatestToast());
        add(a, 1, 0, null);
        // The number with brackets, spaces and dashes is normalized to +79165554433 and listed
        // under the name " ".
        add(a, 2, 0, "8 (916) 555-44-33");
        // Rows keep the order in which entries were added, after the one stored before start.
        assertEquals("Курьер|+74956291234;+@+79031112233|+79031112233;Иван|+79161234567; |+79165554433;", rows(a));
        // the number with no contact got its hidden stand-in contact
        assertEquals(0, mark("+@+79031112233"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.textbhelp).getVisibility());

        // duplicates: a typed or picked number is refused; a listed name opens its editor
        add(a, 2, 0, "+7 916 555 44 33");
        assertEquals(a.getString(R.string.Frg_blist13), ShadowToast.getTextOfLatestToast());
        // Call-log row 0 is the newest call, from 89165554433, which is already listed, so
        // Frg_blist16 refuses it.
        add(a, 0, 0, null);
        assertEquals(a.getString(R.string.Frg_blist16), ShadowToast.getTextOfLatestToast());
        // Picking Иван again shows Frg_blist14 with his name and opens the editor for his number
        // instead of adding a row.
        add(a, 1, 0, null);
        assertEquals(a.getString(R.string.Frg_blist14) + "Иван", ShadowToast.getTextOfLatestToast());
        assertEquals("+79161234567", shadowOf(a).getNextStartedActivity().getStringExtra("number"));
        // Four entries remain; the loaded array is one element longer than the entry count.
        assertEquals(4, new PhoneNumberInfo(app).loadBlackList().length - 1);
    }

    @Test
    public void callLogPickListsTheLastCallAndNeedsTheCallLogPermission() {
        MainActivity a = start().get();
        // The calls are added after start; row 1 is the older call, the missed one from
        // 89165554433, listed under its "+@+" name.
        StubDevice.addCall("89031112233", null, CallLog.Calls.INCOMING_TYPE, 2000);
        StubDevice.addCall("89165554433", null, CallLog.Calls.MISSED_TYPE, 1000);
        add(a, 0, 1, null);
        assertEquals("+@+79165554433|+79165554433;", rows(a));

        // With the call-log permission withdrawn, choosing the call-log source switches the tabs
        // to position 9 and shows Frg_blist11 instead of a pick list.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CALL_LOG);
        click(a.findViewById(R.id.fabbl));
        shadowOf(dialog()).clickOnItem(0);
        idle();
        assertEquals(9, ((TabLayout) a.findViewById(R.id.tabs)).getSelectedTabPosition());
        assertEquals(a.getString(R.string.Frg_blist11), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void switchMarksTheListedContactsSavesItsSideAndSetsTheWidgetIcon() {
        // AsyncTask work runs at once on the calling thread, so the switch's contact marking has
        // finished when the click returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MainActivity a = start().get();
        StubDevice.addContact("Иван", "+79161234567");
        StubDevice.addContact("Петр", "+79031112233");
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // A widget of the app's provider is created so the icon and text the switch writes to it
        // can be read back.
        int widget = widgets.createWidget(InfoWidget.class, R.layout.widgetmain);
        // Contacts row 0 is Иван, whose entry ties his contact to the list.
        add(a, 1, 0, null);
        // a typed number (name " ") ties no contact: none is marked that deleting it could not free
        add(a, 2, 0, "89031112233");

        // Turning blocking on marks Иван, whose entry came from his contact, saves b_onof as true
        // and redraws the widget with the block-list icon and the widget_on text.
        click(a.findViewById(R.id.switch_bl));
        assertEquals(1, mark("Иван"));
        assertEquals(0, mark("Петр"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("b_onof", false));
        View view = widgets.getViewFor(widget);
        assertEquals(R.drawable.infonum_bl, shadowOf(((ImageView) view.findViewById(R.id.imgwidget)).getDrawable()).getCreatedFromResId());
        assertEquals(a.getString(R.string.widget_on), ((TextView) view.findViewById(R.id.numberwidget)).getText().toString());

        // Turning blocking off clears Иван's mark, saves b_onof as false and restores the plain
        // icon.
        click(a.findViewById(R.id.switch_bl));
        assertEquals(0, mark("Иван"));
        assertTrue(!PreferenceManager.getDefaultSharedPreferences(app).getBoolean("b_onof", true));
        view = widgets.getViewFor(widget);
        assertEquals(R.drawable.infonum, shadowOf(((ImageView) view.findViewById(R.id.imgwidget)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void rowTapEditsOrDeletesTheEntryWhileBlockingIsOn() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        PhoneNumberInfo info = new PhoneNumberInfo(app);
        MainActivity a = start().get();
        StubDevice.addContact("Иван", "+79161234567");
        info.insertListEntry("+79161234567", "Иван", 0, 100, R.mipmap.ic_lphone);
        // BListEnabler creates the hidden contact named "+@+79031112233" for the number, and the
        // matching entry is inserted under that name.
        new BListEnabler(app).addEntry("+@+79031112233", "+79031112233");
        info.insertListEntry("+79031112233", "+@+79031112233", 0, 100, R.mipmap.ic_lphone);
        // The entries were written without going through the fragment, so onResume is called to
        // reload the list.
        a.getFragmentManager().findFragmentById(R.id.container).onResume();

        // While blocking is off, a tap only shows the ble4 toast.
        tapRow(a, 0);
        assertEquals(a.getString(R.string.ble4), ShadowToast.getTextOfLatestToast());
        click(a.findViewById(R.id.switch_bl));
        // Once blocking is on, the hidden contact of the listed entry is marked.
        assertEquals(1, mark("+@+79031112233"));

        tapRow(a, 0);
        // The dialog names the tapped number; its positive button opens Edit_blist for that entry.
        assertEquals(a.getString(R.string.Frg_blist7) + "+79161234567", shadowOf(dialog()).getMessage().toString());
        click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        Intent edit = shadowOf(a).getNextStartedActivity();
        Edit_blist editor = Robolectric.buildActivity(Edit_blist.class, edit).setup().get();
        assertEquals("Иван", ((TextView) editor.findViewById(R.id.txtEditName)).getText().toString());
        click(editor.findViewById(R.id.chkEditBlist));
        // Ticking the box and saving raises the stored bl flag from 0 to 1 and closes the editor.
        editor.saveEntry(null);
        assertEquals(1, info.findBlackListByNumber("+79161234567").bl);
        assertTrue(editor.isFinishing());

        tapRow(a, 0);
        // The negative button deletes the entry; Иван keeps his contact but loses the mark.
        click(dialog().getButton(AlertDialog.BUTTON_NEGATIVE));
        assertEquals(0, mark("Иван"));
        tapRow(a, 0);
        // Deleting the entry that now heads the list removes its hidden contact entirely and
        // leaves no rows.
        click(dialog().getButton(AlertDialog.BUTTON_NEGATIVE));
        assertEquals(-1, mark("+@+79031112233"));
        assertEquals("", rows(a));
    }

    @Test
    public void settingsButtonOpensBListSettingWhoseClearEmptiesTheList() {
        // b_onof is saved as on before the screen starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("b_onof", true).commit();
        PhoneNumberInfo info = new PhoneNumberInfo(app);
        ActivityController<MainActivity> main = start();
        MainActivity a = main.get();
        StubDevice.addContact("Иван", "+79161234567");
        info.insertListEntry("+79161234567", "Иван", 0, 100, R.mipmap.ic_lphone);
        new BListEnabler(app).addEntry("+@+79031112233", "+79031112233");
        info.insertListEntry("+79031112233", "+@+79031112233", 0, 100, R.mipmap.ic_lphone);
        // enable marks the contacts tied to entries, here Иван.
        new BListEnabler(app).enable();
        assertEquals(1, mark("Иван"));

        click(a.findViewById(R.id.imagebSetting));
        BListSetting setting = Robolectric.buildActivity(BListSetting.class, shadowOf(a).getNextStartedActivity()).setup().get();
        // clearList only asks. Confirming with the positive button empties the store, so
        // loadBlackList returns null, Иван is unmarked and the hidden contact is deleted.
        setting.clearList(null);
        click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(null, info.loadBlackList());
        assertEquals(0, mark("Иван"));
        assertEquals(-1, mark("+@+79031112233"));
        // it closes with result 1, on which the preference page opens it again
        assertEquals(1, shadowOf(setting).getResultCode());
        assertTrue(setting.isFinishing());

        // Pausing and resuming makes the fragment reload, and the idle lets it bind the empty
        // list.
        main.pause().resume();
        idle();
        assertEquals("", rows(a));
    }
}
