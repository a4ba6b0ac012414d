/*
 * Read-only holder of one activity's event_id, title and cstname. ActyAdapter shows the last two.
 */
package com.dorberel.data;

public class ActyEntity {
	private String event_id;
	private String title;
	private String cstname;

	public String getEvent_id() {
		return event_id;
	}

	public String getTitle() {
		return title;
	}

	public String getCstname() {
		return cstname;
	}
}
