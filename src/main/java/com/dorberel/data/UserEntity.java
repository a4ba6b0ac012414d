/*
 * Read-only user record: a uid and a u_cover string.
 */
package com.dorberel.data;

public class UserEntity {
	private String uid;
	private String u_cover;

	public String getUid() {
		return uid;
	}

	public String getU_cover() {
		return u_cover;
	}
}
