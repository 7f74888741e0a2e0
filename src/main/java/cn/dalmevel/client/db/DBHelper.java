/*
 * Creates an SQLite file with four tables keyed by a text sid and wraps insert, delete, update and
 * query calls on them. Write methods get a writable database, keep it in the shared db field, do
 * their work and close that handle in their finally block. Query methods open a readable database
 * and return the live Cursor without closing anything, so the caller must close the cursor.
 * Filters over several columns or values are built by createSQL as '?' placeholders, with bindArgs
 * cutting the value array to the same count.
 */
package cn.dalmevel.client.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.Arrays;

public class DBHelper extends SQLiteOpenHelper {

	public static final String DB_NAME = "rrs.db";

	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing files instead of onCreate.
	 */
	public static final int DB_VERSION = 1;
	
	public static final String  UPLOAD_TABLE  = "t_upload";
    public final static String  SUBJECT_TABLE = "t_subject";
    public final static String  IMAGE_TABLE = "t_image";
    public static final String ANSWER_TABLE = "t_answer";
    
	/**
	 * Last handle opened by any method; each call overwrites it before use.
	 */
	private SQLiteDatabase db = null;

	public DBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * Runs only when the database file does not exist yet. With sid as primary key, a second row
	 * with the same sid is rejected, which SQLiteDatabase.insert reports as -1.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		
		db.execSQL("create table if not exists " +UPLOAD_TABLE  + "(type text, sid text primary key, jsondata text, imagename text)");
		
		db.execSQL("create table if not exists " +SUBJECT_TABLE  + "(classifyid text,comment text, createdat text,  error text ,  knowledge text,  right text,  serviceid text,  sid text primary key,  source text,  subjecttype text,  tag text,  updatedat text) ");
		
		db.execSQL("create table if not exists " +IMAGE_TABLE  + "(answerid text,height text, createdat text,  imagedata blob ,  imagepath text,  md5 text,  serviceid text,  sid text primary key,  type text,  width text,  updatedat text) ");
		
