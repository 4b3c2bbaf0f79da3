package com.valteza.api.bean.bbs;

public class AttachBean {
	public String name;
	public String url;
	/** "image" or "3gp". */
	public String type;
}
