/*
 * Serializable pair of a cid and a name. IndexAdapter shows only the name.
 */
package com.dorberel.data;

import java.io.Serializable;

public class ImageInfo implements Serializable {
	private String cid;
	private String name;

	public String getCid() {
		return cid;
	}

	public String getName() {
		return name;
	}
}
