/*
 * Base for the Robolectric tests: it starts FrameServer, clears favorites and icon files before
 * each test, registers a fake gallery provider, and offers helpers that drive the app screen by
 * screen. Each helper clicks a view and then calls Host.follow, which builds the activity the
 * click asked for. A test can therefore chain them, as in pick(tap(start(), R.id.grid, 0),
 * photo()).
 */
package com.fenririo.lovely.frame;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;

import com.fenririo.lovely.frame.server.FrameServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Random;
import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The app's flow as a user goes through it, shared by the tests. */
@RunWith(RobolectricTestRunner.class)
public abstract class Flow {
	static final File FILES = new File("/data/data/com.fenririo.lovely.frame/files/");

	@Before
	public void setUp() throws Exception {
		FrameServer.start();
		// The favo_ lists are static and icon files stay on disk, so without this step one test's
		// favorites would reappear in the next test's MainActivity.
		MainActivity.favo_list.clear();
		MainActivity.favo_listName.clear();
		MainActivity.favo_listHttp.clear();
		File[] icons = FILES.listFiles();
		for (int i = 0; icons != null && i < icons.length; i++) {
			icons[i].delete();
		}
		// Registered under "gallery", the authority of the Uris that pick returns.
		Robolectric.setupContentProvider(Gallery.class, "gallery");
	}

	@After
	public void tearDown() {
		Host.stop();
	}

	/** Launches the app and follows it to MainActivity. */
	static MainActivity start() throws Exception {
		welcomeActivity welcome = Host.launch();
		Host.idleUntil(welcome::isFinishing);
		return Host.follow();
	}

	/** Taps the item at that position of a grid and follows to the screen it opens. */
	static <T extends Activity> T tap(Activity activity, int gridId, int position) throws Exception {
		GridView grid = (GridView) activity.findViewById(gridId);
		// Calls the grid's item listener directly, with no view and the position as the id.
		grid.performItemClick(null, position, position);
		return Host.follow();
	}

	/** Picks that photo in the gallery and follows to PicActivity. */
	static PicActivity pick(TipWebView web, File photo) throws Exception {
		web.findViewById(R.id.btn_pick_photo).performClick();
		// The pick button must have asked for a result; receiveResult then delivers the Uri to
		// onActivityResult, as a gallery would.
		ShadowActivity.IntentForResult request = shadowOf(web).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, request.intent.getAction());
		Uri uri = Uri.parse("content://gallery/" + Uri.encode(photo.getPath()));
		shadowOf(web).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
		return Host.follow();
	}

	/** Presses OK and waits until the progress animation has gone again. */
	static void upload(PicActivity pic) throws Exception {
		View progress = pic.findViewById(R.id.imageview1);
		pic.findViewById(R.id.upload_OK).performClick();
		// Waiting for the view to appear first matters: right after the click it is still hidden,
		// and waiting only for "not visible" would return before the upload began.
		Host.idleUntil(() -> progress.getVisibility() == View.VISIBLE);
		Host.idleUntil(() -> progress.getVisibility() != View.VISIBLE);
	}

	/** Answers YES to the dialog shown last. */
	static void yes() {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idles so that anything the YES handler posted to the main looper has run before the
		// caller checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A photo of noise, larger than one 2000-byte chunk. */
	static File photo() throws IOException {
		BufferedImage image = new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB);
		// The fixed seed gives the same pixels on every call, and colours drawn from 0 to 0xFFFFFF
		// across the image keep the JPEG from compressing small.
		Random random = new Random(7);
		for (int x = 0; x < 80; x++) {
			for (int y = 0; y < 60; y++) {
				image.setRGB(x, y, random.nextInt(0x1000000));
			}
		}
		File file = File.createTempFile("photo", ".jpg");
		file.deleteOnExit();
		ImageIO.write(image, "jpg", file);
		return file;
	}

	/** The gallery's provider: each Uri names the photo's path. */
	public static class Gallery extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			// Returns one row whose DATA is the Uri's decoded last segment, which
			// TipWebView.getPath then reads as the photo's file path.
			cursor.addRow(new Object[] { uri.getLastPathSegment() });
			return cursor;
		}

		public String getType(Uri uri) {
			return "image/jpeg";
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
