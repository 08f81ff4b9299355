/*
 * Runs the app from its launcher start against FrameServer and follows welcomeActivity to
 * MainActivity. It waits until every template picture has been downloaded, then prints each
 * template's name, picture size and page.
 */
package com.fenririo.lovely.frame;

import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.fenririo.lovely.frame.server.FrameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start, as README says: welcomeActivity, then the templates that MainActivity shows. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		FrameServer.start();
		welcomeActivity welcome = Host.launch();
		Host.idleUntil(welcome::isFinishing);
		MainActivity main = Host.follow();
		GridView grid = (GridView) main.findViewById(R.id.grid);
		ListAdapter adapter = grid.getAdapter();
		// getView without a recycled view builds a fresh cell from the adapter's current array, so
		// each check sees the pictures stored since the last idle.
		Host.idleUntil(() -> {
			for (int i = 0; i < adapter.getCount(); i++) {
				if (((ImageView) adapter.getView(i, null, grid).findViewById(R.id.item_image)).getDrawable() == null) {
					return false;
				}
			}
			return true;
		});
		System.out.println("MainActivity shows " + adapter.getCount() + " templates:");
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, grid);
			ImageView image = (ImageView) item.findViewById(R.id.item_image);
			System.out.println("  " + ((TextView) item.findViewById(R.id.item_name)).getText() + ": picture "
					+ image.getDrawable().getIntrinsicWidth() + "x" + image.getDrawable().getIntrinsicHeight()
					+ ", page " + MainActivity.listHttp.get(i));
		}
		// Destroys UploadFileService, which MainActivity started and Host.follow created.
		Host.stop();
	}
}
