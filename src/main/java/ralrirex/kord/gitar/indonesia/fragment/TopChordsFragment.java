/*
 * Shows a list of top chord songs, fetched from the service when the view is created and again
 * each time the refresh button is tapped. TopChordsTask posts the credentials on a background
 * thread and parses the "data" array into its own rows. Back on the main thread it moves them into
 * results, the list backing the adapter, and shows the list. The refresh button stays visible only
 * when no rows arrived. Tapping a row opens DetailActivity with that row's fields, after an
 * interstitial ad when one is loaded, and a banner ad is made visible once it loads.
 */
package ralrirex.kord.gitar.indonesia.fragment;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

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
import ralrirex.kord.gitar.indonesia.adapter.ChordListAdapter;
import ralrirex.kord.gitar.indonesia.activity.DetailActivity;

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

public class TopChordsFragment extends Fragment {

    /**
     * Endpoint, set by each task just before the request; inside the parse loop a local of the
     * same name shadows it.
     */
    String url;
    /**
     * Created anew by each TopChordsTask in onPreExecute and dismissed by onPostExecute or
     * onDestroyView; null before the first load.
     */
    ProgressDialog progressDialog;
    JSONArray dataArray = null;
    ChordListAdapter adapter;
    ListView resultList;
    /**
     * Backing list of the adapter; cleared and refilled in place, never replaced, so the adapter
     * keeps seeing it.
     */
    ArrayList<HashMap<String, String>> results = new ArrayList<>();
    /**
     * Kept as a field so onPostExecute can show or hide it after each load.
     */
    Button refreshButton;
    /**
     * Holds the interstitial's request from setupAds; onCreateView builds its own local request
     * for the banner.
     */
    AdRequest adRequest;
    private InterstitialAd interstitialAd;

    /**
     * Creates the interstitial and starts loading it; called from each onCreateView, so every new
     * view gets a fresh ad object.
     */
    private void setupAds() {
        interstitialAd = new InterstitialAd(getActivity());
        interstitialAd.setAdUnitId(getString(R.string.admob_publisher_id_in));
        adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.main, container, false);

