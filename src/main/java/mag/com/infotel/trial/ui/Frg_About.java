/*
 * Shows an about screen whose three text links open a privacy-policy dialog, a web page or a mail
 * composer, and whose rating bar records the user's rating. onCreateView wires the click handlers,
 * then seeds the bar from default SharedPreferences through loadRating, and only after that
 * attaches the rating listener. A change to a new value launches a mail for ratings up to 3 or the
 * store page for higher ones, then stores the value under "app_rating" and in the static rating
 * field. onResume reapplies the action-bar setup and title every time the fragment comes back.
 */
package mag.com.infotel.trial.ui;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import mag.com.infotel.trial.R;

public class Frg_About extends Fragment implements View.OnClickListener
{
    /**
     * Static, so the last known rating outlives this fragment instance within the process; the
     * rating listener compares new values against it to ignore a value it already handled.
     */
    public static float rating = 0;
    private RatingBar ratingBar;

    private void loadRating(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences (context);
        // Falls back to 0 when nothing was saved; the int cast drops the fraction, so a stored 3.5
        // gives progress 3.
        rating = prefs.getFloat ("app_rating", 0.0f);
        ratingBar.setProgress((int)rating);
    }

    private void configureActionBar()
    {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setHomeAsUpIndicator (R.drawable.ic_back);
        actionBar.setDisplayShowHomeEnabled (true);
        actionBar.setDisplayShowTitleEnabled (true);
        actionBar.setDisplayHomeAsUpEnabled (true);
        // Runs from onResume, so the back-arrow setup is reapplied each time this screen returns
        // to the foreground.
        MainActivity.actionBarReady = false;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate (R.layout.frg_about, container, false);
        ((TextView) rootView.findViewById(R.id.textPolic)).setOnClickListener(this);
        ((TextView) rootView.findViewById(R.id.textWebSite)).setOnClickListener(this);
        ((TextView) rootView.findViewById(R.id.textDevelop)).setOnClickListener(this);
        ratingBar = (RatingBar) rootView.findViewById(R.id.ratingBar);

       // Needs ratingBar already assigned, since loadRating calls setProgress on it.
       loadRating(getActivity());

       // Registered after loadRating so that restoring the saved value happens while no listener
       // is attached.
       setRatingListener();

        return rootView;
    }



    private void showPrivacyPolicy()
    {
        View body = LayoutInflater.from (getActivity ()).inflate (R.layout.dialog_web, null);
        // The root of dialog_web is cast directly, so that layout must consist of a bare WebView.
        WebView webView = (WebView) body;
        webView.getSettings ().setLoadWithOverviewMode (true);
        webView.getSettings ().setSupportZoom (false);
        // The policy page is read from the app's bundled assets, not from the network.
        webView.loadUrl ("file:///android_asset/privacy_policy.html");
        final AlertDialog dialog = new AlertDialog.Builder (getActivity (), R.style.Dialog)
                .setTitle (getString(R.string.privatepolis))
                .setView (body)
                .setPositiveButton ("OK", null)
                .show ();

        // The dialog is styled after show() because getButton only returns the button once the
        // dialog has been shown.
        Button posButton = dialog.getButton (AlertDialog.BUTTON_POSITIVE);
        posButton.setTextColor (getResources ().getColor (R.color.colorPrimary_Text));
        posButton.setBackgroundColor (getResources ().getColor (R.color.colorPrimary));
    }


    public void setRatingListener()
    {
        ratingBar.setOnRatingBarChangeListener (new RatingBar.OnRatingBarChangeListener()
        {
            @Override
            public void onRatingChanged (RatingBar ratingBar, float newRating, boolean fromUser)
            {
                // A value equal to the stored one is ignored, so mail or store is opened only when
                // the rating actually changes.
                if (newRating != rating)
                {
                    // low ratings ask for feedback by mail, high ones open the store page
                    if (newRating <= 3)
                    {
                        try
                        {
                            Intent emailIntent = new Intent (Intent.ACTION_SENDTO, Uri.fromParts ("mailto", "feedback@mail.example", null));
                            // The rating goes into the subject as text; for example, 2.0 is
                            // formatted as "2.0".
                            emailIntent.putExtra (Intent.EXTRA_SUBJECT, "\"Caller ID\" rating " + String.valueOf(newRating) +"\uD83C\uDF1F");
                            emailIntent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
                            emailIntent.putExtra(Intent.EXTRA_TEXT,  getString(R.string.sendrating));
                            // Any failure here is only logged, and the new rating is still saved
                            // below.
                            startActivity (Intent.createChooser (emailIntent, "Send email..."));
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    else
                        openMarketPage();

                    // The rating is saved whichever branch ran and whether or not its launch
                    // succeeded; updating the static field afterwards makes the next comparison
                    // use this value.
                    saveRating(getActivity(), newRating);
                    rating = newRating;
                }
            }
        });
    }

    protected void saveRating(Context context, float rating)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences (context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat ("app_rating", rating);
        // commit writes synchronously and returns only after the value is stored.
        editor.commit();
    }

    private void openMarketPage()
    {
        try
        {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("market://details?id=mag.com.infotel.trial"));
            // If no installed app handles the market scheme, startActivity throws, and the catch
            // shows a toast instead.
            startActivity(i);
        }
        catch (Exception e)
        {
            Toast.makeText(getActivity(), R.string.message9,Toast.LENGTH_LONG).show();
        }
    }



    @Override
    public void onResume()
    {
        super.onResume();
        configureActionBar();
        // setActionTitle finds textTitle through the static MainActivity.activity reference, not
        // through getActivity().
        setActionTitle (getString(R.string.app_name));
    }

    public void setActionTitle (String title)
    {
        ((TextView) MainActivity.activity.findViewById (R.id.textTitle)).setText (title);
    }



    @Override
    public void onClick (View v)
    {
        // The ids are tested in separate ifs, and each branch has its own try, so one link's
        // failure is only logged (or, for the policy dialog, silently dropped) and never reaches
        // the caller.
        try
        {
            int id = v.getId ();
            if (id == R.id.textPolic)
            {
                try
                {
                    showPrivacyPolicy ();
                }
                catch (Exception e)
                {
                }
            }
           if (id == R.id.textWebSite)
            {
                try
                {
                    try
                    {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse("http://www.developer.example/"));
                        startActivity(i);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            if (id == R.id.textDevelop)
            {
                try
                {
                    try
                    {
                        Intent emailIntent = new Intent (Intent.ACTION_SENDTO, Uri.fromParts ("mailto", "developer@mail.example", null));
                        emailIntent.putExtra (Intent.EXTRA_SUBJECT, "\"Caller ID\"");
                        emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.sendmail));
                        startActivity (Intent.createChooser (emailIntent, "Send email..."));
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace ();
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace ();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace ();
        }
    }
}
