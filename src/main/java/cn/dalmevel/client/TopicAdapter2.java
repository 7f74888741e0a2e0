package cn.dalmevel.client;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * The grid of questions to pick for a paper: each cell shows the question's text and whether it
 * is checked. The list is the caller's own, so a caller that flips checked only has to notify.
 */
public class TopicAdapter2 extends BaseAdapter {
    protected List<PaperItem> m_Topics;
    protected LayoutInflater inflater;

    public TopicAdapter2(Context context, List<PaperItem> topics) {
        this.m_Topics = topics;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return m_Topics.size();
    }

    @Override
    public Object getItem(int position) {
        return m_Topics.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.topic_gridview_item, null);
            holder = new Holder();
            holder.m_Text = (TextView) convertView.findViewById(R.id.topic_gridview_text);
            holder.m_Check = (ImageView) convertView.findViewById(R.id.topic_gridview_check);
            holder.m_Report = (TextView) convertView.findViewById(R.id.topic_gridview_report);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        PaperItem item = m_Topics.get(position);
        holder.m_Text.setText((position + 1) + ". " + item.topic.text);
        holder.m_Check.setImageResource(item.checked ? R.mipmap.zcheck : R.mipmap.zuncheck);
        bindReport(holder.m_Report, item);
        return convertView;
    }

    /** This grid has no report control. */
    protected void bindReport(TextView report, PaperItem item) {
        report.setVisibility(View.GONE);
    }

    static class Holder {
        TextView m_Text;
        ImageView m_Check;
        TextView m_Report;
    }
}
