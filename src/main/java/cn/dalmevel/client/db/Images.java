/*
 * Plain holder for one image record, mirroring the t_image columns ImageHelper uses.
 */
package cn.dalmevel.client.db;

public class Images {
	public String sid;
	public String serverid;
	public String answerid;
	public String type;
	public String imagepath;
	public String width;
	public String heigth;
	public byte[] imagedata;
	public String createdat;
	public String updatedat;
	public String md5;

}
