/*
 * Drives MainActivity on its about screen through Robolectric and checks what each link and the
 * rating bar do. The privacy link must show a dialog whose WebView loaded a bundled asset page.
 * The site and developer links start intents that are read back in order from the shadow activity.
 * A rating of 2 sends a feedback mail, while a rating of 5 opens the store page and saves the
 * rating.
 */
package mag.com.infotel.trial.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RatingBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import mag.com.infotel.trial.R;

@RunWith(RobolectricTestRunner.class)
public class Frg_AboutTest {

    /**
     * Depth-first search that returns the first WebView met in pre-order, or null; the loop
     * condition checks for ViewGroup first, so a leaf that is not a WebView skips the loop and
     * yields null.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = findWebView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void privacySiteMailAndRating() {
        // Screen extra 8 makes MainActivity put the about fragment in the container, as the
        // assertion below confirms.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("screen", 8);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Runs tasks posted to the main looper, such as the pending fragment transaction, before
        // the container is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof Frg_About);

        activity.findViewById(R.id.textPolic).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebView page = findWebView(dialog.getWindow().getDecorView());
        assertEquals("file:///android_asset/privacy_policy.html", shadowOf(page).getLastLoadedUrl());
        dialog.dismiss();

        activity.findViewById(R.id.textWebSite).performClick();
        // getNextStartedActivity removes and returns the oldest unread started intent, so each
        // later read sees only what the next click started.
        Intent site = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://www.developer.example/", site.getDataString());

        activity.findViewById(R.id.textDevelop).performClick();
        // The started intent carries the mail intent in EXTRA_INTENT; getSchemeSpecificPart drops
        // the URI scheme and leaves the bare address.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("developer@mail.example", mail.getData().getSchemeSpecificPart());

        RatingBar rating = (RatingBar) activity.findViewById(R.id.ratingBar);
        // Setting the rating from code still reaches the fragment's listener.
        rating.setRating(2);
        mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("feedback@mail.example", mail.getData().getSchemeSpecificPart());
        rating.setRating(5);
        assertEquals("market://details?id=mag.com.infotel.trial", shadowOf(activity).getNextStartedActivity().getDataString());
        // With a default of 0, this passes only if the rating of 5 was written under app_rating.
        assertEquals(5f, PreferenceManager.getDefaultSharedPreferences(activity).getFloat("app_rating", 0), 0f);
    }
}
