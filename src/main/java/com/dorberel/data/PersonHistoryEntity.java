/*
 * Read-only history record: a cid, a name and a ctime string.
 */
package com.dorberel.data;

public class PersonHistoryEntity {
	private String cid;
	private String name;
	private String ctime;

	public String getCid() {
		return cid;
	}

	public String getName() {
		return name;
	}

	public String getCtime() {
		return ctime;
	}
}
