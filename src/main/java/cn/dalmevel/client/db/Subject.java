/*
 * Plain data holder for one subject record: public string fields with no behavior or validation.
 */
package cn.dalmevel.client.db;

public class Subject {

	public String sid;
	public String serviceid;
	public String subjecttype;
	public String knowledge;
	public String tag;
	public String error;
	public String comment;
	public String right;
	public String createdat;
	public String updatedat;
	public String classifyid;
	public String source;

}
