/*
 * Plain mutable holder of string fields and three boolean flags, with no behavior; fields start as
 * null or false.
 */
package cn.dalmevel.client;

public class CommentInfoData
{
    public String m_ChildrenID;

    public String m_ChildrenImage;
    public String m_ChildrenName;

    public String m_TeacherName;

    public String m_ClassName;

    public String m_Time;

    public String m_Read;

    public boolean b_Expand;

    public boolean b_Long;

    public boolean b_ShowImage;

    public String m_SubjectID;
}
