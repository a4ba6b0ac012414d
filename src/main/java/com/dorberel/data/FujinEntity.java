/*
 * Read-only nearby-place record. Unlike CstmapEntity, it keeps cid, jd and wd as strings, while
 * the three counts stay ints that FujinAdapter joins into one line.
 */
package com.dorberel.data;

public class FujinEntity {
	private String cid;
	private String name;
	private String jd;
	private String wd;
	private int gone;
	private int wantto;
	private int going;

	public String getCid() {
		return cid;
	}

	public String getName() {
		return name;
	}

	public String getJd() {
		return jd;
	}

	public String getWd() {
		return wd;
	}

	public int getGone() {
		return gone;
	}

	public int getWantto() {
		return wantto;
	}

	public int getGoing() {
		return going;
	}
}
