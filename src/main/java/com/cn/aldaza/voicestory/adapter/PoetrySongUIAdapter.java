/*
 * Backs a list view with PoetrySong rows, showing each song's name in the platform's one-line item
 * layout; setContentList replaces all rows at once.
 */
package com.cn.aldaza.voicestory.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cn.aldaza.voicestory.bean.PoetrySong;

import java.util.List;

/**
 * 歌曲列表，每行显示歌名
 */
public class PoetrySongUIAdapter extends ArrayAdapter<PoetrySong> {

	public PoetrySongUIAdapter(Context context) {
		super(context, android.R.layout.simple_list_item_1);
	}

	public void setContentList(List<PoetrySong> contentList) {
		clear();
		addAll(contentList);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView) super.getView(position, convertView, parent);
		// The base view would show the item's toString(); the cast works because
		// simple_list_item_1 is a single TextView.
		view.setText(getItem(position).getName());
		return view;
	}
}
