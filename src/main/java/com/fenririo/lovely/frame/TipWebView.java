/*
 * Shows a template's page in a WebView and lets the user pick a photo from the gallery. It then
 * stores the template and the photo in static fields and opens PicActivity. onCreate and choose
 * get the page through getHttp, which FavoWebView overrides to serve a favorite. The picked
 * image's content Uri is turned into a file path by a MediaStore query.
 */
package com.fenririo.lovely.frame;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

public class TipWebView extends Activity {
	private static final int PICK_PHOTO = 1;

	public static Bitmap image;
	public static String pic_save_http;
	public static String pic_more_http;
	public static String pic_title;
	public static String pic_http;
	public static String path;
	public static String pic_tag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.apkwebview);
		WebView webView = findViewById(R.id.webview);
		webView.loadUrl(getHttp());
		Button pick = findViewById(R.id.btn_pick_photo);
		pick.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(intent, PICK_PHOTO);
			}
		});
	}

	/** The page of the template shown here. */
	protected String getHttp() {
		return MainActivity.listHttp.get(MainActivity.num);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick, or a result without data, does nothing and leaves the page open.
		if (requestCode == PICK_PHOTO && resultCode == RESULT_OK && data != null) {
			String photo = getPath(data.getData());
			if (photo != null) {
				choose(photo, BitmapFactory.decodeFile(photo));
			}
		}
	}

	/** Keeps the template and the photo for PicActivity and opens it. */
	protected void choose(String photo, Bitmap bitmap) {
		String name = MainActivity.listName.get(MainActivity.num);
		pic_title = name;
		pic_tag = name;
		pic_http = getHttp();
		path = photo;
		image = bitmap;
		openPic(1);
	}

	protected void openPic(int num) {
		Intent intent = new Intent(this, PicActivity.class);
		// NUM is 1 when this class opens PicActivity and 4 when FavoWebView does.
		intent.putExtra("NUM", num);
		startActivity(intent);
	}

	private String getPath(Uri uri) {
		String photo = null;
		// Asks only for the DATA column, which holds the file path; a null cursor or one without
		// rows gives null, and the cursor is closed either way.
		Cursor cursor = getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				photo = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			}
			cursor.close();
		}
		return photo;
	}
}
