/*
 * Holds four public string fields for one upload item.
 */
package cn.dalmevel.client.db;

public class Upload {
	public String imagename;
	public String jsondata;
	public String sid;
	public String type;
}
