/*
 * Adapts a list of Paper objects into grid cells, one cell per paper, each built from a recycled
 * or newly inflated row. getView reads the paper at the requested position and writes its name,
 * course, date and count into four text views cached in a Holder.
 */
package cn.dalmevel.client;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import cn.dalmevel.client.paper.Paper;

import java.util.List;

public class PaperListAdapter extends BaseAdapter {
    private List<Paper> m_AllPaper;
    private Context context = null;
    private LayoutInflater inflater = null;
    private GridView gridView = null;
    private ListAdapter m_Adapter = null;

    public PaperListAdapter(Context context, List<Paper> allpaper) {
        this.m_AllPaper = allpaper;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount()
    {
        return m_AllPaper.size();
    }

    @Override
    public Object getItem(int position)
    {
        // Returns the position itself rather than the Paper, so callers must index m_AllPaper to
        // reach the data.
        return position;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        Paper m_Paper = m_AllPaper.get(position);

        // A null convertView means there is no row to recycle: inflate one, look up its four text
        // views once and keep them in the tag; recycled rows reuse that Holder.
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.paper_gridview_item, null);
            holder = new Holder();
            holder.m_Name = (TextView) convertView.findViewById(R.id.paper_gridview_title);
            holder.m_Mistake = (TextView) convertView.findViewById(R.id.paper_gridview_mistake);
            holder.m_Time = (TextView) convertView.findViewById(R.id.timeline);
            holder.m_Type = (TextView) convertView.findViewById(R.id.paper_gridview_type);
            convertView.setTag(holder);
        }
        else
        {
            holder = (Holder) convertView.getTag();
        }

        holder.m_Name.setText(m_Paper.m_Name);
        holder.m_Type.setText(m_Paper.m_Course);
        holder.m_Time.setText(m_Paper.m_Date);
        holder.m_Mistake.setText(m_Paper.m_Count);
        return convertView;
    }

    private class Holder {
        TextView m_Name;
        TextView m_Mistake;
        TextView m_Time;
        TextView m_Type;
    }
}
