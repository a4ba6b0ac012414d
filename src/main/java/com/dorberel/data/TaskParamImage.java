/*
 * Mutable holder of the image address, which TaskImageLoad reads once when it is constructed.
 */
package com.dorberel.data;

public class TaskParamImage {
	private String url;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
