/*
 * Tests SettingMessag, the editor for call-window styles, together with the ColorPickerDialog,
 * SelectFont and LogoSize screens it opens. openEditor starts it from a window-page item on the
 * chosen tab, and previewShown searches Robolectric's window manager for a view holding
 * toast_layout_root to tell whether the floating preview is up. The tests pick colours by touching
 * the picker's views, choose a font and a logo size in the screens reached through the dialogs'
 * negative button, and check that each result lands in default SharedPreferences under the first
 * tab's keys or the db-prefixed keys of the second tab.
 */
package mag.com.infotel.trial.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.ZoomControls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import mag.com.infotel.trial.R;
import mag.com.infotel.trial.preference.LogoSize;
import mag.com.infotel.trial.preference.PreferenceDependencies;
import mag.com.infotel.trial.preference.PreferenceDependenciesTest;
import mag.com.infotel.trial.preference.SelectFont;

@RunWith(RobolectricTestRunner.class)
public class SettingMessagTest {

    /**
     * Runs everything queued on the main looper; called after each click that may post dialogs or
     * window changes.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the window page, clicks the editor item and starts the editor it asks for. */
    public static SettingMessag openEditor(String key, boolean secondTab) {
        // Granted before the page opens, since the window page needs it before it starts an
        // editor.
        ShadowSettings.setCanDrawOverlays(true);
        PreferenceDependencies page = PreferenceDependenciesTest.openPage(R.id.pref_win);
        page.findViewById(secondTab ? R.id.tabbut2 : R.id.tabbut1).performClick();
        PreferenceDependenciesTest.clickPref(page, key);
        SettingMessag editor = Robolectric.buildActivity(SettingMessag.class,
                shadowOf(page).getNextStartedActivity()).setup().get();
        // Idled so the preview the editor adds is in the window manager before the tests look for
        // it.
        idle();
        return editor;
    }

