/*
 * Pairs a subject id and an id with a count starting at zero.
 */
package cn.dalmevel.client.paper;

public class PaperRelation
{
    public String m_SubjectId;
    public String m_Id;
    public int i_Count = 0;
}
