package ralrirex.kord.gitar.indonesia.fragment;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import ralrirex.kord.gitar.indonesia.R;
import ralrirex.kord.gitar.indonesia.activity.DetailActivity;
import ralrirex.kord.gitar.indonesia.adapter.ChordListAdapter;
import ralrirex.kord.gitar.indonesia.database.ChordDatabaseHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * Lists chords saved in the local content_table, highest id first. Rows use the same map keys as
 * the online fragments, so the shared ChordListAdapter and the DetailActivity extras work
 * unchanged.
 */
public class OfflineChordsFragment extends Fragment {

    JSONArray data = null;

    ArrayList<HashMap<String, String>> chords = new ArrayList<HashMap<String, String>>();

    ListView listView;
    ChordListAdapter adapter;
    ProgressDialog progressDialog;
    Button refreshButton;


    private SQLiteDatabase mDatabase;
    private ChordDatabaseHelper mDbHelper;

    private void loadFromDatabase(ArrayList<HashMap<String, String>> rows) {
        mDbHelper = new ChordDatabaseHelper(getActivity());
        // Only rawQuery is used here, and it reads the table into rows on the background thread
        // that LoadOfflineTask provides.
        mDatabase = mDbHelper.getWritableDatabase();

        // Perform this raw SQL query "SELECT * FROM content_table ORDER BY id DESC"
        // to get a Cursor that contains all rows from the content_table.
        Cursor cursor = mDatabase.rawQuery(
                "SELECT * FROM content_table ORDER BY id DESC ",
                null);


        // Move the cursor to the first row.
        if (cursor.moveToFirst()) {
            // Reached only when at least one row exists; an empty table skips the loop and adds
            // no rows.
            do {
                // Get the value for the row this Cursor is currently pointing to.
                String id = cursor.getString(cursor.getColumnIndex("id"));
                String category = cursor.getString(cursor.getColumnIndex("category"));
                String url = cursor.getString(cursor.getColumnIndex("url"));
                String subject = cursor.getString(cursor.getColumnIndex("subject"));
                String content = cursor.getString(cursor.getColumnIndex("content"));
                String updateLastView = cursor.getString(cursor.getColumnIndex("url"));

                // tmp hash map for single chord list item
                HashMap<String, String> map = new HashMap<String, String>();

                // adding each child node to HashMap key => value
                map.put("id", id);
                // Database columns map to the shared keys: subject becomes title, category becomes
                // artis and content becomes kord.
                map.put("title", subject);
                map.put("artis", category);
                map.put("url", url);
                map.put("kord", content);
                map.put("updatelastview", updateLastView);

                // adding chord to chord list
                rows.add(map);
            } while (cursor.moveToNext());
        }
        cursor.close();
        mDbHelper.close();

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.main, container, false);

        listView = (ListView) rootView.findViewById(R.id.list);
        adapter = new ChordListAdapter(getActivity(), chords);
        listView.setAdapter(adapter);

        refreshButton = (Button) rootView.findViewById(R.id.buttonRefresh);
        refreshButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                new LoadOfflineTask().execute();
            }

        });

        // When Click list, show detail
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(
                        getActivity().getApplicationContext(), DetailActivity.class);
                intent.putExtra("url",
                        chords.get(position).get("url").toString());
                intent.putExtra("updatelastview",
                        chords.get(position).get("updatelastview").toString());
                intent.putExtra("title",
                        chords.get(position).get("title").toString());
                intent.putExtra("artis",
                        chords.get(position).get("artis").toString());
                intent.putExtra("kord",
                        chords.get(position).get("kord").toString());
                // Of these fragments only this one adds offlinechord, so DetailActivity can tell
                // the chord came from saved data.
                intent.putExtra("offlinechord", "1");
                startActivity(intent);
            }
        });

        // Loading starts without a network check because the data comes only from the local
        // database.
        new LoadOfflineTask().execute();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // A load still running would otherwise dismiss this dialog after its window is gone.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroyView();
    }

    // Loads the saved chords from the local database
    private class LoadOfflineTask extends AsyncTask<Void, Void, Void> {

        // The saved rows, read here and added to chords on the main thread by showChords.
        ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Show progress dialog
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Loading...");
            progressDialog.setIndeterminate(false);
            progressDialog.show();
            progressDialog.setCancelable(false);
            // The dialog cannot be cancelled by the user and stays up until showChords dismisses
            // it.
            progressDialog.setCanceledOnTouchOutside(false);
        }

        protected Void loadChords(Void... arg0) {

            loadFromDatabase(rows);

            return null;
        }

        protected void showChords(Void result) {

            // Close progress dialog
            progressDialog.dismiss();
            chords.addAll(rows);
            adapter.notifyDataSetChanged();
            listView.setVisibility(View.VISIBLE);
            refreshButton.setVisibility(View.INVISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            return loadChords(params);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            showChords(aVoid);
        }
    }

}
