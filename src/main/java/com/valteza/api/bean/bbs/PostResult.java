package com.valteza.api.bean.bbs;

import com.valteza.api.bean.Result;

import java.util.List;

/**
 * A post as the server keeps it; sending one answers with its new id.
 */
public class PostResult extends Result {
	public int id;
	public String title;
	public String content;
	public String userName;
	public List<AttachBean> attachs;
	public List<String> atNames;
}
