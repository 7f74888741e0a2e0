/*
 * Holds the caller's list itself rather than a copy, so changes to that list show after
 * notifyDataSetChanged. Each cell shows one entry's orgName and the bound mark.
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
 * Grid cells of ChildrenBelongActivity: an organization's name, and a mark when the child is bound to it.
 */
public class BelongAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<ChildrenBelongActivity.OrgItem> belongs;

    public BelongAdapter(Context context, ArrayList<ChildrenBelongActivity.OrgItem> belongs) {
        this.context = context;
        this.belongs = belongs;
    }

    @Override
    public int getCount() {
        return belongs.size();
    }

    @Override
    public Object getItem(int position) {
        return belongs.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, because the entries carry no stable id the grid needs.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled cells are reused as they are, and every field is set again below.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.belongitem, null);
        }
        ChildrenBelongActivity.OrgItem item = belongs.get(position);
        ((TextView) convertView.findViewById(R.id.orgname)).setText(item.orgName);
        // Only isBound == 1 shows the mark. INVISIBLE keeps its space, so names stay aligned
        // whether or not a cell is bound.
        convertView.findViewById(R.id.orgbound).setVisibility(item.isBound == 1 ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }
}
