/*
 * Stores and reads image records in the t_image table through a DBHelper. Every public operation
 * runs under one static lock shared by all instances. AddImage turns an Images object into a row,
 * QueryImages rebuilds Images objects from rows matching an answerid, HaveImages reports whether
 * any row has a sid, and delete removes rows by sid. Exceptions are printed and swallowed, so a
 * failure shows up only as no insert, an empty list or false.
 */
package cn.dalmevel.client.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

public class ImageHelper {
	/**
	 * Static, so that separate ImageHelper instances still serialize their database access against
	 * each other.
	 */
	private static Object locker = new Object();
	private DBHelper helper;

	public ImageHelper(Context context) {
		helper = new DBHelper(context);
		helper.getWritableDatabase();
	}

	/**
	 * @方法功能 添加图片信息
	 */
	public void AddImage(Images images) {
		synchronized (locker) {
			try {
				ContentValues values = new ContentValues();
				values.put("answerid", images.answerid);
				values.put("createdat", images.createdat);
				values.put("imagepath", images.imagepath);
				// The md5 column is always written as an empty string, whatever the object's md5
				// field holds.
				values.put("md5", "");
				values.put("sid", images.sid);
				values.put("type", images.type);
				values.put("updatedat", images.updatedat);
				values.put("width", images.width);
				values.put("height", images.heigth);

				helper.insert("t_image", values);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public ArrayList<Images> QueryImages(String answerid) {
		synchronized (locker) {
			Cursor cursor = null;
			ArrayList<Images> m_List = new ArrayList<Images>();
			try {
				String sql;
				// Values are wrapped in double quotes after escaping, so answerid a"b becomes
				// "a""b", which SQLite reads as the single literal a"b.
				sql = "select * from t_image where answerid = \"" + escape(answerid)
						+ "\" ";
				System.out.println(sql);
				cursor = helper.queryBySql("t_image", sql);
				if (cursor != null) {
					// Columns are looked up by name, so the column order of select * does not
					// matter; width and height come back as strings.
					while (cursor.moveToNext()) {
						Images m_Images = new Images();
						m_Images.answerid = cursor.getString(cursor
								.getColumnIndex("answerid"));
						m_Images.createdat = cursor.getString(cursor
								.getColumnIndex("createdat"));
						m_Images.imagedata = cursor.getBlob(cursor
								.getColumnIndex("imagedata"));
						m_Images.imagepath = cursor.getString(cursor
								.getColumnIndex("imagepath"));
						m_Images.md5 = cursor.getString(cursor
								.getColumnIndex("md5"));
						m_Images.sid = cursor.getString(cursor
								.getColumnIndex("sid"));
						m_Images.type = cursor.getString(cursor
								.getColumnIndex("type"));
						m_Images.updatedat = cursor.getString(cursor
								.getColumnIndex("updatedat"));
						m_Images.width = cursor.getString(cursor
								.getColumnIndex("width"));
						m_Images.heigth = cursor.getString(cursor
								.getColumnIndex("height"));
						m_List.add(m_Images);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

			return m_List;
		}
	}

	public boolean HaveImages(String sid) {
		synchronized (locker) {
			Cursor cursor = null;
			boolean b_Have = false;
			try {
				String sql;
				sql = "select * from t_image where sid = \"" + escape(sid) + "\" ";
				System.out.println(sql);
				cursor = helper.queryBySql("t_image", sql);
				if (cursor != null) {
					// Any row at all sets the flag; an empty or null cursor leaves it false.
					while (cursor.moveToNext()) {
						b_Have = true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

			return b_Have;
		}
	}

	/**
	 * @方法功能 根据sid删除图片信息
	 * @param sid
	 */
	public void delete(String sid) {
		synchronized (locker) {
			try {
				helper.delete("t_image", new String[] { "sid" },
						new String[] { sid });
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// 转义双引号, 防止拼接的SQL被注入
	private static String escape(String value) {
		// Each double quote is doubled; null passes through as null rather than throwing.
		return value == null ? null : value.replace("\"", "\"\"");
	}

}
