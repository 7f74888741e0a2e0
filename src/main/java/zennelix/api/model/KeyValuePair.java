/*
 * Generic pair with public Key and Value; Ques uses String for both.
 */
package zennelix.api.model;

public class KeyValuePair<K, V> {
	public K Key;
	public V Value;
}
