package cn.dalmevel.client;

public class ReviewInfoData {
    public String m_ChildrenName;//孩子名字
    public String m_ChildrenID;//孩子ID
    public String m_PaperName;//试卷名字
    public String m_PaperID;//试卷ID
    public boolean b_Web;//是网页数据还是显示数据
    public boolean b_ShowImage;//显示图片还是不显示
    public String m_Time;//时间
    public String m_ChildrenImage;//头像文件名
    public boolean b_Long;//是下面的那段过长的字
}
