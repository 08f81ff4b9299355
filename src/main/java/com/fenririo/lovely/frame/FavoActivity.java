/*
 * Shows the saved favorites as a grid of icons with names and opens the tapped one in FavoWebView.
 * FavoWebView reads the tapped position from the static num to find that favorite's page and name
 * in MainActivity's favo_ lists. The adapter is rebuilt on every resume from those lists.
 */
package com.fenririo.lovely.frame;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

public class FavoActivity extends Activity {
	public static int num;//the favorite tapped last

	private GridView grid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favo);
		grid = findViewById(R.id.favo_grid);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Must be set before startActivity, since FavoWebView reads it while it is being
				// created.
				num = position;
				startActivity(new Intent(FavoActivity.this, FavoWebView.class));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Favorites may have been added or deleted meanwhile, so the grid is built anew.
		Bitmap[] icons = new Bitmap[MainActivity.favo_list.size()];
		for (int i = 0; i < icons.length; i++) {
			icons[i] = BitmapFactory.decodeFile(MainActivity.favo_list.get(i));
		}
		// icons has favo_list's length, and the adapter counts pictures but reads names by
		// position, so favo_listName must stay parallel to favo_list; a missing icon file decodes
		// to null and leaves that cell blank.
		grid.setAdapter(new MainActivity.ItemAdapter(this, R.layout.favoimage_item_view, R.id.favoasync_image,
				R.id.favo_name, MainActivity.favo_listName, icons));
	}
}
