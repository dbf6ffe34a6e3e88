package ralrirex.kord.gitar.indonesia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.view.menu.ActionMenuItemView;
import android.text.Html;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import ralrirex.kord.gitar.indonesia.activity.DetailActivity;
import ralrirex.kord.gitar.indonesia.activity.MainActivity;
import ralrirex.kord.gitar.indonesia.database.ChordDatabaseHelper;

public class DetailActivityTest extends ChordTestBase {

    static int saveIcon(DetailActivity activity) {
        ActionMenuItemView save = activity.findViewById(R.id.menu_save);
        return shadowOf(save.getItemData().getIcon()).getCreatedFromResId();
    }

    static Cursor saved(DetailActivity activity) {
        return new ChordDatabaseHelper(activity).getReadableDatabase()
                .rawQuery("SELECT subject, content, url, category FROM content_table", null);
    }

    @Test
    public void showsTheChordSheetAndKeepsTheScreenOn() {
        Intent intent = songIntent("sayange");
        DetailActivity activity = detail(intent);

        assertEquals("Rasa Sayange - Lagu Rakyat Maluku",
                ((TextView) activity.findViewById(R.id.textView)).getText().toString());
        assertEquals(Html.fromHtml(intent.getStringExtra("kord")).toString(),
                ((TextView) activity.findViewById(R.id.detaildesc)).getText().toString());
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void listsRelatedChordsAndOpensOne() {
        DetailActivity activity = detail(songIntent("sayange"));

        assertEquals(Arrays.asList("Ayo Mama - Lagu Rakyat Maluku", "Burung Kakak Tua - Lagu Rakyat Maluku"),
                rows(activity));
        Intent next = tap(activity, 1);
        assertEquals(DetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Burung Kakak Tua - Lagu Rakyat Maluku", song(next));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void saveKeepsOneRowPerTitle() {
        Intent intent = songIntent("pisang");
        DetailActivity activity = detail(intent);
        shadowOf(activity).clickMenuItem(R.id.menu_save);

        assertEquals("Chord berhasil tersimpan secara offline...", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_action_discard, saveIcon(activity));
        Cursor row = saved(activity);
        assertTrue(row.moveToFirst());
        assertEquals(Arrays.asList("Ampar Ampar Pisang", intent.getStringExtra("kord"),
                intent.getStringExtra("updatelastview"), "Lagu Rakyat Kalimantan"),
                Arrays.asList(row.getString(0), row.getString(1), row.getString(2), row.getString(3)));

        shadowOf(detail(intent)).clickMenuItem(R.id.menu_save);
        assertEquals(1, saved(activity).getCount());
    }

    @Test
    public void removeDeletesASavedChord() {
        shadowOf(detail(songIntent("apuse"))).clickMenuItem(R.id.menu_save);
        MainActivity main = start();
        navigate(main, R.id.offlineChords);
        DetailActivity activity = detail(tap(main, 0));
        assertEquals(R.drawable.ic_action_discard, saveIcon(activity));

        shadowOf(activity).clickMenuItem(R.id.menu_save);
        assertEquals("Chord berhasil dihapus dari offline chord", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_action_save, saveIcon(activity));
        assertEquals(0, saved(activity).getCount());
    }

    @Test
    public void shareRateAndUp() {
        DetailActivity activity = detail(songIntent("gundul"));

        shadowOf(activity).clickMenuItem(R.id.menu_share);
        Intent chooser = startedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Chord Gitar Gundul Pacul @" + string(R.string.usertwitter) + " " + string(R.string.gplay_web_url),
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(activity).clickMenuItem(R.id.menu_rate);
        assertEquals(Uri.parse(string(R.string.rateApp)), startedActivity().getData());

        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
