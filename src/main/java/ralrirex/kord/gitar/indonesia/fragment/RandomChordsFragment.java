/*
 * Shows a list of randomly picked chords fetched from a web service, opens a tapped chord in
 * DetailActivity, and runs a banner and an interstitial ad. onCreateView wires up the list, the
 * refresh button, the options menu and the ads, then starts a FetchRandomTask if the device
 * reports a network. The task posts a form on a background thread and turns the reply's data array
 * into rows of string maps. Back on the main thread it swaps those rows into the chords list the
 * adapter is built on. The task creates and dismisses the shared progressDialog field, and
 * onDestroyView also dismisses it.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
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
import com.google.android.gms.ads.MobileAds;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RandomChordsFragment extends Fragment {

    /**
     * Holds the dialog of the latest task run; each onPreExecute replaces it, and showChords or
     * onDestroyView dismisses it.
     */
    ProgressDialog progressDialog;
    ListView listView;
    ChordListAdapter adapter;
    /**
     * List the adapter is built on, one map per chord with the keys id, title, artis, url, kord
     * and updatelastview; showChords replaces its contents and notifies the adapter.
     */
    ArrayList<HashMap<String, String>> chords = new ArrayList<HashMap<String, String>>();
    /**
     * Set to the service address at the start of every fetch.
     */
    String url;
    JSONArray dataArray = null;
    AdRequest adRequest;
    Button refreshButton;
    /**
     * Created and loaded by setupAds; the item click listener checks isLoaded, shows it and sets
     * its close listener.
     */
    private InterstitialAd interstitialAd;

    /**
     * Called from onCreateView before the view is returned, because onItemClick dereferences
     * interstitialAd on the first tap.
     */
    private void setupAds() {
        interstitialAd = new InterstitialAd(getActivity());
        interstitialAd.setAdUnitId(getString(R.string.admob_publisher_id_in));
        adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.main, container, false);
        // The activity's share, store and rate items reach onOptionsItemSelected below.
        setHasOptionsMenu(true);

        listView = (ListView) rootView.findViewById(R.id.list);
        // The adapter is built on chords, which showChords fills before calling
        // notifyDataSetChanged.
        adapter = new ChordListAdapter(getActivity(), chords);
        listView.setAdapter(adapter);

        refreshButton = (Button) rootView.findViewById(R.id.buttonRefresh);
        refreshButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each tap builds a fresh task, since an AsyncTask instance can be executed only
                // once.
                new FetchRandomTask().execute();
            }

        });

        // When Click list, show detail
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows built by the task always carry all five keys read here, so each extra comes
                // from the tapped row's map.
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
                Random rn = new Random();
                // nextInt(10) gives 0 to 9, and the five even values 0, 2, 4, 6 and 8 pass the
                // test below, so about half the taps try the interstitial. For example, 4 shows
                // the ad if it is loaded, while 7 opens the detail screen at once.
                int loadAds = rn.nextInt(10);

                // check of adds is loaded
                if (loadAds % 2 == 0 && interstitialAd.isLoaded()) {
                    // In this branch the activity is not started here; the listener set below
                    // starts intent from its onAdClosed() callback.
                    interstitialAd.show();
                } else {
                    startActivity(intent);
                }

                // The listener is replaced on every click, so onAdClosed() always starts the intent of the
                // most recently tapped row.
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        // Fires when the shown interstitial is dismissed, and opens the detail
                        // screen that showing the ad held back.
                        startActivity(intent);
                        super.onAdClosed();
                    }
                });
            }
        });

        // The ads library is initialized before the banner and the interstitial request their ads.
        MobileAds.initialize(getActivity(), getString(R.string.admob_publisher_id));
        AdView adView = (AdView) rootView.findViewById(R.id.adView);
        adView.loadAd(new AdRequest.Builder().build());
        // The banner is set visible only from this callback, once an ad has actually loaded.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
            }
        });

        setupAds();

        // Without a network, only a toast appears and no fetch starts. The refresh button can
        // still start the task later, and the task checks the network again.
        ConnectivityManager conMgr = (ConnectivityManager) getActivity().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        if (netInfo == null || !netInfo.isConnectedOrConnecting()) {
            Toast.makeText(getActivity(), "Please check your Internet connection.",
                    Toast.LENGTH_SHORT).show();
        } else {
            // Get chords in the background
            new FetchRandomTask().execute();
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

    /**
     * Handles the share, store and rate items. Each case builds one intent, which the
     * startActivity after the switch launches. Any other item goes to the superclass, and its
     * result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        final Intent intent;
        Intent intentShare;

        switch (id) {
            case R.id.menu_share:
                intentShare = new Intent(Intent.ACTION_SEND);
                intentShare.setType("text/plain");
                intentShare.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.subject));
                // The shared text is the message, a space and the store web address; the chooser
                // lets the user pick the receiving app.
                intentShare.putExtra(Intent.EXTRA_TEXT, getString(R.string.message) + " "
                        + getString(R.string.gplay_web_url));
                intent = Intent.createChooser(intentShare, getString(R.string.share_via));
                break;
            case R.id.menu_save:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.android_store)));
                break;
            case R.id.menu_rate:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.rateApp)));
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        startActivity(intent);
        return true;
    }

    // Function to fetch data from server
    private class FetchRandomTask extends AsyncTask<Void, Void, Void> {

        // The rows of the reply, read here and put into chords on the main thread by showChords;
        // null while no reply with a data array has come.
        ArrayList<HashMap<String, String>> rows;

        /**
         * Runs on the main thread before doInBackground. The dialog ignores back presses and
         * outside taps, so it stays up until showChords or onDestroyView dismisses it.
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
         * Runs on the worker thread through doInBackground and only fills rows, leaving every view
         * to showChords. IOException and JSONException are printed and swallowed, so those
         * failures still reach onPostExecute.
         */
        protected Void loadChords(Void... arg0) {
            url = "https://backend.example/chord/api/getrandomchords/";

            try {
                JSONObject json;
                // Checked again here because the network may have dropped since onCreateView or
                // since the refresh tap.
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
                    // execute() blocks until the reply arrives, so this call has to stay on the
                    // worker thread.
                    String responseString = httpclient.newCall(request).execute().body().string();

                    if (responseString != null) {

                        json = new JSONObject(responseString);
                        // getJSONArray and getString throw JSONException for a missing key, which
                        // stops the loop at that item while the earlier items stay in the list. A
                        // failed or malformed response leaves the shown rows as they were.
                        dataArray = json.getJSONArray("data");
                        rows = new ArrayList<HashMap<String, String>>();
                        // Rows keep the order of the data array. An empty array gives an empty,
                        // non-null rows, so showChords clears the list and hides the refresh
                        // button.
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject obj = dataArray.getJSONObject(i);

                            String id = obj.getString("id");
                            String artis = obj.getString("artis");
                            // This local url is the item's link and shadows the url field for the
                            // rest of the loop body.
                            String url = obj.getString("link");
                            String title = obj.getString("judul");
                            String kord = obj.getString("kord");
                            String updateLastView = obj.getString("updatelastview");

                            // tmp hash map for single chord list item
                            HashMap<String, String> map = new HashMap<String, String>();

                            // adding each child node to HashMap key => value
                            map.put("id", id);
                            // The service's judul becomes the title key and link becomes url,
                            // which are the keys onItemClick reads back.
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

        /**
         * Runs on the UI thread after the background work. INVISIBLE hides the refresh button but
         * keeps its space in the layout; it stays for a retry when no rows came.
         */
        protected void showChords(Void result) {

            // Close progress dialog
            progressDialog.dismiss();
            // clear comes before addAll so a successful fetch replaces the list instead of
            // appending duplicates to it.
            if (rows != null) {
                chords.clear();
                chords.addAll(rows);
            }
            adapter.notifyDataSetChanged();
            listView.setVisibility(View.VISIBLE);
            refreshButton.setVisibility(rows == null ? View.VISIBLE : View.INVISIBLE);
        }

        /**
         * Both callbacks only delegate, so loadChords runs on the worker thread and showChords on
         * the main thread with its result.
         */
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
