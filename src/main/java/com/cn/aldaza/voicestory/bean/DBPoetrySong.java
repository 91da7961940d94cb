/*
 * A downloaded-song record built from a name and path, with an empty filename.
 */
package com.cn.aldaza.voicestory.bean;

/**
 * 数据库中的已下载歌曲：文件名为空，播放时从路径中取歌词名
 */
public class DBPoetrySong extends PoetrySong {

	public DBPoetrySong(String name, String path) {
		super(name, path, "");
	}
}
