/*
 * Stores and reads rows of the t_subject table through a DBHelper, mapping Subject fields to
 * columns and answering lookups and counts keyed by sid or classifyid. Every public method takes
 * the one static lock, builds SQL text or ContentValues, passes it to the helper, and closes any
 * cursor in a finally block. Errors are caught and printed, so callers get an empty list, zero, a
 * default string or a blank Subject rather than an exception. The date-window counts compare
 * createdat as text, so they rely on stored values sorting like "yyyy-MM-dd HH:mm:ss".
 */
package cn.dalmevel.client.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class SubjectHelper {
	/**
	 * Static, so every SubjectHelper instance in the process shares one lock, and their reads and
	 * writes on t_subject never interleave.
	 */
	private static Object locker = new Object();

	private DBHelper helper;

	/**
	 * The writable database is requested once here, before any method uses the helper; the
	 * returned handle is not kept.
	 */
	public SubjectHelper(Context context) {
		this.helper = new DBHelper(context);
		this.helper.getWritableDatabase();
	}

	// Doubles embedded quotes so a value can sit inside a double-quoted SQL literal.
	private static String escapeQuotes(String value) {
		return value == null ? null : value.replace("\"", "\"\"");
	}

	/**
	 * Copies all twelve Subject fields into columns of the same names and inserts one row. Any
	 * exception is printed and swallowed, so the caller cannot tell whether the insert happened.
	 */
	public void AddSubject(Subject subject) {
		synchronized (locker) {
			try {
				ContentValues cv = new ContentValues();
				cv.put("classifyid", subject.classifyid);
				cv.put("comment", subject.comment);
				cv.put("createdat", subject.createdat);
				cv.put("error", subject.error);
				cv.put("knowledge", subject.knowledge);
				cv.put("right", subject.right);
				cv.put("serviceid", subject.serviceid);
				cv.put("sid", subject.sid);
				cv.put("source", subject.source);
				cv.put("subjecttype", subject.subjecttype);
				cv.put("tag", subject.tag);
				cv.put("updatedat", subject.updatedat);
				this.helper.insert("t_subject", cv);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads the row for sid, then writes back error or right plus one. Because the read and the
	 * write both run under the shared lock, two callers cannot read the same count and lose an
	 * increment. Example: right stored as 3 with b_error false writes 4. When no row has this sid,
	 * nothing is written.
	 */
	public void UpdateSubjectTimes(String sid, boolean b_error) {
		synchronized (locker) {
			Cursor cursor = null;
			try {
				String m_SqlString = "select * from t_subject " + " where sid = \"" + escapeQuotes(sid) + "\" ";
				cursor = this.helper.queryBySql("t_subject", m_SqlString);
				if ((cursor != null) && (cursor.moveToNext())) {

					ContentValues values = new ContentValues();
					if (b_error)
						values.put("error", cursor.getInt(cursor.getColumnIndex("error")) + 1);
					else {
						values.put("right", cursor.getInt(cursor.getColumnIndex("right")) + 1);
					}
					String[] m_Params = { "sid" };
					String[] m_ParamsValue = { sid };
					this.helper.update("t_subject", values, m_Params, m_ParamsValue);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null)
					cursor.close();
			}
		}
	}

	/**
	 * Same lookup as the counting overload, but stores the caller's times string as the new error
	 * or right value instead of adding one. A missing sid leaves the table unchanged.
	 */
	public void UpdateSubjectTimes(String sid, boolean b_error, String times) {
		synchronized (locker) {
			Cursor cursor = null;
			try {
				String m_SqlString = "select * from t_subject " + " where sid = \"" + escapeQuotes(sid) + "\" ";
				cursor = this.helper.queryBySql("t_subject", m_SqlString);
				if ((cursor != null) && (cursor.moveToNext())) {

					ContentValues values = new ContentValues();
					if (b_error)
						values.put("error", times);
					else {
						values.put("right", times);
					}
					String[] m_Params = { "sid" };
					String[] m_ParamsValue = { sid };
					this.helper.update("t_subject", values, m_Params, m_ParamsValue);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null)
					cursor.close();
			}
		}
	}

	/**
	 * Writes times into the serviceid column of an existing row. The select only checks that the
	 * row exists, so an unknown sid is a silent no-op.
	 */
	public void UpdateSubjectRighttime(String sid, String times) {
		synchronized (locker) {
			Cursor cursor = null;
			try {
				String m_SqlString = "select * from t_subject " + " where sid = \"" + escapeQuotes(sid) + "\" ";
				cursor = this.helper.queryBySql("t_subject", m_SqlString);
				if ((cursor != null) && (cursor.moveToNext())) {
					ContentValues values = new ContentValues();
					values.put("serviceid", times);
					String[] m_Params = { "sid" };
					String[] m_ParamsValue = { sid };
					this.helper.update("t_subject", values, m_Params, m_ParamsValue);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null)
					cursor.close();
			}
		}
	}

	/**
	 * Never returns null. When no row matches or the query fails, the result is a fresh Subject
	 * with its fields left at their defaults. Callers must check a field such as sid to tell a
	 * miss from a hit.
	 */
	public Subject QueryOneSubject(String sid) {
		synchronized (locker) {
			ArrayList<Subject> m_List = new ArrayList<Subject>();
			Cursor cursor = null;
			Subject m_Subject = new Subject();
			try {
				String m_SqlString = "select * from t_subject " + " where sid = \"" + escapeQuotes(sid) + "\" ";
				cursor = this.helper.queryBySql("t_subject", m_SqlString);
				if ((null != cursor) && (cursor.moveToNext())) {
					m_Subject.classifyid = cursor.getString(cursor.getColumnIndex("classifyid"));
					m_Subject.comment = cursor.getString(cursor.getColumnIndex("comment"));
					m_Subject.createdat = cursor.getString(cursor.getColumnIndex("createdat"));
					m_Subject.error = cursor.getString(cursor.getColumnIndex("error"));
					m_Subject.knowledge = cursor.getString(cursor.getColumnIndex("knowledge"));
					m_Subject.right = cursor.getString(cursor.getColumnIndex("right"));
					m_Subject.serviceid = cursor.getString(cursor.getColumnIndex("serviceid"));
					m_Subject.sid = cursor.getString(cursor.getColumnIndex("sid"));
					m_Subject.source = cursor.getString(cursor.getColumnIndex("source"));
					m_Subject.subjecttype = cursor.getString(cursor.getColumnIndex("subjecttype"));
					m_Subject.tag = cursor.getString(cursor.getColumnIndex("tag"));
					m_Subject.updatedat = cursor.getString(cursor.getColumnIndex("updatedat"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null)
					cursor.close();
			}

			return m_Subject;
		}
	}

	/**
	 * Collects the sid of every row in cursor order. The result is an empty list when the table is
	 * empty or the query throws.
	 */
	public ArrayList<String> QueryAllID() {
		synchronized (locker) {
			ArrayList<String> m_List = new ArrayList<String>();
			Cursor cursor = null;
			try {
				String m_SqlString = "select sid from t_subject";
				cursor = this.helper.queryBySql("t_subject", m_SqlString);
				if (null != cursor) {
					while (cursor.moveToNext()) {
						String m_Sid = cursor.getString(cursor.getColumnIndex("sid"));
						m_List.add(m_Sid);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null)
					cursor.close();
			}

			return m_List;
		}
	}

	/**
	 * Returns the total row count from count(*), or 0 if the cursor is null or the query fails.
	 */
	public int CountUpload() {
		synchronized (locker) {
			int i_Result = 0;

			Cursor cursor = null;
			try {
				String m_SqlString = "select count(*) from t_subject";
				cursor = this.helper.queryBySql("t_subject", m_SqlString);
				if ((null != cursor) && (cursor.moveToNext()))
					i_Result = cursor.getInt(0);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null)
					cursor.close();
			}

			return i_Result;
		}
	}

	/**
	 * Builds one Subject per row with the given classifyid, newest createdat first. An unknown
	 * class gives an empty list.
	 */
	public ArrayList<Subject> QuerySubject(String classid) {
		synchronized (locker) {
			ArrayList<Subject> m_List = new ArrayList<Subject>();
			Cursor cursor = null;
			try {
				String m_SqlString = "select * from t_subject " + " where classifyid = \"" + escapeQuotes(classid) + "\" order by createdat desc";
				System.out.println(m_SqlString);
				cursor = this.helper.queryBySql("t_subject", m_SqlString);
				if (null != cursor) {
					while (cursor.moveToNext()) {
						Subject subject = new Subject();
						subject.classifyid = cursor.getString(cursor.getColumnIndex("classifyid"));
						subject.comment = cursor.getString(cursor.getColumnIndex("comment"));
						subject.createdat = cursor.getString(cursor.getColumnIndex("createdat"));
						subject.error = cursor.getString(cursor.getColumnIndex("error"));
						subject.knowledge = cursor.getString(cursor.getColumnIndex("knowledge"));
						subject.right = cursor.getString(cursor.getColumnIndex("right"));
						subject.serviceid = cursor.getString(cursor.getColumnIndex("serviceid"));
						subject.sid = cursor.getString(cursor.getColumnIndex("sid"));
						subject.source = cursor.getString(cursor.getColumnIndex("source"));
						subject.subjecttype = cursor.getString(cursor.getColumnIndex("subjecttype"));
						subject.tag = cursor.getString(cursor.getColumnIndex("tag"));
						subject.updatedat = cursor.getString(cursor.getColumnIndex("updatedat"));

						m_List.add(subject);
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

	/**
	 * Returns the createdat of the newest row in the class. When the class has no rows, the fixed
	 * fallback string is returned, so callers always receive a timestamp-shaped value.
	 */
	public String QueryTime(String classid) {
		synchronized (locker) {
			String m_Result = "1990-01-01 11:11:11";
			Cursor cursor = null;
			try {
				String m_SqlString = "select * from t_subject " + " where classifyid = \"" + escapeQuotes(classid) + "\" order by createdat desc limit 1";
				System.out.println(m_SqlString);
				cursor = this.helper.queryBySql("t_subject", m_SqlString);
				if ((null != cursor) && (cursor.moveToNext()))
					m_Result = cursor.getString(cursor.getColumnIndex("createdat"));
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return m_Result;
		}
	}

	/**
	 * Returns the classifyid of the newest row whose class is in the given set, or "" when none
	 * match.
	 */
	public String QueryNewSubject(String classid) {
		synchronized (locker) {
			String m_Result = "";
			Cursor cursor = null;
			try {
				// classid is spliced in unescaped after "in", so the caller must pass a complete
				// parenthesized, quoted list, for example ("a","b").
				String m_SqlString = "select * from t_subject " + " where classifyid in " + classid + " order by createdat desc limit 1";
				System.out.println(m_SqlString);
				cursor = this.helper.queryBySql("t_subject", m_SqlString);
				if ((null != cursor) && (cursor.moveToNext()))
					m_Result = cursor.getString(cursor.getColumnIndex("classifyid"));
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return m_Result;
		}
	}

	/**
	 * Counts the rows in a class by stepping through the cursor. The ordering does not change the
	 * count.
	 */
	public int QuerySubjectClass(String classid) {
		synchronized (locker) {
			int i_Count = 0;
			Cursor cursor = null;
			try {
				String m_SqlString = "select * from t_subject " + " where classifyid = \"" + escapeQuotes(classid) + "\" order by createdat desc";
				System.out.println(m_SqlString);
				cursor = this.helper.queryBySql("t_subject", m_SqlString);
				if (null != cursor)
					while (cursor.moveToNext())
						i_Count++;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return i_Count;
		}
	}

	/**
	 * Counts the rows in a class whose serviceid is exactly the string "4". serviceid is the
	 * column that UpdateSubjectRighttime writes.
	 */
	public int QuerySubjectRightTimes(String classid) {
		synchronized (locker) {
			int i_Count = 0;
			Cursor cursor = null;
			try {
				String m_SqlString = "select * from t_subject  where classifyid = \"" + escapeQuotes(classid) + "\" and serviceid = \"4\" order by createdat desc";
				System.out.println(m_SqlString);
				cursor = this.helper.queryBySql("t_subject", m_SqlString);
				if (null != cursor)
					while (cursor.moveToNext())
						i_Count++;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return i_Count;
		}
	}

	/**
	 * Counts the class's rows created today. The window runs from today at 00:00:00 to tomorrow at
	 * 00:00:00, both as text.
	 */
	public int QuerySubjectToday(String classid) {
		synchronized (locker) {
			int i_Count = 0;
			Cursor cursor = null;
			try {
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

				Calendar calendar = Calendar.getInstance();
				calendar.roll(6, -1);
				System.out.println("昨天： " + df.format(calendar.getTime()));

				calendar = Calendar.getInstance();
				System.out.println("今天： " + df.format(calendar.getTime()));

				String today = df.format(calendar.getTime());

				// add on Calendar.DAY_OF_YEAR carries into the year, so on the last day of a year
				// the upper bound falls in the next year.
				calendar.add(6, 1);
				String tom = df.format(calendar.getTime());
				System.out.println("明天： " + df.format(calendar.getTime()));

				// BETWEEN is inclusive at both ends, so a row stamped exactly at the next midnight
				// is also counted.
				String m_SqlString = "select * from t_subject " + " where createdat between  '" + today + " 00:00:00' and '" + tom + " 00:00:00' and classifyid =\""
						+ escapeQuotes(classid) + "\"";

				System.out.println(m_SqlString);
				cursor = this.helper.queryBySql("t_subject", m_SqlString);
				if (null != cursor)
					while (cursor.moveToNext())
						i_Count++;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return i_Count;
		}
	}

	/**
	 * Counts the class's rows from 00:00:00 seven days ago through today at 23:59:59. Together
	 * that spans eight calendar dates: the seven previous days plus today.
	 */
	public int QuerySubjectWeek(String classid) {
		synchronized (locker) {
			int i_Count = 0;
			Cursor cursor = null;
			try {
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

				Calendar calendar = Calendar.getInstance();
				// Calendar.DAY_OF_YEAR minus 7 with add, which moves back across month and year
				// boundaries.
				calendar.add(6, -7);
				System.out.println("昨天： " + df.format(calendar.getTime()));
				String tom = df.format(calendar.getTime());

				calendar = Calendar.getInstance();
				System.out.println("今天： " + df.format(calendar.getTime()));

				String today = df.format(calendar.getTime());

				calendar.roll(6, 1);
				System.out.println("明天： " + df.format(calendar.getTime()));

				String m_SqlString = "select * from t_subject " + " where createdat between  '" + tom + " 00:00:00' and '" + today + " 23:59:59' and classifyid =\""
						+ escapeQuotes(classid) + "\"";

				System.out.println(m_SqlString);
				cursor = this.helper.queryBySql("t_subject", m_SqlString);
				if (null != cursor)
					while (cursor.moveToNext())
						i_Count++;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return i_Count;
		}
	}

	/**
	 * Counts the class's rows from the same day of the previous month at 00:00:00 through today at
	 * 23:59:59.
	 */
	public int QuerySubjectMonth(String classid) {
		synchronized (locker) {
			int i_Count = 0;
			Cursor cursor = null;
			try {
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

				Calendar calendar = Calendar.getInstance();
				// Calendar.MONTH minus 1. Calendar clamps a day that the earlier month lacks, so
				// day 31 following a 30-day month gives day 30.
				calendar.add(2, -1);
				System.out.println("----昨天： " + df.format(calendar.getTime()));
				String tom = df.format(calendar.getTime());

				calendar = Calendar.getInstance();
				System.out.println("-----今天： " + df.format(calendar.getTime()));

				String today = df.format(calendar.getTime());

				calendar.roll(6, 1);
				System.out.println("明天： " + df.format(calendar.getTime()));

				String m_SqlString = "select * from t_subject " + " where createdat between  '" + tom + " 00:00:00' and '" + today + " 23:59:59' and classifyid =\""
						+ escapeQuotes(classid) + "\"";

				System.out.println(m_SqlString);
				cursor = this.helper.queryBySql("t_subject", m_SqlString);
				if (null != cursor)
					while (cursor.moveToNext())
						i_Count++;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return i_Count;
		}
	}

	/**
	 * Same today window as QuerySubjectToday, but over every class.
	 */
	public int QuerySubjectAllToday() {
		synchronized (locker) {
			int i_Count = 0;
			Cursor cursor = null;
			try {
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

				Calendar calendar = Calendar.getInstance();
				calendar.roll(6, -1);
				System.out.println("昨天： " + df.format(calendar.getTime()));

				calendar = Calendar.getInstance();
				System.out.println("今天： " + df.format(calendar.getTime()));

				String today = df.format(calendar.getTime());

				calendar.add(6, 1);
				String tom = df.format(calendar.getTime());
				System.out.println("明天： " + df.format(calendar.getTime()));

				String m_SqlString = "select * from t_subject  where createdat between  '" + today + " 00:00:00' and '" + tom + " 00:00:00' ";

				System.out.println(m_SqlString);
				cursor = this.helper.queryBySql("t_subject", m_SqlString);
				if (null != cursor)
					while (cursor.moveToNext())
						i_Count++;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return i_Count;
		}
	}

	/**
	 * Same eight-date window as QuerySubjectWeek, but over every class.
	 */
	public int QuerySubjectAllWeek() {
		synchronized (locker) {
			int i_Count = 0;
			Cursor cursor = null;
			try {
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

				Calendar calendar = Calendar.getInstance();
				calendar.add(6, -7);
				System.out.println("昨天： " + df.format(calendar.getTime()));
				String tom = df.format(calendar.getTime());

				calendar = Calendar.getInstance();
				System.out.println("今天： " + df.format(calendar.getTime()));

				String today = df.format(calendar.getTime());

				calendar.roll(6, 1);
				System.out.println("明天： " + df.format(calendar.getTime()));

				String m_SqlString = "select * from t_subject " + " where createdat between  '" + tom + " 00:00:00' and '" + today + " 23:59:59' ";

				System.out.println(m_SqlString);
				cursor = this.helper.queryBySql("t_subject", m_SqlString);
				if (null != cursor)
					while (cursor.moveToNext())
						i_Count++;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return i_Count;
		}
	}

	/**
	 * Counts all rows by iterating the full cursor. It gives the same total as CountUpload but
	 * reads every row.
	 */
	public int QuerySubjectAll() {
		synchronized (locker) {
			int i_Count = 0;
			Cursor cursor = null;
			try {
				String m_SqlString = "select * from t_subject";

				cursor = this.helper.queryBySql("t_subject", m_SqlString);
				if (null != cursor)
					while (cursor.moveToNext())
						i_Count++;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return i_Count;
		}
	}

	/**
	 * Passes sid to the helper as the value of the sid column for deletion. Errors are printed and
	 * swallowed.
	 */
	public void delete(String sid) {
		synchronized (locker) {
			try {
				String[] m_String = { "sid" };
				String[] m_StringValue = { sid };
				this.helper.delete("t_subject", m_String, m_StringValue);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Holds four public fields whose defaults are 0 and empty strings, so none is null on
	 * creation.
	 */
	public static class StateInfo {
		public int m_ID = 0;
		public String m_Request = "";
		public String m_Url = "";
		public String m_PostType = "";
	}
}
