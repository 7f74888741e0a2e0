/*
 * Holds one label's server id and its display name.
 */
package cn.dalmevel.client;

public class LabelData {
    public String m_Name;
    public String m_Id;

    public LabelData() {

    }
}
