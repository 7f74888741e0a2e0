/*
 * List adapter that shows label names and keeps a selected flag per position. The constructor
 * fills m_BeSelect with one false per label, setSeclection toggles one entry and setUnSeclect
 * clears them all. getView paints selected rows in the caller's color and the rest in a fixed
 * gray.
 */
package cn.dalmevel.client;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class KeywordAdapter extends BaseAdapter {
    Context context;
    public List<LabelData> m_AllLabel;
    private String m_SelectColor;
    /**
     * Parallel to m_AllLabel by position and sized once, so the label list must not grow without a
     * new adapter.
     */
    public List<Boolean> m_BeSelect;
    /**
     * Label count taken at construction and not updated later.
     */
    public int i_Count=0;
    int count;

    public KeywordAdapter(Context context,List<LabelData> alllabel,String color){
        this.context = context;
        this.m_AllLabel=alllabel;

        m_BeSelect=new ArrayList<Boolean>();
        for(int i=0;i<m_AllLabel.size();i++)
        {
            m_BeSelect.add(false);
        }

        this.m_SelectColor=color;

        i_Count=m_AllLabel.size();
    }

    /**
     * Toggles rather than sets, so picking a row twice deselects it; the list repaints only after
     * notifyDataSetChanged.
     */
    public void setSeclection(int position) {
        boolean b_Select= m_BeSelect.get(position);
        m_BeSelect.set(position,!b_Select);
    }

    public void setUnSeclect() {
        for(int i=0;i<m_AllLabel.size();i++)
        {
            m_BeSelect.set(i,false);
        }
    }

    @Override
    public int getCount() {
        return m_AllLabel.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null; callers read m_AllLabel by position instead.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        KeywordAdapter.ViewHolder holder=null;
        // A recycled row brings its ViewHolder in the tag, which saves a findViewById on every
        // bind.
        if(convertView==null){// 为空则重新创建，否则服用
            holder = new KeywordAdapter.ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.listitem, null);
            holder.m_Name = (TextView) convertView.findViewById(R.id.dataname);

            convertView.setTag(holder);
        }else{
            holder = (KeywordAdapter.ViewHolder) convertView.getTag();
        }

        LabelData m_LabelData =m_AllLabel.get(position);

        //设置值
        holder.m_Name.setText(m_LabelData.m_Name);

        // m_SelectColor goes through Color.parseColor, so it must be a form such as "#ff0000";
        // otherwise an IllegalArgumentException is thrown here.
        if(true==m_BeSelect.get(position)) {
            holder.m_Name.setBackgroundColor(Color.parseColor(m_SelectColor));
        }
        else
        {
            holder.m_Name.setBackgroundColor(Color.parseColor("#e4e2e3"));
        }

        return convertView;
    }

    class ViewHolder {

        TextView m_Name;

    }
}
