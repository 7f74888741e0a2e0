/*
 * Holds one paper's details as public string fields, plus a list of per-subject PaperRelation
 * entries that stays null until a caller assigns it.
 */
package cn.dalmevel.client.paper;

import java.util.ArrayList;

public class Paper
{
    public String m_Name;
    public String m_Done;
    public String m_Date;
    public String m_Course;
    public String m_Count;
    public String m_ChildrenID;
    public String m_ChildrenHeadPath;
    public String m_Id;
    public String m_Auto;
    public String m_ClassId;
    public String m_Type;
    public String m_SubjectIds;
    public ArrayList<PaperRelation> m_PaperRelations = null;
}
