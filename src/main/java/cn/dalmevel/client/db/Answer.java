/*
 * Plain holder for one answer row, mapped by hand to the answer table.
 */
package cn.dalmevel.client.db;

public class Answer {
	
	public String serverid;
	public String sid;
	public String content;
	public String createdat;
	public String type;
	public String title;
	public String subjectid;
	public String updateat;

}
