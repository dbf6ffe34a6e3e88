/*
 * Hosts the navigation drawer and swaps the main content area between chord-list fragments.
 * onCreate wires the toolbar, drawer toggle and navigation listener, then picks the first screen
 * from connectivity: the default random-chords fragment when online, offline chords otherwise.
 * Drawer items, the search menu item and that start-up choice all go through selectItem, which
 * either starts an external Intent or replaces the content fragment and sets the toolbar title.
 */
package ralrirex.kord.gitar.indonesia.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import ralrirex.kord.gitar.indonesia.R;
import ralrirex.kord.gitar.indonesia.fragment.OfflineChordsFragment;
import ralrirex.kord.gitar.indonesia.fragment.RandomChordsFragment;
import ralrirex.kord.gitar.indonesia.fragment.RecentChordsFragment;
import ralrirex.kord.gitar.indonesia.fragment.SearchFragment;
import ralrirex.kord.gitar.indonesia.fragment.TopChordsFragment;

import com.google.firebase.analytics.FirebaseAnalytics;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    private FirebaseAnalytics firebaseAnalytics;
 
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle links the toolbar's drawer button to the drawer, and syncState makes its icon
        // match the drawer's current open state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        //menampilkan random chord pada saat pertama kali dijalankan
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        //Checking internet connection connected or disconnected
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Without an active network only locally saved chords can be shown, so the offline list is
        // chosen.
        if(activeNetwork != null && activeNetwork.isConnectedOrConnecting())
        {
            // An id of 0 matches no case in selectItem, so it falls to the default branch and
            // shows random chords under the app name.
            selectItem(0);
        }else{

            selectItem(R.id.offlineChords);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The search action reuses the same path as the drawer entry for search.
        if(id == R.id.menu_search){
            selectItem(R.id.searchChords);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back first closes an open drawer and only otherwise leaves the activity.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }

    }


    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        // Returning true marks the item as selected in the drawer.
        selectItem(item.getItemId());
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Takes either a menu item id or 0; share, developer page and rate items launch Intents and
     * leave fragment null, so the content and title stay as they were.
     */
    private void selectItem(int item) {
        Fragment fragment = null;
        String titleFragment = getResources().getString(R.string.app_name);

        switch (item) {

            case R.id.nav_share:
                //share content via social media ....
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.subject));
                // The shared text combines the app name, a handle and a store link from string
                // resources.
                intent.putExtra(Intent.EXTRA_TEXT, "Try Instal "+getResources().getString(R.string.app_name) +" @"+getString(R.string.usertwitter)+" " + getString(R.string.gplay_web_url));
                startActivity(Intent.createChooser(intent, getString(R.string.share_via)));
                break;
            case R.id.nav_dev:
                //show all apss
                Intent intentapp = new Intent(Intent.ACTION_VIEW);
                intentapp.setData(Uri.parse(getString(R.string.android_store)));
                startActivity(intentapp);

                break;
            case R.id.nav_rate:
                Intent intentRate = new Intent(Intent.ACTION_VIEW);
                intentRate.setData(Uri.parse(getString(R.string.rateApp)));
                startActivity(intentRate);

                break;

            case R.id.randomChords:
                // Each selection creates a new fragment instance rather than reusing the one
                // already shown.
                fragment = new RandomChordsFragment();
                titleFragment = "Random Chords";
                break;

            case R.id.topPlay:
                fragment = new TopChordsFragment();
                titleFragment = "Top Chords";
                break;

            case R.id.recentPlay:
                fragment = new RecentChordsFragment();
                titleFragment = "Recent Play";
                break;

            case R.id.offlineChords:
                fragment = new OfflineChordsFragment();
                titleFragment = "Your offline chords";
                break;

            case R.id.searchChords:
                fragment = new SearchFragment();
                titleFragment = "Search chords";
                break;

            default:
                // Any unlisted id, including the 0 passed at start-up, shows random chords.
                fragment = new RandomChordsFragment();
                titleFragment = getResources().getString(R.string.app_name);
        }

        if (fragment != null) {

            FragmentManager fragmentManager = getFragmentManager();

            // replace removes whatever fragment is in content_frame; no back-stack entry is added,
            // so Back does not return to the previous list.
            fragmentManager.beginTransaction()
                    .replace(R.id.content_frame, fragment).commit();
            // The action bar exists because onCreate set the toolbar as the support action bar.
            getSupportActionBar().setTitle(titleFragment);
        }
    }
}
