/*
 * Robolectric tests of the InfoWidget home-screen widget, using a CallRig rule for the
 * Application. After a ringing call from a block-listed number, the widget shows a time stamp, a
 * blocked-call text and the number. Tapping the widget starts MainActivity on the calls tab (3). A
 * freshly placed widget shows the block-list state as an image and a text. An update with an empty
 * name shows the number.
 */
package mag.com.infotel.trial.widget;

import static android.telephony.TelephonyManager.EXTRA_STATE_RINGING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

import mag.com.infotel.trial.CallRig;
import mag.com.infotel.trial.PhoneNumberInfo;
import mag.com.infotel.trial.R;
import mag.com.infotel.trial.StubDevice;
import mag.com.infotel.trial.ui.Frg_call;
import mag.com.infotel.trial.ui.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class InfoWidgetTest {

    /**
     * The rule supplies the Application, rig.app, that each test uses.
     */
    @Rule
    public final CallRig rig = new CallRig();

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    /**
     * Returns the resource id that the ImageView's drawable was created from, read through its
     * shadow, so tests can compare it with an R.drawable constant.
     */
    private static int image(View widget) {
        return shadowOf(((ImageView) widget.findViewById(R.id.imgwidget)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void showsTheBlockedCallAndATapOpensTheCallsTab() {
        Application app = rig.app;
        // The block-list switch is turned on before the number is listed and the widget is placed.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("b_onof", true).commit();
        new PhoneNumberInfo(app).insertListEntry("+79161234567", "Спам", 1, 100, 0);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // createWidget instantiates InfoWidget for the layout and returns the id that getViewFor
        // needs later.
        int widget = widgets.createWidget(InfoWidget.class, R.layout.widgetmain);

        // The view is fetched only after the ringing state, so it holds the widget as updated by
        // the call.
        CallRig.phone(EXTRA_STATE_RINGING, "+79161234567");
        View view = widgets.getViewFor(widget);
        // Expects "dd.MM HH:mm:ss" made only of digits, for example "29.10 14:05:33".
        assertTrue(text(view, R.id.timewidget).matches("\\d\\d\\.\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(" Вызов заблокирован", text(view, R.id.namewidget));
        assertEquals("+79161234567", text(view, R.id.numberwidget));

        StubDevice.install();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS);
        // Clicking the root view fires the widget's intent. Robolectric only records the started
        // activity, so the test builds MainActivity from that intent itself and checks that it
        // opens on tab 3 with Frg_call.
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, ((TabLayout) main.findViewById(R.id.tabs)).getSelectedTabPosition());
        assertTrue(main.getFragmentManager().findFragmentById(R.id.container) instanceof Frg_call);
    }

    @Test
    public void aPlacedWidgetShowsWhichSideTheBlockListIsOn() {
        Application app = rig.app;
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("b_onof", true).commit();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        View view = widgets.getViewFor(widgets.createWidget(InfoWidget.class, R.layout.widgetmain));
        // With the switch on, a placed widget shows the infonum_bl image and the widget_on text in
        // the number field.
        assertEquals(R.drawable.infonum_bl, image(view));
        assertEquals(app.getString(R.string.widget_on), text(view, R.id.numberwidget));
    }

    @Test
    public void anUpdateWithAnEmptyNameShowsTheNumber() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(rig.app));
        int widget = widgets.createWidget(InfoWidget.class, R.layout.widgetmain);
        // updateWidget reads these static fields. With an empty name, the number field must still
        // show the number.
        InfoWidget.nameText = "";
        InfoWidget.numberText = "+79161234567";
        InfoWidget.updateWidget(rig.app);
        assertEquals("+79161234567", text(widgets.getViewFor(widget), R.id.numberwidget));
    }
}
