/*
 * Drives PicActivity through upload, share, save and favorites against FrameServer, checking what
 * the server received and what the screen shows. The server records each upload command line in
 * FrameServer.commands. since turns the lines sent after a given index into short names with chunk
 * positions, so a test can compare a whole upload at once, such as query_file, send_file@0,
 * send_file@2000, upload_web. Other tests check that a broken-off upload resumes, and that an
 * unreadable photo, a server error or a failed icon leaves the screen usable.
 */
package com.fenririo.lovely.frame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenririo.lovely.frame.server.FrameServer;

import java.io.File;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

public class FrameTest extends Flow {
	private static final String STORE = "https://play.google.com/store/apps/details?id=com.fenririo.lovely.frame";

	@Test
	public void framesThePhotoAndSwallowsBackMeanwhile() throws Exception {
		File photo = photo();
		PicActivity pic = pick(tap(start(), R.id.grid, 1), photo);
		assertEquals("rose", text(pic, R.id.name3));
		// Taken before OK, so since sees only this upload's commands.
		int before = FrameServer.commands.size();
		View progress = pic.findViewById(R.id.imageview1);
		pic.findViewById(R.id.upload_OK).performClick();
		Host.idleUntil(() -> progress.getVisibility() == View.VISIBLE);
		// A back press while the progress shows must not close the screen.
		back(pic);
		assertFalse(pic.isFinishing());
		Host.idleUntil(() -> progress.getVisibility() != View.VISIBLE);

		List<String> expected = new ArrayList<String>(Arrays.asList("query_file"));
		// One send_file for each 2000-byte step from 0: a 4500-byte photo gives positions 0, 2000
		// and 4000.
		for (long pos = 0; pos < photo.length(); pos += 2000) {
			expected.add("send_file@" + pos);
		}
		expected.add("upload_web");
		assertEquals(expected, since(before));
		assertEquals("Share", text(pic, R.id.upload_OK));
		assertEquals("Save", text(pic, R.id.upload_Cancel));
		Bitmap shown = ((BitmapDrawable) ((ImageView) pic.findViewById(R.id.upload_image)).getDrawable()).getBitmap();
		assertEquals(240, shown.getWidth());
		assertTrue(pic.findViewById(R.id.upload_image).getHeight() > 0);
		// Checks a corner pixel against the expected colour, and that the centre differs from it.
		assertEquals(0xffd81b60, shown.getPixel(2, 2));
		assertNotEquals(0xffd81b60, shown.getPixel(120, 120));
		// Once the upload is done, back closes the screen as usual.
		back(pic);
		assertTrue(pic.isFinishing());
	}

	@Test
	public void resumesAnUploadThatBrokeOff() throws Exception {
		File photo = photo();
		byte[] bytes = Files.readAllBytes(photo.toPath());
		// Sends the first chunk of this photo by hand, naming it by file name and last-modified
		// time, with 2000 bytes at position 0; Command-Length is the line's character count, which
		// equals its byte count because the line is ASCII.
		String line = "VER=2.0&CMD=send_file&FILE_NAME=" + photo.getName() + "&FILE_INFO=" + photo.lastModified()
				+ "&FILE_POS=0&LEN=2000\r\n";
		HttpURLConnection connection = (HttpURLConnection) new URL(FrameServer.HOST + "/blue/frame.php?id=gold").openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Command-Length", Integer.toString(line.length()));
		try (OutputStream out = connection.getOutputStream()) {
			out.write(line.getBytes());
			out.write(bytes, 0, 2000);
		}
		assertEquals(200, connection.getResponseCode());

		TipWebView web = tap(start(), R.id.grid, 0);
		int before = FrameServer.commands.size();
		PicActivity pic = pick(web, photo);
		upload(pic);
		// The server already holds the first chunk, so the app's upload resumes at 2000.
		assertEquals(Arrays.asList("query_file", "send_file@2000", "upload_web"), since(before));
		assertEquals("Share", text(pic, R.id.upload_OK));

		// all of it is held now, so the next upload of it goes straight to upload_web
		before = FrameServer.commands.size();
		upload(pick(web, photo));
		assertEquals(Arrays.asList("query_file", "upload_web"), since(before));
	}

	@Test
	public void refusesAPhotoItCannotRead() throws Exception {
		File photo = File.createTempFile("notes", ".jpg");
		photo.deleteOnExit();
		// new char[3000] holds 3000 '\0' characters, which replace turns into 3000 'x' bytes: text
		// under a .jpg name.
		Files.write(photo.toPath(), new String(new char[3000]).replace('\0', 'x').getBytes());
		PicActivity pic = pick(tap(start(), R.id.grid, 0), photo);
		upload(pic);
		assertEquals("The photo can not recognized, please select another one!", ShadowToast.getTextOfLatestToast());
		// After the refusal the buttons stay as they were before the upload, so another photo can
		// be picked.
		assertEquals("OK", text(pic, R.id.upload_OK));
		assertEquals(View.VISIBLE, pic.findViewById(R.id.upload_Cancel).getVisibility());
	}

	@Test
	public void goesOnAfterTheServerAnswersWithAnError() throws Exception {
		MainActivity main = start();
		// a template whose page the server no longer has: it answers 404
		MainActivity.listHttp.set(0, FrameServer.HOST + "/blue/frame.php?id=gone");
		PicActivity pic = pick(tap(main, R.id.grid, 0), photo());
		pic.findViewById(R.id.upload_OK).performClick();
		Host.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("The photo can not recognized, please select another one!", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, pic.findViewById(R.id.upload_OK).getVisibility());

		// Another template on the same MainActivity still uploads, so the error left nothing
		// stuck.
		pic = pick(tap(main, R.id.grid, 1), photo());
		upload(pic);
		assertEquals("Share", text(pic, R.id.upload_OK));
	}