    /** Whether a call-window preview (root toast_layout_root) is on screen. */
    public static boolean previewShown(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Views added through WindowManager, such as the preview, are not in the activity's view
        // tree, so they are searched in the shadow's list of added views.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (view.findViewById(R.id.toast_layout_root) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends only an ACTION_DOWN; the assertions that follow rely on the press alone being handled.
     */
    public static void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    /**
     * Depth-first search in child order that returns the first Button whose text equals the given
     * string, or null when none does; contentEquals compares against any CharSequence, styled text
     * included.
     */
    public static Button buttonWithText(View root, String text) {
        if (root instanceof Button && text.contentEquals(((Button) root).getText())) {
            return (Button) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                Button b = buttonWithText(((ViewGroup) root).getChildAt(i), text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    @Test
    public void numberWindowEditorPicksColourFontAndLogoSize() {
        SettingMessag editor = openEditor("onfont", false);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(editor);
        assertTrue(previewShown(editor));

        editor.findViewById(R.id.BtnWin).performClick();
        idle();
        // The preview is removed while the colour picker is open and comes back once it is closed.
        assertFalse(previewShown(editor));
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        View square = picker.findViewById(R.id.ambilwarna_viewSatBri);
        // right top corner of the square: full saturation and value of hue 0
        touch(square, square.getMeasuredWidth(), 0);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Touching the square's right top corner with the hue still at 0 stores opaque red,
        // 0xffff0000.
        assertEquals(0xffff0000, prefs.getInt("colorWin", 0));
        assertTrue(previewShown(editor));

        // For the text button, the dialog's negative button leads to the font screen instead of a
        // colour.
        editor.findViewById(R.id.BtnText).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        SelectFont font = Robolectric.buildActivity(SelectFont.class, shadowOf(editor).getNextStartedActivity()).setup().get();
        ((Spinner) font.findViewById(R.id.spinner)).setSelection(4);
        idle();
        buttonWithText(font.getWindow().getDecorView(), font.getString(R.string.pref_btn_save)).performClick();
        assertEquals("AGFuturaBold", prefs.getString("fontname0", ""));
        assertTrue(font.isFinishing());

        editor.findViewById(R.id.BtnBorder).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        LogoSize size = Robolectric.buildActivity(LogoSize.class, shadowOf(editor).getNextStartedActivity()).setup().get();
        ((ZoomControls) size.findViewById(R.id.zoomControls1)).getChildAt(1).performClick();
        size.findViewById(R.id.buttonOK).performClick();
        assertEquals(1.1f, prefs.getFloat("zoomImage", 0), 0.001f);
        assertTrue(size.isFinishing());
    }

    @Test
    public void contactWindowEditorOfTheSecondTabKeepsItsOwnKeys() {
        SettingMessag editor = openEditor("onContactfont", true);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(editor);
        assertTrue(previewShown(editor));

        editor.findViewById(R.id.CheckBoxNIK).performClick();
        // On the second tab the checkbox writes dbbcheckNIK and leaves bcheckNIK absent, and the
        // preview stays up.
        assertTrue(prefs.getBoolean("dbbcheckNIK", false));
        assertFalse(prefs.contains("bcheckNIK"));
        assertTrue(previewShown(editor));

        editor.findViewById(R.id.BtnFIO).performClick();
        idle();
        // BtnFIO both starts SelectFont and opens a colour picker, and it sets the static
        // fontIndex field to 4 for this field.
        assertEquals(SelectFont.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
        assertEquals(4, SelectFont.fontIndex);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        View hue = picker.findViewById(R.id.ambilwarna_viewHue);
        View square = picker.findViewById(R.id.ambilwarna_viewSatBri);
        // a third down the hue bar is hue 240 (blue); the right top corner of the square is full
        // saturation and value
        touch(hue, 0, hue.getMeasuredHeight() / 3f);
        touch(square, square.getMeasuredWidth(), 0);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Hue 240 with full saturation and value gives opaque blue, stored under the db-prefixed
        // key.
        assertEquals(0xff0000ff, prefs.getInt("dbcolorFIO", 0));
    }

    @Test
    public void pickerButtonsTellTheListenerOnce() {
        SettingMessag editor = openEditor("onfont", false);
        // A two-element array lets the anonymous listener count calls while the variable stays
        // effectively final: index 0 counts cancels and index 1 counts selections.
        final int[] cancelledSelected = new int[2];
        ColorPickerDialog.OnColorPickListener counter = new ColorPickerDialog.OnColorPickListener() {
            public void onCancel(ColorPickerDialog dialog) {
                cancelledSelected[0]++;
            }

            public void onColorSelected(ColorPickerDialog dialog, int color) {
                cancelledSelected[1]++;
            }
        };
        for (int button : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            // A fresh dialog for each button, so each press is counted on its own dialog.
            ColorPickerDialog picker = new ColorPickerDialog(editor, 0xff00ff00, counter);
            picker.show();
            picker.dialog.getButton(button).performClick();
            idle();
        }
        // Exactly one cancel and one selection in total means neither button reported twice or
        // reached the wrong callback.
        assertEquals("1 1", cancelledSelected[0] + " " + cancelledSelected[1]);
    }

    @Test
    public void leavingTheEditorTakesItsPreviewAlong() {
        ShadowSettings.setCanDrawOverlays(true);
        PreferenceDependencies page = PreferenceDependenciesTest.openPage(R.id.pref_win);
        PreferenceDependenciesTest.clickPref(page, "onContactfont");
        ActivityController<SettingMessag> controller = Robolectric.buildActivity(SettingMessag.class,
                shadowOf(page).getNextStartedActivity()).setup();
        // back from another screen the preview is gone until a box is ticked
        controller.pause().resume();
        controller.get().findViewById(R.id.CheckBoxNIK).performClick();
        assertTrue(previewShown(controller.get()));
        // Destroying the editor removes its preview window.
        controller.pause().stop().destroy();
        assertFalse(previewShown(controller.get()));
    }
}
