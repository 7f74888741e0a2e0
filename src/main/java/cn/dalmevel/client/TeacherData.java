/*
 * Holds a teacher's name and ID as public strings.
 */
package cn.dalmevel.client;

//教师数据
public class TeacherData {


    public String m_Name;

    public String m_ID;
}
