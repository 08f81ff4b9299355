/*
 * Shows the templates as a grid of pictures and names, starts UploadFileService, and opens
 * TipWebView for a tapped template or FavoActivity from a button. Templates and favorites live in
 * static parallel lists shared with the other screens: list, listName and listHttp hold each
 * template's picture url, name and page at the same index, and the favo_ lists do the same for
 * favorites. On create, favorites are rebuilt from the icon files on disk. A background thread
 * then downloads each picture into an array that the grid's adapter reads, and posts to a
 * main-thread handler after each one.
 */
package com.fenririo.lovely.frame;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("HandlerLeak")
public class MainActivity extends Activity {
	public static List<String> list = new ArrayList<String>();//launcher item pictures list
	public static List<String> listName = new ArrayList<String>();//launcher item name list
	public static List<String> listHttp = new ArrayList<String>();//launcher item http link
	public static List<String> favo_list = new ArrayList<String>();//favorite icon files
	public static List<String> favo_listName = new ArrayList<String>();
	public static List<String> favo_listHttp = new ArrayList<String>();
	public static int num;//the template tapped last

	private ItemAdapter adapter;
	/**
	 * Created on the main thread, so handleMessage runs there; the message carries no data,
	 * because the thread has already stored the picture in the shared array.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			adapter.notifyDataSetChanged();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		startService(new Intent(this, UploadFileService.class));
		// A favorite's icon file outlives the process, while the lists don't: read them back from it.
		for (int i = 0; i < list.size(); i++) {
			// The icon's name is PATH, then the MD5 of the template's picture url, then ".png",
			// the same name under which a favorite's icon is saved.
			String icon = PicActivity.PATH + PicActivity.getStringMD5(list.get(i)) + ".png";
			// contains() stops a favorite being added twice when MainActivity is created again
			// while the static lists still hold it; all three favo_ lists grow together so they
			// stay parallel.
			if (new File(icon).exists() && !favo_list.contains(icon)) {
				favo_list.add(icon);
				favo_listName.add(listName.get(i));
				favo_listHttp.add(listHttp.get(i));
			}
		}

		// Starts all null, so each cell is blank until its download lands; the adapter and the
		// thread share this array.
		final Bitmap[] images = new Bitmap[list.size()];
		adapter = new ItemAdapter(this, R.layout.main_image_item_view, R.id.item_image, R.id.item_name, listName, images);
		GridView grid = findViewById(R.id.grid);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Set before startActivity, since TipWebView reads it while it is being created.
				num = position;
				startActivity(new Intent(MainActivity.this, TipWebView.class));
			}
		});
		Button favo = findViewById(R.id.favo);
		favo.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, FavoActivity.class));
			}
		});

		// The pictures come from the network, so they are fetched off the main thread.
		new Thread() {
			@Override
			public void run() {
				for (int i = 0; i < images.length; i++) {
					byte[] bytes = new MyHttpGet(list.get(i)).httpGet();
					// A failed or non-200 download gives null, and that cell keeps no picture.
					if (bytes != null) {
						images[i] = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
						handler.sendEmptyMessage(0);
					}
				}
			}
		}.start();
	}

	/** A grid of pictures with their names, for the templates and the favorites. */
	static class ItemAdapter extends BaseAdapter {
		private final LayoutInflater inflater;
		private final int layout;
		private final int imageId;
		private final int nameId;
		private final List<String> names;
		private final Bitmap[] images;

		ItemAdapter(Context context, int layout, int imageId, int nameId, List<String> names, Bitmap[] images) {
			this.inflater = LayoutInflater.from(context);
			this.layout = layout;
			this.imageId = imageId;
			this.nameId = nameId;
			this.names = names;
			this.images = images;
		}

		public int getCount() {
			// Counts the pictures, not the names, so names must hold at least as many entries as
			// images.
			return images.length;
		}

		public Object getItem(int position) {
			return names.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled cell when the grid offers one; a picture that is still null clears
			// the image in that cell.
			View view = convertView != null ? convertView : inflater.inflate(layout, parent, false);
			((ImageView) view.findViewById(imageId)).setImageBitmap(images[position]);
			((TextView) view.findViewById(nameId)).setText(names.get(position));
			return view;
		}
	}
}
