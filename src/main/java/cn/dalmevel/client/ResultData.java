/*
 * Plain holder pairing a result string with its time text.
 */
package cn.dalmevel.client;

public class ResultData
{
    public String m_ResultDate;//时间
    public String m_Result;//结果
}
