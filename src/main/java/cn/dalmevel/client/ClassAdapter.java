/*
 * List adapter over a caller-supplied List<ClassType>. Each row shows the class name on its
 * background drawable, and a selection mark appears only on the row whose position equals
 * i_NowSelect. The selected index is set by the constructor or setSeclection and read in getView
 * on each redraw. Rows reuse convertView through a ViewHolder, and GetRid turns the stored image
 * name into a drawable id.
 */
package cn.dalmevel.client;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class ClassAdapter extends BaseAdapter
{
    Context context;
    int count;
    /**
     * The list is kept by reference, so changes the caller makes to it show up on the next redraw.
     */
    public List<ClassType> m_AllClass;
    public int i_Count=0;
    public int i_NowSelect=0;
    private String m_SelectColor;
    public ClassAdapter(Context context, List<ClassType> allclass,int select)
    {
        this.context = context;
        m_AllClass=allclass;
        i_NowSelect =select;
    }
    /**
     * Only stores the index; the mark moves when the list next calls getView.
     */
    public void setSeclection(int position) {
        i_NowSelect = position;
    }
    @Override
    public int getCount() {
        return m_AllClass.size();
    }
    @Override
    public Object getItem(int position) {
        // Always null, so callers must use their own list with the position.
        return null;
    }
    @Override
    public long getItemId(int position) {
        return position;
    }
    class ViewHolder {
        TextView m_Name;
        ImageView m_SelectView;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder=null;
        // Views are inflated once per recycled row, and the holder stored as the tag avoids
        // repeating findViewById.
        if(convertView == null){
            holder =new ViewHolder();
            //关联布局
            convertView = LayoutInflater.from(context).inflate(R.layout.listclassitem, null);
            holder.m_Name=(TextView)convertView.findViewById(R.id.classdata);
            holder.m_SelectView=(ImageView)convertView.findViewById(R.id.selectimage);
            convertView.setTag(holder);
        }
        else{
            holder=(ViewHolder)convertView.getTag();
        }
        ClassType m_ClassType=m_AllClass.get(position);
        holder.m_Name.setText(m_ClassType.m_Name);
        holder.m_Name.setBackgroundResource(GetRid(m_ClassType.m_ImageName));
        if(i_NowSelect ==position)
        {
            holder.m_SelectView.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.m_SelectView.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }
    /**
     * Maps the known names nclass1 to nclass10 and nadd5 to their drawables; any other name falls
     * back to nclass1.
     */
    private int GetRid(String imagename)
    {
        if(imagename.equals("nclass1"))
        {
            return R.drawable.nclass1;
        }
        if(imagename.equals("nclass2"))
        {
            return R.drawable.nclass2;
        }
        if(imagename.equals("nclass3"))
        {
            return R.drawable.nclass3;
        }
        if(imagename.equals("nclass4"))
        {
            return R.drawable.nclass4;
        }
        if(imagename.equals("nclass5"))
        {
            return R.drawable.nclass5;
        }
        if(imagename.equals("nclass6"))
        {
            return R.drawable.nclass6;
        }
        if(imagename.equals("nclass7"))
        {
            return R.drawable.nclass7;
        }
        if(imagename.equals("nclass8"))
        {
            return R.drawable.nclass8;
        }
        if(imagename.equals("nclass9"))
        {
            return R.drawable.nclass9;
        }
        if(imagename.equals("nclass10"))
        {
            return R.drawable.nclass10;
        }
        if(imagename.equals("nadd5"))
        {
            return R.drawable.nadd5;
        }
        return R.drawable.nclass1;
    }
}
