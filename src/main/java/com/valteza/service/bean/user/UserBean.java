/*
 * Plain public fields for one user: id, user name, name, picture URL and token.
 */
package com.valteza.service.bean.user;

public class UserBean {
	public int userId;
	public String userName;
	public String name;
	public String picUrl;
	public String token;
}
