package ralrirex.kord.gitar.indonesia.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ralrirex.kord.gitar.indonesia.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows each song of the list it was given as its "title" and "artis". The callers refill that
 * same list in place and then call notifyDataSetChanged.
 */
public class ChordListAdapter extends BaseAdapter {

    private final Activity activity;
    private final ArrayList<HashMap<String, String>> data;

    public ChordListAdapter(Activity activity, ArrayList<HashMap<String, String>> data) {
        this.activity = activity;
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.item_chord, parent, false);
        }
        HashMap<String, String> song = data.get(position);
        ((TextView) view.findViewById(R.id.title)).setText(song.get("title"));
        ((TextView) view.findViewById(R.id.artis)).setText(song.get("artis"));
        return view;
    }
}
