/*
 * Stores quiz topics in the local database and reads them back. It also queues JSON records for
 * later upload. Each AllTopicData is split into one subject row plus answer rows, each tagged with
 * a type code, and may also carry image rows whose bytes are written to disk. The read methods
 * rebuild TopicData objects from those rows. All methods go through four helper objects held in
 * static fields, so Init must run before any static method is called. FindNeedUpdate compares a
 * server timestamp with the stored one to decide whether a topic must be downloaded again.
 */
package cn.dalmevel.client.db;

import android.content.Context;

import cn.dalmevel.client.AllTopicData;
import cn.dalmevel.client.TopicData;
import cn.dalmevel.client.UpdateService;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public class DBTool {

	/**
	 * Type codes used in the answer and upload "type" columns. TOPIC marks the question row
	 * itself, ANSWER is used for m_ErrorList entries, MISTAKE for m_RightList entries, IMAGES for
	 * image uploads and SUBJECT for subject uploads.
	 */
	public final static String SUBJECT = "0";//科目

	public final static String TOPIC = "1";// 题目

	public final static String ANSWER = "2";

	public final static String MISTAKE = "3";

	public final static String IMAGES = "4";

	/**
	 * These helpers are shared by every static method and stay null until Init runs, so a static
	 * call made earlier throws NullPointerException.
	 */
	public static SubjectHelper m_SubjectHelper = null;

	public static AnswerHelper m_AnswerHelper = null;

	public static ImageHelper m_ImageHelper = null;

	public static UploadHelper m_UploadHelper = null;

	/**
	 * This is an instance method but fills static fields. Each helper is created only once, so a
	 * later call with another Context keeps the first helpers.
	 */
	public  void Init(Context m_Context){
		if(m_SubjectHelper == null)
		m_SubjectHelper = new SubjectHelper(m_Context);
		if(m_AnswerHelper == null)
		m_AnswerHelper = new AnswerHelper(m_Context);
		if(m_ImageHelper == null)
		m_ImageHelper = new ImageHelper(m_Context);
		if(m_UploadHelper == null)
		m_UploadHelper = new UploadHelper(m_Context);
	}

	/**
	 * Builds the subject row from the main topic. The review times (error, right) and serviceid
	 * start as empty strings, so FindSubject later reads serviceid "" and sets an empty review
	 * time with an empty count.
	 */
	public static void InsertSubject(AllTopicData m_Topicdata) {
		Subject m_Subject = new Subject();
		m_Subject.classifyid = m_Topicdata.m_Topic.m_Classifyid;// 分类
		m_Subject.comment = m_Topicdata.m_Topic.m_Comment;// 备注
		m_Subject.createdat = m_Topicdata.m_Topic.m_Date;// 建立时间
		m_Subject.error = "";// 错误复习时间
		m_Subject.knowledge = m_Topicdata.m_Topic.m_KnowLedge;// 知识点
		m_Subject.right = "";// 正确复习时间
		m_Subject.serviceid = "";
		m_Subject.sid = m_Topicdata.m_Topic.m_Sid;
		m_Subject.source = m_Topicdata.m_Topic.m_Source;// 来源
		m_Subject.subjecttype = m_Topicdata.m_Topic.m_TopicType;// 题目类型
		m_Subject.tag = m_Topicdata.m_Topic.m_Label;// 标签比如考试，会考。。。
		m_Subject.updatedat = m_Topicdata.m_Topic.m_UpdatedAt;// 题目更新时间
		m_SubjectHelper.AddSubject(m_Subject);
	}

	/**
	 * The answer row is linked to its subject through topicdata.m_Sid, while its own key comes
	 * from m_Answerid. The type code is stored exactly as passed in.
	 */
	public static void InsertAnswer(TopicData topicdata, String type) {
		Answer m_Answer = new Answer();
		m_Answer.content = topicdata.m_Content;
		m_Answer.createdat = topicdata.m_Date;
		m_Answer.serverid = "";
		m_Answer.sid = topicdata.m_Answerid;
		m_Answer.subjectid = topicdata.m_Sid;
		m_Answer.title = topicdata.m_Title;
		m_Answer.type = type;
		m_Answer.updateat = topicdata.m_UpdatedAt;
		m_AnswerHelper.AddAnswer(m_Answer);
	}

	
	/**
	 * Writes the subject first, then the question row, then error entries as ANSWER and right
	 * entries as MISTAKE. No images are written, unlike InsertTopicDataEx.
	 */
	public static void InsertTopicData(AllTopicData m_Topicdata) {
		InsertSubject(m_Topicdata);
		InsertAnswer(m_Topicdata.m_Topic, TOPIC);
		for (int i = 0; i < m_Topicdata.m_ErrorList.size(); i++) {
			InsertAnswer(m_Topicdata.m_ErrorList.get(i), ANSWER);
		}
		for (int i = 0; i < m_Topicdata.m_RightList.size(); i++) {
			InsertAnswer(m_Topicdata.m_RightList.get(i), MISTAKE);
		}
	}

	/**
	 * Each image in topiclist belongs to the question. Its bytes are written to disk under its sid
	 * before its row is added. An answer's image is handled only when that answer's m_Images is
	 * non-null.
	 */
	public static void InsertTopicDataEx(AllTopicData m_Topicdata,
			ArrayList<Images> topiclist) {
		InsertSubject(m_Topicdata);
		InsertAnswer(m_Topicdata.m_Topic, TOPIC);
		for (int i = 0; i < topiclist.size(); i++) {
			Images m_Images = topiclist.get(i);
			UpdateService.writeImageToDisk(m_Images.imagedata, m_Images.sid);
			m_ImageHelper.AddImage(m_Images);
		}
		for (int i = 0; i < m_Topicdata.m_ErrorList.size(); i++) {
			TopicData m_TopicData = m_Topicdata.m_ErrorList.get(i);
			InsertAnswer(m_TopicData, ANSWER);
			if (m_TopicData.m_Images != null) {
				UpdateService.writeImageToDisk(m_TopicData.m_Images.imagedata,
						m_TopicData.m_Images.sid);
				m_ImageHelper.AddImage(m_TopicData.m_Images);
			}
		}
		for (int i = 0; i < m_Topicdata.m_RightList.size(); i++) {
			TopicData m_TopicData = m_Topicdata.m_RightList.get(i);
			InsertAnswer(m_TopicData, MISTAKE);
			if (m_TopicData.m_Images != null) {
				UpdateService.writeImageToDisk(m_TopicData.m_Images.imagedata,
						m_TopicData.m_Images.sid);
				m_ImageHelper.AddImage(m_TopicData.m_Images);
			}
		}
	}

	/**
	 * Replace-or-insert keyed by m_Sid. QueryOneSubject signals "not found" by returning an object
	 * whose sid is null. An existing subject is deleted and re-added with refreshed fields, and it
	 * keeps the error, right and serviceid values read from the old row.
	 */
	public static void UpdateTopicData(AllTopicData m_TopicData) {
		Subject m_Subject = m_SubjectHelper
				.QueryOneSubject(m_TopicData.m_Topic.m_Sid);
		if (m_Subject.sid == null) {
			InsertSubject(m_TopicData);
		} else {
			m_SubjectHelper.delete(m_TopicData.m_Topic.m_Sid);
			m_Subject.classifyid = m_TopicData.m_Topic.m_Classifyid;// 分类
			m_Subject.comment = m_TopicData.m_Topic.m_Comment;// 备注
			m_Subject.createdat = m_TopicData.m_Topic.m_Date;// 建立时间
			m_Subject.knowledge = m_TopicData.m_Topic.m_KnowLedge;// 知识点
			m_Subject.source = m_TopicData.m_Topic.m_Source;// 来源
			m_Subject.subjecttype = m_TopicData.m_Topic.m_TopicType;// 题目类型
			m_Subject.tag = m_TopicData.m_Topic.m_Label;// 标签
			m_Subject.updatedat = m_TopicData.m_Topic.m_UpdatedAt;// 题目更新时间
			m_SubjectHelper.AddSubject(m_Subject);
		}
		// HaveAnswer is queried with the subject id, while delete takes the answer id. Both
		// branches end by inserting the question row again.
		if (!m_AnswerHelper.HaveAnswer(m_TopicData.m_Topic.m_Sid)) {
			InsertAnswer(m_TopicData.m_Topic, TOPIC);
		} else {
			m_AnswerHelper.delete(m_TopicData.m_Topic.m_Answerid);
			InsertAnswer(m_TopicData.m_Topic, TOPIC);
		}
		// The same replace-or-insert is applied to each error entry (stored as ANSWER) and, below,
		// to each right entry (stored as MISTAKE).
		for (int i = 0; i < m_TopicData.m_ErrorList.size(); i++) {
			TopicData m_TmpAnserData = m_TopicData.m_ErrorList.get(i);
			if (!m_AnswerHelper.HaveAnswer(m_TmpAnserData.m_Sid)) {
				InsertAnswer(m_TmpAnserData, ANSWER);
			} else {
				m_AnswerHelper.delete(m_TmpAnserData.m_Answerid);
				InsertAnswer(m_TmpAnserData, ANSWER);
			}
		}
		for (int i = 0; i < m_TopicData.m_RightList.size(); i++) {
			TopicData m_TmpAnserData = m_TopicData.m_RightList.get(i);
			if (!m_AnswerHelper.HaveAnswer(m_TmpAnserData.m_Sid)) {
				InsertAnswer(m_TmpAnserData, MISTAKE);
			} else {
				m_AnswerHelper.delete(m_TmpAnserData.m_Answerid);
				InsertAnswer(m_TmpAnserData, MISTAKE);
			}
		}
	}

	/**
	 * Returns true when the server time is later than the local updatedat, and false when it is
	 * equal or earlier. For example, a server time one second after the local time gives compareTo
	 * > 0, so the result is true. bRet also stays true when there is no local timestamp or when
	 * either string fails to parse.
	 */
	public static boolean FindNeedUpdate(String m_Sid, String serverTime) {
		System.out.println("开始找本地时间");
		boolean bRet = true;
		Subject m_TmpSubject = m_SubjectHelper.QueryOneSubject(m_Sid);
		String m_LocalTime = m_TmpSubject.updatedat;
		if (m_LocalTime == null) {
			System.out.println("本体无数据直接返回");

		} else {
			System.out.println("服务器时间" + serverTime);
			System.out.println("本体时间" + m_LocalTime);
			try {
				// Both strings must match yyyy-MM-dd HH:mm:ss, so the comparison works at
				// whole-second precision.
				DateFormat df = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				Calendar c1 = Calendar.getInstance();
				Calendar c2 = Calendar.getInstance();
				c1.setTime(df.parse(serverTime));
				c2.setTime(df.parse(m_LocalTime));
				int result = c1.compareTo(c2);
				if (result == 0) {
					System.out.println("不需要下载" + serverTime);
					bRet = false;
				} else if (result > 0) {
					System.out.println("需要下载" + serverTime);
					bRet = true;
				} else {
					System.out.println("不需要下载" + serverTime);
					bRet = false;
				}
			} catch (ParseException err) {
				System.err.println("格式不正确");
			}
		}
		return bRet;
	}

	/**
	 * Returns null when the subject has no TOPIC answer row. Otherwise it merges the subject
	 * fields with the first TOPIC row, then loads the error and right lists. Unlike FindSubject,
	 * it sets neither m_ReviewTime, m_Count nor m_UpdatedAt.
	 */
	public static AllTopicData FindOneSubject(String m_Sid) {
		Subject m_TmpSubject = m_SubjectHelper.QueryOneSubject(m_Sid);
		AllTopicData m_TopicData = new AllTopicData();
		List<Answer> m_AnserList = m_AnswerHelper.QueryAnswer(
				m_TmpSubject.sid, TOPIC);// 找到题目
		if (m_AnserList.size() < 1) {
			m_TopicData = null;
		} else {
			// If several TOPIC rows exist, only the first one returned by QueryAnswer is used.
			Answer m_TmpAnser = m_AnserList.get(0);
			m_TopicData.m_Topic = new TopicData();
			m_TopicData.m_Topic.m_Sid = m_TmpSubject.sid;// id
			m_TopicData.m_Topic.m_TopicType = m_TmpSubject.subjecttype;// 题目类型
			m_TopicData.m_Topic.m_Classifyid = m_TmpSubject.classifyid;// 分类
			m_TopicData.m_Topic.m_Label = m_TmpSubject.tag;// 标签比如考试，会考。。。
			m_TopicData.m_Topic.m_Comment = m_TmpSubject.comment;// 备注
			m_TopicData.m_Topic.m_Source = m_TmpSubject.source;// 来源
			m_TopicData.m_Topic.m_KnowLedge = m_TmpSubject.knowledge;// 知识点
			m_TopicData.m_Topic.m_Date = m_TmpSubject.createdat;// 建立时间
			m_TopicData.m_Topic.m_RightTime = m_TmpSubject.right;// 正确复习时间
			m_TopicData.m_Topic.m_ErrorTime = m_TmpSubject.error;// 错误复习时间

			m_TopicData.m_Topic.m_Title = m_TmpAnser.title;// 标题
			m_TopicData.m_Topic.m_Content = m_TmpAnser.content;// 题目内容
			m_TopicData.m_Topic.m_Answerid = m_TmpAnser.sid;// 题目id

			// Images are looked up by answer id, so they are loaded only when the answer row has
			// an id.
			if (m_TopicData.m_Topic.m_Answerid != null) {
				m_TopicData.m_Topic.m_ImageList = m_ImageHelper
						.QueryImages(m_TopicData.m_Topic.m_Answerid);
			}
			m_TopicData.m_ErrorList = FindAnswer(m_TmpSubject.sid, ANSWER);// 找到错误答案
			m_TopicData.m_RightList = FindAnswer(m_TmpSubject.sid, MISTAKE);// 找到正确答案
		}
		return m_TopicData;
	}

	/**
	 * Turns each answer row of the given type into a TopicData and returns an empty list when none
	 * match. The title is blanked, m_TopicType receives the answer's type code, and m_Sid is left
	 * unset.
	 */
	public static ArrayList<TopicData> FindAnswer(String sid, String type) {
		ArrayList<TopicData> m_TopicDataList = new ArrayList<TopicData>();
		List<Answer> m_AnswerList = m_AnswerHelper.QueryAnswer(sid, type);
		for (int i = 0; i < m_AnswerList.size(); i++) {
			Answer m_Answer = m_AnswerList.get(i);
			TopicData m_TopicData = new TopicData();
			m_TopicData.m_Content = m_Answer.content;
			m_TopicData.m_Answerid = m_Answer.sid;
			m_TopicData.m_Title = "";
			m_TopicData.m_UpdatedAt = m_Answer.updateat;
			m_TopicData.m_TopicType = m_Answer.type;
			if (m_TopicData.m_Answerid != null) {
				m_TopicData.m_ImageList = m_ImageHelper
						.QueryImages(m_TopicData.m_Answerid);
			}
			m_TopicDataList.add(m_TopicData);
		}
		return m_TopicDataList;
	}

	/**
	 * These counts are delegated directly to the subject helper.
	 */
	public static int FindSubjectAll() {
		return m_SubjectHelper.QuerySubjectAll();
	}

	public static int FindSubjectAllToday() {
		return m_SubjectHelper.QuerySubjectAllToday();
	}

	public static int FindSubjectAllWeek() {
		return m_SubjectHelper.QuerySubjectAllWeek();
	}

	public static int FindSubjectClass(String classfiyid) {
		return m_SubjectHelper.QuerySubjectClass(classfiyid);
	}

	/**
	 * 找到该分类下的所有题目（不含答案列表）
	 * 
	 * @param classifyid 分类id
	 */
	public static ArrayList<AllTopicData> FindSubject(String classifyid) {
		// Subjects without a TOPIC answer row are skipped, so the list can be shorter than the
		// number of subjects in the category.
		ArrayList<AllTopicData> m_AllTopicDataList = new ArrayList<AllTopicData>();
		List<Subject> m_SubjectList = m_SubjectHelper.QuerySubject(classifyid);
		for (int i = 0; i < m_SubjectList.size(); i++) {
			Subject m_TmpSubject = m_SubjectList.get(i);
			AllTopicData m_TopicData = new AllTopicData();
			List<Answer> m_AnserList = m_AnswerHelper.QueryAnswer(
					m_TmpSubject.sid, TOPIC);// 找到题目
			if (m_AnserList.size() >= 1) {
				Answer m_TmpAnser = m_AnserList.get(0);
				m_TopicData.m_Topic = new TopicData();
				m_TopicData.m_Topic.m_Sid = m_TmpSubject.sid;// id
				m_TopicData.m_Topic.m_Count = "";
				// serviceid 形如 "复习时间_次数"
				if (m_TmpSubject.serviceid.contains("_")) {
					String[] m_Str = m_TmpSubject.serviceid.split("_");
					if (m_Str.length > 0) {
						m_TopicData.m_Topic.m_ReviewTime = m_Str[0];
					}
					if (m_Str.length > 1) {
						m_TopicData.m_Topic.m_Count = m_Str[1];
					}
				} else {
					m_TopicData.m_Topic.m_ReviewTime = m_TmpSubject.serviceid;
				}
				m_TopicData.m_Topic.m_TopicType = m_TmpSubject.subjecttype;// 题目类型
				m_TopicData.m_Topic.m_Classifyid = m_TmpSubject.classifyid;// 分类
				m_TopicData.m_Topic.m_Label = m_TmpSubject.tag;// 标签比如考试，会考。。。
				m_TopicData.m_Topic.m_Comment = m_TmpSubject.comment;// 备注
				m_TopicData.m_Topic.m_Source = m_TmpSubject.source;// 来源
				m_TopicData.m_Topic.m_KnowLedge = m_TmpSubject.knowledge;// 知识点
				m_TopicData.m_Topic.m_Date = m_TmpSubject.createdat;// 建立时间
				m_TopicData.m_Topic.m_RightTime = m_TmpSubject.right;// 正确复习时间
				m_TopicData.m_Topic.m_ErrorTime = m_TmpSubject.error;// 错误复习时间

				m_TopicData.m_Topic.m_Title = m_TmpAnser.title;// 标题
				m_TopicData.m_Topic.m_Content = m_TmpAnser.content;// 题目内容
				m_TopicData.m_Topic.m_Answerid = m_TmpAnser.sid;// 题目id
				if (m_TopicData.m_Topic.m_Answerid != null) {
					m_TopicData.m_Topic.m_ImageList = m_ImageHelper
							.QueryImages(m_TopicData.m_Topic.m_Answerid);
				}
				m_AllTopicDataList.add(m_TopicData);
			}
		}
		return m_AllTopicDataList;
	}
	/**
	 * Queues a SUBJECT-type upload whose JSON is built by string concatenation with sid left
	 * unquoted. For example, sid 42 and notice 1 give {"id":42,"notice":1}. Any exception is
	 * printed and the record is not queued.
	 */
	public static void SendSign(String sid,int notice){
		String json = "{\"id\":"+
				sid +","+"\"notice\":"+notice+"}"; 
		try {
			Upload m_Upload = new Upload();
			m_Upload.sid = UUID.randomUUID().toString();
			m_Upload.type = SUBJECT;
			m_Upload.jsondata = json;
			m_Upload.imagename = "";
			m_UploadHelper.AddUpload(m_Upload);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 添加更新记录
	 * @param m_JsonData
	 */
	public static void InsertUpLoad(JSONObject m_JsonData,String type,String imagename) {
		try {
			// Each record gets a fresh random UUID as its key; that key is what DeleteUpload later
			// takes. If an exception is thrown, for example on a null m_JsonData, it is printed
			// and nothing is queued.
			Upload m_Upload = new Upload();
			m_Upload.sid = UUID.randomUUID().toString();
			m_Upload.type = type;
			m_Upload.jsondata = m_JsonData.toString();
			m_Upload.imagename = imagename;
			m_UploadHelper.AddUpload(m_Upload);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 删除更新记录
	 * @param id
	 */
	public static void DeleteUpload(String id) {
		try {
			// id is the UUID sid assigned when the record was queued by InsertUpLoad or SendSign.
			m_UploadHelper.delete(id);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static void InsertUploadTopicData(AllTopicData m_Topicdata,
			ArrayList<Images> topiclist)
	{
		// Queues upload records in the same order InsertTopicDataEx writes rows: subject,
		// question, question images, error answers and their images, right answers and their
		// images. A single try covers everything, so an exception stops the remaining records
		// while those already queued stay.
		try{
			String m_UpdateTime = m_Topicdata.m_Topic.m_UpdatedAt;
			JSONObject m_SubjectJson = new JSONObject();
			m_SubjectJson.put("id",m_Topicdata.m_Topic.m_Sid);
			m_SubjectJson.put("classifyid", m_Topicdata.m_Topic.m_Classifyid);
			m_SubjectJson.put("subjecttype", m_Topicdata.m_Topic.m_TopicType);
			m_SubjectJson.put("tag", m_Topicdata.m_Topic.m_Label);
			m_SubjectJson.put("comment", m_Topicdata.m_Topic.m_Comment);
			m_SubjectJson.put("knowledge", m_Topicdata.m_Topic.m_KnowLedge);
			m_SubjectJson.put("source", m_Topicdata.m_Topic.m_Source);
			// The subject and question records carry the topic's update and creation times under
			// the keys newupdatedAt and newcreatedAt.
			m_SubjectJson.put("newupdatedAt", m_Topicdata.m_Topic.m_UpdatedAt);
			m_SubjectJson.put("newcreatedAt", m_Topicdata.m_Topic.m_Date);
			InsertUpLoad(m_SubjectJson,SUBJECT,"");
			JSONObject m_AnswerJson = new JSONObject();
			m_AnswerJson.put("id",m_Topicdata.m_Topic.m_Answerid);
			m_AnswerJson.put("title",m_Topicdata.m_Topic.m_Title);
			m_AnswerJson.put("content",m_Topicdata.m_Topic.m_Content);
			m_AnswerJson.put("subjectid",m_Topicdata.m_Topic.m_Sid);
			m_AnswerJson.put("newupdatedAt",m_Topicdata.m_Topic.m_UpdatedAt);
			m_AnswerJson.put("newcreatedAt",m_Topicdata.m_Topic.m_Date);
			m_AnswerJson.put("type",TOPIC);
			InsertUpLoad(m_AnswerJson,TOPIC,"");
			// Every image record, including an answer's image, uses the topic's m_UpdateTime. Each
			// also has an empty md5 and is queued with imagename set to the image sid.
			for (int i = 0; i < topiclist.size(); i++) {
				Images m_ImageData = topiclist.get(i);
				JSONObject m_ImageJson = new JSONObject();
				m_ImageJson.put("id",m_ImageData.sid);
				m_ImageJson.put("answerid",m_Topicdata.m_Topic.m_Answerid);
				m_ImageJson.put("type",TOPIC);
				m_ImageJson.put("md5","");
				m_ImageJson.put("newupdatedAt",m_UpdateTime);
				m_ImageJson.put("newcreatedAt",m_Topicdata.m_Topic.m_Date);
				m_ImageJson.put("width",m_ImageData.width);
				m_ImageJson.put("height",m_ImageData.heigth);
				System.out.println(m_ImageJson.toString());
				InsertUpLoad(m_ImageJson,IMAGES,m_ImageData.sid);
			}
			// Error entries get JSON type ANSWER and are queued with record type ANSWER; their
			// answerid comes from the entry itself.
			for (int i = 0; i < m_Topicdata.m_ErrorList.size(); i++) {
				TopicData m_TopicData = m_Topicdata.m_ErrorList.get(i);
				JSONObject m_TmpAnswerJson = new JSONObject();
				m_TmpAnswerJson.put("id",m_TopicData.m_Answerid);
				m_TmpAnswerJson.put("title",m_TopicData.m_Title);
				m_TmpAnswerJson.put("content",m_TopicData.m_Content);
				m_TmpAnswerJson.put("subjectid",m_TopicData.m_Sid);
				m_TmpAnswerJson.put("newupdatedAt",m_TopicData.m_UpdatedAt);
				m_TmpAnswerJson.put("newcreatedAt",m_TopicData.m_Date);
				m_TmpAnswerJson.put("type",ANSWER);
				InsertUpLoad(m_TmpAnswerJson,ANSWER,"");
				if (m_TopicData.m_Images != null) {
					Images m_ImageData = m_TopicData.m_Images;
					JSONObject m_ImageJson = new JSONObject();
					m_ImageJson.put("id",m_ImageData.sid);
					m_ImageJson.put("answerid",m_TopicData.m_Answerid);
					m_ImageJson.put("type",ANSWER);
					m_ImageJson.put("md5","");
					m_ImageJson.put("newupdatedAt",m_UpdateTime);
					m_ImageJson.put("newcreatedAt",m_TopicData.m_Date);
					m_ImageJson.put("width",m_ImageData.width);
					m_ImageJson.put("height",m_ImageData.heigth);
					System.out.println(m_ImageJson.toString());
					InsertUpLoad(m_ImageJson,IMAGES,m_ImageData.sid);
				}
			}
			// Right entries get JSON type MISTAKE but are queued with record type ANSWER. The
			// queue type alone therefore cannot tell them apart from error entries; the JSON type
			// field can.
			for (int i = 0; i < m_Topicdata.m_RightList.size(); i++) {
				TopicData m_TopicData = m_Topicdata.m_RightList.get(i);
				JSONObject m_TmpAnswerJson = new JSONObject();
				m_TmpAnswerJson.put("id",m_TopicData.m_Answerid);
				m_TmpAnswerJson.put("title",m_TopicData.m_Title);
				m_TmpAnswerJson.put("content",m_TopicData.m_Content);
				m_TmpAnswerJson.put("subjectid",m_TopicData.m_Sid);
				m_TmpAnswerJson.put("newupdatedAt",m_TopicData.m_UpdatedAt);
				m_TmpAnswerJson.put("newcreatedAt",m_TopicData.m_Date);
				m_TmpAnswerJson.put("type",MISTAKE);
				InsertUpLoad(m_TmpAnswerJson,ANSWER,"");
				if (m_TopicData.m_Images != null) {
					Images m_ImageData = m_TopicData.m_Images;
					JSONObject m_ImageJson = new JSONObject();
					m_ImageJson.put("id",m_ImageData.sid);
					m_ImageJson.put("answerid",m_TopicData.m_Answerid);
					m_ImageJson.put("type",MISTAKE);
					m_ImageJson.put("md5","");
					m_ImageJson.put("newupdatedAt",m_UpdateTime);
					m_ImageJson.put("newcreatedAt",m_TopicData.m_Date);
					m_ImageJson.put("width",m_ImageData.width);
					m_ImageJson.put("height",m_ImageData.heigth);
					System.out.println(m_ImageJson.toString());
					InsertUpLoad(m_ImageJson,IMAGES,m_ImageData.sid);
				}
			}
		}catch(Exception err){
			err.printStackTrace();
		}
	}
}
