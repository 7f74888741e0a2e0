/*
 * Mutable record for one class entry, holding server fields plus a locally stored time; m_Archive
 * starts as "0".
 */
package cn.dalmevel.client;

public class ClassType
{
    public String m_Name;
    public String m_id;
    public String m_ClassName;
    public String m_ImageName;
    public String m_Childrenid;
    public String m_SendNotice;
    public String m_Date;
    public String m_Archive = "0";
}
