/*
 * Lets the user type a keyword and, on tapping the search button, posts it to a chord search
 * endpoint and lists the matching songs; tapping a row opens DetailActivity with that row's fields
 * as extras. The click handler checks connectivity and starts a SearchTask. The task shows a
 * progress dialog, then runs the HTTP POST and the JSON parsing on a background thread into its
 * own rows list. Back on the main thread it swaps those rows into results, the list bound to the
 * adapter in onCreateView. A banner ad loads, and an interstitial, once loaded, is shown before
 * the detail screen opens.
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
import android.widget.EditText;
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

public class SearchFragment extends Fragment {

    /**
     * Created anew by each SearchTask in onPreExecute and dismissed by onPostExecute or
     * onDestroyView; null until the first search starts.
     */
    ProgressDialog progressDialog;
    /**
     * Holds the last parsed "data" array; written on the background thread and read only inside
     * doInBackground.
     */
    JSONArray dataArray = null;
    ChordListAdapter adapter;
    String searchUrl;
    ListView resultList;
    /**
     * Backing list of the adapter. The same instance is cleared and refilled, never replaced, so
     * the adapter bound in onCreateView keeps seeing it; each map holds the keys id, title, artis,
     * url, kord and updatelastview.
     */
    ArrayList<HashMap<String, String>> results = new ArrayList<>();
    /**
     * Created and set loading in onCreateView; the row click handler shows it once it has loaded.
     */
    private InterstitialAd interstitialAd;

    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AdView mAdView = (AdView) getView().findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_search, container, false);

        Button searchButton = (Button) rootView.findViewById(R.id.btnSearch);
        final EditText searchInput = (EditText) rootView.findViewById(R.id.edSearch);

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checked before starting a task so an offline tap gives a toast at once instead
                // of a dialog; the task checks again because the network can drop in between.
                ConnectivityManager connecMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo netInfo = connecMgr.getActiveNetworkInfo();

                if (netInfo != null && netInfo.isConnectedOrConnecting()) {
                    // The keyword is read here on the main thread and handed to the task, so the
                    // background thread never touches the EditText.
                    new SearchTask(searchInput.getText().toString()).execute();
                } else {
                    Toast.makeText(getActivity(), "Please check your Internet connection.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        resultList = (ListView) rootView.findViewById(R.id.list);
        // The adapter wraps results itself, so refilling that list shows on screen after
        // notifyDataSetChanged.
        adapter = new ChordListAdapter(getActivity(), results);
        resultList.setAdapter(adapter);

        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes results directly, which matches the rows on screen because the
                // adapter is backed by that same list. Each row map has all five keys read here,
                // since doInBackground adds a row only after reading every field.
                Intent i = new Intent(getActivity().getApplicationContext(), DetailActivity.class);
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

        // Created inside onCreateView, so it exists before any row tap, which can only come after
        // the view is returned.
        interstitialAd = new InterstitialAd(getActivity());
        interstitialAd.setAdUnitId(getString(R.string.admob_publisher_id_in));
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // A search still running would otherwise dismiss this dialog after its window is gone.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroyView();
    }

    /**
     * One instance performs one search: onPreExecute shows the dialog, doInBackground fetches and
     * parses, and onPostExecute applies the rows and dismisses the dialog, in that order.
     */
    private class SearchTask extends AsyncTask<Void, Void, Void> {

        /**
         * Captured at construction on the main thread.
         */
        String keyword;
        // The rows of the reply, read here and put into results on the main thread by
        // onPostExecute; null while no reply with a data array has come.
        ArrayList<HashMap<String, String>> rows;

        public SearchTask(String keyword) {
            this.keyword = keyword;
        }

        /**
         * Runs off the main thread and reads the rows that replace results. The list is left
         * untouched if the request or the "data" lookup fails.
         */
        @Override
        protected Void doInBackground(Void... arg0) {
            // Written to the fragment field on each run, just before the request is built.
            searchUrl = "https://songbook.example/chord/api/get_search_chord/";

            try {
                // Re-checks connectivity off the main thread, since the network may have dropped
                // after the click.
                ConnectivityManager connecMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo netInfo = connecMgr.getActiveNetworkInfo();

                if (netInfo != null && netInfo.isConnectedOrConnecting()) {
                    // These two values make the first form field: appid is the field name and key
                    // is its value.
                    String appid    = "YOUR_APP_ID";
                    String key      = "YOUR_API_KEY";

                    OkHttpClient client = new OkHttpClient();

                    // The form body encodes the keyword, spaces included.
                    FormBody formBody = new FormBody.Builder()
                            .add(appid, key)
                            .add("keyword", keyword)
                            .build();

                    Request request = new Request.Builder()
                            .url(searchUrl)
                            .post(formBody)
                            .build();

                    Call call = client.newCall(request);

                    // execute() blocks this background thread until the reply arrives. A network
                    // failure throws IOException, caught below, and leaves rows null, so
                    // onPostExecute keeps the old list.
                    Response response = call.execute();
                    // string() reads the whole body into memory and closes it.
                    String jsonStr = response.body().string();

                    if (jsonStr != null) {
                        // A body that is not a JSON object throws JSONException here, before rows
                        // is set.
                        JSONObject jsonObj = new JSONObject(jsonStr);
                        // rows are taken only after "data" is found, so a reply without it
                        // keeps the previous list. An item missing any of the six keys makes
                        // getString throw and ends the loop, keeping the rows added before it.
                        dataArray = jsonObj.getJSONArray("data");
                        rows = new ArrayList<>();

                        // For a reply {"data":[a,b]}, the loop adds two maps in that order, so the
                        // list shows a first and then b.
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject c = dataArray.getJSONObject(i);

                            // The reply's "judul" is stored under title and "link" under url; the
                            // row click handler reads these renamed keys.
                            String id               = c.getString("id");
                            String artis            = c.getString("artis");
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
                // Both failures are only logged, and doInBackground still returns normally, so
                // onPostExecute runs and the dialog is dismissed.
                exc.printStackTrace();
            } catch (IOException exc) {
                exc.printStackTrace();
            }


            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs on the main thread before doInBackground. The dialog cannot be cancelled by
            // back or an outside touch, so it stays until onPostExecute or onDestroyView dismisses
            // it.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Loading...");
            progressDialog.setIndeterminate(false);
            progressDialog.show();
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
        }

        /**
         * Runs on the main thread after doInBackground returns and refills the list there, so the
         * adapter is notified as it changes.
         */
        @Override
        protected void onPostExecute(Void result) {
            progressDialog.dismiss();
            // rows is also null after the offline branch; clear is then skipped and the earlier
            // rows stay on screen.
            if (rows != null) {
                results.clear();
                results.addAll(rows);
            }
            // Notified on every run, including when results was left as it was.
            adapter.notifyDataSetChanged();
        }
    }
}
