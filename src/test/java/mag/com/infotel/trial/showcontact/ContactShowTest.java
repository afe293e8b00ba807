/*
 * Tests ContactShow, the contact card, against a contact stored in StubDevice and against call and
 * operator data written through PhoneNumberInfo. show starts the card from an intent carrying the
 * contact id and a colour. block flattens one number block into a single string of texts, a
 * visibility flag and drawable resource ids, so each block is compared in one assertion. The tests
 * cover a contact with a photo and details, one with neither, and one with eleven numbers, along
 * with the edit, dial and close actions.
 */
package mag.com.infotel.trial.showcontact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import mag.com.infotel.trial.DeviceBitmapFactory;
import mag.com.infotel.trial.PhoneNumberInfo;
import mag.com.infotel.trial.R;
import mag.com.infotel.trial.StubDevice;
import mag.com.infotel.trial.WinOutcallActivity;
import mag.com.infotel.trial.database.DatabaseHelper;
import mag.com.infotel.trial.database.DatabaseInitializer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceBitmapFactory.class)
public class ContactShowTest {

    /**
     * The id goes in as a string extra under idcontact, and the colour as an int under bcolor.
     */
    private static ContactShow show(long id, int color) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactShow.class)
                .putExtra("idcontact", String.valueOf(id)).putExtra("bcolor", color);
        return Robolectric.buildActivity(ContactShow.class, intent).setup().get();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** A number block as number|type|operator|region|country|calls|ported mark shown|logo|flag. */
    private static String block(View b) {
        return text(b, R.id.numer_contact) + "|" + text(b, R.id.type_contact) + "|" + text(b, R.id.textViewOper)
                + "|" + text(b, R.id.textViewRegion) + "|" + text(b, R.id.acounrtytxt) + "|" + text(b, R.id.textReportwin)
                + "|" + (b.findViewById(R.id.imageViewbdpn).getVisibility() == View.VISIBLE)
                + "|" + shadowOf(((ImageView) b.findViewById(R.id.image_oper)).getDrawable()).getCreatedFromResId()
                + "|" + shadowOf(((ImageView) b.findViewById(R.id.img_flag)).getDrawable()).getCreatedFromResId();
    }

    /** The card's button with this text (the layout's buttons call the activity by android:onClick). */
    private static View button(ContactShow a, int text) {
        // Buttons are found by their text, and found.get(0) throws if no view carries it.
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, a.getString(text), View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    @Test
    public void cardShowsTheContactItsNumbersAndDials() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StubDevice.install();
        long id = StubDevice.addContact("Борис Петров", "+79161234567", "8 (495) 629-12-34", "+79139123456");
        StubDevice.addDetails(id, "boris@mail.ru", "ООО Ромашка", "Директор", "Боря", "Друг детства", "Москва, Тверская 1");
        InputStream png = app.getResources().openRawResource(R.drawable.i22);
        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        // Copies the raw image byte by byte so the stored photo holds exactly the resource's
        // bytes.
        for (int b; (b = png.read()) != -1; ) photo.write(b);
        StubDevice.addPhoto(id, photo.toByteArray());
        DatabaseInitializer.prepareDatabase(app, DatabaseHelper.DATABASE_NAME);
        PhoneNumberInfo store = new PhoneNumberInfo(app);
        // The number is saved without its leading +7, yet the third block, for +79139123456, shows
        // МегаФон and the ported mark, so the lookup matches these two forms.
        store.saveOperator("9139123456", "МегаФон", 20);
        // After these two records the first block shows 2 calls, while the other numbers show 0.
        store.recordCallTimeAll("+79161234567", 1);
        store.recordCall("+79161234567");

        ContactShow a = show(id, Color.WHITE);
        View card = a.getWindow().getDecorView();
        assertEquals("Борис Петров|Боря|Директор|ООО Ромашка|boris@mail.ru|Москва, Тверская 1|Друг детства",
                text(card, R.id.textFIO) + "|" + text(card, R.id.TextViewNick) + "|" + text(card, R.id.textViewDolgn)
                + "|" + text(card, R.id.textViewOrgname) + "|" + text(card, R.id.textViewEmail)
                + "|" + text(card, R.id.textVAdress) + "|" + text(card, R.id.textVNote));
        for (int row : new int[] {R.id.LinearLayoutNick, R.id.addEmail_layout, R.id.LinearLayoutAdres, R.id.LinearLayoutNote})
            assertEquals(View.VISIBLE, a.findViewById(row).getVisibility());
        assertTrue(((ImageView) a.findViewById(R.id.imagefoto)).getDrawable() instanceof BitmapDrawable);
        // With a photo the header takes the popup size as its height; without one it stays
        // WRAP_CONTENT, as the second test checks.
        assertEquals(a.getPopupSize(), a.findViewById(R.id.linfoto).getLayoutParams().height);

        ViewGroup blocks = a.findViewById(R.id.addContact_layout);
        // One block per number, in the order the contact lists them.
        assertEquals(3, blocks.getChildCount());
        assertEquals("+7(916)123-45-67|Мобильный|МТС|Москва и Московская область |Россия|2|false|" + R.drawable.i22
                + "|" + R.drawable.m7, block(blocks.getChildAt(0)));
        // The last call is shown with today's date, and for the time only the format is checked.
        assertEquals(new SimpleDateFormat("dd.MM.yyyy").format(new Date()), text(blocks.getChildAt(0), R.id.textVDate));
        assertTrue(text(blocks.getChildAt(0), R.id.textVtime).matches("\\d\\d:\\d\\d:\\d\\d"));
        assertEquals("+7(495)629-12-34|Мобильный|МГТС| Москва  Тверской район (ЦАО)|Россия|0|false|" + R.drawable.i6
                + "|" + R.drawable.m7, block(blocks.getChildAt(1)));
        assertEquals("+7(913)912-34-56|Мобильный|МегаФон|Новосибирская область |Россия|0|true|" + R.drawable.i20
                + "|" + R.drawable.m7, block(blocks.getChildAt(2)));

        button(a, R.string.ui_contact_edit).performClick();
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals("content://com.android.contacts/contacts/" + id, edit.getDataString());
        // Tapping a number's button starts WinOutcallActivity with the formatted number as a tel:
        // URI and finishes the card.
        blocks.getChildAt(0).findViewById(R.id.contactButton_layout).performClick();
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(WinOutcallActivity.class.getName(), dial.getComponent().getClassName());
        assertEquals("tel:+7(916)123-45-67", dial.getDataString());
        assertTrue(a.isFinishing());
    }

    @Test
    public void contactWithoutPhotoOrDetailsShowsNameNumberAndAvatarColour() {
        StubDevice.install();
        long id = StubDevice.addContact("Анна", "+380441234567");
        // Without a photo, the given colour fills both the header background and the status bar.
        ContactShow a = show(id, 0xff0f9d58);
        assertEquals("Анна", text(a.getWindow().getDecorView(), R.id.textFIO));
        for (int row : new int[] {R.id.LinearLayoutNick, R.id.addEmail_layout, R.id.LinearLayoutAdres, R.id.LinearLayoutNote})
            assertEquals(View.GONE, a.findViewById(row).getVisibility());
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, a.findViewById(R.id.linfoto).getLayoutParams().height);
        assertEquals(0xff0f9d58, ((ColorDrawable) a.findViewById(R.id.linfoto).getBackground()).getColor());
        assertEquals(0xff0f9d58, a.getWindow().getStatusBarColor());
        ViewGroup blocks = a.findViewById(R.id.addContact_layout);
        assertEquals("+380(441)234-56-7|Мобильный||Киев Киев|Украина|0|false|" + R.drawable.i1 + "|" + R.drawable.m380,
                block(blocks.getChildAt(0)));

        button(a, R.string.ui_contact_close).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void contactWithElevenNumbersShowsThemAll() {
        StubDevice.install();
        String[] numbers = new String[11];
        // i from 0 to 10 appends suffixes 10 to 20, so the eleventh block holds +79161234520,
        // shown as +7(916)123-45-20.
        for (int i = 0; i < 11; i++) numbers[i] = "+791612345" + (10 + i);
        ViewGroup blocks = show(StubDevice.addContact("Олег", numbers), Color.WHITE).findViewById(R.id.addContact_layout);
        assertEquals(11, blocks.getChildCount());
        assertEquals("+7(916)123-45-20", text(blocks.getChildAt(10), R.id.numer_contact));
    }
}
