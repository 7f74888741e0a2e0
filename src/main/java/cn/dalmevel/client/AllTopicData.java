package cn.dalmevel.client;

import java.util.List;

//所有错题
public class AllTopicData {
    public TopicData m_Topic; //题目
    public List<TopicData> m_RightList; //答案列表
    public List<TopicData> m_ErrorList; //干扰答案列表
}
