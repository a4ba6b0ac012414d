/*
 * Read-only record of a place: cid, name, the int jd and wd values, and three counts, gone, wantto
 * and going. FujinEntity has the same fields but keeps cid, jd and wd as strings.
 */
package com.dorberel.data;

public class CstmapEntity {
	private int cid;
	private String name;
	private int jd;
	private int wd;
	private int gone;
	private int wantto;
	private int going;

	public int getCid() {
		return cid;
	}

	public String getName() {
		return name;
	}

	public int getJd() {
		return jd;
	}

	public int getWd() {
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
