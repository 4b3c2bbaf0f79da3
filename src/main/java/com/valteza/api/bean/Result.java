package com.valteza.api.bean;

/**
 * What every reply of the API server holds: resultCode 0 on success, otherwise a message.
 */
public class Result {
	public int resultCode = -1;
	public String message;
}
