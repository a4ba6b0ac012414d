/*
 * Read-only entry with int id and is_video, plus title, author and cover strings. TiyanshiAdapter
 * uses title, author and cover.
 */
package com.dorberel.data;

public class TiyanshiEntity {
	private int id;
	private int is_video;
	private String title;
	private String author;
	private String cover;

	public int getId() {
		return id;
	}

	public int getIs_video() {
		return is_video;
	}

	public String getTitle() {
		return title;
	}

	public String getAuthor() {
		return author;
	}

	public String getCover() {
		return cover;
	}
}
