/*
 * Drives the app end to end under Robolectric against the in-process FrameServer: the template
 * grid it serves, opening one template in the web view, the welcome screen's path when no server
 * answers, and push registration. The assertions rely on the server's frame names being sorted, so
 * position 0 is "gold" and position 1 is "rose".
 */
package com.fenririo.lovely.frame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenririo.lovely.frame.server.FrameServer;
import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends Flow {
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void showsTheServedTemplatesAndOpensOne() throws Exception {
		MainActivity main = start();
		assertEquals(FrameServer.frames(), MainActivity.listName);
		GridView grid = (GridView) main.findViewById(R.id.grid);
		// Item pictures arrive asynchronously, so the test waits until positions 0 and 1 both show
		// a bitmap before it checks their heights.
		Host.idleUntil(() -> picture(grid, 0) != null && picture(grid, 1) != null);
		View item = grid.getAdapter().getView(0, null, grid);
		assertEquals("gold", ((TextView) item.findViewById(R.id.item_name)).getText().toString());
		assertEquals(260, picture(grid, 0).getHeight());
		assertEquals(240, picture(grid, 1).getHeight());
		// No package named com.google.android.gsf is installed in this test, so no registration id
		// is stored; the third test installs it and gets one.
		assertEquals("", GCMRegistrar.getRegistrationId(app));

		TipWebView web = tap(main, R.id.grid, 1);
		assertEquals(1, MainActivity.num);
		assertEquals(FrameServer.HOST + "/blue/frame.php?id=rose",
				shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void withoutTheServerTellsAndCloses() throws Exception {
		FrameServer.stop();
		welcomeActivity welcome = Host.launch();
		Host.idleUntil(welcome::isFinishing);
		assertEquals("There is no available network, please check !", ShadowToast.getTextOfLatestToast());
		// Null means the welcome screen finished without starting any other activity.
		assertNull(shadowOf(welcome).getNextStartedActivity());
	}

	@Test
	public void registersForPushWithGoogleServices() throws Exception {
		PackageInfo gsf = new PackageInfo();
		gsf.packageName = "com.google.android.gsf";
		shadowOf(app.getPackageManager()).installPackage(gsf);

		// The first launch only stores an id, and the next assertion shows the server has not
		// received it yet.
		Host.launch();
		String regId = GCMRegistrar.getRegistrationId(app);
		assertNotEquals("", regId);
		assertFalse(FrameServer.registered.contains(regId));

		// A second launch sends the stored id to the server; once mRegisterTask is cleared, that
		// request has ended.
		welcomeActivity posting = Host.launch();
		Host.idleUntil(() -> posting.mRegisterTask == null);
		assertTrue(FrameServer.registered.contains(regId));
		assertEquals(regId, GCMRegistrar.getRegistrationId(app));

		// the server refuses: no answer
		FrameServer.stop();
		Host.launch();
		// Waits until the stored id has been cleared after the request to the stopped server
		// fails.
		Host.idleUntil(() -> GCMRegistrar.getRegistrationId(app).isEmpty());
	}

	/**
	 * Builds a fresh item view for the position and returns null until its image view holds a
	 * drawable.
	 */
	private static Bitmap picture(GridView grid, int position) {
		View item = grid.getAdapter().getView(position, null, grid);
		BitmapDrawable drawable = (BitmapDrawable) ((ImageView) item.findViewById(R.id.item_image)).getDrawable();
		return drawable == null ? null : drawable.getBitmap();
	}
}
