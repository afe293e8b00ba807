/*
 * Hosts the app's screens under a tab strip. onCreate prepares the database, adds the tabs from
 * tab_titles without selecting any, registers itself as listener, then selects the tab named by
 * the "screen" extra, so that first selection places the first fragment. Each later selection
 * replaces the container's fragment with a new one from createFragment, and the toolbar's home
 * button returns to tab 0. The activity and the tab strip are kept in static fields, so other
 * classes can reach the latest instance.
 */
package mag.com.infotel.trial.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

import mag.com.infotel.trial.R;
import mag.com.infotel.trial.database.DatabaseHelper;
import mag.com.infotel.trial.database.DatabaseInitializer;
import mag.com.infotel.trial.showcontact.ContactItem;

/**
 * The launcher: a toolbar holding textTitle, ten tabs and one fragment at a time. Tab 0 is the
 * main screen, tab 9 the permissions; the int extra "screen" picks the tab to open on.
 */
public class MainActivity extends AppCompatActivity implements TabLayout.OnTabSelectedListener {

    public static boolean appStarted = false;
    // Holds textTitle, which every fragment writes its title into.
    public static AppCompatActivity activity;
    // True while the main screen (tab 0) shows; the other fragments clear it.
    public static boolean actionBarReady = false;
    /**
     * Set in each onCreate, so it always refers to the strip of the most recent activity.
     */
    public static TabLayout tabLayout;
    public static List<ContactItem> contactList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        activity = this;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        // The database is prepared before any tab is selected, so the fragment placed by the
        // selection below starts only after the preparation.
        DatabaseInitializer.prepareDatabase(getApplicationContext(), DatabaseHelper.DATABASE_NAME);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        for (String title : getResources().getStringArray(R.array.tab_titles)) {
            // Passing false keeps each added tab unselected. The listener is attached only
            // afterwards, and the single select below then causes exactly one fragment
            // transaction.
            tabLayout.addTab(tabLayout.newTab().setText(title), false);
        }
        tabLayout.addOnTabSelectedListener(this);
        // A missing extra opens tab 0. getTabAt returns null for a position past the last tab, so
        // the extra must name an existing tab.
        tabLayout.getTabAt(getIntent().getIntExtra("screen", 0)).select();
    }

    /**
     * Builds a new fragment on every call. Positions 1 to 9 have their own screens, and any other
     * value, 0 included, gets the home fragment.
     */
    private Fragment createFragment(int position) {
        switch (position) {
            case 1: return new Frg_number();
            case 2: return new Frg_mpn();
            case 3: return new Frg_call();
            case 4: return new Frg_contact();
            case 5: return new Frg_blist();
            case 6: return new Frg_findcode();
            case 7: return new Frg_setting();
            case 8: return new Frg_About();
            case 9: return new Frg_permission();
            default: return new Frg_home();
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Only the home tab hides the up arrow and sets actionBarReady here.
        if (tab.getPosition() == 0) {
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBarReady = true;
        }
        // Because the commit allows state loss, a tab change still commits after the activity
        // state was saved; the change is then not restored.
        getFragmentManager().beginTransaction()
                .replace(R.id.container, createFragment(tab.getPosition()))
                .commitAllowingStateLoss();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    /**
     * Reselecting does nothing, so the current fragment stays instead of being rebuilt.
     */
    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow goes back to tab 0, whose selection replaces the fragment through
        // onTabSelected.
        if (item.getItemId() == android.R.id.home) {
            tabLayout.getTabAt(0).select();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
