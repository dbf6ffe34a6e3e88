/*
 * Shows one chord sheet passed in through Intent extras, lets the user save it to or remove it
 * from the local SQLite table, and lists related chords fetched from the network. onCreate fills
 * the views from the extras and, when a network connection is active, starts LoadChordsTask, whose
 * background results reach the shared chordList on the main thread and refresh the adapter through
 * updateRelatedChords. The save/discard menu item toggles on offlineStatus: saveChord and
 * removeChord each rewrite content_table, swap the first menu icon and flip that flag, and
 * saveChord also starts UploadChordTask when online. Tapping a related chord starts a new
 * DetailActivity for it and finishes this one.
 */
package ralrirex.kord.gitar.indonesia.activity;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.InputType;
import android.text.Spannable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import ralrirex.kord.gitar.indonesia.R;
import ralrirex.kord.gitar.indonesia.adapter.ChordListAdapter;
import ralrirex.kord.gitar.indonesia.database.ChordDatabaseHelper;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailActivity extends AppCompatActivity{

    ListView listView;

    ChordListAdapter adapter;

    private SQLiteDatabase database;

    private Menu optionsMenu;

    private InterstitialAd interstitialAd;

    private ScrollView scrollView;

    /**
     * Set once in onCreate from the Intent extras; the background tasks read these fields, and
     * saveChord and removeChord use title as the row key.
     */
    String url, title, artist, chords;
    Spannable description;
    /**
     * The same list instance is handed to the adapter, so it must only be mutated on the main
     * thread and followed by notifyDataSetChanged, which is what onPostExecute and
     * updateRelatedChords do.
     */
    ArrayList<HashMap<String, String>> chordList = new ArrayList<>();

    /**
     * offlineStatus is 1 when this chord is stored offline and 0 otherwise; it drives the
     * save/discard toggle and the menu icon.
     */
    Integer offlineStatus = 0, adCounter = 0;

    JSONArray dataArray=null;

    private Timer timer = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_detail);
        //banner admob
        final AdView adviewbanner = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adviewbanner.loadAd(adRequest);
        // The banner is made visible only once an ad has actually loaded.
        adviewbanner.setAdListener(new AdListener(){
            @Override
            public void onAdLoaded() {

                super.onAdLoaded();
                adviewbanner.setVisibility(View.VISIBLE);
            }
        });

        // The "updatelastview" extra becomes url, which is the endpoint for both the
        // related-chords request and the upload POST.
        url = getIntent().getStringExtra("updatelastview");
        title = getIntent().getStringExtra("title");
        artist = getIntent().getStringExtra("artis");
        chords = getIntent().getStringExtra("kord");

        if (getIntent().getStringExtra("offlinechord") != null) {
            // Integer.valueOf throws NumberFormatException if the extra is not a decimal integer;
            // any value other than 1 is treated as not saved.
            offlineStatus = Integer.valueOf(getIntent().getStringExtra("offlinechord"));
        }

        EditText editText = (EditText) findViewById(R.id.editText);
        // TYPE_NULL stops this field from accepting keyboard input.
        editText.setInputType(InputType.TYPE_NULL);

        TextView textTitle = (TextView) findViewById(R.id.textView);
        textTitle.setText(title + " - " + artist);
        // The chord text arrives as HTML, so tags in it are rendered as formatting rather than
        // shown as text.
        description = (Spannable) Html.fromHtml(chords);
        TextView textDescription = (TextView) findViewById(R.id.detaildesc);

        textDescription.setText(description);

        TextView textPilihlain = (TextView) findViewById(R.id.pilihlain);
        // Placeholder text; updateRelatedChords replaces it once the related-chords task finishes.
        textPilihlain.setText("Loading chord lainnya....");

        //getting data for empty datalist
        listView = (ListView) findViewById(R.id.list);

        // The list starts empty and is filled later by LoadChordsTask.
        adapter = new ChordListAdapter(this, chordList);
        listView.setAdapter(adapter);

        textDescription.requestFocus();

        // click list view Item...
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Each related row is a map built in LoadChordsTask, so the keys read here must
                // match the keys put there. The new Intent carries no "offlinechord" extra, so the
                // opened chord starts with offlineStatus 0.
                Intent in = new Intent(getApplicationContext(), DetailActivity.class);
                in.putExtra("url", chordList.get(position).get("url").toString());
                in.putExtra("updatelastview", chordList.get(position).get("updatelastview").toString());
                in.putExtra("title", chordList.get(position).get("title").toString());
                in.putExtra("artis", chordList.get(position).get("artis").toString());
                in.putExtra("kord", chordList.get(position).get("kord").toString());

                startActivity(in);
                // Finishing here replaces this screen instead of stacking one detail screen per
                // tapped chord.
                finish();
            }
        });
       // jalankan syanchronous related chords
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        //Checking internet connection connected or disconnected
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // With no active network the task is never started, so the list stays empty and the label
        // keeps its loading text.
        if(activeNetwork != null && activeNetwork.isConnectedOrConnecting())
        {
            new LoadChordsTask().execute();
        }

        //enable tidak sleep layarnya
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        scrollView = (ScrollView)findViewById(R.id.ScrollView01);


        }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        // Kept so saveChord and removeChord can change the first item's icon after the menu
        // exists.
        optionsMenu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()){
            case R.id.menu_save:

                // One menu item acts as a toggle: a saved chord is removed, an unsaved one is
                // saved.
                if(offlineStatus == 1){
                    removeChord();
                }else{
                    saveChord();
                    adCounter += 1;
                    if (adCounter == 3) {
                        if (interstitialAd != null && interstitialAd.isLoaded()) {
                            adCounter = 0;
                        }
                    }
                }

                break;
            case R.id.menu_share:
                //share content via social media ....
                intent = new Intent(Intent.ACTION_SEND);
                // Shares a plain-text message built from the title and string resources through
                // the system chooser.
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.subject));
                intent.putExtra(Intent.EXTRA_TEXT, "Chord Gitar "+title+" @"+getString(R.string.usertwitter)+" " + getString(R.string.gplay_web_url));
                intent = Intent.createChooser(intent, getString(R.string.share_via));
                startActivity(intent);
                break;

            case R.id.menu_rate:
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(getString(R.string.rateApp)));
                startActivity(intent);

                break;

            case android.R.id.home:
                // The toolbar's up button behaves like the back key.
                super.onBackPressed();
                break;

            default:
                // Items not handled here fall back to the default handling, which decides the
                // return value.
                return super.onOptionsItemSelected(item);
        }
        return true;
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Picks the first menu item's icon from offlineStatus each time the menu is prepared, so
        // it matches the saved state.
        if(offlineStatus == 1){
            menu.getItem(0).setIcon(getResources().getDrawable(R.drawable.ic_action_discard));

        }else{
            menu.getItem(0).setIcon(getResources().getDrawable(R.drawable.ic_action_save));
        }
        return super.onPrepareOptionsMenu(menu);
    }

    private void saveChord() {
        // Opens a fresh writable database per call and closes it before returning.
        database = new ChordDatabaseHelper(this).getWritableDatabase();

        final String query = "DELETE FROM content_table WHERE subject=?";

        // Deleting by subject before inserting keeps saves through this method from piling up
        // several rows for the same title.
        database.execSQL(query, new Object[]{title});
        //Saving chord
        ContentValues values = new ContentValues();
        values.put("subject", title);
        values.put("content", chords);
        values.put("url", url);
        values.put("category", artist);
        database.insert("content_table", null, values);
        database.close();

        Toast.makeText(getApplicationContext(), "Chord berhasil tersimpan secara offline...",
                Toast.LENGTH_SHORT).show();

        // Relies on optionsMenu having been set by onCreateOptionsMenu, which holds because this
        // runs from a menu selection.
        optionsMenu.getItem(0).setIcon(getResources().getDrawable(R.drawable.ic_action_discard));
        offlineStatus = 1;
        //periksa apakah user sudah online atau blm, lalu kirim data ke server
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        //Checking internet connection connected or disconnected
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // The upload is attempted only when a connection is active; otherwise the chord is stored
        // locally only.
        if(activeNetwork != null && activeNetwork.isConnectedOrConnecting())
        {

            new UploadChordTask().execute();
        }
    }

    private void removeChord() {
        // Removes every row whose subject equals the current title, then resets the icon and the
        // flag.
        database = new ChordDatabaseHelper(this).getWritableDatabase();

        final String query = "DELETE FROM content_table WHERE subject=?";

        database.execSQL(query, new Object[]{title});
        database.close();

        Toast.makeText(getApplicationContext(), "Chord berhasil dihapus dari offline chord",
                Toast.LENGTH_SHORT).show();

        optionsMenu.getItem(0).setIcon(getResources().getDrawable(R.drawable.ic_action_save));
        offlineStatus = 0;
    }

    public void updateRelatedChords(){
        // Wrapping in runOnUiThread lets this be called from any thread; from onPostExecute it
        // already runs on the main thread.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
                // Set view untuk label pilihlain
                TextView textPilihlain = (TextView) findViewById(R.id.pilihlain);
                textPilihlain.setText("Mainkan Chord Lainnya :");
            }
        });
    }

    /*asyncron task for load all related chords*/
    private class LoadChordsTask extends AsyncTask<Void, Void, Void> {

        // The related songs, read here and added to chordList on the main thread by
        // onPostExecute.
        ArrayList<HashMap<String, String>> related = new ArrayList<HashMap<String, String>>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Creating service handler class instance

            OkHttpClient serviceClient = new OkHttpClient();
            Log.d("datanya",url);
            try {
                // With an empty url no request is made, but onPostExecute still runs and changes
                // the label with an empty result.
                if (!url.isEmpty()){

                    Request request = new Request.Builder()
                            .url(url)//url get  JSON
                            .build();

                    Response response = serviceClient.newCall(request).execute();
                    //menyiapkan data dari server
                    String jsonStr = response.body().string();
                    Log.d("datanya",jsonStr);
                    if (jsonStr != null) {
                        try {
                            // The response must be a JSON object with a "data" array; each element
                            // needs the keys read below.
                            JSONObject jsonObj = new JSONObject(jsonStr);

                            // playlist data from array list
                            dataArray = jsonObj.getJSONArray("data");

                            // looping through All playlist
                            for (int i = 0; i < dataArray.length(); i++) {

                                // getString throws JSONException when a key is missing, which ends
                                // the loop: for five entries where the third lacks "judul", only
                                // the first two are added.
                                JSONObject e = dataArray.getJSONObject(i);
                                String id = e.getString("id");
                                String artis = e.getString("artis");
                                String url = e.getString("link");
                                String title = e.getString("judul");
                                String chords = e.getString("kord");
                                String updatelastview = e.getString("updatelastview");

                                // tmp hashmap for single song
                                HashMap<String, String> song = new HashMap<String, String>();

                                // adding each child node to HashMap key
                                song.put("id", id);
                                song.put("title", title);
                                song.put("artis", artis);
                                song.put("url", url);
                                song.put("kord", chords);
                                song.put("updatelastview", updatelastview);

                                // adding song to song list
                                related.add(song);
                            }

                        } catch (final JSONException e) {
                            // A parse failure keeps the entries collected so far.
                            e.printStackTrace();
                        }
                    }
                }

            }catch (IOException e) {
                // Network failures are only logged, leaving related empty or partial.
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Merges the results into the adapter's list on the main thread, then refreshes the
            // view.
            chordList.addAll(related);
            updateRelatedChords();

        }
    }

    /*asyncron task for upload offline chord*/
    private class UploadChordTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Creating service handler class instance

            OkHttpClient serviceClient = new OkHttpClient();
            try {
                if (!url.isEmpty()){

                    // Posts the title, artist, an "addoffline" flag of 1 and the url as form
                    // fields, together with one fixed field, to the same url used for loading.
                    RequestBody formBody = new FormBody.Builder()
                                                .add("189288300128038001288102454548545641661616546546413316","YOUR_API_SECRET")
                                                .add("judul", title)
                                                .add("artis",artist )
                                                .add("addoffline", "1")
                                                .add("url", url)
                                                .build();
                Request request = new Request.Builder()
                        .url(url)
                        .post(formBody)
                        .build();

                    Response response = serviceClient.newCall(request).execute();
                    // The body is read to finish the call, and its content is ignored.
                    response.body().string();


                }


            }catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

        }
    }
}