		db.execSQL("create table if not exists " +ANSWER_TABLE + "(content text,createdat text,  serviceid text,  sid text primary key,  subjectid text,  title text,  type text,  updatedat text) ");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	
	}
	/**
	 * Rebuilds a table under a new column definition: copy all rows to a temp table, drop the
	 * table, recreate it from colmnDef, copy rows back, then drop the temp table. fromColmns and
	 * toColmns pair up by position, so "a, b" into "a, c" moves old b into c. The original is
	 * dropped before the copy back, so if that insert fails the rows remain only in the temp
	 * table.
	 */
	protected void onUpgradeColmn(SQLiteDatabase db, String TABLE_NAME,String colmnDef, String fromColmns, String toColmns){  
		
	    db.execSQL("create table if not exists table_test_temp"+" as select * from "+TABLE_NAME);  
	      
	    db.execSQL("drop table if exists "+TABLE_NAME);  
	      
	    db.execSQL("create table if not exists "+TABLE_NAME + "("+colmnDef+")");  
	      
	    db.execSQL("insert into "+TABLE_NAME+" ("+toColmns+") select "+fromColmns+" from table_test_temp");  
	      
	    db.execSQL("drop table if exists table_test_temp");  
	}  
	
	/**
	 * Wraps one insert in a transaction and returns the new row id, or -1 when the insert fails or
	 * throws; the early return still runs the finally block.
	 */
	public long insert(String tableName, ContentValues values) {
		long id = -1;
		db = getWritableDatabase();
		db.beginTransaction();
		try {
			id = db.insert(tableName, null, values);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			return -1L;
		} finally {
			db.endTransaction();
			close(db);
		}
		return id;
	}
	
	/**
	 * Binds by position to the ten listed columns, so answerid is left null and md5 and serviceid
	 * are stored as empty strings. bindString rejects null, so any null field ends in the catch
	 * and returns -1.
	 */
	public long imageinsert(String tableName, Images images) {
		long id = -1;
		db = getWritableDatabase();
		SQLiteStatement ss = null;
		try {
		 String sql="INSERT INTO "+tableName+" (height, createdat, imagedata, imagepath, md5, serviceid, sid, type, width, updatedat) VALUES(?,?,?,?,?,?,?,?,?,?);";
		 ss=db.compileStatement(sql);
		 ss.bindString(1,images.heigth);
		 ss.bindString(2,images.createdat);
		 ss.bindBlob(3,images.imagedata);
		 ss.bindString(4,images.imagepath);
		 ss.bindString(5,"");
		 ss.bindString(6,"");
		 ss.bindString(7,images.sid);
		 ss.bindString(8,images.type);
		 ss.bindString(9,images.width);
		 ss.bindString(10,images.updatedat);
		 id = ss.executeInsert();
		} catch (Exception e) {
			return id;
		} finally {
			if (ss != null) {
				ss.close();
			}
			close(db);
		}
		return id;
	}
	
	/**
	 * Null whereArgs clears the table; one column with one value uses "col = ?"; one column with
	 * several values ORs them; several columns AND them in pairs. Example: {"sid"} with {"a","b"}
	 * runs "delete from t where  sid = ? or sid = ?".
	 */
	public void delete(String tableName, String[] whereArgs,
			String[] whereArgsValues) {
		db = getWritableDatabase();
		try {
			if (whereArgs == null) {
				db.delete(tableName, null, null);
			} else if (whereArgs.length == 1) {
				if (whereArgsValues.length == 1) {
					db.delete(tableName, whereArgs[0] + " = ?",
							whereArgsValues);
				} else {
					db.execSQL(delSql(tableName, 
							createSQL(whereArgs, whereArgsValues, whereArgsValues.length)),
							bindArgs(whereArgsValues, whereArgsValues.length));
				}
			} else {
					db.execSQL(delSql(tableName,
						createSQL(whereArgs, whereArgsValues, whereArgs.length)),
						bindArgs(whereArgsValues, whereArgs.length));
			}
			
			db.setTransactionSuccessful();
		} catch (Exception e) {
			// Errors are only logged, so the caller cannot tell a failed delete from a successful
			// one.
			Log.i("DBHelper", e.toString());
			return;
		} finally {
			close(db);
		}
	}

	/**
	 * selection is pasted into the SQL as is, so any quoting of values is the caller's job.
	 */
	public void delete(String tableName, String selection) {
		db = getWritableDatabase();
		try {
			db.execSQL(delSql(tableName, selection));
			db.setTransactionSuccessful();
		} catch (Exception e) {
			return;
		} finally {
			close(db);
		}
	}

	/**
	 * Starts with a space and repeats the placeholder length times; one column and length 3 gives
	 * " sid = ? or sid = ? or sid = ?", while columns a and b give " a = ? and b = ?".
	 */
	private String createSQL(String[] whereArgs, String[] whereArgsValues, int length) {
		StringBuffer sql = new StringBuffer(" ");
		if (whereArgs.length == 1) {
			for (int i = 0; i < length; i++) {
				sql.append(whereArgs[0] + " = ?");
					if (i < length - 1) {
						sql.append(" or ");
					}
			} 
		} else {
			for (int i = 0; i < length; i++) {
				sql.append(whereArgs[i] + " = ?");
				if (i < length - 1) {
					sql.append(" and ");
				}
			} 
		}

		return sql.toString();
	}

	/**
	 * Arrays.copyOf cuts the array to length, or pads it with nulls if it is shorter.
	 */
	private String[] bindArgs(String[] whereArgsValues, int length) {
		return Arrays.copyOf(whereArgsValues, length);
	}

	private String delSql(String tableName, String strSql) {
		StringBuffer sql = new StringBuffer("delete from " + tableName + " where "
				+ strSql);
		return sql.toString();
	}

	/**
	 * Ordering used by the query overloads that take no orderBy.
	 */
	private static final String ORDERBY_DESC = " id desc";

	/**
	 * Returns null when the query throws; otherwise the caller owns the cursor and must close it.
	 */
	public Cursor query(String tableName, String selection, String orderBy) {
		Cursor cursor = null;
		db = getReadableDatabase();
		try {
			cursor = db.query(tableName, null, selection, null, null, null,
					orderBy);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			;
		}
		return cursor;
	}

	public Cursor query(String tableName, String selection) {
		Cursor cursor = null;
		db = getReadableDatabase();
		try {
			cursor = db.query(tableName, null, selection, null, null, null,
					ORDERBY_DESC);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			;
		}
		return cursor;
	}
	
	/**
	 * The SQL runs exactly as given with no bind arguments, so values must already be escaped into
	 * it, as AnswerHelper does with sqlEscapeString.
	 */
	public Cursor queryBySql(String tableName, String sql) {
		Cursor cursor = null;
		db = getReadableDatabase();
		try {
			cursor = db.rawQuery(sql, null);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			;
		}
		return cursor;
	}

	/**
	 * Builds the filter in the same shapes as delete; a null column array selects every column.
	 */
	public Cursor query(String tableName, String[] whereArgs, String[] whereArgsValues, String[] column, String orderBy) {
		Cursor cursor = null;
		db = getReadableDatabase();
		try {
			if (whereArgs == null) {
				cursor = db.query(tableName, column, null, null, null, null,
						ORDERBY_DESC);
			} else if (whereArgs.length == 1) {
				if (whereArgsValues.length == 1) {
					cursor = db.query(tableName, column, whereArgs[0] + "= ?",
							whereArgsValues, null, null, ORDERBY_DESC);
				} else {
					cursor = db.query(tableName, column, createSQL(whereArgs,
							whereArgsValues, whereArgsValues.length),
							bindArgs(whereArgsValues, whereArgsValues.length), null,
								null, ORDERBY_DESC);
				}

			} else {
				cursor = db.query(tableName, column, createSQL(whereArgs,
						whereArgsValues, whereArgs.length),
						bindArgs(whereArgsValues, whereArgs.length), null, null,
						ORDERBY_DESC);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			;
		}
		return cursor;
	}

	/**
	 * Same filter shapes as delete; null whereArgs updates every row of the table.
	 */
	public void update(String tableName, ContentValues values,
			String[] whereArgs, String[] whereArgsValues) {
		db = getWritableDatabase();
		try {
			if (whereArgs == null) {
				db.update(tableName, values, null, null);
			} else if (whereArgs.length == 1) {
				if (whereArgsValues.length == 1) {
					db.update(tableName, values, whereArgs[0] + "= ?",
							whereArgsValues);
				} else {
					db.update(
							tableName,
							values,
							createSQL(whereArgs, whereArgsValues,
									whereArgsValues.length),
							bindArgs(whereArgsValues, whereArgsValues.length));
				}
			} else {
				db.update(tableName, values, createSQL(whereArgs,
						whereArgsValues, whereArgs.length),
						bindArgs(whereArgsValues, whereArgs.length));
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			return;
		} finally {
			close(db);
		}
	}

	/**
	 * Closes whatever database SQLiteOpenHelper has open, ignoring any error.
	 */
	public void closeDatabase() {
		try {
			close();
		} catch (Exception e) {
			;
		}
	}

	/**
	 * The parameter hides the field, so setting db to null below clears only the local copy and
	 * the field keeps the closed handle.
	 */
	public void close(SQLiteDatabase db) {
		try {
			if (db != null && db.isOpen()) {
				db.close();
				db = null;
			}
		} catch (Exception e) {
			return;
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

}
