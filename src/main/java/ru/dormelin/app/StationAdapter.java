/*
 * Backs a list view with stations. Each row shows the name, the subtitle and a filled or empty
 * heart taken from Actions.isFav. Row clicks go to onPlay and heart clicks go to onToggleFav, both
 * on the callbacks the owner passes in. The list is replaced whole through setData.
 */
package ru.dormelin.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class StationAdapter extends BaseAdapter {

    /** Обратные вызовы строки списка. */
    public interface Actions {
        void onPlay(Station station);
        void onToggleFav(Station station);
        boolean isFav(Station station);
    }

    /**
     * The caller's list is held directly, not copied, so changes to it show up at the next redraw.
     */
    private List<Station> data;
    private final LayoutInflater inflater;
    private final Actions actions;

    public StationAdapter(Context ctx, Actions actions) {
        this.data = new ArrayList<>();
        this.inflater = LayoutInflater.from(ctx);
        this.actions = actions;
    }

    public void setData(List<Station> list) {
        // Null becomes an empty list; the notify call makes the view query the count and rows
        // again.
        this.data = list == null ? new ArrayList<>() : list;
        notifyDataSetChanged();
    }

    @Override public int getCount() { return data.size(); }
    @Override public Station getItem(int pos) { return data.get(pos); }
    /**
     * The id is the position, so it does not follow a station across setData.
     */
    @Override public long getItemId(int pos) { return pos; }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        View row = convertView;
        // A row is inflated only when no recycled view is supplied. Text and listeners are set on
        // every call, so a reused row shows and acts on its new station.
        if (row == null) {
            row = inflater.inflate(R.layout.item_row, parent, false);
        }
        final Station s = data.get(pos);
        TextView title = row.findViewById(R.id.rowTitle);
        TextView sub = row.findViewById(R.id.rowSub);
        TextView fav = row.findViewById(R.id.rowAction);

        title.setText(s.name);
        sub.setText(s.subtitle());
        // Favorite state is read only here, so the heart changes only when the row is bound again.
        fav.setText(actions.isFav(s) ? "♥" : "♡");
        fav.setClickable(true);

        row.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { actions.onPlay(s); }
        });
        fav.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { actions.onToggleFav(s); }
        });
        return row;
    }
}
