package ralrirex.kord.gitar.indonesia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import ralrirex.kord.gitar.indonesia.activity.DetailActivity;
import ralrirex.kord.gitar.indonesia.activity.MainActivity;

public class ListsTest extends ChordTestBase {

    @Test
    public void randomChordsListsServerSongsRefreshesAndOpensOne() {
        MainActivity activity = start();
        List<String> rows = rows(activity);
        assertTrue(SONGS.containsAll(rows));

        Intent intent = tap(activity, 1);
        assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(rows.get(1), song(intent));
        for (String extra : new String[] {"url", "updatelastview", "kord"}) {
            assertTrue(extra, intent.getStringExtra(extra).length() > 0);
        }

        inBackground(() -> activity.findViewById(R.id.buttonRefresh).performClick());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(rows, rows(activity));
        awaitLoaded();
        assertTrue(SONGS.containsAll(rows(activity)) && rows(activity).size() == rows.size());
    }

    @Test
    public void leavingWhileLoadingClosesTheDialog() {
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        Dialog loading = ShadowDialog.getLatestDialog();

        screen.pause().stop().destroy();
        assertFalse(loading.isShowing());
    }

    @Test
    public void randomChordsOptionsItemsShareAndOpenTheStore() {
        MainActivity activity = start();

        shadowOf(activity).clickMenuItem(R.id.menu_share);
        Intent share = startedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(string(R.string.message) + " " + string(R.string.gplay_web_url),
                share.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        assertEquals(Uri.parse(string(R.string.android_store)), startedActivity().getData());
        shadowOf(activity).clickMenuItem(R.id.menu_rate);
        assertEquals(Uri.parse(string(R.string.rateApp)), startedActivity().getData());
    }

    @Test
    public void topChordsListTheMostPlayedFirst() {
        MainActivity activity = start();
        navigate(activity, R.id.topPlay);
        List<String> rows = rows(activity);
        assertEquals(SONGS.size(), rows.size());
        String least = rows.get(rows.size() - 1);

        for (int i = 0; i < 30 && !rows(activity).get(0).equals(least); i++) {
            detail(tap(activity, rows(activity).indexOf(least)));
            List<String> shown = rows(activity);
            inBackground(() -> activity.findViewById(R.id.buttonRefresh).performClick());
            assertEquals(shown, rows(activity));
            awaitLoaded();
        }
        assertEquals(least, rows(activity).get(0));
    }

    @Test
    public void recentPlayListsTheLastPlayedFirst() {
        MainActivity activity = start();
        Intent played = tap(activity, 0);
        detail(played);

        assertTrue(navigate(activity, R.id.recentPlay).isEmpty());
        assertEquals(song(played), rows(activity).get(0));
    }

    @Test
    public void offlineChordsListsSavedChordsNewestFirst() {
        for (String keyword : new String[] {"apuse", "gundul"}) {
            shadowOf(detail(songIntent(keyword))).clickMenuItem(R.id.menu_save);
        }
        MainActivity activity = start();
        assertTrue(navigate(activity, R.id.offlineChords).isEmpty());

        assertEquals(Arrays.asList("Gundul Pacul - Lagu Rakyat Jawa", "Apuse - Lagu Rakyat Papua"),
                rows(activity));
        Intent intent = tap(activity, 0);
        assertEquals("Gundul Pacul - Lagu Rakyat Jawa", song(intent));
        assertEquals("1", intent.getStringExtra("offlinechord"));
    }

    @Test
    public void searchListsMatchesOfTheKeyword() {
        MainActivity activity = start();
        navigate(activity, R.id.searchChords);

        search(activity, "kakak TUA");
        assertEquals(Arrays.asList("Burung Kakak Tua - Lagu Rakyat Maluku"), rows(activity));
        assertEquals("Burung Kakak Tua - Lagu Rakyat Maluku", song(tap(activity, 0)));

        search(activity, "");
        assertEquals(SONGS.size(), rows(activity).size());
    }

    @Test
    public void withoutNetworkListsStayEmptyWithAToastAndRefresh() {
        MainActivity activity = start();
        networkOff();

        for (int screen : new int[] {R.id.randomChords, R.id.topPlay, R.id.recentPlay}) {
            navigate(activity, screen);
            assertEquals("Please check your Internet connection.", ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
            activity.findViewById(R.id.buttonRefresh).performClick();
            awaitLoaded();
            assertEquals("Please check your Internet connection.", ShadowToast.getTextOfLatestToast());
            assertTrue(rows(activity).isEmpty());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonRefresh).getVisibility());
        }

        navigate(activity, R.id.searchChords);
        ShadowToast.reset();
        search(activity, "sayange");
        assertEquals("Please check your Internet connection.", ShadowToast.getTextOfLatestToast());
        assertTrue(rows(activity).isEmpty());
    }
}
