package ralrirex.kord.gitar.indonesia;

import android.widget.ListView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import ralrirex.kord.gitar.indonesia.activity.MainActivity;

/**
 * Starts the app with Robolectric as its host: MainActivity is created as Android does (create,
 * start, resume, visible), and once its first screen has loaded, what it shows is printed. This
 * is the host's part only and not one of the tests; it fails only when that load never ends.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        // Waits, as the tests do, until the first list's loading dialog is gone.
        MainActivity activity = ChordTestBase.start();
        System.out.println("== " + activity.getSupportActionBar().getTitle() + " ==");
        ListView list = activity.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(i);
            System.out.println(row.get("title") + "  -  " + row.get("artis"));
        }
    }
}
