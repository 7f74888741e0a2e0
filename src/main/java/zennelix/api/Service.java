package zennelix.api;

import com.google.gson.reflect.TypeToken;
import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import zennelix.api.model.Book;
import zennelix.api.model.Exam;
import zennelix.api.model.FilterModel;
import zennelix.api.model.Homework;
import zennelix.api.model.HomeworkUser;
import zennelix.api.model.KeyValuePair;
import zennelix.api.model.OcrResult;
import zennelix.api.model.Paper;
import zennelix.api.model.Point;
import zennelix.api.model.PointTD;
import zennelix.api.model.Ques;
import zennelix.api.model.QuesOcrResult;
import zennelix.api.model.Region;
import zennelix.api.model.Report;
import zennelix.api.model.SearchObject;
import zennelix.api.model.UserComment;
import zennelix.api.model.UserError;

import org.json.JSONObject;

public class Service {

	/** 客户标识 */
	private UUID API_ID;
	/** 客户密码 */
	private String API_Pwd;
	/** 客户密钥 */
	private String API_Key;
	/** 登录凭证 */
	private String TOKEN;

	/**
	 * 初始化
	 * 
	 * @param id
	 * @param pwd
	 * @param key
	 */
	public Service(UUID id, String pwd, String key) {
		this.API_ID = id;
		this.API_Pwd = pwd;
		this.API_Key = key;
	}

	/**
	 * 生成智能试卷
	 * 
	 * @param source
	 * @param type
	 * @param p1
	 * @param p2
	 * @param p3
	 * @param counts
	 * @param difficulty
	 * @param difficulty_single
	 * @param difficulty_group
	 * @param difficulty_read
	 * @param difficulty_speaking
	 * @param difficulty_error_single
	 * @param difficulty_error_group
	 * @return
	 * @throws Exception
	 */
	private Exam CreateExam(String source, int type, String p1, String p2,
			String p3, int[][] counts, int difficulty,
			Boolean difficulty_single, Boolean difficulty_group,
			Boolean difficulty_read, Boolean difficulty_speaking,
			Boolean difficulty_error_single, Boolean difficulty_error_group)
			throws Exception {
		CheckToken();
		Gson helper = new Gson();
		String counts_str = helper.toJson(counts);

		String url = String
				.format("http://api.jyeoo.com/v1/%s/exam?tp=%s&p1=%s&p2=%s&p3=%s&qs=%s&dg=%s&sc=%s&gc=%s&rc=%s&yc=%s&ec=%s&er=%s",
						source, type, URLEncoder.encode(p1, "UTF-8"),
						URLEncoder.encode(p2, "UTF-8"),
						URLEncoder.encode(p3, "UTF-8"),
						URLEncoder.encode(counts_str, "UTF-8"), difficulty,
						difficulty_single, difficulty_group, difficulty_read,
						difficulty_speaking, difficulty_error_single,
						difficulty_error_group);
		Type t = new TypeToken<Exam>() {
		}.getType();
		return (Exam) Utility.sendGet(this.TOKEN, url, t);
	}

	/**
	 * 获取错题本
	 * 
	 * @param source
	 * @param begindate
	 * @param enddate
	 * @param state
	 * @param ckp
	 * @param bt
	 * @param pageindex
	 * @param pagesize
	 * @return
	 * @throws Exception
	 */
	private SearchObject<UserError> GetError(String source, String begindate,
			String enddate, int state, String ckp, int bt, int pageindex,
			int pagesize) throws Exception {
		CheckToken();
		String url = String
				.format("http://api.jyeoo.com/v1/%s/error?a=%s&b=%s&c=%s&d=%s&bt=%s&pi=%s&ps=%s",
						source, begindate, enddate, state, URLEncoder.encode(
								ckp, "UTF-8"), bt, pageindex, pagesize);
		Type t = new TypeToken<SearchObject<UserError>>() {
		}.getType();
		return (SearchObject<UserError>) Utility.sendGet(this.TOKEN, url, t);
	}

	/**
	 * 老师创建作业
	 * 
	 * @param source
	 * @param homework
	 * @return
	 * @throws Exception
	 */
	private Homework TeacherCreateHomework(String source, Homework homework)
			throws Exception {
		CheckToken();
		String url = String.format("http://api.zennelix.com/v1/%s/twork", source);
		Type t = new TypeToken<Homework>() {
		}.getType();
		return (Homework) Utility.sendPost(this.TOKEN, url, homework, t);
	}

	/**
	 * 自动判卷
	 * 
	 * @param source
	 * @param answers
	 * @return
	 * @throws Exception
	 */
	public List<FilterModel> AutoCheckByFilter(String source,
			List<FilterModel> answers) throws Exception {
		CheckToken();
		String url = String
				.format("http://api.zennelix.com/v1/%s/paper?tp=9&id=", source);
		Type t = new TypeToken<List<FilterModel>>() {
		}.getType();
		return (List<FilterModel>) Utility.sendPost(this.TOKEN, url, answers, t);
	}

	/**
	 * 从试卷生成试卷
	 * 
	 * @param source
	 * @param id
	 * @param title
	 * @return
	 * @throws Exception
	 */
	public Paper AutoPaperByExam(String source, UUID id, String title)
			throws Exception {
		CheckToken();
		String url = String
				.format("http://api.zennelix.com/v1/%s/paper?tp=2&id=%s&title=%s",
						source, id, URLEncoder.encode(title, "UTF-8"));
		Type t = new TypeToken<Paper>() {
		}.getType();
		return (Paper) Utility.sendPost(this.TOKEN, url, null, t);
	}

