/*
 * Keeps pending upload records in the local t_upload table and lets callers add a record, count
 * them, read one row and delete rows by sid. Every method holds the same static lock, so access is
 * serialized across all instances in the process. Exceptions are printed or ignored rather than
 * thrown, so a failure shows up as 0, null or no change.
 */
package cn.dalmevel.client.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class UploadHelper
{
    /**
     * Static, so one lock is shared by every UploadHelper instance, unlike the per-instance
     * helper.
     */
    private static Object locker = new Object();

    private DBHelper helper = null;

    public UploadHelper(Context p_Context)
    {
        helper = new DBHelper(p_Context);
        // Opens the writable database once at construction; the returned handle is not kept, and
        // later calls go through helper.
        helper.getWritableDatabase();
    }

    //插入新的记录
    public void AddUpload(Upload m_upload)
    {
        // Each Upload field is written to the column of the same name; if the insert throws, the
        // record is dropped after the stack trace is printed.
        synchronized (locker)
        {
            try
            {
                ContentValues values = new ContentValues();
                values.put("sid", m_upload.sid);
                values.put("jsondata", m_upload.jsondata);
                values.put("type", m_upload.type);
                values.put("imagename", m_upload.imagename);
                helper.insert("t_upload", values);
            } catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    //查询记录数
    public int CountUpload()
    {
        synchronized (locker)
        {
            // Stays 0 when the cursor is null, has no row, or the query throws, so 0 can also mean
            // failure.
            int i_Result = 0;
            Cursor cursor = null;
            try
            {
                String sqlString = "select count(*) from t_upload";
                cursor = helper.queryBySql("t_upload", sqlString);
                if (cursor != null)
                    if (cursor.moveToNext())
                        i_Result = cursor.getInt(0);
            } catch (Exception ex)
            {
                ex.printStackTrace();
            } finally
            {
                if (cursor != null) cursor.close();
            }
            return i_Result;
        }
    }

    //取第一行记录
    public Upload QueryOneUpload()
    {
        synchronized (locker)
        {
            // Stays null when the table is empty or the read fails.
            Upload m_Upload = null;
            Cursor cursor = null;
            try
            {
                // There is no ORDER BY, so which row comes back is left to the database.
                String sqlString = "select * from t_upload limit 1";
                cursor = helper.queryBySql("t_upload", sqlString);
                if (cursor != null)
                    if (cursor.moveToNext())
                    {
                        m_Upload = new Upload();
                        m_Upload.sid = cursor.getString(cursor.getColumnIndex("sid"));
                        m_Upload.jsondata = cursor.getString(cursor.getColumnIndex("jsondata"));
                        m_Upload.type = cursor.getString(cursor.getColumnIndex("type"));
                        m_Upload.imagename = cursor.getString(cursor.getColumnIndex("imagename"));
                    }
            } catch (Exception ex)
            {
                ex.printStackTrace();
            } finally
            {
                if (cursor != null) cursor.close();
            }
            return m_Upload;
        }
    }

    public void delete(String sid)
    {
        synchronized (locker)
        {
            try
            {
                // Matches rows whose sid column equals the argument; any exception is swallowed
                // without a trace, leaving the row in place.
                helper.delete("t_upload", new String[]{"sid"}, new String[]{sid});
            } catch (Exception ex)
            {
            }
        }
    }

}
