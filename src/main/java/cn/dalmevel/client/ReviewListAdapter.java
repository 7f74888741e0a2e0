/*
 * Binds ReviewInfoData entries to grid rows built from the review_gridview_item layout. getView
 * takes the entry at the position, reuses or creates the row's Holder of looked-up views, starts
 * loading the child's avatar through the shared ImageLoader, and picks one of two fixed wordings
 * by b_Web, filling in the child's name and the paper name.
 */
package cn.dalmevel.client;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class ReviewListAdapter extends BaseAdapter {
    private List<ReviewInfoData> m_List;
    private Context context = null;
    private LayoutInflater inflater = null;

    public ReviewListAdapter(Context context, List<ReviewInfoData> list)
    {
        this.m_List = list;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount()
    {
        return m_List.size();
    }

    @Override
    public Object getItem(int position)
    {
        // Hands back the position, not the entry.
        return position;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        Holder holder;
        ReviewInfoData m_ReviewInfoData = m_List.get(position);

        // Inflated rows cache their eight view references in a Holder stored as the tag; recycled
        // rows read it back instead of repeating findViewById.
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.review_gridview_item, null);
            holder = new Holder();
            holder.m_TimeText = (TextView) convertView.findViewById(R.id.timeline);
            holder.m_FirstText = (TextView) convertView.findViewById(R.id.firsttext);
            holder.m_ChildrenText = (TextView) convertView.findViewById(R.id.childrentext);
            holder.m_ThirdText = (TextView) convertView.findViewById(R.id.thirdtext);
            holder.m_PaperNameText = (TextView) convertView.findViewById(R.id.papername);
            holder.m_FourText = (TextView) convertView.findViewById(R.id.fourtext);
            holder.m_FiveText = (TextView) convertView.findViewById(R.id.fivetext);
            holder.m_ChildrenImage = (ImageView)convertView.findViewById(R.id.childrenheadimage);
            convertView.setTag(holder);
        }
        else
        {
            holder = (Holder) convertView.getTag();
        }

        final ImageLoader m_Loader = ImageLoader.getInstance();
        // Made visible on every bind, since a recycled row keeps whatever visibility it had
        // before.
        holder.m_ChildrenImage.setVisibility(View.VISIBLE);

        // The avatar address is a fixed base followed by m_ChildrenImage; ImageLoader loads it
        // asynchronously into the view and must already have been initialized with a
        // configuration, since getInstance alone does not configure it.
        m_Loader.displayImage("http://www.studyapp.example/childimages/"+m_ReviewInfoData.m_ChildrenImage, holder.m_ChildrenImage);

        // Web entries and unfinished-paper entries share the layout but differ in three fixed
        // lines; the child name is wrapped in square brackets either way.
        if(m_ReviewInfoData.b_Web)
        {
            holder.m_FirstText.setText("\u4e3a\u60a8\u7684\u5b69\u5b50");
            holder.m_ChildrenText.setText("[" + m_ReviewInfoData.m_ChildrenName + "]");
            holder.m_ThirdText.setText("\u51c6\u5907\u4e86\u4e00\u5f20\u590d\u4e60\u8bd5\u5377:");
            holder.m_PaperNameText.setText(m_ReviewInfoData.m_PaperName);
            holder.m_FourText.setText("\u8bf7\u8fdb\u5165 studyapp.example --> \u8bd5\u5377 \u4e0b\u8f7d");
        }
        else
        {
            holder.m_FirstText.setText("\u60a8\u7684\u5b69\u5b50");
            holder.m_ChildrenText.setText("[" + m_ReviewInfoData.m_ChildrenName + "]");
            holder.m_ThirdText.setText("\u6709\u4e00\u5f20\u8bd5\u5377\u5c1a\u672a\u5224\u5bf9\u9519");
            holder.m_PaperNameText.setText(m_ReviewInfoData.m_PaperName);
            holder.m_FourText.setText("\u70b9\u51fb\u524d\u5f80>>");
        }

        // The time line is filled the same way for both kinds of entry.
        holder.m_TimeText.setText(m_ReviewInfoData.m_Time);

        return convertView;
    }

    private class Holder
    {
        TextView m_TimeText;//时间
        TextView m_FirstText;//第一行的文字
        TextView m_ChildrenText;//孩子文字
        TextView m_ThirdText;//第三行的文字
        TextView m_PaperNameText;//试卷名字
        TextView m_FourText;//第四行的文字
        TextView m_FiveText;//第五行的文字
        ImageView m_ChildrenImage;//孩子的头像
    }
}