	/**
	 * 使用选项生成试卷
	 * 
	 * @param source
	 * @param filter
	 * @param title
	 * @return
	 * @throws Exception
	 */
	public Paper AutoPaperByFilter(String source, List<FilterModel> filter,
			String title) throws Exception {
		CheckToken();
		String url = String
				.format("http://api.zennelix.com/v1/%s/paper?tp=1&id=&title=%s",
						source, URLEncoder.encode(title, "UTF-8"));
		Type t = new TypeToken<Paper>() {
		}.getType();
		return (Paper) Utility.sendPost(this.TOKEN, url, filter, t);
	}

	/**
	 * 从试卷生成试卷
	 * 
	 * @param source
	 * @param id
	 * @param title
	 * @return
	 * @throws Exception
	 */
	public Paper AutoPaperByPaper(String source, UUID id, String title)
			throws Exception {
		CheckToken();
		String url = String
				.format("http://api.zennelix.com/v1/%s/paper?tp=4&id=%s&title=%s",
						source, id, URLEncoder.encode(title, "UTF-8"));
		Type t = new TypeToken<Paper>() {
		}.getType();
		return (Paper) Utility.sendPost(this.TOKEN, url, null, t);
	}

	/**
	 * 生成试卷（根据报告单）
	 * 
	 * @param source
	 * @param id
	 * @param title
	 * @return
	 * @throws Exception
	 */
	public Paper AutoPaperByReport(String source, UUID id, String title)
			throws Exception {
		CheckToken();
		String url = String
				.format("http://api.zennelix.com/v1/%s/paper?tp=3&id=%s&title=%s",
						source, id, URLEncoder.encode(title, "UTF-8"));
		Type t = new TypeToken<Paper>() {
		}.getType();
		return (Paper) Utility.sendPost(this.TOKEN, url, null, t);
	}

	/**
	 * 检测登录凭证
	 * 
	 * @throws Exception
	 */
	public void CheckToken() throws Exception {
		if (TOKEN == null || TOKEN.length() <= 0) {
			throw new Exception("登录凭证不能为空");
		}
		if (TOKEN.length() < 200) {
			throw new Exception("登录凭证错误");
		}
	}

	/**
	 * 生成试卷（根据章节）
	 * 
	 * @param source
	 * @param chapter
	 * @param chapterTwo
	 * @param chapterThree
	 * @param counts
	 * @param difficulty
	 * @param single
	 * @param group
	 * @param read
	 * @param speaking
	 * @param errorSingle
	 * @param errorGroup
	 * @return
	 * @throws Exception
	 */
	public Exam CreateExamByChapter(String source, UUID chapter,
			UUID chapterTwo, String chapterThree, int[][] counts,
			int difficulty, Boolean single, Boolean group, Boolean read,
			Boolean speaking, Boolean errorSingle, Boolean errorGroup)
			throws Exception {
		return this.CreateExam(source, 1, chapter.toString(),
				chapterTwo.toString(), chapterThree, counts, difficulty,
				single, group, read, speaking, errorSingle, errorGroup);
	}

	/**
	 * 生成试卷（根据试卷）
	 * 
	 * @param source
	 * @param id
	 * @param ask
	 * @return
	 * @throws Exception
	 */
	public Exam CreateExamByExam(String source, UUID id, Boolean ask)
			throws Exception {
		String id_str = id.toString();
		String id_ask = "";
		if (ask) {
			id_ask = id_str;
		}
		int[][] counts = new int[0][0];
		return this.CreateExam(source, 3, id_str, id_ask, id_ask, counts, 0, false,
				false, false, false, false, false);
	}

	/**
	 * 生成试卷（根据选项）
	 * 
	 * @param source
	 * @param filter
	 * @return
	 * @throws Exception
	 */
	public Exam CreateExamByFilters(String source, List<FilterModel> filter)
			throws Exception {
		Gson helper = new Gson();
		String json = helper.toJson(filter);
		Boolean b = false;
		int[][] counts = new int[0][0];
		return this.CreateExam(source, 6, json, "", "", counts, 0, b, b, b,
				b, b, b);
	}

	/**
	 * 生成试卷（根据试卷）
	 * 
	 * @param source
	 * @param id
	 * @param ask
	 * @return
	 * @throws Exception
	 */
	public Exam CreateExamByPaper(String source, UUID id, Boolean ask)
			throws Exception {
		String id_str = id.toString();
		String id_ask = "";
		if (ask) {
			id_ask = id_str;
		}
		int[][] counts = new int[0][0];
		return this.CreateExam(source, 5, id_str, id_ask, id_ask, counts, 0, false,
				false, false, false, false, false);
	}

	/**
	 * 生成试卷（根据知识点）
	 * 
	 * @param source
	 * @param one
	 * @param two
	 * @param three
	 * @param counts
	 * @param difficulty
	 * @param single
	 * @param group
	 * @param read
	 * @param speaking
	 * @param errorSingle
	 * @param errorGroup
	 * @return
	 * @throws Exception
	 */
	public Exam CreateExamByPoint(String source, String one, String two,
			String three, int[][] counts, int difficulty, Boolean single,
			Boolean group, Boolean read, Boolean speaking,
			Boolean errorSingle, Boolean errorGroup) throws Exception {
		return this.CreateExam(source, 2, one, two, three, counts, difficulty, single,
				group, read, speaking, errorSingle, errorGroup);
	}

	/**
	 * 生成试卷（根据报告单）
	 * 
	 * @param source
	 * @param id
	 * @param ask
	 * @return
	 * @throws Exception
	 */
	public Exam CreateExamByReport(String source, UUID id, Boolean ask)
			throws Exception {
		String id_str = id.toString();
		String id_ask = "";
		if (ask) {
			id_ask = id_str;
		}
		int[][] counts = new int[0][0];
		return this.CreateExam(source, 4, id_str, id_ask, id_ask, counts, 0, false,
				false, false, false, false, false);
	}

