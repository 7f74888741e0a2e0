package cn.dalmevel.client;

import cn.dalmevel.client.db.Images;

import java.util.ArrayList;

public class TopicData {
    //题目题干
    public String m_Title;

    //题目类型
    public String m_TopicType;

    //题目考试的日期
    public String m_Date;

    //纠错时间
    public String m_ErrorTime;

    //复习时间
    public String m_ReviewTime;

    //排在第几
    public String  m_Count;

    //检查是否已经掌握
    public String m_RightTime;

    //题目的来源ID
    public String m_Source;

    //选择题答案
    public String m_Answerid;

    //重难点
    public String m_KnowLedge;

    //题目标签
    public String m_Label;

    //题目评语
    public String m_Comment;

    //教师ID
    public String m_Teacherid;

    //截图ID
    public String m_Sid;

    //用来获得数据的
    public Images m_Images;

    //题目内容
    public String m_Content;

    //更新时间
    public String m_UpdatedAt;

    //题目的分类ID
    public String m_Classifyid;

    public ArrayList<Images>    m_ImageList;
}
