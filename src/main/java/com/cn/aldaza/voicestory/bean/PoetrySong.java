/*
 * An immutable value holding a song's display name, its path or URL, and its filename, all set
 * once by the constructor.
 */
package com.cn.aldaza.voicestory.bean;

/**
 * 一首古诗歌：名字，地址（在线为URL，本地为文件路径），文件名（不含扩展名）
 */
public class PoetrySong {

	private String name;
	private String path;
	private String filename;

	public PoetrySong(String name, String path, String filename) {
		this.name = name;
		this.path = path;
		this.filename = filename;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	public String getFilename() {
		return filename;
	}
}