	/**
	 * 删除试卷
	 * 
	 * @param source
	 * @param id
	 * @return
	 * @throws Exception
	 */
	public boolean DeletePaper(String source, UUID id) throws Exception {
		CheckToken();
		String url = String.format(
				"http://api.zennelix.com/v1/%s/paper/%s",
				source, id);
		return Utility.sendDelete(this.TOKEN, url, boolean.class);
	}

	/**
	 * 下载试卷 (metohd：0、文档标准返回值；
	 * 1、试题返回格式为：HTML+公式转图片； 2、试题返回格式为：HTML+公式转MathML；)
	 * 
	 * @param source
	 * @param id
	 * @param method
	 * @return
	 * @throws Exception
	 */
	public byte[] DownPaper(String source, UUID id, byte method)
			throws Exception {
		CheckToken();
		String url = String.format(
				"http://api.zennelix.com/v1/%s/paper/%s?method=%s", source, id,
				method);
		byte[] result = null;
		try {
			result = Utility.sendPut(this.TOKEN, url);
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
			throw ex;
		}
		return result;
	}

	/**
	 * 下载试题 (metohd：0、文档标准返回值；
	 * 1、试题返回格式为：HTML+公式转图片； 2、试题返回格式为：HTML+公式转MathML；)
	 * 
	 * @param source
	 * @param id
	 * @param method
	 * @return
	 * @throws Exception
	 */
	public byte[] DownQues(String source, UUID id, byte method) throws Exception {
		CheckToken();
		String url = String.format(
				"http://api.zennelix.com/v1/%s/ques/%s?method=%s", source, id,
				method);
		byte[] result = null;
		try {
			result = Utility.sendPut(this.TOKEN, url);
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
			throw ex;
		}
		return result;
	}

	/**
	 * 下载试题集 (metohd：0、文档标准返回值；
	 * 1、试题返回格式为：HTML+公式转图片； 2、试题返回格式为：HTML+公式转MathML；)
	 * 
	 * @param source
	 * @param ids
	 * @param method
	 * @return
	 * @throws Exception
	 */
	public byte[] DownQueses(String source, List<UUID> ids, byte method)
			throws Exception {
		CheckToken();
		Gson helper = new Gson();
		String json = helper.toJson(ids);
		String url = String.format(
				"http://api.zennelix.com/v1/%s/quesbatch?ids=%s&method=%s",
				source, URLEncoder.encode(json, "UTF-8"), method);
		byte[] result = null;
		try {
			result = Utility.sendPut(this.TOKEN, url);
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
			throw ex;
		}
		return result;
	}

	/**
	 * 下载报告单 (metohd：0、文档标准返回值；
	 * 1、试题返回格式为：HTML+公式转图片； 2、试题返回格式为：HTML+公式转MathML；)
	 * 
	 * @param source
	 * @param id
	 * @param method
	 * @return
	 * @throws Exception
	 */
	public byte[] DownReport(String source, UUID id, byte method)
			throws Exception {
		CheckToken();
		String url = String.format(
				"http://api.zennelix.com/v1/%s/report/%s?method=%s", source, id,
				method);
		byte[] result = null;
		try {
			result = Utility.sendPut(this.TOKEN, url);
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
			throw ex;
		}
		return result;
	}

	/**
	 * 获取试题集
	 * 
	 * @param source
	 * @param ids
	 * @return
	 * @throws Exception
	 */
	public List<Ques> GetBatchQueses(String source, List<UUID> ids)
			throws Exception {
		CheckToken();
		Gson helper = new Gson();
		String ids_str = helper.toJson(ids);
		String url = String.format(
				"http://api.zennelix.com/v1/%s/quesbatch?ids=%s", source,
				URLEncoder.encode(ids_str, "UTF-8"));
		Type t = new TypeToken<List<Ques>>() {
		}.getType();
		return (List<Ques>) Utility.sendGet(this.TOKEN, url, t);
	}

	/**
	 * 获取课本信息
	 * 
	 * @param source
	 * @return
	 * @throws Exception
	 */
	public List<Book> GetBooks(String source) throws Exception {
		CheckToken();
		String url = String.format("http://api.zennelix.com/v1/%s/book2", source);
		Type t = new TypeToken<List<Book>>() {
		}.getType();
		return (List<Book>) Utility.sendGet(this.TOKEN, url, t);
	}

	/**
	 * 获取题类信息
	 * 
	 * @param source
	 * @return
	 * @throws Exception
	 */
	public List<KeyValuePair<String, String>> GetCates(String source)
			throws Exception {
		CheckToken();
		String url = String.format("http://api.zennelix.com/v1/%s/common?tp=1",
				source);
		Type t = new TypeToken<List<KeyValuePair<String, String>>>() {
		}.getType();
		return (List<KeyValuePair<String, String>>) Utility.sendGet(this.TOKEN, url,
				t);
	}

	/**
	 * 获取版本信息
	 * 
	 * @param source
	 * @return
	 * @throws Exception
	 */
	public List<KeyValuePair<String, String>> GetEditions(String source)
			throws Exception {
		CheckToken();
		String url = String.format("http://api.zennelix.com/v1/%s/common?tp=3",
				source);
		Type t = new TypeToken<List<KeyValuePair<String, String>>>() {
		}.getType();
		return (List<KeyValuePair<String, String>>) Utility.sendGet(this.TOKEN, url,
				t);
	}

