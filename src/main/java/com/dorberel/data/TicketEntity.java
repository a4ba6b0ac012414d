/*
 * Read-only ticket record. gold is kept as a string and shown unparsed by TicketAdapter.
 */
package com.dorberel.data;

public class TicketEntity {
	private String ticket_id;
	private String name;
	private String gold;

	public String getTicket_id() {
		return ticket_id;
	}

	public String getName() {
		return name;
	}

	public String getGold() {
		return gold;
	}
}
