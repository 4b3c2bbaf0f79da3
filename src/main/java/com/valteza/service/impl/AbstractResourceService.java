/*
 * Forwards each resource request to the inherited call, which POSTs the name/value pairs and
 * parses the JSON reply into the given result class, or returns null when the server can't be
 * reached. The type value tells books from courseware. getDownloadUrl only builds the address, and
 * url adds the current user's token; it makes no request.
 */
package com.valteza.service.impl;

import android.content.Context;

import com.valteza.api.bean.Result;
import com.valteza.api.bean.resource.CommentListResult;
import com.valteza.api.bean.resource.CoursewareWatchHistoryResult;
import com.valteza.api.bean.resource.ResourceResult;
import com.valteza.service.ResourceService;

/**
 * Books (type 2) and courseware (type 1): details, comments, watch history and the file.
 */
public abstract class AbstractResourceService extends AbstractService implements ResourceService {

	public static AbstractResourceService newInstance(Context context) {
		// Has no state of its own; instances share only the static current user and observers of
		// AbstractService.
		return new AbstractResourceService() {
		};
	}

	@Override
	public ResourceResult getResource(int id, int type) {
		return call(ResourceResult.class, "resource", "id", id, "type", type);
	}

	@Override
	public CommentListResult getComments(int id, int page, int size) {
		return call(CommentListResult.class, "comments", "id", id, "page", page, "size", size);
	}

	@Override
	public CoursewareWatchHistoryResult getWatchHistory(int id, int page, int size) {
		return call(CoursewareWatchHistoryResult.class, "watchHistory", "id", id, "page", page, "size", size);
	}

	public Result comment(int id, int type, String content) {
		return call(Result.class, "comment", "id", id, "type", type, "content", content);
	}

	/** Where the resource's file is fetched from (a Range header resumes it). */
	public String getDownloadUrl(int id) {
		// The path already holds a "?", so url appends "&token=..." here; with no user logged in
		// the address carries no token.
		return url("download?id=" + id);
	}
}
