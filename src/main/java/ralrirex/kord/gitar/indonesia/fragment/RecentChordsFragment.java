/*
 * Shows the list of recently played chords from a web service, opens a tapped chord in
 * DetailActivity, and shows a banner and an interstitial ad. onCreateView sets up the banner, the
 * list, the interstitial and the refresh button, then starts a FetchRecentTask if a network is
 * reported. The task posts a form on a background thread and builds string-map rows from the
 * reply's data array. On the main thread it swaps those rows into chords and refreshes the
 * adapter. The task and onDestroyView share the progressDialog field.
 */
package ralrirex.kord.gitar.indonesia.fragment;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import ralrirex.kord.gitar.indonesia.R;
import ralrirex.kord.gitar.indonesia.activity.DetailActivity;
import ralrirex.kord.gitar.indonesia.adapter.ChordListAdapter;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecentChordsFragment extends Fragment {

    /**
     * Holds the dialog of the latest fetch; each onPreExecute replaces it, and showRecent or
     * onDestroyView dismisses it.
     */
    ProgressDialog progressDialog;
    ListView listView;
    ChordListAdapter adapter;
    /**
     * Rows the adapter is built on, each a map with the keys id, title, artis, url, kord and
     * updatelastview; showRecent replaces its contents.
     */
    ArrayList<HashMap<String, String>> chords = new ArrayList<HashMap<String, String>>();
    String url;
    /**
     * Data array of the last reply that had one, overwritten on each such fetch.
     */
    JSONArray data = null;
    AdRequest adRequest;
    Button refreshButton;
    private InterstitialAd interstitialAd;

    /**
     * Called from onCreateView before the list can be tapped, because onItemClick reads
     * interstitialAd.
     */
    private void setupAds() {
        interstitialAd = new InterstitialAd(getActivity());
        interstitialAd.setAdUnitId(getString(R.string.admob_publisher_id_in));
        adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.main, container, false);

        // The banner is set visible only from onAdLoaded, once an ad has actually loaded.
        AdView adView = (AdView) rootView.findViewById(R.id.adView);
        adView.loadAd(new AdRequest.Builder().build());
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
            }
        });

        listView = (ListView) rootView.findViewById(R.id.list);
        adapter = new ChordListAdapter(getActivity(), chords);
        listView.setAdapter(adapter);

        setupAds();

        refreshButton = (Button) rootView.findViewById(R.id.buttonRefresh);

        refreshButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A fresh task is built per tap, since an AsyncTask instance can be executed only
                // once.
                new FetchRecentTask().execute();
            }

        });

        // When Click list, show detail
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Every row the task builds has all five keys read here, taken from the map at the
                // tapped position.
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
                // check of adds is loaded
                if (interstitialAd.isLoaded()) {
                    // On every tap with a loaded interstitial the ad is shown, and the detail
                    // screen waits for onAdClosed instead of starting here.
                    interstitialAd.show();
                } else {
                    startActivity(intent);
                }
                // The listener is replaced on every click, so its onAdClosed() starts the intent of the
                // latest tapped row.
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        // Opens the detail screen for the row whose tap showed the ad, once the ad
                        // is dismissed.
                        startActivity(intent);
                        super.onAdClosed();
                    }
                });
            }
        });

        // Without a network, only a toast appears and no fetch starts. The refresh button can
        // start one later, and the task checks the network again.
        ConnectivityManager conMgr = (ConnectivityManager) getActivity().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();

        if (netInfo == null || !netInfo.isConnectedOrConnecting()) {
            Toast.makeText(getActivity(), "Please check your Internet connection.",
                    Toast.LENGTH_SHORT).show();
        } else {
            // Get chords in the background
            new FetchRecentTask().execute();
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // A fetch still running would otherwise dismiss this dialog after its window is gone.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroyView();
    }

    private class FetchRecentTask extends AsyncTask<Void, Void, Void> {

        // The rows of the reply, read here and put into chords on the main thread by showRecent;
        // null while no reply with a data array has come.
        ArrayList<HashMap<String, String>> rows;

        /**
         * Runs on the main thread before the fetch. The dialog ignores back presses and outside
         * taps, so it stays up until showRecent or onDestroyView dismisses it.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Show progress dialog
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Loading...");
            progressDialog.setIndeterminate(false);
            progressDialog.show();
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
        }

        /**
         * Worker-thread body of the task: it fills only rows and the data field and leaves every
         * view to showRecent. IOException and JSONException are printed and swallowed, so those
         * failures still reach onPostExecute.
         */
        protected Void fetchRecent(Void... arg0) {

            url = "https://backend.example/chord/api/getrecentplay/";

            try {
                JSONObject json;
                // Rechecked here, since connectivity may have changed after onCreateView or a
                // refresh tap.
                ConnectivityManager conMgr = (ConnectivityManager) getActivity().getSystemService(
                        Context.CONNECTIVITY_SERVICE);
                NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
                if (netInfo == null || !netInfo.isConnectedOrConnecting()) {
                    // A toast can only be shown from the main thread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), "Please check your Internet connection.",
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    OkHttpClient httpclient = new OkHttpClient();
                    FormBody formBody = new FormBody.Builder()
                            .add("YOUR_API_KEY_NAME", "YOUR_API_KEY").build();
                    Request request = new Request.Builder()
                            .url(url)
                            .post(formBody).build();
                    // execute() blocks until the reply arrives, so this call must stay on the
                    // worker thread.
                    String responseString = httpclient.newCall(request).execute().body().string();

                    if (responseString != null) {
                        json = new JSONObject(responseString);
                        data = json.getJSONArray("data");
                        // Rows are taken only after the response has parsed and has a data
                        // array. A failed request or a missing data key therefore keeps the
                        // previous rows.
                        rows = new ArrayList<HashMap<String, String>>();

                        // Rows follow the order of the data array. An empty array yields an empty,
                        // non-null rows, which clears the list and hides the refresh button.
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject obj = data.getJSONObject(i);

                            String id = obj.getString("id");
                            String artis = obj.getString("artis");
                            // The local url holds the item's link and shadows the url field for
                            // the rest of the loop body.
                            String url = obj.getString("link");
                            String title = obj.getString("judul");
                            String kord = obj.getString("kord");
                            String updateLastView = obj.getString("updatelastview");

                            // tmp hash map for single chord list item
                            HashMap<String, String> map = new HashMap<String, String>();

                            // adding each child node to HashMap key => value
                            map.put("id", id);
                            // judul maps to title and link to url, matching the keys onItemClick
                            // reads.
                            map.put("title", title);
                            map.put("artis", artis);
                            map.put("url", url);
                            map.put("kord", kord);
                            map.put("updatelastview", updateLastView);

                            // adding chord to chord list
                            rows.add(map);
                        }
                    }

                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
            catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        protected void showRecent(Void result) {
            // Close progress dialog
            progressDialog.dismiss();
            // clear before addAll makes each successful fetch replace the list, so repeated
            // refreshes do not stack duplicate rows.
            if (rows != null) {
                chords.clear();
                chords.addAll(rows);
            }
            adapter.notifyDataSetChanged();
            listView.setVisibility(View.VISIBLE);
            // After a load the refresh button is hidden, though it keeps its space in the layout;
            // it stays for a retry when no rows came.
            refreshButton.setVisibility(rows == null ? View.VISIBLE : View.INVISIBLE);
        }

        /**
         * Both callbacks only delegate: fetchRecent runs on the worker thread and showRecent on
         * the main thread with its result.
         */
        @Override
        protected Void doInBackground(Void... params) {
            return fetchRecent(params);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            showRecent(aVoid);
        }
    }


}
