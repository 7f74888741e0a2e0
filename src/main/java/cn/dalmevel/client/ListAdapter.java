/*
 * Binds a list of topic records to grid cells. Each cell shows the title, content, date, class
 * name, error and right counts, a preview image and up to six colored tag labels. getView reuses
 * recycled cells through a Holder stored as the view's tag, then overwrites every field so nothing
 * from the previous row remains. The image is read from a file under external storage and decoded
 * at reduced size. Tags fill slots in the order topic type, source, knowledge words, label words,
 * and a parallel color list is indexed by the same slot counter.
 */
package cn.dalmevel.client;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dalmevel.client.db.Images;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 列表适配器
 *
 */
public class ListAdapter extends BaseAdapter {

	/**************** 内部变量 ****************/
	private List<AllTopicData> m_AllTopicData; // 数据
	private Context context = null; // 上下文
	private LayoutInflater inflater = null;
	private GridView gridView = null;
	private ListAdapter m_Adapter = null;
	private String m_ClassName;

	/**
	 * Keeps the caller's list itself, so each cell shows that list's contents at the time it is
	 * drawn.
	 */
	public ListAdapter(Context context, List<AllTopicData> addtopicdata,String classname) {
		this.m_AllTopicData = addtopicdata;
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		m_ClassName = classname;
	}

	@Override
	public int getCount() {
		return m_AllTopicData.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position, not the topic; a caller that needs the record must index the data
		// list, as ListActivity does.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AllTopicData m_TmpAllTopicData = m_AllTopicData.get(position);
		Holder holder;
		// Inflated with a null parent, so root layout attributes that need a parent are not
		// applied; the grid supplies the layout params.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.topic_gridview_item,null);
			holder = new Holder();
			holder.m_Name = (TextView) convertView.findViewById(R.id.topic_gridview_title);
			holder.m_Content = (TextView) convertView.findViewById(R.id.topic_gridview_content);
			holder.m_Image = (ImageView) convertView.findViewById(R.id.topic_gridview_topicimg);
			holder.m_Day = (TextView) convertView.findViewById(R.id.topic_gridview_day);
			holder.m_Year = (TextView) convertView.findViewById(R.id.topic_gridview_month);
			holder.m_Label1 = (TextView) convertView.findViewById(R.id.topic_label1);
			holder.m_Label2 = (TextView) convertView.findViewById(R.id.topic_label2);
			holder.m_Label3 = (TextView) convertView.findViewById(R.id.topic_label3);
			holder.m_Label4 = (TextView) convertView.findViewById(R.id.topic_label4);
			holder.m_Label5 = (TextView) convertView.findViewById(R.id.topic_label5);
			holder.m_Label6 = (TextView) convertView.findViewById(R.id.topic_label6);
			holder.m_ClassName = (TextView) convertView.findViewById(R.id.topic_gridview_imgtext);
			holder.m_ErrorTimes = (TextView)convertView.findViewById(R.id.topic_gridview_mistakenumber);
			holder.m_RightTimes = (TextView)convertView.findViewById(R.id.topic_gridview_correctnumber);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		// 获取该题内容
		holder.m_Name.setText(m_TmpAllTopicData.m_Topic.m_Title);
		holder.m_Content.setText(m_TmpAllTopicData.m_Topic.m_Content);
		Date m_Date = AppUtils.parseDate(m_TmpAllTopicData.m_Topic.m_Date);

		// Defaults used when the stored text is not an integer: 1 error, 0 rights. The stored
		// error count is shown plus one; e.g. "2" gives 3, which %02d prints as "03".
		int i_Error =1,i_Right=0;
		try {
			i_Error = Integer.valueOf(m_TmpAllTopicData.m_Topic.m_ErrorTime)+1;
		} catch (Exception e) {

		}
		try{
			i_Right = Integer.valueOf(m_TmpAllTopicData.m_Topic.m_RightTime);
		}catch(Exception e){

		}
		holder.m_ErrorTimes.setText(String.format("%02d",i_Error));
		holder.m_RightTimes.setText(String.format("%02d", i_Right));

		if (m_TmpAllTopicData.m_Topic.m_ImageList != null
				&& m_TmpAllTopicData.m_Topic.m_ImageList.size() > 0) {
			Images tmp = m_TmpAllTopicData.m_Topic.m_ImageList.get(0);
			ImageView m_Imageview = holder.m_Image;
			// Cleared first, so a recycled cell does not keep the previous row's picture when the
			// file cannot be read.
			m_Imageview.setImageDrawable(null);
			byte[] m_Data = AppUtils.readFileBytes(Environment
					.getExternalStorageDirectory()
					+ "/.dalmevel/images/"
					+ tmp.imagepath);

			if (m_Data != null) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				// Decodes at a quarter of each dimension; e.g. a 1600x1200 file gives a 400x300
				// bitmap.
				options.inSampleSize = 4;
				if (tmp.width == null || tmp.width.equals("") || tmp.heigth ==null || tmp.heigth.equals("")) {
					m_Imageview.setImageBitmap(BitmapFactory.decodeByteArray(m_Data, 0,m_Data.length, options));
				} else {
					Bitmap m_Bitmap = BitmapFactory.decodeByteArray(m_Data, 0,m_Data.length, options);  
					float needwidth,needheight;
					// The target width is the stored width times 3, and the height keeps the
					// decoded bitmap's aspect ratio; e.g. width "100" with a 400x300 bitmap gives
					// 300x225. The stored height is only checked for presence.
					needwidth = Float.valueOf(tmp.width);
					needwidth = needwidth * 3;// zoom
					needheight = m_Bitmap == null ? 0 : m_Bitmap.getHeight() * needwidth / m_Bitmap.getWidth();
					
					// When decoding returns null, needheight is 0 and the else branch sets a null
					// bitmap; the full bitmap is recycled only after the scaled copy exists.
					if (needwidth > 0 && needheight > 0) {
						Bitmap m_SmallBitmap = Bitmap.createScaledBitmap(m_Bitmap, Math.round(needwidth), Math.round(needheight), true);
						m_Imageview.setImageBitmap(m_SmallBitmap);
						m_Bitmap.recycle();
					} else {
						m_Imageview.setImageBitmap(m_Bitmap);
					}
				}
			}
		} else {
			holder.m_Image.setImageResource(R.drawable.lc_tm);
		}
		// getDate gives the day of the month, and the pattern below shows the year and month of
		// the same date.
		holder.m_Day.setText(""+m_Date.getDate());
		System.out.println(m_Date.getYear());
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy年MM月");
		String date = sDateFormat.format(m_Date);
		holder.m_Year.setText(date);
		holder.m_ClassName.setText(m_ClassName);

