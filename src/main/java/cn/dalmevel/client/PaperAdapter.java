/*
 * Adapts the caller's list of ClassItem to onestudyclassline rows showing each class's name, push
 * setting and limit.
 */
package cn.dalmevel.client;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of a child's classes in the study settings: the class, whether it is pushed and its limit.
 */
public class PaperAdapter extends BaseAdapter {
    private Context context;
    private List<ClassItem> classes;

    public PaperAdapter(Context context, List<ClassItem> classes) {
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
            convertView = LayoutInflater.from(context).inflate(R.layout.onestudyclassline, null);
        }
        ClassItem item = classes.get(position);
        ((TextView) convertView.findViewById(R.id.name)).setText(item.name);
        ((TextView) convertView.findViewById(R.id.send)).setText(item.sendNotice.equals("1") ? "推送" : "不推送");
        ((TextView) convertView.findViewById(R.id.limit)).setText("" + item.limit);
        return convertView;
    }
}