	/**
	 * 错题本（根据章节）
	 * 
	 * @param source
	 * @param chapter_one
	 * @param chapter_two
	 * @param chapter_three
	 * @param state
	 * @param pageindex
	 * @param pagesize
	 * @return
	 * @throws Exception
	 */
	public SearchObject<UserError> GetErrorByChapter(String source,
			String chapter_one, String chapter_two, String chapter_three,
			int state, int pageindex, int pagesize) throws Exception {
		return this.GetError(source, "", "", state, chapter_one.toString()
				+ "~" + chapter_two.toString() + "~" + chapter_three, 0,
				pageindex, pagesize);
	}

	/**
	 * 错题本（根据日期）
	 * 
	 * @param source
	 * @param begindate
	 * @param enddate
	 * @param state
	 * @param pageindex
	 * @param pagesize
	 * @return
	 * @throws Exception
	 */
	public SearchObject<UserError> GetErrorByDate(String source,
			String begindate, String enddate, int state, int pageindex,
			int pagesize) throws Exception {
		return this.GetError(source, begindate, enddate, state, "", 1, pageindex,
				pagesize);
	}

	/**
	 * 获取试卷
	 * 
	 * @param source
	 * @param id
	 * @return
	 * @throws Exception
	 */
	public Exam GetExam(String source, UUID id) throws Exception {
		CheckToken();
		String url = String.format(
				"http://api.zennelix.com/v1/%s/exam/%s",
				source, id);
		Type t = new TypeToken<Exam>() {
		}.getType();
		return (Exam) Utility.sendGet(this.TOKEN, url, t);
	}

	/**
	 * 获取试卷列表
	 * 
	 * @param source
	 * @param state
	 * @param pageindex
	 * @param pagesize
	 * @return
	 * @throws Exception
	 */
	public SearchObject<Exam> GetExams(String source, int state,
			int pageindex, int pagesize) throws Exception {
		CheckToken();
		String url = String
				.format("http://api.jyeoo.com/v1/%s/exam?tp=0&st=%s&&pi=%s&ps=%s",
						source, state, pageindex, pagesize);
		Type t = new TypeToken<SearchObject<Exam>>() {
		}.getType();
		return (SearchObject<Exam>) Utility.sendGet(this.TOKEN, url, t);
	}

	/**
	 * 获取真题卷
	 * 
	 * @param source
	 * @param chapter
	 * @param region
	 * @param pageindex
	 * @param pagesize
	 * @return
	 * @throws Exception
	 */
	public SearchObject<Paper> GetFinePapers(String source, UUID chapter, String region,
			int year, int type, int pageindex, int pagesize, int order, int desc)
			throws Exception {
		CheckToken();
		String url = String
				.format("http://api.jyeoo.com/v1/%s/paper?tp=3&chapter=%s&region=%s&name=&year=%s&type=%s&pi=%s&ps=%s&po=%s&pd=%s",
						source, chapter, region, year, type, pageindex, pagesize, order, desc);
		Type t = new TypeToken<SearchObject<Paper>>() {
		}.getType();
		return (SearchObject<Paper>) Utility.sendGet(this.TOKEN, url, t);
	}

	/**
	 * 获取年级信息
	 * 
	 * @return
	 * @throws Exception
	 */
	public List<KeyValuePair<String, String>> GetGrades() throws Exception {
		CheckToken();
		String url = "http://api.zennelix.com/v1/grade";
		Type t = new TypeToken<List<KeyValuePair<String, String>>>() {
		}.getType();
		return (List<KeyValuePair<String, String>>) Utility.sendGet(this.TOKEN, url,
				t);
	}

	/**
	 * 获取作业信息
	 * 
	 * @param source
	 * @param id
	 * @return
	 * @throws Exception
	 */
	public Homework GetHomework(String source, UUID id) throws Exception {
		CheckToken();
		String url = String.format(
				"http://api.zennelix.com/v1/%s/twork/%s",
				source, id);
		Type t = new TypeToken<Homework>() {
		}.getType();
		return (Homework) Utility.sendGet(this.TOKEN, url, t);
	}

	/**
	 * 获取试卷
	 * 
	 * @param source
	 * @param id
	 * @return
	 * @throws Exception
	 */
	public Paper GetPaper(String source, UUID id) throws Exception {
		CheckToken();
		String url = String.format(
				"http://api.zennelix.com/v1/%s/paper/%s",
				source, id);
		Type t = new TypeToken<Paper>() {
		}.getType();
		return (Paper) Utility.sendGet(this.TOKEN, url, t);
	}

	/**
	 * 获取知识点考点
	 * 
	 * @return
	 * @throws Exception
	 */
	public List<PointTD> GetPointAnalyse(String source,String region) throws Exception {
		CheckToken();
		String url = String.format("http://api.zennelix.com/v1/%s/point?years=5&region=%s",
				source,region);
		Type t = new TypeToken<List<PointTD>>() {
		}.getType();
		return (List<PointTD>) Utility.sendGet(this.TOKEN, url, t);
	}

	/**
	 * 获取知识点
	 * 
	 * @return
	 * @throws Exception
	 */
	public List<Point> GetPoints(String source) throws Exception {
		CheckToken();
		String url = String.format("http://api.zennelix.com/v1/%s/point2",
				source);
		Type t = new TypeToken<List<Point>>() {
		}.getType();
		return (List<Point>) Utility.sendGet(this.TOKEN, url, t);
	}

	/**
	 * 获取试题
	 * 
	 * @param source
	 * @param id
	 * @return
	 * @throws Exception
	 */
	public Ques GetQues(String source, UUID id) throws Exception {
		CheckToken();
		String url = String.format(
				"http://api.zennelix.com/v1/%s/ques/%s",
				source, id);
		Type t = new TypeToken<Ques>() {
		}.getType();
		return (Ques) Utility.sendGet(this.TOKEN, url, t);
	}

