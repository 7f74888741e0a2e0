/*
 * Stores and reads Answer rows in the answer table through DBHelper, copying each Answer field to
 * or from its column by hand. Each of the four methods runs inside a lock on one static object, so
 * calls from any thread and any AnswerHelper instance take turns. Failures are caught and printed
 * or dropped, so callers get an empty list, false or nothing instead of an exception.
 */
package cn.dalmevel.client.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import java.util.ArrayList;

public class AnswerHelper {
	
	private DBHelper helper;
	
	/**
	 * Static so that two AnswerHelper objects, each with its own DBHelper, still take turns on the
	 * same database file.
	 */
	private static Object locker = new  Object();
	
	public AnswerHelper(Context m_Context)
	{
		helper = new DBHelper(m_Context);
		// Opens the database at once, which on a first run creates the tables through onCreate;
		// this handle stays open until a DBHelper write closes it.
		helper.getWritableDatabase();
	}
	
	public void AddAnswer(Answer answer)
	{
		synchronized (locker) {
			try
			{
				ContentValues values = new ContentValues();
				values.put("content",answer.content);
				values.put("createdat", answer.createdat);
				// Field serverid goes to column serviceid and updateat to updatedat; QueryAnswer
				// reads the same names back, so both places must change together.
				values.put("serviceid", answer.serverid);
				values.put("sid", answer.sid );
				values.put("subjectid", answer.subjectid);
				values.put("title", answer.title);
				values.put("type",answer.type);
				values.put("updatedat",answer.updateat);
				// The returned row id is ignored, so a duplicate sid, which makes the insert fail,
				// is dropped without notice.
				helper.insert(DBHelper.ANSWER_TABLE,values);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
	}

	
	/**
	 * Returns answers that match both subject and type, ordered by createdat as text. A null
	 * argument becomes the text "null" through String.valueOf, so it only matches rows holding
	 * that text.
	 */
	public ArrayList<Answer>  QueryAnswer(String subjectid,String type) {
		synchronized (locker) {
			ArrayList<Answer> m_List = new ArrayList<Answer>();
			Cursor cursor = null;
			try {
				// sqlEscapeString quotes each value and doubles inner quotes, for example O'k
				// becomes 'O''k', which keeps this concatenated SQL valid.
				String sql = "select * from " + DBHelper.ANSWER_TABLE + "  where subjectid = " + DatabaseUtils.sqlEscapeString(String.valueOf(subjectid)) + " and type = " + DatabaseUtils.sqlEscapeString(String.valueOf(type)) + " order by createdat ";
				System.out.println(sql);
				cursor = helper.queryBySql(DBHelper.ANSWER_TABLE,sql);
				if(cursor != null)
				{
					while(cursor.moveToNext())
					{
						Answer m_Answer = new Answer();
						m_Answer.content = cursor.getString(cursor.getColumnIndex("content"));
						m_Answer.createdat = cursor.getString(cursor.getColumnIndex("createdat"));
						m_Answer.serverid = cursor.getString(cursor.getColumnIndex("serviceid"));
						m_Answer.sid = cursor.getString(cursor.getColumnIndex("sid"));
						m_Answer.subjectid = cursor.getString(cursor.getColumnIndex("subjectid"));
						m_Answer.title = cursor.getString(cursor.getColumnIndex("title"));
						m_Answer.type = cursor.getString(cursor.getColumnIndex("type"));
						m_Answer.updateat = cursor.getString(cursor.getColumnIndex("updatedat"));
						m_List.add(m_Answer);
					}
				}
			} catch (Exception e) 
			{
				e.printStackTrace();
			}finally{
				if(cursor != null) 
					cursor.close();
			}
			return m_List;
		}

	}
	
	/**
	 * True as soon as one row for the subject exists; the loop reads only the first row and stops.
	 */
	public boolean HaveAnswer(String subjectid)
	{
		synchronized (locker) {
			boolean b_Find =false;
			Cursor cursor = null;
			try {
				String sql = "select * from " + DBHelper.ANSWER_TABLE + "  where subjectid = " + DatabaseUtils.sqlEscapeString(String.valueOf(subjectid)) + " order by createdat ";
				System.out.println(sql);
				cursor = helper.queryBySql(DBHelper.ANSWER_TABLE,sql);
				if(cursor != null)
				{
					while(cursor.moveToNext())
					{
						b_Find = true;
						break;
					}
				}
			} catch (Exception e) 
			{
				e.printStackTrace();
			}finally{
				if(cursor != null) 
					cursor.close();
			}
			return b_Find;
		}
	}
	
	
	public void delete(String sid) {
		synchronized (locker) {
			try {
				// One column and one value take DBHelper's "sid = ?" path, so only the row with
				// this sid is removed.
				helper.delete(DBHelper.ANSWER_TABLE, new String[] {"sid"}, new String[] {sid});
			} catch (Exception e) {}
		}
		
	}
	
	
	
	
}
