package ralrirex.kord.gitar.indonesia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.util.concurrent.Uninterruptibles;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import ralrirex.kord.gitar.indonesia.activity.DetailActivity;
import ralrirex.kord.gitar.indonesia.activity.MainActivity;

/** Drives the app as Robolectric hosts it, against the chord server stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class ChordTestBase {

    /** "title - artist" of every song in the stand-in's data file. */
    static final List<String> SONGS;

    static {
        try {
            SONGS = Files.readAllLines(Paths.get("stubs/songs.txt")).stream()
                    .filter(line -> line.startsWith("## "))
                    .map(line -> line.split("\\|"))
                    .map(head -> head[2].trim() + " - " + head[1].trim())
                    .collect(Collectors.toList());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** AsyncTasks work on real threads and finish on the main looper: run it until done. */
    static void await(BooleanSupplier done) {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Uninterruptibles.sleepUninterruptibly(25, TimeUnit.MILLISECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Runs the background work of the loads that the action starts, leaving their results unposted. */
    static <T> T inBackground(Supplier<T> action) {
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        T result = action.get();
        background.runAll();
        ShadowPausedAsyncTask.overrideExecutor(null);
        return result;
    }

    /** Every list load shows a progress dialog until its rows are in. */
    static void awaitLoaded() {
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    static void networkOff() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        awaitLoaded();
        return activity;
    }

    /** Returns what the list showed while the screen's load had run only in the background. */
    static List<String> navigate(MainActivity activity, int drawerItem) {
        inBackground(() -> {
            ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu()
                    .performIdentifierAction(drawerItem, 0);
            shadowOf(Looper.getMainLooper()).idle();
            return null;
        });
        List<String> unposted = rows(activity);
        awaitLoaded();
        return unposted;
    }

    /** The drawer slides only as time passes and it is scrolled. */
    static DrawerLayout settle(MainActivity activity) {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
        return drawer;
    }

    static boolean drawerOpen(MainActivity activity) {
        return settle(activity).isDrawerOpen(GravityCompat.START);
    }

    /** The list keeps its rows until the search's result reaches the main thread. */
    static void search(MainActivity activity, String keyword) {
        List<String> shown = rows(activity);
        ((EditText) activity.findViewById(R.id.edSearch)).setText(keyword);
        inBackground(() -> ((Button) activity.findViewById(R.id.btnSearch)).performClick());
        assertEquals(shown, rows(activity));
        awaitLoaded();
    }

    /** What the list shows, a "title - artist" a row. */
    static List<String> rows(Activity activity) {
        ListView list = activity.findViewById(R.id.list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.title)).getText() + " - "
                    + ((TextView) row.findViewById(R.id.artis)).getText());
        }
        return rows;
    }

    static String song(Intent intent) {
        return intent.getStringExtra("title") + " - " + intent.getStringExtra("artis");
    }

    static Intent startedActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static Intent tap(Activity activity, int position) {
        ListView list = activity.findViewById(R.id.list);
        list.performItemClick(null, position, position);
        return startedActivity();
    }

    /** A song's detail screen, opened with the intent that its list row started. */
    static Intent songIntent(String keyword) {
        MainActivity main = start();
        navigate(main, R.id.searchChords);
        search(main, keyword);
        return tap(main, 0);
    }

    /** The related chords reach the list only on the main thread. */
    static DetailActivity detail(Intent intent) {
        DetailActivity activity = inBackground(
                () -> Robolectric.buildActivity(DetailActivity.class, intent).setup().get());
        assertTrue(rows(activity).isEmpty());
        TextView label = activity.findViewById(R.id.pilihlain);
        await(() -> label.getText().toString().equals("Mainkan Chord Lainnya :"));
        return activity;
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