	/**
	 * 获取地区信息
	 * 
	 * @return
	 * @throws Exception
	 */
	public List<Region> GetRegions() throws Exception {
		CheckToken();
		String url = "http://api.zennelix.com/v1/region";
		Type t = new TypeToken<List<Region>>() {
		}.getType();
		return (List<Region>) Utility.sendGet(this.TOKEN, url, t);
	}

	/**
	 * 获取相似试题
	 * 
	 * @param source
	 * @param id
	 * @return
	 * @throws Exception
	 */
	public List<Ques> GetRelativeQueses(String source, UUID id,int pagesize)
			throws Exception {
		CheckToken();
		if(pagesize>20){
			pagesize = 20;
		}
		String url = String.format(
				"http://api.zennelix.com/v1/%s/ques/%s?ps=%s",
				source, id,pagesize);
		Type t = new TypeToken<List<Ques>>() {
		}.getType();
		return (List<Ques>) Utility.sendGet(this.TOKEN, url, t);
	}

	/**
	 * 获取报告单
	 * 
	 * @param source
	 * @param id
	 * @return
	 * @throws Exception
	 */
	public Report GetReport(String source, UUID id) throws Exception {
		CheckToken();
		String url = String.format(
				"http://api.zennelix.com/v1/%s/report/%s?ia=false", source, id);
		Type t = new TypeToken<Report>() {
		}.getType();
		return (Report) Utility.sendGet(this.TOKEN, url, t);
	}

	/**
	 * 获取试题来源
	 * 
	 * @param source
	 * @return
	 * @throws Exception
	 */
	public List<KeyValuePair<String, String>> GetSources(String source)
			throws Exception {
		CheckToken();
		String url = String.format("http://api.zennelix.com/v1/%s/common?tp=2",
				source);
		Type t = new TypeToken<List<KeyValuePair<String, String>>>() {
		}.getType();
		return (List<KeyValuePair<String, String>>) Utility.sendGet(this.TOKEN, url,
				t);
	}

	/**
	 * 获取学科信息
	 * 
	 * @return
	 * @throws Exception
	 */
	public List<List<String>> GetSubjects() throws Exception {
		CheckToken();
		String url = "http://api.zennelix.com/v1/subject";
		Type t = new TypeToken<List<List<String>>>() {
		}.getType();
		return (List<List<String>>) Utility.sendGet(this.TOKEN, url, t);
	}

	/**
	 * 获取用户凭证
	 * 
	 * @param id
	 * @param pwd
	 * @return
	 * @throws Exception 
	 */
	public String GetToken(String id, String pwd) throws Exception {
		if (id == null || id.length() <= 0) {
			throw new Exception("用户标识不能为空");
		}
		if (pwd == null || pwd.length() <= 0) {
			throw new Exception("用户密码不能为空");
		}
		if (Utility.isWeak(pwd)) {
			throw new Exception("用户密码过于简单");
		}

		// 根据id，password初始化登录凭证
		String param = String.format("%s#@@#%s#@@#%s", this.API_ID, id, pwd);
		String value = DES3.encrypt(param, this.API_Key);
		String url = String
				.format("http://api.zennelix.com/v1/user?id=%s&v=%s", 
						this.API_ID, value);
		String token = Utility.sendPost(null, url, String.class);

		this.SetToken(token);

		return token;
	}

	/**
	 * 识别题目图片
	 * 
	 * @param source
	 * @param filePath
	 * @return
	 * @throws Exception
	 */
	public QuesOcrResult OcrQues(String source, String filePath)
			throws Exception {
		CheckToken();
		Map fileList = new HashMap();
		fileList.put("ImgFile", filePath);
		String url = String.format(
				"http://api.zennelix.com/v1/%s/ques", source);
		Type t = new TypeToken<QuesOcrResult>() {
		}.getType();
		return (QuesOcrResult) Utility.sendForm(TOKEN, url, null,
				fileList, t);
	}

	/**
	 * 提交试卷
	 * 
	 * @param source
	 * @param model
	 * @return
	 * @throws Exception
	 */
	public Exam PostExam(String source, Exam model) throws Exception {
		CheckToken();
		String url = String.format("http://api.zennelix.com/v1/%s/exam",
				source);
		Type t = new TypeToken<Exam>() {
		}.getType();
		return (Exam) Utility.sendPost(this.TOKEN, url, model, t);
	}

	/**
	 * 提交试卷
	 * 
	 * @param source
	 * @param paper
	 * @return
	 * @throws Exception
	 */
	public Paper PostPaper(String source, Paper paper) throws Exception {
		CheckToken();
		String url = String.format(
				"http://api.zennelix.com/v1/%s/paper", source);
		Type t = new TypeToken<Paper>() {
		}.getType();
		return (Paper) Utility.sendPost(this.TOKEN, url, paper, t);
	}

	/**
	 * 试题识别
	 * 
	 * @param bytes
	 * @return
	 * @throws Exception
	 */
	public OcrResult PostQues(byte[] bytes) throws Exception {
		CheckToken();
		String url = "http://api.zennelix.com/v1/ques";
		Type t = new TypeToken<OcrResult>() {
		}.getType();
		return (OcrResult) Utility.sendPost(this.TOKEN, url, bytes, t);
	}

