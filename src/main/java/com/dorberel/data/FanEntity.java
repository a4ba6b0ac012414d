/*
 * Read-only fan record: a uid and the nickname that FanAdapter shows.
 */
package com.dorberel.data;

public class FanEntity {
	private String uid;
	private String nickname;

	public String getUid() {
		return uid;
	}

	public String getNickname() {
		return nickname;
	}
}
