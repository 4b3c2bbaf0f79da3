package com.valteza.api.bean.bbs;

import java.util.List;

public class ColumnBean {
	public int id;
	public String name;
	/** 1 when the column holds posts and no child columns. */
	public int isLeaf;
	/** 1 when the current user follows the column. */
	public int isFocus;
	public List<Teacher> principalInfo;

	public static class Teacher {
		public int id;
		public String name;
	}
}
