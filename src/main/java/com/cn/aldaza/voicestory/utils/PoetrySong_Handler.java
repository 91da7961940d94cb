/*
 * Collects songs from a SAX stream, adding only the song elements under the dir whose name
 * attribute equals dirname. The inDir flag is recomputed at each dir start and cleared at its end,
 * so songs outside the matching dir are ignored.
 */
package com.cn.aldaza.voicestory.utils;

import com.cn.aldaza.voicestory.bean.PoetrySong;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.List;

/**
 * SAX解析PoetrySong.xml：只把名为dirname的dir下的song加入info
 */
public class PoetrySong_Handler extends DefaultHandler {

	private List<PoetrySong> info;
	private String dirname;
	private boolean inDir = false;

	public PoetrySong_Handler(List<PoetrySong> info, String dirname) {
		this.info = info;
		this.dirname = dirname;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		if ("dir".equals(qName)) {
			// A dir with no name attribute gives null here, which equals rejects, so its songs are
			// skipped.
			inDir = dirname.equals(attributes.getValue("name"));
		} else if (inDir && "song".equals(qName)) {
			info.add(new PoetrySong(attributes.getValue("name"), attributes.getValue("url"),
					attributes.getValue("filename")));
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if ("dir".equals(qName)) {
			inDir = false;
		}
	}
}
