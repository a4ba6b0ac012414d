/*
 * Read-only entry of uid, nickname, content and ctime, all strings. DataStatisticsAdapter shows
 * every field but uid.
 */
package com.dorberel.data;

public class DataStatisticsEntity {
	private String uid;
	private String nickname;
	private String content;
	private String ctime;

	public String getUid() {
		return uid;
	}

	public String getNickname() {
		return nickname;
	}

	public String getContent() {
		return content;
	}

	public String getCtime() {
		return ctime;
	}
}
