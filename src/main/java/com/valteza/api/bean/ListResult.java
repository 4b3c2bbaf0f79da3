package com.valteza.api.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a list: pagerCount and pageCount are the rows in this page, dataCount all rows.
 */
public class ListResult<T> extends Result {
	public List<T> data = new ArrayList<T>();
	public int dataCount;
	public int pagerCount;
	public int pageCount;
}
