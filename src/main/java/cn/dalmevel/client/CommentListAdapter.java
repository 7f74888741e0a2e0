/*
 * Backs a grid with a list of CommentInfoData, one cell per entry. Each cell shows the child's
 * head image, the child, teacher and class names in brackets, and the formatted time. The
 * constructor stores the list reference without copying it, so getCount and getView reflect
 * whatever the owner puts into that list; getItem and getItemId both return the position. Cells
 * are recycled through a Holder stored as the view tag.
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

public class CommentListAdapter extends BaseAdapter {

    private List<CommentInfoData> m_List;	// 数据
    private Context context = null;			//上下文对象引用
    private LayoutInflater inflater = null;
    public CommentListAdapter(Context context,List<CommentInfoData> list) {
        this.m_List = list;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }
    public int getCount() {
        return m_List.size();
    }
    public Object getItem(int position) {
        return position;
    }
    public long getItemId(int position) {
        return position;
    }
    public View getView(int position, View convertView, ViewGroup parent) {

        CommentInfoData m_CommentInfoData = m_List.get(position);
        Holder holder;
        // A null convertView means no recycled cell is available, so the layout is inflated and
        // its child views are looked up once and cached in a Holder; recycled cells reuse those
        // cached lookups.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.comment_gridview_item, null);
            holder = new Holder();
            holder.m_TimeText = (TextView)convertView.findViewById(R.id.timeline);
            holder.m_TeacherName = (TextView)convertView.findViewById(R.id.teachertext);
            holder.m_ChildrenText = (TextView)convertView.findViewById(R.id.childrentext);
            holder.m_ClassText = (TextView)convertView.findViewById(R.id.classtext);
            holder.m_ChildrenImage = (ImageView)convertView.findViewById(R.id.childrenheadimage);
            convertView.setTag(holder);
        }else {
            holder = (Holder)convertView.getTag();
        }
        // Visibility is reset on every bind because recycled cells keep their earlier state. The
        // image path is appended to a fixed base URL, and ImageLoader loads it into the view
        // without blocking.
        holder.m_ChildrenImage.setVisibility(View.VISIBLE);
        ImageLoader.getInstance().displayImage("http://www.kindergarten.example/childimages/" +m_CommentInfoData.m_ChildrenImage, holder.m_ChildrenImage);
        holder.m_ChildrenText.setText("["+m_CommentInfoData.m_ChildrenName+"]");
        holder.m_TeacherName.setText("["+m_CommentInfoData.m_TeacherName+"]");
        holder.m_ClassText.setText("["+m_CommentInfoData.m_ClassName+"]");
        holder.m_TimeText.setText(m_CommentInfoData.m_Time);

        return convertView;
    }
    private class Holder {
        TextView m_TimeText;
        TextView m_TeacherName;
        TextView m_ChildrenText;
        TextView m_ClassText;
        ImageView m_ChildrenImage;
    }

}
