/*
 * Covers the line-map viewer's drag and zoom, the stop gate image with its download, disk cache
 * and failure dialog, the zipped data update, and DownloadURL itself. setUp starts an HttpServer
 * on a free local port that serves the bytes stored in files for each request path, or a 404 when
 * there are none, and counts every request. It then points the proxy properties at that server,
 * and tearDown stops the server and clears the properties. Each test must put bodies into files
 * before the app asks for them.
 */
package com.dorvevik.mrt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;

import com.dorvevik.mrt.lib.MRTSingleton;
import com.dorvevik.mrt.xml.DownloadURL;
import com.dorvevik.mrt.xml.MessageHelper;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Jobs 12, 13 and 14: the line-map image, the stop gate image and the data update. The app's
 * download addresses reach a local server through the JVM's HTTP proxy setting.
 */
@RunWith(RobolectricTestRunner.class)
public class ImagesAndUpdateTest {

	/**
	 * The server matches only the request path, so this host just has to form an address that goes
	 * through the proxy.
	 */
	private static final String HOST = "http://downloads.example";

	private HttpServer server;
	/**
	 * Maps each request path to a response body. The server thread reads it under the map's lock,
	 * so a test can hold that lock to stall a download.
	 */
	private final Map<String, byte[]> files = new HashMap<>();
	/**
	 * Counts every request, including those answered with 404.
	 */
	private final AtomicInteger requests = new AtomicInteger();
	private Context context;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetData();
		context = RuntimeEnvironment.getApplication();
		// Port 0 lets the system choose a free port, which is read back for the proxy port below.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			byte[] body;
			synchronized (files) {
				body = files.get(exchange.getRequestURI().getPath());
			}
			// A length of -1 sends a 404 with no body, while a 200 announces the exact body
			// length.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	@After
	public void tearDown() {
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/**
	 * A blank 30 by 20 PNG. The gate test checks the width of 30 to prove this image was shown.
	 */
	private static byte[] png() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/**
	 * Reads the nine values of the image matrix so they can be indexed with the Matrix constants.
	 */
	private static float[] values(ImageView image) {
		float[] values = new float[9];
		image.getImageMatrix().getValues(values);
		return values;
	}

	/**
	 * Both the gate image and the data update use this failure text, so it serves both failure
	 * tests.
	 */
	private static AlertDialog waitForFailure() throws InterruptedException {
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& "The download failed. Please try again later.".equals(
						LocationTest.message(ShadowAlertDialog.getLatestAlertDialog())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void lineMapOpensFromTheGalleryAndIsDraggedAndZoomed() throws Exception {
		MRTActivity home = HomeTest.startHome();
		Gallery gallery = home.findViewById(R.id.gallery);
		// Gallery item 1 opens the line map for shanghai, while the zoom icon opens the current
		// city, beijing.
		gallery.performItemClick(null, 1, 1);
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals("shanghai", intent.getStringExtra("cityId"));
		home.findViewById(R.id.home_lineszoom_icon).performClick();
		assertEquals("beijing", shadowOf(home).getNextStartedActivity().getStringExtra("cityId"));

		LineImageActivity lineMap = Robolectric.buildActivity(LineImageActivity.class, intent).setup().get();
		assertEquals("Shanghai(上海)", TestSupport.text(lineMap, R.id.fat_title_bar_subtitle));
		ImageView image = lineMap.findViewById(R.id.image);
		// The shipped Shanghai map image is 800 pixels wide.
		assertEquals(800, image.getDrawable().getIntrinsicWidth());

		long now = SystemClock.uptimeMillis();
		// Dragging from (10,10) to (30,50) is a move of (20,40). The checks expect the image to
		// start with no translation and the scale to stay at 0.5.
		image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 30, 50, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 30, 50, 0));
		assertEquals(0.5f, values(image)[Matrix.MSCALE_X], 1e-6);
		assertEquals(20f, values(image)[Matrix.MTRANS_X], 1e-6);
		assertEquals(40f, values(image)[Matrix.MTRANS_Y], 1e-6);

		ViewGroup zoom = lineMap.findViewById(R.id.zoomcontroller);
		// Child 1 zooms in by a factor of 1.1, from 0.5 to 0.55. Child 0 then zooms back out to
		// 0.5, within a looser 1e-3.
		zoom.getChildAt(1).performClick();
		assertEquals(0.55f, values(image)[Matrix.MSCALE_X], 1e-6);
		zoom.getChildAt(0).performClick();
		assertEquals(0.5f, values(image)[Matrix.MSCALE_X], 1e-3);
	}

	@Test
	public void gateImageIsDownloadedCachedAndReadFromTheCache() throws Exception {
		// The gate image is cached on external storage, so that storage is marked as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String url = HOST + "/subways/gates/bj1-03.png";
		files.put("/subways/gates/bj1-03.png", png());
		Intent intent = BrowseTest.stopIntent(StopImageActivity.class, "bj1", "bj1-03");

		// The first opening downloads the image and the second reads it from the cache, so the
		// server sees exactly one request.
		for (int opening = 1; opening <= 2; opening++) {
			StopImageActivity gate = Robolectric.buildActivity(StopImageActivity.class, intent).setup().get();
			ImageView image = gate.findViewById(R.id.image);
			TestSupport.waitFor(() -> image.getDrawable() != null);
			assertEquals(30, image.getDrawable().getIntrinsicWidth());
			assertFalse(gate.isFinishing());
		}
		assertEquals(1, requests.get());
		// The cache file is named by MessageHelper.getMD5 of the full address, and pinning the
		// value keeps that name fixed.
		assertEquals("1872a2996fea69e0b4614c05019d0e72", MessageHelper.getMD5(url));
		File cached = new File(Environment.getExternalStorageDirectory(), "mrttravel/cache/" + MessageHelper.getMD5(url));
		// The cached file must hold exactly the bytes that were served.
		assertArrayEquals(files.get("/subways/gates/bj1-03.png"), java.nio.file.Files.readAllBytes(cached.toPath()));
	}

	@Test
	public void gateImageThatFailsShowsTheFailureAndLeaves() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Nothing is served for bj1-05, so the download gets a 404 and the failure dialog appears.
		StopImageActivity gate = Robolectric.buildActivity(StopImageActivity.class,
				BrowseTest.stopIntent(StopImageActivity.class, "bj1", "bj1-05")).setup().get();
		AlertDialog failure = waitForFailure();
		assertFalse(gate.isFinishing());
		failure.dismiss();
		// Idling the main looper runs the dismiss handling, which is what finishes the screen.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(gate.isFinishing());

		// cancelled while loading: the screen leaves, and the failure that follows shows nothing
		synchronized (files) {
			// While the test holds the files lock, the server thread blocks in its handler, so the
			// download cannot end before the loading dialog is cancelled.
			gate = Robolectric.buildActivity(StopImageActivity.class,
					BrowseTest.stopIntent(StopImageActivity.class, "bj1", "bj1-05")).setup().get();
			ShadowAlertDialog.getLatestDialog().cancel();
			shadowOf(android.os.Looper.getMainLooper()).idle();
		}
		assertTrue(gate.isFinishing());
		// Waits for the download thread, found as a class nested in StopImageActivity, to end so
		// that its failure is posted before the check.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getClass().getEnclosingClass() == StopImageActivity.class) {
				thread.join();
			}
		}
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// If the failure had shown a dialog, it would be the latest one and still showing.
		assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
	}

	@Test
	public void dataUpdateStoresTheSafeFilesAndReloads() throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			// The zip holds a version 1 list with beijing only and a beijing.xml whose line is
			// "updated". It also holds two entries whose names point outside the files directory.
			for (String[] entry : new String[][] {
					{ "mrt.xml", DataTest.cities(1, "beijing") },
					{ "beijing.xml", DataTest.line("updated", DataTest.stop("u1", "39.9,116.4")) },
					{ "../escaped.xml", "x" }, { "/absolute.xml", "x" } }) {
				out.putNextEntry(new ZipEntry(entry[0]));
				out.write(entry[1].getBytes("UTF-8"));
			}
		}
		files.put("/subways/mrt.zip", zip.toByteArray());
		MRTActivity home = HomeTest.startHome();
		home.findViewById(R.id.home_download_icon).performClick();
		// The update is done once the reloaded list holds one city and the progress dialog is
		// gone.
		TestSupport.waitFor(() -> MRTSingleton.getMRTInfo(context).getMrtCities().size() == 1
				&& !ShadowAlertDialog.getLatestDialog().isShowing());

		assertEquals("updated", MRTSingleton.getCurrentCity(context).getLines().get(0).getLineId());
		assertTrue(new File(context.getFilesDir(), "beijing.xml").exists());
		// Neither the relative nor the absolute name may be written outside the files directory,
		// or at the root.
		assertFalse(new File(context.getFilesDir().getParentFile(), "escaped.xml").exists());
		assertFalse(new File(context.getFilesDir(), "absolute.xml").exists());
		assertFalse(new File("/absolute.xml").exists());
	}

	@Test
	public void dataUpdateThatFailsShowsTheFailure() throws Exception {
		MRTActivity home = HomeTest.startHome();
		home.findViewById(R.id.home_download_icon).performClick();
		// Nothing is served at the zip's path, so the update fails and the five shipped cities
		// stay loaded.
		waitForFailure();
		assertEquals(5, MRTSingleton.getMRTInfo(context).getMrtCities().size());
	}

	@Test
	public void downloadGivesTheBodyOrNull() {
		// Returns the body on a 200, and null both on a 404 and on text that is not a URL.
		files.put("/a", new byte[] { 1, 2, 3 });
		assertArrayEquals(new byte[] { 1, 2, 3 }, DownloadURL.downloadFromUrl(HOST + "/a"));
		assertNull(DownloadURL.downloadFromUrl(HOST + "/missing"));
		assertNull(DownloadURL.downloadFromUrl("no url"));
	}
}
