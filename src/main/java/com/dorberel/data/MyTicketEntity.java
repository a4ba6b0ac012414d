/*
 * Read-only ticket record. status stays a string that MyTicketAdapter compares with "9" and "10".
 */
package com.dorberel.data;

public class MyTicketEntity {
	private String ticket_id;
	private String name;
	private String status;

	public String getTicket_id() {
		return ticket_id;
	}

	public String getName() {
		return name;
	}

	public String getStatus() {
		return status;
	}
}
