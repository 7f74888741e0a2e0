/*
 * Generic wrapper whose only field, Data, is a list of T.
 */
package zennelix.api.model;

import java.util.List;

/**
 * 分页查询结果
 */
public class SearchObject<T> {
	public List<T> Data;
}
