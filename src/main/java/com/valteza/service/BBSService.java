package com.valteza.service;

import com.valteza.api.bean.bbs.ColumnListResult;
import com.valteza.api.bean.bbs.PostResult;

public interface BBSService {

	/** The columns the current user may post in. */
	ColumnListResult getSendPostColumns();

	/** paths and names are parallel (or both null); atIds are the teachers to notify, or null. */
	PostResult post(int categoryId, String title, String content, String[] paths, String[] names, int[] atIds);
}
