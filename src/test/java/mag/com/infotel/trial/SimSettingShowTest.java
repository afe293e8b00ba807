/*
 * Drives the SIM settings screen end to end. MainActivity is opened with the screen extra 7, its
 * SIM preference is clicked, and the activity that click starts is built as SimSettingShow.
 * Robolectric's SubscriptionManager shadow supplies the active SIMs, so each test controls how
 * many cards there are and what their names and network codes are. The tests check the shown names
 * and logos and the checkbox state. They also check what ends up in default SharedPreferences once
 * the screen is closed and destroyed.
 */
package mag.com.infotel.trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowToast;

import mag.com.infotel.trial.setting.SettingMessagTest;
import mag.com.infotel.trial.ui.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class SimSettingShowTest {

    /**
     * Builds a SubscriptionInfo whose id is slot + 1, so slot 0 gets id 1, with mobile country
     * code 250. Only the display name and network code vary between tests.
     */
    private static SubscriptionInfo sim(int slot, String name, String mnc) {
        return SubscriptionInfoBuilder.newBuilder().setId(slot + 1).setSimSlotIndex(slot)
                .setDisplayName(name).setMcc("250").setMnc(mnc).buildSubscriptionInfo();
    }

    private static ActivityController<SimSettingShow> open(SubscriptionInfo... sims) {
        Context app = RuntimeEnvironment.getApplication();
        // Set before any activity is built, so the SIM list is in place by the time SimSettingShow
        // is set up.
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(sims);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("screen", 7)).setup().get();
        // Lets work posted during MainActivity's setup finish before its SIM preference is
        // clicked.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.pref_sim).performClick();
        // The click only records the started intent. Building an activity from that intent is what
        // creates SimSettingShow with the same extras.
        return Robolectric.buildActivity(SimSettingShow.class, shadowOf(activity).getNextStartedActivity()).setup();
    }

    @Test
    public void showsBothSimOperatorsAndStoresThem() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ActivityController<SimSettingShow> controller = open(sim(0, "МТС", "01"), sim(1, "МегаФон", "02"));
        SimSettingShow screen = controller.get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.linSim2).getVisibility());
        assertEquals("МТС", ((TextView) screen.findViewById(R.id.textsim1)).getText().toString());
        assertEquals("МегаФон", ((TextView) screen.findViewById(R.id.textsim2)).getText().toString());
        // The logo is checked by the drawable resource it was created from, because the ImageView
        // only holds a Drawable.
        assertEquals(R.drawable.i22, shadowOf(((ImageView) screen.findViewById(R.id.imageopersim1)).getDrawable()).getCreatedFromResId());

        // Toggles the choice before closing; the stored sim_show later reads true.
        screen.findViewById(R.id.checkBoxSim).performClick();
        SettingMessagTest.buttonWithText(screen.getWindow().getDecorView(), screen.getString(R.string.simsetting_close)).performClick();
        assertTrue(screen.isFinishing());
        // Preferences are read only after the lifecycle has run down to destroy, so anything the
        // screen stores while closing is included.
        controller.pause().stop().destroy();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(screen);
        assertTrue(prefs.getBoolean("sim_show", false));
        assertEquals(2, prefs.getInt("countSim", 0));
        assertEquals("МТС", prefs.getString("opername1", ""));
        // The second SIM, with network code 02, is stored as i20, while the first SIM's image view
        // shows i22.
        assertEquals("i20", prefs.getString("imgopersim2", ""));
    }

    @Test
    public void oneSimDisablesTheChoiceAndNoSimClosesTheScreen() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // sim_show starts true, so the checks below show that a single SIM turns the checkbox off
        // and disables it whatever was stored.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("sim_show", true).commit();
        SimSettingShow screen = open(sim(1, "Билайн", "99")).get();
        CheckBox choice = (CheckBox) screen.findViewById(R.id.checkBoxSim);
        assertFalse(choice.isChecked());
        assertFalse(choice.isEnabled());
        // the first SIM found is shown as the first one, whatever its slot
        assertEquals(View.GONE, screen.findViewById(R.id.linSim2).getVisibility());
        assertEquals("Билайн", ((TextView) screen.findViewById(R.id.textsim1)).getText().toString());

        // With READ_PHONE_STATE denied, a configured SIM is not enough: the screen is expected to
        // finish at once and toast the SimSettingShow1 string.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        ActivityController<SimSettingShow> none = open(sim(0, "МТС", "01"));
        assertTrue(none.get().isFinishing());
        assertEquals(none.get().getString(R.string.SimSettingShow1), ShadowToast.getTextOfLatestToast());
        none.pause().stop().destroy();
        // The -1 default tells a stored 0 apart from a missing key, so the closed screen must have
        // written countSim as 0.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(none.get()).getInt("countSim", -1));
    }
}
