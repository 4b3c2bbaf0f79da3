/*
 * A page of watch records, each naming the user and the time as strings.
 */
package com.valteza.api.bean.resource;

import com.valteza.api.bean.ListResult;

public class CoursewareWatchHistoryResult extends ListResult<CoursewareWatchHistoryResult.WatchHistory> {

	public static class WatchHistory {
		public String userName;
		public String time;
	}
}
