package com.valteza.api.bean.exam;

import com.valteza.api.bean.ListResult;

/**
 * A range of ranking pages: startPage to endPage are loaded, currentPage is the page of this reply.
 */
public class ResultRankListResult extends ListResult<ResultRankListResult.Rank> {
	public int startPage;
	public int endPage;
	public int currentPage;
	public int totalPage;

	public static class Rank {
		public int userId;
		public String name;
		public int rank;
		public int score;
	}
}