	@Test
	public void sharesTheFramedPicture() throws Exception {
		PicActivity pic = framed();
		pic.findViewById(R.id.upload_OK).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		String url = TipWebView.pic_save_http;
		// The shared text is the framed picture's url, three newlines and the store link.
		assertEquals(url + "\n\n\n" + STORE, send.getStringExtra(Intent.EXTRA_TEXT));
		// Downloads the shared url from FrameServer to check that it serves the framed picture.
		byte[] shared = new MyHttpGet(url).httpGet();
		assertEquals(260, BitmapFactory.decodeByteArray(shared, 0, shared.length).getHeight());
	}

	@Test
	public void savesTheFramedPictureAsJpeg() throws Exception {
		PicActivity pic = framed();
		pic.findViewById(R.id.upload_Cancel).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The folder name is spelled as the app writes it.
		File folder = new File(Environment.getExternalStorageDirectory(), "Pictrue");
		assertEquals("Save Success: " + folder + "/", ShadowToast.getTextOfLatestToast());
		File[] saved = folder.listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().endsWith(".jpg"));
		byte[] jpeg = Files.readAllBytes(saved[0].toPath());
		// Reads the first two bytes as a little-endian pair, so 0xd8ff means bytes FF D8, the JPEG
		// start-of-image marker.
		assertEquals(0xd8ff, (jpeg[1] & 0xff) << 8 | jpeg[0] & 0xff);
		assertEquals(260, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getHeight());
		// Exactly that file, and nothing else, went to the media scanner.
		assertEquals(Collections.singleton(saved[0].getPath()), ShadowMediaScannerConnection.getSavedPaths());
	}

	@Test
	public void addsTheTemplateToFavoritesOnce() throws Exception {
		MainActivity main = start();
		PicActivity pic = pick(tap(main, R.id.grid, 1), photo());
		View add = pic.findViewById(R.id.add);
		assertEquals(View.VISIBLE, add.getVisibility());
		add.performClick();
		yes();
		Host.idleUntil(() -> add.getVisibility() != View.VISIBLE);
		String img = MainActivity.list.get(1);
		// The icon is named by the 32-digit hex MD5 of the template's picture url; signum 1 keeps
		// the digest positive, and %032x restores any leading zeros that BigInteger drops.
		String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(img.getBytes())));
		File icon = new File(FILES, md5 + ".png");
		assertEquals(240, BitmapFactory.decodeFile(icon.getPath()).getWidth());
		// Each favo_ list holds one entry, all at index 0, for template 1.
		assertEquals(Arrays.asList(icon.getPath()), MainActivity.favo_list);
		assertEquals(Arrays.asList("rose"), MainActivity.favo_listName);
		assertEquals(Arrays.asList(MainActivity.listHttp.get(1)), MainActivity.favo_listHttp);

		PicActivity again = pick(tap(main, R.id.grid, 1), photo());
		// Once the template is a favorite, its PicActivity hides the add button.
		assertEquals(View.INVISIBLE, again.findViewById(R.id.add).getVisibility());
	}

	@Test
	public void keepsNoIconThatCouldNotBeMade() throws Exception {
		MainActivity main = start();
		// the template's picture answers with its page, which a device cannot decode
		MainActivity.list.set(0, MainActivity.listHttp.get(0));
		// Makes Robolectric's BitmapFactory return null for data that is not a real image, as a
		// device does; by default it decodes anything.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		PicActivity pic = pick(tap(main, R.id.grid, 0), photo());
		pic.findViewById(R.id.add).performClick();
		yes();
		Host.idleUntil(() -> "Add Fail".equals(ShadowToast.getTextOfLatestToast()));
		// The failed add leaves no icon file, so a later MainActivity would not restore it as a
		// favorite.
		assertEquals(0, FILES.list().length);
		assertTrue(MainActivity.favo_list.isEmpty());
		PicActivity again = pick(tap(main, R.id.grid, 0), photo());
		// With no icon kept, the add button is offered again.
		assertEquals(View.VISIBLE, again.findViewById(R.id.add).getVisibility());
	}

	private static PicActivity framed() throws Exception {
		PicActivity pic = pick(tap(start(), R.id.grid, 0), photo());
		upload(pic);
		return pic;
	}

	private static void back(PicActivity pic) {
		// Sends a whole press, down then up, as a device does for the back key.
		pic.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		pic.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	private static String text(PicActivity pic, int id) {
		return ((TextView) pic.findViewById(id)).getText().toString();
	}

	/** The upload commands that the server got since then, with each chunk's position. */
	private static List<String> since(int from) {
		List<String> sent = new ArrayList<String>();
		for (String line : FrameServer.commands.subList(from, FrameServer.commands.size())) {
			// Each line keeps only its CMD word and, if present, its FILE_POS:
			// "...CMD=send_file&...&FILE_POS=2000&..." becomes "send_file@2000", while a line
			// without FILE_POS keeps just its command.
			String command = line.replaceAll(".*CMD=(\\w+).*", "$1");
			sent.add(line.contains("FILE_POS=") ? command + "@" + line.replaceAll(".*FILE_POS=(\\d+).*", "$1") : command);
		}
		return sent;
	}
}
