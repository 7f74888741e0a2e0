/*
 * Adapts the caller's list of ClassItem to rows of classlistitem. Each row gets its name, a
 * background resource resolved from the item's image name, the topic and mastered counts, and the
 * reply mark.
 */
package cn.dalmevel.client;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of classes with their counts: the class name on its background, and how many of its topics are mastered;
 * a class with a reply (replied 1) shows the mark 已回复.
 */
public class ClassListAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<ClassItem> classes;

    public ClassListAdapter(Context context, ArrayList<ClassItem> classes) {
        this.context = context;
        this.classes = classes;
    }

    @Override
    public int getCount() {
        return classes.size();
    }

    @Override
    public Object getItem(int position) {
        return classes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.classlistitem, null);
        }
        ClassItem item = classes.get(position);
        TextView name = (TextView) convertView.findViewById(R.id.classname);
        name.setText(item.name);
        // MainView.GetRid turns the item's image name into the drawable used behind the name.
        name.setBackgroundResource(MainView.GetRid(item.image));
        ((TextView) convertView.findViewById(R.id.classcount)).setText(item.count + "道 已掌握" + item.masterCount + "道");
        // Any value other than 1 hides the mark with GONE, which also frees its space in the row.
        convertView.findViewById(R.id.replymark).setVisibility(item.replied == 1 ? View.VISIBLE : View.GONE);
        return convertView;
    }
}