        // final so the listener below can reach it; it is made visible only from onAdLoaded, so a
        // failed load leaves the visibility the layout gives it.
        final AdView mAdView = (AdView) rootView.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                mAdView.setVisibility(View.VISIBLE);
            }
        });

        // Called before the row listener and the first task exist, so interstitialAd is set before
        // any row tap.
        setupAds();

        resultList = (ListView) rootView.findViewById(R.id.list);
        adapter = new ChordListAdapter(getActivity(), results);
        resultList.setAdapter(adapter);

        refreshButton = (Button) rootView.findViewById(R.id.buttonRefresh);
        // Refresh skips the connectivity check here; the task checks itself and shows the toast
        // when offline.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new TopChordsTask().execute();
            }
        });

        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes results directly, matching the rows on screen because the
                // adapter shares that list. Each row map carries all five keys, since a row is
                // added only after every field is read.
                final Intent i = new Intent(getActivity().getApplicationContext(), DetailActivity.class);
                i.putExtra("url", results.get(position).get("url").toString());
                i.putExtra("updatelastview", results.get(position).get("updatelastview").toString());
                i.putExtra("title", results.get(position).get("title").toString());
                i.putExtra("artis", results.get(position).get("artis").toString());
                i.putExtra("kord", results.get(position).get("kord").toString());

                // Show the interstitial when it is ready; the detail screen then opens from the listener
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                } else {
                    startActivity(i);
                }
                // Set on every tap, replacing the previous listener, so closing the ad opens the
                // row tapped last.
                interstitialAd.setAdListener(new AdListener(){
                    @Override
                    public void onAdClosed(){
                        startActivity(i);
                        super.onAdClosed();
                    }
                });
            }
        });

        // Loads the list as soon as the view is built when online. Offline, only a toast is shown,
        // and the list and refresh button keep the visibility the layout gives them, since
        // onPostExecute never runs.
        ConnectivityManager connecMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connecMgr.getActiveNetworkInfo();

        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            new TopChordsTask().execute();
        } else {
            Toast.makeText(getActivity(), "Please check your Internet connection.", Toast.LENGTH_SHORT).show();
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // A task still running would otherwise dismiss this dialog after its window is gone.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroyView();
    }

    /**
     * One instance per load: onPreExecute shows the dialog, doInBackground fetches and parses, and
     * onPostExecute applies the rows and sets the list and button visibility.
     */
    private class TopChordsTask extends AsyncTask<Void, Void, Void> {

        // The rows of the reply, read here and put into results on the main thread by
        // onPostExecute; null while no reply with a data array has come.
        ArrayList<HashMap<String, String>> rows;

        @Override
        protected Void doInBackground(Void... arg0) {
            // Written to the fragment field on each run, before the request is built.
            url = "https://songbook.example/chord/api/gettopchords/";

            try {
                // Re-checked off the main thread, since refresh taps reach here without any
                // earlier check.
                ConnectivityManager connecMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo netInfo = connecMgr.getActiveNetworkInfo();

                if (netInfo != null && netInfo.isConnectedOrConnecting()) {
                    // These two values make the only form field: appid is its name and key is its
                    // value.
                    String appid    = "YOUR_APP_ID";
                    String key      = "YOUR_API_KEY";

                    OkHttpClient client = new OkHttpClient();

                    // Unlike the search request, no keyword is sent; the reply depends only on
                    // this field.
                    FormBody formBody = new FormBody.Builder()
                            .add(appid, key)
                            .build();

                    Request request = new Request.Builder()
                            .url(url)
                            .post(formBody)
                            .build();

                    Call call = client.newCall(request);

                    // Blocks this background thread until the reply arrives. An IOException is
                    // caught below, and rows stays null.
                    Response response = call.execute();
                    // string() reads the whole body into memory and closes it.
                    String jsonStr = response.body().string();

                    if (jsonStr != null) {
                        // A body that is not a JSON object throws JSONException here, before rows
                        // is set.
                        JSONObject jsonObj = new JSONObject(jsonStr);
                        // rows are taken only after "data" is found, so a reply without it
                        // keeps the earlier rows. An item lacking any key makes getString throw,
                        // keeping the rows added before it.
                        dataArray = jsonObj.getJSONArray("data");
                        rows = new ArrayList<>();

                        // For a reply {"data":[a,b,c]}, the loop adds three maps in order, so the
                        // list shows a, b, c.
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject c = dataArray.getJSONObject(i);

                            String id               = c.getString("id");
                            String artis            = c.getString("artis");
                            // This local url shadows the field and holds the row's "link"; it is
                            // stored under the key url, and "judul" is stored under title.
                            String url              = c.getString("link");
                            String title            = c.getString("judul");
                            String kord             = c.getString("kord");
                            String updatelastview   = c.getString("updatelastview");

                            HashMap<String, String> result = new HashMap<>();
                            result.put("id", id);
                            result.put("title", title);
                            result.put("artis", artis);
                            result.put("url", url);
                            result.put("kord", kord);
                            result.put("updatelastview", updatelastview);

                            rows.add(result);
                        }
                    }
                } else {
                    // A toast can only be shown from the main thread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), "Please check your Internet connection.", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            } catch (JSONException exc) {
                // Both failures are only logged; doInBackground returns normally, so onPostExecute
                // still runs and updates the button.
                exc.printStackTrace();
            } catch (IOException exc) {
                exc.printStackTrace();
            }


            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs on the main thread before doInBackground. The dialog cannot be cancelled, so it
            // stays until onPostExecute or onDestroyView dismisses it.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Loading...");
            progressDialog.setIndeterminate(false);
            progressDialog.show();
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
        }

        @Override
        protected void onPostExecute(Void result) {
            progressDialog.dismiss();
            // rows is null after a failed request, a reply without "data", or the offline branch;
            // in those cases clear is skipped and the earlier rows stay.
            if (rows != null) {
                results.clear();
                results.addAll(rows);
            }
            adapter.notifyDataSetChanged();

            // Runs after every task whether or not the reply parsed, so the list is shown in both
            // cases; the refresh button is hidden, or stays for a retry when no rows came.
            resultList.setVisibility(View.VISIBLE);
            // For example, a failed request leaves rows null, so the button is VISIBLE for a
            // retry. A reply with an empty data array gives an empty but non-null rows, so the
            // button is hidden and the list shows no items.
            refreshButton.setVisibility(rows == null ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
