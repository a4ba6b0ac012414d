/*
 * Mutable profile of the signed-in user, kept by the app in Utils.SESSION. passwd, city, domain,
 * province, sex, username and u_cover have setters but no getters, so code outside this class can
 * write them but never read them back. uid, nickname, gold, cid and both tokens can be both
 * written and read.
 */
package com.dorberel.data;

public class UserSession {
	private String uid;
	private String passwd;
	private String city;
	private String domain;
	private String nickname;
	private String province;
	private String sex;
	private String username;
	private String gold;
	private String u_cover;
	private String cid;
	/**
	 * The QQ token is kept in its own field, so storing one token never replaces the other. Each
	 * field changes only through its own setter.
	 */
	private String access_token;
	private String qq_access_token;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setPasswd(String passwd) {
		this.passwd = passwd;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getGold() {
		return gold;
	}

	public void setGold(String gold) {
		this.gold = gold;
	}

	public void setU_cover(String u_cover) {
		this.u_cover = u_cover;
	}

	public String getCid() {
		return cid;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}

	public String getAccess_token() {
		return access_token;
	}

	public void setAccess_token(String access_token) {
		this.access_token = access_token;
	}

	public String getQq_access_token() {
		return qq_access_token;
	}

	public void setQq_access_token(String qq_access_token) {
		this.qq_access_token = qq_access_token;
	}
}
