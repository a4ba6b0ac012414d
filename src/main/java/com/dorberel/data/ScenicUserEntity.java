/*
 * Read-only user record of a uid and a nickname.
 */
package com.dorberel.data;

public class ScenicUserEntity {
	private String uid;
	private String nickname;

	public String getUid() {
		return uid;
	}

	public String getNickname() {
		return nickname;
	}
}
