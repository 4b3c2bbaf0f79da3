/*
 * Loads one resource's details, plus its comments and watch history, the last two paged by page
 * number and size.
 */
package com.valteza.service;

import com.valteza.api.bean.resource.CommentListResult;
import com.valteza.api.bean.resource.CoursewareWatchHistoryResult;
import com.valteza.api.bean.resource.ResourceResult;

public interface ResourceService {

	/** type 1 is courseware, 2 a book. */
	ResourceResult getResource(int id, int type);

	CommentListResult getComments(int id, int page, int size);

	CoursewareWatchHistoryResult getWatchHistory(int id, int page, int size);
}
