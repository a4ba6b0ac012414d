/*
 * Read-only message: its content text and its ctime string.
 */
package com.dorberel.data;

public class MessageEntity {
	private String content;
	private String ctime;

	public String getContent() {
		return content;
	}

	public String getCtime() {
		return ctime;
	}
}
