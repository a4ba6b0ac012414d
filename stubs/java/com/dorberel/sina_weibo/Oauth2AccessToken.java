// Stand-in for the Sina Weibo SDK's Oauth2AccessToken, in the package the app imports it from (the SDK is not served by any registry here).
package com.dorberel.sina_weibo;

public class Oauth2AccessToken {
	private String token;

	/**
	 * expiresIn is dropped in this stub; the Weibo SDK keeps it as the token's expiry.
	 */
	public Oauth2AccessToken(String token, String expiresIn) {
		this.token = token;
	}

	public String getToken() {
		return token;
	}
}
