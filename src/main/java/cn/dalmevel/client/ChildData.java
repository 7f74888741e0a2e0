/*
 * Holds one child's profile; ChildActivity fills m_Name through m_RealName from each getchildren
 * entry and passes them to the edit screen.
 */
package cn.dalmevel.client;

public class ChildData
{
    public String m_Name;
    public String m_XQ;
    public String m_NJ;
    public String m_XJ;
    public String m_Provice;
    public String m_City;
    public String m_County;
    public String m_School;
    public String m_ID;
    public String m_HeadImagePath;
    public String m_Gender;
    public String m_RealName;
    public int m_ClassID;
    public String openStudy = "";
    public String count = "";
    public int exChild;
    public String childMemberTime;
    public String examDay;
}
