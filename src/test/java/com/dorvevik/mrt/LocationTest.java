/*
 * Checks the my-location screen (nearby stops of the corrected fix, the route and the map centre),
 * the GPS correction screen and MRTCity.findNearByStops. Fixes are built by fix and passed through
 * deliver, which also runs the main looper so the work the listeners post is finished before any
 * check. The checks show that the shown position is the fix plus the city's saved correction, and
 * that a saved correction is the tapped point minus the fix. ImagesAndUpdateTest reuses message.
 */
package com.dorvevik.mrt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvevik.mrt.lib.MRTCity;
import com.dorvevik.mrt.lib.MRTSetting;
import com.dorvevik.mrt.lib.MRTSingleton;
import com.dorvevik.mrt.lib.MRTStop;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.List;

/** Jobs 8 and 9: my location with the nearby stops, and the GPS correction. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocationTest {

	private Context context;
	private ShadowLocationManager locations;

	@Before
	public void setUp() {
		TestSupport.resetData();
		context = RuntimeEnvironment.getApplication();
		locations = TestSupport.locations();
	}

	/** A fix taken after the helpers' 2 s between updates. */
	static Location fix(String provider, double lat, double lng) {
		// Idling moves the looper clock ahead by 3 s, so the elapsed realtime stamped below falls
		// 3 s after any earlier fix.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Location location = new Location(provider);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return location;
	}

	void deliver(Location location) {
		TestSupport.deliver(locations, location);
	}

	static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	/**
	 * A tap is a down and an up at the same point. The looper is then idled so that any handling
	 * the tap posts has run.
	 */
	static void tap(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void assertCentre(MapView map, double lat, double lng) {
		// Converts the centre pixel back to a position and compares it within 2e-5 degrees, which
		// is 20 microdegrees.
		GeoPoint centre = map.getProjection().fromPixels(map.getWidth() / 2, map.getHeight() / 2);
		assertEquals(lat, centre.getLatitudeE6() / 1e6, 2e-5);
		assertEquals(lng, centre.getLongitudeE6() / 1e6, 2e-5);
	}

	@Test
	public void myLocationListsTheNearbyStopsOfTheCorrectedFix() {
		// The fix is shifted by the negative of this correction, so the corrected point is 39.9078
		// + 0.001 = 39.9088 and 116.4373 - 0.002 = 116.4353.
		new MRTSetting(context).saveGpsCorrection("beijing", 0.001, -0.002);
		MyLocationActivity activity = Robolectric.buildActivity(MyLocationActivity.class).setup().get();
		MapView map = activity.findViewById(R.id.mylocation_mapview);

		deliver(fix(LocationManager.GPS_PROVIDER, 39.9088 - 0.001, 116.4353 + 0.002));
		assertCentre(map, 39.9088, 116.4353);
		// Nine stops are near. The nearest, Jianguomen, is 0 m away, so the corrected point sits
		// right on it.
		assertEquals("9", TestSupport.text(activity, R.id.notifications_bar_badge_text));
		ListView list = activity.findViewById(R.id.nearbystopsListView);
		View nearest = list.getAdapter().getView(0, null, list);
		assertEquals("Jianguomen", TestSupport.text(nearest.findViewById(R.id.nearbystop_stopfirstname)));
		assertEquals("0m", TestSupport.text(nearest.findViewById(R.id.nearbystop_distance)));
		// a row hidden for a stop without a second name shows it again for the next stop
		((MRTStop) list.getAdapter().getItem(1)).setFirstName("");
		// The row built for item 1 is passed back as the recycled view for item 0.
		View reused = list.getAdapter().getView(0, list.getAdapter().getView(1, null, list), list);
		assertEquals(View.VISIBLE, reused.findViewById(R.id.nearbystop_secondname_layout).getVisibility());
		assertEquals(10, map.getOverlays().size());

		// the route runs from the first fix to the next one, 0.001° east
		deliver(fix(LocationManager.GPS_PROVIDER, 39.9088 - 0.001, 116.4363 + 0.002));
		Point first = map.getProjection().toPixels(new GeoPoint(39908800, 116435300), null);
		Bitmap bitmap = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
		map.draw(new Canvas(bitmap));
		// The pixel checked lies halfway between the first fix and the map centre on the same row,
		// which is where the route must be drawn in its colour.
		assertEquals(0xFF3B5998, bitmap.getPixel((first.x + map.getWidth() / 2) / 2, first.y));

		// Tapping row 8 centres the map on that stop.
		list.performItemClick(list, 8, 8);
		assertCentre(map, 39.9073, 116.3741);

		// A network fix in Shanghai is far from every Beijing stop, so the badge shows 0 and the
		// empty text appears.
		deliver(fix(LocationManager.NETWORK_PROVIDER, 31.2327, 121.4753));
		assertEquals("0", TestSupport.text(activity, R.id.notifications_bar_badge_text));
		assertEquals("No stop within 25 km", TestSupport.text(activity, R.id.list_empty_text));
	}

	@Test
	public void myLocationAsksForTheSettingsOrTheCorrection() {
		// With both providers off, the screen offers to open the location settings.
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		ActivityController<MyLocationActivity> controller = Robolectric.buildActivity(MyLocationActivity.class).setup();
		assertEquals("GPS location is off. Open the location settings?",
				message(ShadowAlertDialog.getLatestAlertDialog()));

		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		deliver(fix(LocationManager.NETWORK_PROVIDER, 39.9, 116.4));
		// Once a provider works and a fix has arrived, pause and resume check again. This time the
		// missing correction for beijing is what gets asked about.
		controller.pause().resume();
		assertEquals("This city has no GPS correction yet. Set it now?",
				message(ShadowAlertDialog.getLatestAlertDialog()));
	}

	@Test
	public void gpsCorrectionSavesTheTapMinusTheFix() {
		GpsCorrectionActivity activity = Robolectric.buildActivity(GpsCorrectionActivity.class).setup().get();
		MapView map = activity.findViewById(R.id.gps_mapview);
		View save = activity.findViewById(R.id.action_save);

		// a tap before the first fix places nothing
		tap(map, 10, 10);
		assertFalse(save.isEnabled());

		deliver(fix(LocationManager.GPS_PROVIDER, 39.9, 116.4));
		// The tap lands 40 px right of and 30 px above the centre, which is north-east of the fix,
		// so both parts of the correction come out positive.
		int x = map.getWidth() / 2 + 40;
		int y = map.getHeight() / 2 - 30;
		// The tapped position is worked out before the tap so it can be compared with what gets
		// saved.
		GeoPoint real = map.getProjection().fromPixels(x, y);
		tap(map, x, y);
		assertTrue(save.isEnabled());
		save.performClick();

		// The correction is saved under beijing as latitude then longitude, each the tap minus the
		// fix. Saving also closes the screen.
		double[] correction = new MRTSetting(context).getGpsCorrection("beijing");
		assertEquals(real.getLatitudeE6() / 1e6 - 39.9, correction[0], 1e-9);
		assertEquals(real.getLongitudeE6() / 1e6 - 116.4, correction[1], 1e-9);
		assertTrue(correction[0] > 0 && correction[1] > 0);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void nearbyStopsAreTheNearestWithinTheDistance() {
		MRTCity city = MRTSingleton.getCurrentCity(context);
		Location tiananmenEast = fix(LocationManager.GPS_PROVIDER, 39.9079, 116.4013);
		// The arguments are a cap on the number of stops and a distance in metres. A cap of 20 is
		// above the number of stops within 2000 m, so this returns all of them.
		List<MRTStop> all = city.findNearByStops(tiananmenEast, 20, 2000);
		List<MRTStop> three = city.findNearByStops(tiananmenEast, 3, 2000);

		assertEquals(3, three.size());
		// A cap of 3 must give the first three of the full list, not some other three.
		assertEquals(all.subList(0, 3), three);
		assertEquals("bj1-03", three.get(0).getId());
		// The list is sorted by distance, from nearest to farthest.
		for (int i = 1; i < all.size(); i++) {
			assertTrue(all.get(i - 1).getDistance() <= all.get(i).getDistance());
		}
		assertTrue(all.get(all.size() - 1).getDistance() <= 2000);
		assertTrue(all.size() < 9);
	}
}
