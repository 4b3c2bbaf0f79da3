/*
 * Describes one resource by its id, kind, name, memo text and file name.
 */
package com.valteza.api.bean.resource;

public class ResourceItemBean {
	public int id;
	/** 1 courseware, 2 book. */
	public int type;
	public String name;
	public String memo;
	public String fileName;
}
