/*
 * Turns a list of news items into rows of the item_row layout, each showing the title and a source
 * line with the time when there is one. Tapping anywhere on a row hands its item to the Actions
 * callback.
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

/**
 * Адаптер ленты новостей. Строка: заголовок, мета «источник · время».
 */
public class NewsAdapter extends BaseAdapter {

    public interface Actions { void onOpen(NewsFeed.Item it); }

    private final LayoutInflater inflater;
    private final Actions actions;
    private List<NewsFeed.Item> data = new ArrayList<>();

    public NewsAdapter(Context ctx, Actions actions) {
        this.inflater = LayoutInflater.from(ctx);
        this.actions = actions;
    }

    public void setData(List<NewsFeed.Item> list) {
        // Keeps the caller's list itself rather than a copy, so the activity's news list is what
        // is shown; null becomes an empty list.
        this.data = list == null ? new ArrayList<NewsFeed.Item>() : list;
        notifyDataSetChanged();
    }

    @Override public int getCount() { return data.size(); }
    @Override public NewsFeed.Item getItem(int i) { return data.get(i); }
    @Override public long getItemId(int i) { return i; }

    @Override public View getView(int pos, View convert, ViewGroup parent) {
        View v = convert;
        // Rows are reused, so every text and listener is set on each call to keep no values from a
        // previous item.
        if (v == null) v = inflater.inflate(R.layout.item_row, parent, false);
        final NewsFeed.Item item = data.get(pos);

        TextView title = v.findViewById(R.id.rowTitle);
        TextView sub = v.findViewById(R.id.rowSub);
        TextView act = v.findViewById(R.id.rowAction);

        title.setText(item.title);
        String meta = NewsFeed.timeText(item.ts);
        // When timeText returns an empty string, the row shows only the source, without the
        // separator.
        sub.setText(meta.isEmpty() ? item.source : item.source + " · " + meta);

        act.setText("↗");
        // Вся строка открывает материал.
        v.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) { actions.onOpen(item); }
        });
        // The action view only shows the arrow; its own click listener is cleared so the tap is
        // handled by the row listener.
        act.setClickable(false);
        act.setOnClickListener(null);
        return v;
    }
}
