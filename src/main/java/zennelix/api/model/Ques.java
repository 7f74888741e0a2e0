/*
 * Plain public fields for one question. Options and Answers are string lists, and Points and
 * Topics are lists of string key-value pairs. Degree is a double, not an int.
 */
package zennelix.api.model;

import java.util.List;
import java.util.UUID;

/**
 * 试题
 */
public class Ques {
	public UUID ID;
	public int Subject;
	public int Cate;
	public String CateName;
	public double Degree;
	public String Content;
	public List<String> Options;
	public List<String> Answers;
	public String Method;
	public String Analyse;
	public String Discuss;
	public List<KeyValuePair<String, String>> Points;
	public List<KeyValuePair<String, String>> Topics;
}