	/**
	 * 报告试题错误
	 * 
	 * @param source
	 * @param id
	 * @param content
	 * @throws Exception
	 */
	public void QuesBug(String source, UUID id, String content)
			throws Exception {
		if (content == null || content.length() <= 0) {
			throw new Exception("错误信息不能为空");
		}
		if (content.length() < 10 || content.length() > 300) {
			throw new Exception("请输入10-300个字的错误信息。");
		}
		CheckToken();
		UserComment cmt_obj = new UserComment();
		cmt_obj.Type = 3;
		cmt_obj.RFID = id;
		cmt_obj.Content = content;
		String url = String.format(
				"http://api.zennelix.com/v1/%s/bug", source);
		Type t = new TypeToken<UserComment>() {
		}.getType();
		Utility.sendPost(this.TOKEN, url, cmt_obj, t);
	}

	/**
	 * 用户注册
	 * 
	 * @param school
	 * @param id
	 * @param pwd
	 * @param name
	 * @param role
	 * @param sex
	 * @throws Exception
	 */
	public String Register(String school, String id, String pwd, String name,
			String role,String sex) throws Exception {
		if (school == null || school.length() <= 0) {
			throw new Exception("用户学校不能为空");
		}
		if (id == null || id.length() <= 0) {
			throw new Exception("用户标识不能为空");
		}
		if (pwd == null || pwd.length() <= 0) {
			throw new Exception("用户密码不能为空");
		}
		if (name == null || name.length() <= 0) {
			throw new Exception("用户名称不能为空");
		}
		if (role == null || role.length() <= 0) {
			throw new Exception("用户角色不能为空");
		}
		if (sex == null || sex.length() <= 0) {
			throw new Exception("用户性别不能为空");
		}
		if (Utility.isWeak(pwd)) {
			throw new Exception("用户密码过于简单");
		}
		if (!"1".equals(role) && !"2".equals(role) && !"3".equals(role)) {
			throw new Exception("用户角色错误（1、教师、2、学生、3、家长）");
		}
		if (!"1".equals(sex) && !"2".equals(sex)) {
			throw new Exception("用户性别错误（1、男、2、女）");
		}

		// 根据系统参数、用户参数初始化注册信息
		JSONObject root = new JSONObject();
		root.put("ApiID", this.API_ID);
		root.put("ApiPwd", this.API_Pwd);
		root.put("School", school);
		root.put("UserID", id);
		root.put("UserPwd", pwd);
		root.put("UserName", name);
		root.put("UserRole", role);
		root.put("UserSex", sex);
		
		// 加密
		String value = DES3.encrypt(root.toString(), this.API_Key);
		String url = String.format(
				"http://api.zennelix.com/v1/register?id=%s&v=%s", 
				this.API_ID, value);
		
		String reslvalue = Utility.sendPost(null, url, String.class);
		
		return reslvalue;
	}

	/**
	 * 报告题库缺陷
	 * 
	 * @param source
	 * @param id
	 * @param content
	 * @throws Exception
	 */
	public void ReportBug(String source, UUID id, String content)
			throws Exception {
		if (content == null || content.length() <= 0) {
			throw new Exception("错误信息不能为空");
		}
		if (content.length() < 10 || content.length() > 300) {
			throw new Exception("请输入10-300个字的错误信息。");
		}
		CheckToken();
		UserComment cmt_obj = new UserComment();
		cmt_obj.Type = 4;
		cmt_obj.RFID = id;
		cmt_obj.Content = content;
		String url = String.format(
				"http://api.zennelix.com/v1/%s/bug", source);
		Type t = new TypeToken<UserComment>() {
		}.getType();
		Utility.sendPost(this.TOKEN, url, cmt_obj, t);
	}

	/**
	 * 试卷搜索
	 * 
	 * @param source
	 * @param name
	 * @param pageindex
	 * @param pagesize
	 * @return
	 * @throws Exception
	 */
	public SearchObject<Paper> SearchPaper(String source, String name,
			int pageindex, int pagesize) throws Exception {
		CheckToken();
		String url = String
				.format("http://api.jyeoo.com/v1/%s/paper?tp=2&name=%s&pi=%s&ps=%s",
						source, URLEncoder.encode(name, "UTF-8"), pageindex,
						pagesize);
		Type t = new TypeToken<SearchObject<Paper>>() {
		}.getType();
		return (SearchObject<Paper>) Utility.sendGet(this.TOKEN, url, t);
	}

	/**
	 * 搜索试题库（根据关键词）
	 * 
	 * @param source
	 * @param query
	 * @param pageindex
	 * @param pagesize
	 * @return
	 * @throws Exception
	 */
	public SearchObject<Ques> SearchQues(String source, String query,
			int pageindex, int pagesize) throws Exception {
		CheckToken();
		if (query == null || query.length() <= 0) {
			throw new Exception("搜索关键词不能为空");
		}
		String url = String.format("http://api.jyeoo.com/v1/%s/ques?q=%s&pi=%s&ps=%s",
				source,URLEncoder.encode(query, "UTF-8"),pageindex,pagesize);
		Type t = new TypeToken<SearchObject<Ques>>() {
		}.getType();
		return (SearchObject<Ques>) Utility.sendGet(this.TOKEN, url, t);
	}

	/**
	 * 搜索试题库（根据章节）
	 * 
	 * @param source
	 * @param chapter
	 * @param chapterTwo
	 * @param chapterThree
	 * @param type
	 * @param difficulty
	 * @param single
	 * @param group
	 * @param read
	 * @param speaking
	 * @param errorSingle
	 * @param errorGroup
	 * @param region
	 * @param sort
	 * @param pageorder
	 * @param pagedesc
	 * @param pageindex
	 * @param pagesize
	 * @return
	 * @throws Exception
	 */
	public SearchObject<Ques> SearchQuesByChapter(String source,
			UUID chapter, UUID chapterTwo, String chapterThree, int type,
			int difficulty, Boolean single, Boolean group, Boolean read,
			Boolean speaking, Boolean errorSingle, Boolean errorGroup,
			String region, int sort, int pageorder, int pagedesc,
			int pageindex, int pagesize, int onlyNos) throws Exception {
		return this.SearchQues(source, 1, chapter.toString(), chapterTwo.toString(),
				chapterThree, type, difficulty, single, group, read, speaking,
				errorSingle, errorGroup, region, sort, pageorder, pagedesc,
				pageindex, pagesize, onlyNos);
	}

