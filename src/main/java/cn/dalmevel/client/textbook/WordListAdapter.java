/*
 * Binds a list of Book2 entries to grid cells and lets each cell's check flip that entry's
 * selected flag. The list is held by reference, so flags set here are seen by whoever owns the
 * list. Each flip redraws the grid and sends what 200 to the handler.
 */
package cn.dalmevel.client.textbook;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dalmevel.client.R;

import java.util.List;

/**
 * The cells of the word grid: the word, its error count and a check that selects it. Each change of
 * a check sends 200 to the handler, so the screen can count the selection again.
 */
public class WordListAdapter extends BaseAdapter {
    private List<Book2> items;
    private LayoutInflater inflater;
    private Handler handler;

    public WordListAdapter(Context context, List<Book2> items, Handler handler) {
        this.items = items;
        this.inflater = LayoutInflater.from(context);
        this.handler = handler;
    }

    /**
     * Returns the held list itself, not a copy.
     */
    public List<Book2> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        // A new cell is inflated and its views are cached in a Holder tag. A recycled cell reuses
        // that tag, so findViewById runs only once per cell.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.wordlist_item, null);
            holder = new Holder();
            holder.word = (TextView) convertView.findViewById(R.id.word);
            holder.error = (TextView) convertView.findViewById(R.id.error);
            holder.check = (ImageView) convertView.findViewById(R.id.check);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        final Book2 book = items.get(position);
        holder.word.setText(book.word);
        // 已掌握的单词显示为绿色
        holder.word.setTextColor(book.master == 0 ? Color.parseColor("#363636") : Color.parseColor("#3BAA5C"));
        holder.error.setText("错" + book.errorCount + "次");
        holder.check.setImageResource(book.selected ? R.mipmap.zcheck : R.mipmap.zuncheck);
        // The listener is set again on every bind, so a recycled cell toggles the entry now at
        // this position, not the one it showed before.
        holder.check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                book.selected = !book.selected;
                // Redraws so the check image matches the flipped flag; the 200 message then tells
                // the handler the selection changed.
                notifyDataSetChanged();
                handler.sendEmptyMessage(200);
            }
        });
        return convertView;
    }

    private class Holder {
        TextView word;
        TextView error;
        ImageView check;
    }
}
