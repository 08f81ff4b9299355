/*
 * A TipWebView for a favorite, taking its page and name from MainActivity's favorite lists at
 * FavoActivity.num. Its static fields hide TipWebView's fields of the same names, so what choose
 * stores here is read as FavoWebView's own values.
 */
package com.fenririo.lovely.frame;

import android.graphics.Bitmap;

/** TipWebView for a favorite: its page, and PicActivity with NUM 4. */
public class FavoWebView extends TipWebView {
	public static Bitmap image;
	public static String pic_save_http;
	public static String pic_more_http;
	public static String pic_title;
	public static String pic_http;
	public static String path;
	public static String pic_tag;

	@Override
	protected String getHttp() {
		return MainActivity.favo_listHttp.get(FavoActivity.num);
	}

	@Override
	protected void choose(String photo, Bitmap bitmap) {
		String name = MainActivity.favo_listName.get(FavoActivity.num);
		pic_title = name;
		pic_tag = name;
		pic_http = getHttp();
		path = photo;
		image = bitmap;
		openPic(4);
	}
}
