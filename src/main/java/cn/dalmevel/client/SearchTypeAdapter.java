/*
 * Adapts a caller-owned list of KnowledgeNode to list rows. Each row is filled from the node at
 * its position, with recycled rows rebound the same way. The list is kept by reference, so a
 * caller that changes it must notify the adapter.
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
 * The list of saved search types: each row shows the subject, then edition, grade, term and
 * type.
 */
public class SearchTypeAdapter extends BaseAdapter {
    private ArrayList<KnowledgeNode> m_Types;
    private LayoutInflater inflater;

    public SearchTypeAdapter(Context context, ArrayList<KnowledgeNode> types) {
        this.m_Types = types;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return m_Types.size();
    }

    @Override
    public Object getItem(int position) {
        return m_Types.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are positions, so they shift whenever the caller's list changes order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused, and both text fields are set again on every call, so nothing
        // from the earlier node is left behind.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.searchtype_item, null);
        KnowledgeNode node = m_Types.get(position);
        ((TextView) convertView.findViewById(R.id.searchtype_subject)).setText(node.subject);
        ((TextView) convertView.findViewById(R.id.searchtype_name))
                .setText(node.editionName + " " + node.gradeName + " " + node.termName + " " + node.typeName);
        return convertView;
    }
}