	/**
	 * 搜索试题库（根据知识点）
	 * 
	 * @param source
	 * @param one
	 * @param two
	 * @param three
	 * @param type
	 * @param difficulty
	 * @param single
	 * @param group
	 * @param read
	 * @param speaking
	 * @param errorSingle
	 * @param errorGroup
	 * @param region
	 * @param sort
	 * @param pageorder
	 * @param pagedesc
	 * @param pageindex
	 * @param pagesize
	 * @return
	 * @throws Exception
	 */
	public SearchObject<Ques> SearchQuesByPoint(String source, String one,
			String two, String three, int type, int difficulty, Boolean single,
			Boolean group, Boolean read, Boolean speaking, Boolean errorSingle,
			Boolean errorGroup, String region, int sort, int pageorder,
			int pagedesc, int pageindex, int pagesize, int onlyNos) throws Exception {
		return this.SearchQues(source, 2, one, two, three, type, difficulty, single,
				group, read, speaking, errorSingle, errorGroup, region, sort,
				pageorder, pagedesc, pageindex, pagesize, onlyNos);
	}

	/**
	 * 搜索报告单
	 * 
	 * @param source
	 * @param query
	 * @param pageindex
	 * @param pagesize
	 * @return
	 * @throws Exception
	 */
	public SearchObject<Report> SearchReport(String source, String query,
			int pageindex, int pagesize) throws Exception {
		CheckToken();
		String url = String
				.format("http://api.jyeoo.com/v1/%s/report?tp=1&q=%s&pi=%s&ps=%s",
						source, URLEncoder.encode(query, "UTF-8"), pageindex,
						pagesize);
		Type t = new TypeToken<SearchObject<Report>>() {
		}.getType();
		return (SearchObject<Report>) Utility.sendGet(this.TOKEN, url, t);
	}

	/**
	 * 搜索校本报告单
	 * 
	 * @param source
	 * @param query
	 * @param pageindex
	 * @param pagesize
	 * @return
	 * @throws Exception
	 */
	public SearchObject<Report> SearchReportOfCampus(String source,
			String query, int pageindex, int pagesize) throws Exception {
		CheckToken();
		String url = String
				.format("http://api.jyeoo.com/v1/%s/report?tp=2&s=&q=%s&pi=%s&ps=%s",
						source, URLEncoder.encode(query, "UTF-8"), pageindex,
						pagesize);
		Type t = new TypeToken<SearchObject<Report>>() {
		}.getType();
		return (SearchObject<Report>) Utility.sendGet(this.TOKEN, url, t);
	}

	/**
	 * 设置用户凭证
	 * 
	 * @param token
	 * @throws Exception
	 */
	public void SetToken(String token) throws Exception {
		this.TOKEN = token;
		this.CheckToken();
	}

	/**
	 * 学生获取作业试卷
	 * 
	 * @param source
	 * @param homework
	 * @return
	 * @throws Exception
	 */
	public Exam StudentGetHomeworkExam(String source, UUID homework)
			throws Exception {
		CheckToken();
		String url = String
				.format("http://api.zennelix.com/v1/%s/uwork/%s",
						source, homework);
		Type t = new TypeToken<Exam>() {
		}.getType();
		return (Exam) Utility.sendPost(this.TOKEN, url, null, t);
	}

	/**
	 * 学生获取作业列表
	 * 
	 * @param source
	 * @return
	 * @throws Exception
	 */
	public List<Homework> StudentGetHomeworks(String source, int date_year,
			int date_month) throws Exception {
		CheckToken();
		String url = String.format(
				"http://api.zennelix.com/v1/%s/uwork?year=%s&month=%s", source,
				date_year, date_month);
		Type t = new TypeToken<List<Homework>>() {
		}.getType();
		return (List<Homework>) Utility.sendGet(this.TOKEN, url, t);
	}

	/**
	 * 老师根据章节创建作业
	 * 
	 * @param source
	 * @param name
	 * @param beginDate
	 * @param endDate
	 * @param userIds
	 * @param filter
	 * @return
	 * @throws Exception
	 */
	public Homework TeacherCreateHomeworkByChapter(String source,
			String name, String beginDate, String endDate,
			List<UUID> userIds, List<FilterModel> filter) throws Exception {
		if (name == null || name.length() <= 0) {
			throw new Exception("作业名称不能为空。");
		}
		if (name.length() > 30) {
			throw new Exception("作业名称不能超过30个汉字。");
		}
		if (userIds.size() > 200) {
			throw new Exception("作业学生数量不能超过200。");
		}

		Homework model = new Homework();
		model.Name = name;
		model.BDate = beginDate;
		model.EDate = endDate;
		model.Type = 3;
		model.Filters = filter;
		model.Users = new ArrayList<HomeworkUser>();
		for (UUID uid : userIds) {
			HomeworkUser u = new HomeworkUser();
			u.UserID = uid;
			model.Users.add(u);
		}

		return this.TeacherCreateHomework(source, model);
	}

