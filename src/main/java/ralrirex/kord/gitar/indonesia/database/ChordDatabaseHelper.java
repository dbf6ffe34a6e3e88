package ralrirex.kord.gitar.indonesia.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The local database of chords saved offline: one content_table whose id grows with each saved
 * row, so "ORDER BY id DESC" lists the newest first.
 */
public class ChordDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "kordgitar.db";
    private static final int DATABASE_VERSION = 1;

    public ChordDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE content_table (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " subject TEXT, content TEXT, url TEXT, category TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