		// Replaces the title set earlier, so the name view ends up showing the number prefix
		// followed by m_Count.
		holder.m_Name.setText("编号:"+m_TmpAllTopicData.m_Topic.m_Count+"  ");

		// One color per tag slot, in the order the slots are filled below; split(" ") on an empty
		// string gives one empty part, so an empty knowledge or label field still adds a color.
		ArrayList<String> m_ColorList = new ArrayList<String>();
		if(!m_TmpAllTopicData.m_Topic.m_TopicType.equals("")){
			m_ColorList.add("#52a4f0");
		}
		if(!m_TmpAllTopicData.m_Topic.m_Source.equals("")){
			m_ColorList.add("#12979c");
		}
		{		
			String[] m_KLList = m_TmpAllTopicData.m_Topic.m_KnowLedge.split(" ");
			for (int i = 0; i < m_KLList.length; i++) {
				m_ColorList.add("#f48276");
			}
		}
		{
			String[] m_LList = m_TmpAllTopicData.m_Topic.m_Label.split(" ");
			for (int i = 0; i < m_LList.length; i++) {
				m_ColorList.add("#895d98");
			}
		}
		// Recycled cells can still hold an earlier row's tags, so all six are cleared first to
		// leave unused slots blank.
		for (TextView m_Label : new TextView[]{holder.m_Label1, holder.m_Label2, holder.m_Label3, holder.m_Label4, holder.m_Label5, holder.m_Label6}) {
			m_Label.setText("");
			m_Label.setBackgroundColor(Color.TRANSPARENT);
		}
		try{

			int i_NowPost = 0;
			if(!m_TmpAllTopicData.m_Topic.m_TopicType.equals("")){
				int TopicTypeValue = Integer.valueOf(m_TmpAllTopicData.m_Topic.m_TopicType);
				// The topic type is an index into MainView.m_TopicTypeList; an index outside it
				// leaves Label1 empty and i_NowPost at 0.
				if(TopicTypeValue<MainView.m_TopicTypeList.size()){
					LabelData m_TopicData = MainView.m_TopicTypeList.get(TopicTypeValue);
					holder.m_Label1.setText(m_TopicData.m_Name);
					if(m_ColorList.size() > i_NowPost){
						holder.m_Label1.setBackgroundColor(Color.parseColor(m_ColorList.get(i_NowPost)));
						i_NowPost += 1;
					}
				}
			}
			int i_Length = holder.m_Label1.getText().length();
			// The source always goes to Label2, even when no type filled Label1; in that case the
			// loop below starts at slot 0 and writes Label1.
			if(!m_TmpAllTopicData.m_Topic.m_Source.equals("")){
				holder.m_Label2.setText(m_TmpAllTopicData.m_Topic.m_Source);
				if(m_ColorList.size() > i_NowPost){
					holder.m_Label2.setBackgroundColor(Color.parseColor(m_ColorList.get(i_NowPost)));
					i_NowPost += 1;
				}
				i_Length += holder.m_Label2.getText().length();
			}
			// Knowledge and label words are joined with a space and split again; when both are
			// empty the result is one space, which split turns into no parts. Words beyond the
			// sixth slot are ignored. E.g. a type, no source, knowledge "a b" and label "x" give
			// colors [blue, coral, coral, violet], and a, b and x go to Label2–4 with colors 1–3.
			String m_LableStr = m_TmpAllTopicData.m_Topic.m_KnowLedge + " " + m_TmpAllTopicData.m_Topic.m_Label;
			String[] m_LabelStrList = m_LableStr.split(" ");

			for(int i=0;i<m_LabelStrList.length;i++){
				if (i_NowPost==0){
					holder.m_Label1.setText(m_LabelStrList[i]);
					holder.m_Label1.setBackgroundColor(Color.parseColor(m_ColorList.get(i_NowPost)));
					i_NowPost+=1;
				}else if (i_NowPost == 1){
					holder.m_Label2.setText(m_LabelStrList[i]);
					holder.m_Label2.setBackgroundColor(Color.parseColor(m_ColorList.get(i_NowPost)));
					i_NowPost+=1;
				}else if (i_NowPost == 2){
					holder.m_Label3.setText(m_LabelStrList[i]);
					holder.m_Label3.setBackgroundColor(Color.parseColor(m_ColorList.get(i_NowPost)));
					i_NowPost+=1;
				}else if (i_NowPost == 3){
					holder.m_Label4.setText(m_LabelStrList[i]);
					holder.m_Label4.setBackgroundColor(Color.parseColor(m_ColorList.get(i_NowPost)));
					i_NowPost+=1;
				}else if (i_NowPost == 4){
					holder.m_Label5.setText(m_LabelStrList[i]);
					holder.m_Label5.setBackgroundColor(Color.parseColor(m_ColorList.get(i_NowPost)));
					i_NowPost+=1;
				}else if (i_NowPost == 5){
					holder.m_Label6.setText(m_LabelStrList[i]);
					holder.m_Label6.setBackgroundColor(Color.parseColor(m_ColorList.get(i_NowPost)));
					i_NowPost+=1;
				}
			}

		}catch(Exception e){

		}

		return convertView;
	}

	/**
	 * Holds the cell's child views, so findViewById runs only when a cell is first inflated.
	 */
	private class Holder {
		TextView m_Name;
		TextView m_Content;
		TextView m_Day;
		TextView m_Year;
		ImageView m_Image;
		TextView m_ClassName;
		TextView m_Label1;
		TextView m_Label2;
		TextView m_Label3;
		TextView m_Label4;
		TextView m_Label5;
		TextView m_Label6;
		TextView m_ErrorTimes;		// 错误次数
		TextView m_RightTimes;		// 正确次数
	}
}
