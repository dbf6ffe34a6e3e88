package ralrirex.kord.gitar.indonesia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import org.junit.Test;

import ralrirex.kord.gitar.indonesia.activity.MainActivity;
import ralrirex.kord.gitar.indonesia.fragment.OfflineChordsFragment;
import ralrirex.kord.gitar.indonesia.fragment.RandomChordsFragment;
import ralrirex.kord.gitar.indonesia.fragment.RecentChordsFragment;
import ralrirex.kord.gitar.indonesia.fragment.SearchFragment;
import ralrirex.kord.gitar.indonesia.fragment.TopChordsFragment;

public class MainActivityTest extends ChordTestBase {

    static String title(MainActivity activity) {
        return activity.getSupportActionBar().getTitle().toString();
    }

    static Class<?> screen(MainActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.content_frame).getClass();
    }

    @Test
    public void startShowsToolbarDrawerAndRandomChords() {
        MainActivity activity = start();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar).getVisibility());
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nav_view).getVisibility());
        assertEquals(string(R.string.app_name), title(activity));
        assertEquals(RandomChordsFragment.class, screen(activity));
        assertFalse(rows(activity).isEmpty());
        assertTrue(SONGS.containsAll(rows(activity)));
    }

    @Test
    public void startWithoutNetworkShowsOfflineChords() {
        networkOff();
        MainActivity activity = start();

        assertEquals("Your offline chords", title(activity));
        assertEquals(OfflineChordsFragment.class, screen(activity));
    }

    @Test
    public void drawerItemsOpenTheirScreenAndCloseTheDrawer() {
        MainActivity activity = start();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        int[] items = {R.id.randomChords, R.id.topPlay, R.id.recentPlay, R.id.offlineChords, R.id.searchChords};
        String[] titles = {"Random Chords", "Top Chords", "Recent Play", "Your offline chords", "Search chords"};
        Class<?>[] screens = {RandomChordsFragment.class, TopChordsFragment.class,
                RecentChordsFragment.class, OfflineChordsFragment.class, SearchFragment.class};

        for (int i = 0; i < items.length; i++) {
            drawer.openDrawer(GravityCompat.START, false);
            navigate(activity, items[i]);
            assertEquals(titles[i], title(activity));
            assertEquals(screens[i], screen(activity));
            assertFalse(drawerOpen(activity));
        }
    }

    @Test
    public void drawerShareOffersTheApp() {
        MainActivity activity = start();
        navigate(activity, R.id.nav_share);

        Intent chooser = startedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Try Instal " + string(R.string.app_name) + " @" + string(R.string.usertwitter)
                + " " + string(R.string.gplay_web_url), share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(string(R.string.app_name), title(activity));
    }

    @Test
    public void drawerMoreAppsAndRateOpenTheStore() {
        MainActivity activity = start();
        navigate(activity, R.id.nav_dev);
        Intent store = startedActivity();
        navigate(activity, R.id.nav_rate);
        Intent rate = startedActivity();

        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse(string(R.string.android_store)), store.getData());
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(Uri.parse(string(R.string.rateApp)), rate.getData());
    }

    @Test
    public void toolbarSearchOpensTheSearchScreen() {
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.menu_search);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Search chords", title(activity));
        assertEquals(SearchFragment.class, screen(activity));
    }

    @Test
    public void backClosesAnOpenDrawerBeforeLeaving() {
        MainActivity activity = start();
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);

        activity.onBackPressed();
        assertFalse(drawerOpen(activity));
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