	/**
	 * 老师根据试卷创建作业
	 * 
	 * @param source
	 * @param name
	 * @param beginDate
	 * @param endDate
	 * @param userIds
	 * @param paper
	 * @return
	 * @throws Exception
	 */
	public Homework TeacherCreateHomeworkByPaper(String source,
			String name, String beginDate, String endDate,
			List<UUID> userIds, UUID paper) throws Exception {
		if (name == null || name.length() <= 0) {
			throw new Exception("作业名称不能为空。");
		}
		if (name.length() > 30) {
			throw new Exception("作业名称不能超过30个汉字。");
		}
		if (userIds.size() > 200) {
			throw new Exception("作业学生数量不能超过200。");
		}

		Homework model = new Homework();
		model.Name = name;
		model.BDate = beginDate;
		model.EDate = endDate;
		model.Type = 1;
		model.RFID = paper;
		model.Users = new ArrayList<HomeworkUser>();
		for (UUID uid : userIds) {
			HomeworkUser u = new HomeworkUser();
			u.UserID = uid;
			model.Users.add(u);
		}

		return this.TeacherCreateHomework(source, model);
	}

	/**
	 * 老师根据知识点创建作业
	 * 
	 * @param source
	 * @param name
	 * @param beginDate
	 * @param endDate
	 * @param userIds
	 * @param filter
	 * @return
	 * @throws Exception
	 */
	public Homework TeacherCreateHomeworkByPoint(String source,
			String name, String beginDate, String endDate,
			List<UUID> userIds, List<FilterModel> filter) throws Exception {
		if (name == null || name.length() <= 0) {
			throw new Exception("作业名称不能为空。");
		}
		if (name.length() > 30) {
			throw new Exception("作业名称不能超过30个汉字。");
		}
		if (userIds.size() > 200) {
			throw new Exception("作业学生数量不能超过200。");
		}

		Homework model = new Homework();
		model.Name = name;
		model.BDate = beginDate;
		model.EDate = endDate;
		model.Type = 4;
		model.Filters = filter;
		model.Users = new ArrayList<HomeworkUser>();
		for (UUID uid : userIds) {
			HomeworkUser u = new HomeworkUser();
			u.UserID = uid;
			model.Users.add(u);
		}

		return this.TeacherCreateHomework(source, model);
	}

	/**
	 * 老师根据报告单创建作业
	 * 
	 * @param source
	 * @param name
	 * @param beginDate
	 * @param endDate
	 * @param userIds
	 * @param report
	 * @return
	 * @throws Exception
	 */
	public Homework TeacherCreateHomeworkByReport(String source,
			String name, String beginDate, String endDate,
			List<UUID> userIds, UUID report) throws Exception {
		if (name == null || name.length() <= 0) {
			throw new Exception("作业名称不能为空。");
		}
		if (name.length() > 30) {
			throw new Exception("作业名称不能超过30个汉字。");
		}
		if (userIds.size() > 200) {
			throw new Exception("作业学生数量不能超过200。");
		}

		Homework model = new Homework();
		model.Name = name;
		model.BDate = beginDate;
		model.EDate = endDate;
		model.Type = 2;
		model.RFID = report;
		model.Users = new ArrayList<HomeworkUser>();
		for (UUID uid : userIds) {
			HomeworkUser u = new HomeworkUser();
			u.UserID = uid;
			model.Users.add(u);
		}

		return this.TeacherCreateHomework(source, model);
	}

	/**
	 * 老师获取作业列表
	 * 
	 * @param source
	 * @return
	 * @throws Exception
	 */
	public List<Homework> TeacherGetHomeworks(String source, int date_year,
			int date_month) throws Exception {
		CheckToken();
		String url = String.format(
				"http://api.zennelix.com/v1/%s/twork?year=%s&month=%s", source,
				date_year, date_month);
		Type t = new TypeToken<List<Homework>>() {
		}.getType();
		return (List<Homework>) Utility.sendGet(this.TOKEN, url, t);
	}

	/**
	 * 搜索试题库
	 * 
	 * @param source
	 * @param type
	 * @param p1
	 * @param p2
	 * @param p3
	 * @param cate
	 * @param difficulty
	 * @param difficulty_single
	 * @param difficulty_group
	 * @param difficulty_read
	 * @param difficulty_speaking
	 * @param difficulty_error_single
	 * @param difficulty_error_group
	 * @param region
	 * @param sort
	 * @param pageorder
	 * @param pagedesc
	 * @param pageindex
	 * @param pagesize
	 * @param onlyNos
	 * @return
	 * @throws Exception
	 */
	private SearchObject<Ques> SearchQues(String source, int type, String p1,
			String p2, String p3, int cate, int difficulty,
			Boolean difficulty_single, Boolean difficulty_group,
			Boolean difficulty_read, Boolean difficulty_speaking,
			Boolean difficulty_error_single, Boolean difficulty_error_group,
			String region, int sort, int pageorder, int pagedesc,
			int pageindex, int pagesize, int onlyNos) throws Exception {
		CheckToken();

		String url = String
				.format("http://api.jyeoo.com/v1/%s/ques?tp=%s&p1=%s&p2=%s&p3=%s&ct=%s&dg=%s&sc=%s&gc=%s&rc=%s&yc=%s&ec=%s&er=%s&rg=%s&so=%s&po=%s&pd=%s&pi=%s&ps=%s&onlyNos=%s",
						source, type, URLEncoder.encode(p1, "UTF-8"),
						URLEncoder.encode(p2, "UTF-8"),
						URLEncoder.encode(p3, "UTF-8"), cate, difficulty,
						difficulty_single, difficulty_group, difficulty_read,
						difficulty_speaking, difficulty_error_single,
						difficulty_error_group, region, sort, pageorder,
						pagedesc, pageindex, pagesize, onlyNos);
		Type t = new TypeToken<SearchObject<Ques>>() {
		}.getType();
		return (SearchObject<Ques>) Utility.sendGet(this.TOKEN, url, t);
	}
}
