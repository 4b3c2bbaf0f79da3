/*
 * A page of comments, each with its author's name, time and text as strings.
 */
package com.valteza.api.bean.resource;

import com.valteza.api.bean.ListResult;

public class CommentListResult extends ListResult<CommentListResult.Comment> {

	public static class Comment {
		public String userName;
		public String time;
		public String content;
	}
}
