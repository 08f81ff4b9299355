/*
 * Adds the first two templates to favorites, then mimics a new process and checks that the
 * favorites come back from their icon files alone. It then opens the first favorite, frames a
 * photo with it, and shares and saves the result. Finally it deletes that favorite from
 * PicActivity and checks that only its icon file and list entries go.
 */
package com.fenririo.lovely.frame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

public class FavoTest extends Flow {
	@Test
	public void framesAFavoriteAndDeletesIt() throws Exception {
		MainActivity main = start();
		addToFavorites(main, 0);
		addToFavorites(main, 1);
		// The icon files of templates 0 and 1, kept to check later that deleting gold removes only
		// its own file.
		File gold = new File(MainActivity.favo_list.get(0));
		File rose = new File(MainActivity.favo_list.get(1));

		// a new process: the service gone and the lists empty, the icon files kept
		Host.stop();
		MainActivity.favo_list.clear();
		MainActivity.favo_listName.clear();
		MainActivity.favo_listHttp.clear();
		// MainActivity's onCreate now finds both icon files and refills the three favo_ lists from
		// the template lists.
		main = start();
		FavoActivity favo = openFavorites(main);
		GridView grid = (GridView) favo.findViewById(R.id.favo_grid);
		View item = grid.getAdapter().getView(0, null, grid);
		assertEquals("gold", ((TextView) item.findViewById(R.id.favo_name)).getText().toString());
		BitmapDrawable icon = (BitmapDrawable) ((ImageView) item.findViewById(R.id.favoasync_image)).getDrawable();
		assertEquals(260, icon.getBitmap().getHeight());

		// The favorite's page must be the first template's page, since favo_listHttp was refilled
		// from listHttp.
		FavoWebView web = tap(favo, R.id.favo_grid, 0);
		assertEquals(MainActivity.listHttp.get(0), shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
		PicActivity pic = pick(web, photo());
		// PicActivity titles a favorite with "Favorite>" followed by its name.
		assertEquals("Favorite>gold", ((TextView) pic.findViewById(R.id.name3)).getText().toString());
		upload(pic);
		assertEquals("Share", ((TextView) pic.findViewById(R.id.upload_OK)).getText().toString());
		BitmapDrawable shown = (BitmapDrawable) ((ImageView) pic.findViewById(R.id.upload_image)).getDrawable();
		assertEquals(260, shown.getBitmap().getHeight());

		pic.findViewById(R.id.upload_OK).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// Reads FavoWebView.pic_save_http, not TipWebView's field, because the two classes hold
		// separate static fields.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(FavoWebView.pic_save_http + "\n"));
		pic.findViewById(R.id.upload_Cancel).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Save Success: "));
		// Saving handed exactly one path to the media scanner.
		assertEquals(1, ShadowMediaScannerConnection.getSavedPaths().size());

		// In a PicActivity opened from a favorite, the add button deletes that favorite: it is
		// visible before the YES and invisible after it.
		View delete = pic.findViewById(R.id.add);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		yes();
		assertEquals(View.INVISIBLE, delete.getVisibility());
		assertFalse(gold.exists());
		assertTrue(rose.exists());
		assertEquals(Arrays.asList(rose.getPath()), MainActivity.favo_list);
		assertEquals(Arrays.asList("rose"), MainActivity.favo_listName);
		assertEquals(Arrays.asList(MainActivity.listHttp.get(1)), MainActivity.favo_listHttp);
		grid = (GridView) openFavorites(main).findViewById(R.id.favo_grid);
		assertEquals(1, grid.getAdapter().getCount());
	}

	private static void addToFavorites(MainActivity main, int position) throws Exception {
		PicActivity pic = pick(tap(main, R.id.grid, position), photo());
		pic.findViewById(R.id.add).performClick();
		yes();
		// Waits until the icon is written and the lists grow; position + 1 holds only because
		// favorites are added to an empty list in order, 0 and then 1.
		Host.idleUntil(() -> MainActivity.favo_list.size() == position + 1);
	}

	private static FavoActivity openFavorites(MainActivity main) throws Exception {
		main.findViewById(R.id.favo).performClick();
		return Host.follow();
	}
}
