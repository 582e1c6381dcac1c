/*
 * Robolectric tests for browsing the current city: the lines list, a line's stops and their
 * context menu, a stop on the map, search and the title bar, plus the lookups of MRTCity, MRTLine
 * and MRTStopDialog. Each test loads the current city through MRTSingleton, which parses its lines
 * before any screen opens. Screens receive their line and stop through the "lineId" and "stopId"
 * extras that stopIntent builds, and started checks which activity each action opened.
 */
package com.dorvevik.mrt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvevik.mrt.lib.MRTCity;
import com.dorvevik.mrt.lib.MRTLine;
import com.dorvevik.mrt.lib.MRTSingleton;
import com.dorvevik.mrt.lib.MRTStop;
import com.dorvevik.mrt.lib.MRTStopDialog;
import com.dorvevik.mrt.lib.StopOverlay;
import com.google.ads.AdView;
import com.google.android.maps.MapView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 4, 5, 6, 7 and 15: lines, the stops of a line, a stop on the map, search and the title bar. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowseTest {

	private MRTCity city;

	@Before
	public void setUp() {
		TestSupport.resetData();
		// The same static city object the screens use, so changes made to its stops in a test are
		// seen by them.
		city = MRTSingleton.getCurrentCity(RuntimeEnvironment.getApplication());
	}

	/**
	 * Package-visible so AlarmTest can open screens for a given stop; a null id is put as a null
	 * extra.
	 */
	static Intent stopIntent(Class<? extends Activity> screen, String lineId, String stopId) {
		return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("lineId", lineId)
				.putExtra("stopId", stopId);
	}

	/**
	 * Takes the next started activity and fails unless it is of the given class.
	 */
	private static Intent started(Activity activity, Class<?> screen) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void linesOpenTheirStops() {
		LinesActivity lines = Robolectric.buildActivity(LinesActivity.class).setup().get();
		ListView list = lines.findViewById(R.id.linesListView);
		// getView builds one row directly, without laying out the list.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Line 2", ((TextView) row.findViewById(R.id.mainlist_firstname)).getText().toString());

		// A tap opens that line's stops; the context item below does the same for row 0.
		list.performItemClick(row, 1, 1);
		assertEquals("bj2", started(lines, StopsActivity.class).getStringExtra("lineId"));
		TestSupport.chooseContextItem(lines, R.id.menu_openstops, 0);
		assertEquals("bj1", started(lines, StopsActivity.class).getStringExtra("lineId"));
	}

	@Test
	public void stopsShowExchangesAndOfferOnlyTheDataTheyHave() {
		StopsActivity stops = Robolectric.buildActivity(StopsActivity.class, stopIntent(StopsActivity.class, "bj1", null))
				.setup().get();
		ListView list = stops.findViewById(R.id.stopsListView);
		TextView exchange = list.getAdapter().getView(4, null, list).findViewById(R.id.mainlist_thirdname);
		assertEquals("Exchange: Line 2(2号线)", exchange.getText().toString());
		// Xidan's only exchange is a line the city doesn't know
		View xidan = list.getAdapter().getView(0, null, list).findViewById(R.id.mainlist_thirdname);
		assertEquals(View.GONE, xidan.getVisibility());

		// Rows follow line order, so row 2 is bj1-03.
		list.performItemClick(list, 2, 2);
		assertEquals("bj1-03", started(stops, StopActivity.class).getStringExtra("stopId"));

		// Stop row 1 has opening times but no bus or gate data, so only the times item is visible.
		Menu menu = TestSupport.contextMenu(stops, list, 1);
		assertTrue(menu.findItem(R.id.stopsmenu_openclose).isVisible());
		assertFalse(menu.findItem(R.id.stopsmenu_bus).isVisible());
		assertFalse(menu.findItem(R.id.stopsmenu_gate).isVisible());

		TestSupport.chooseContextItem(stops, R.id.stopsmenu_alarm, 3);
		assertEquals("bj1-04", started(stops, AlarmActivity.class).getStringExtra("stopId"));
		TestSupport.chooseContextItem(stops, R.id.stopsmenu_gate, 2);
		assertEquals("bj1-03", started(stops, StopImageActivity.class).getStringExtra("stopId"));
		// The bus item shows a dialog, not a new screen.
		TestSupport.chooseContextItem(stops, R.id.stopsmenu_bus, 3);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Bus 4, 13", TestSupport.text(dialog.findViewById(R.id.stop_dialog_view)));
	}

	@Test
	public void stopIsCentredOnTheMapAndStepsAlongTheLine() throws Exception {
		StopActivity stop = Robolectric.buildActivity(StopActivity.class, stopIntent(StopActivity.class, "bj1", "bj1-03"))
				.setup().get();
		MapView map = stop.findViewById(R.id.mylocation_mapview);
		StopOverlay overlay = (StopOverlay) map.getOverlays().get(0);
		// The stop's point in pixels; within one pixel of the map's middle means the map is
		// centred on it.
		Point centre = map.getProjection().toPixels(overlay.getStopGeoPoint(), null);
		assertEquals(map.getWidth() / 2.0, centre.x, 1);
		assertEquals(map.getHeight() / 2.0, centre.y, 1);
		assertTrue(stop.findViewById(R.id.action_gate).isEnabled());
		assertFalse(stop.findViewById(R.id.action_bus).isEnabled());

		// the name bubble is drawn just above the stop
		Bitmap bitmap = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
		map.draw(new Canvas(bitmap));
		// The pixel 5 above the stop must have the bubble's fill colour.
		assertEquals(0xFFFFF59D, bitmap.getPixel(centre.x, centre.y - 5));
		TestSupport.screenshot(stop, "stop");

		// Next moves to bj1-04, which has bus data but no gate image, so the two buttons swap
		// states.
		stop.findViewById(R.id.action_next).performClick();
		assertEquals("Wangfujing(王府井)", TestSupport.text(stop, R.id.fat_title_bar_subtitle));
		assertEquals("bj1-04", ((StopOverlay) map.getOverlays().get(0)).getStop().getId());
		assertFalse(stop.findViewById(R.id.action_gate).isEnabled());
		assertTrue(stop.findViewById(R.id.action_bus).isEnabled());
		stop.findViewById(R.id.action_next).performClick();
		// bj1-05 is the line's last stop, so Next is disabled.
		assertFalse(stop.findViewById(R.id.action_next).isEnabled());

		stop.findViewById(R.id.action_alarm).performClick();
		assertEquals("bj1-05", started(stop, AlarmActivity.class).getStringExtra("stopId"));
	}

	@Test
	public void searchListsTheStopsWhoseNamesHoldTheText() {
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		EditText text = search.findViewById(R.id.search_text);
		ListView list = search.findViewById(R.id.searchstopsListView);

		// searchStops lowercases both sides, so "MEN" matches six stops across both lines.
		text.setText("MEN");
		text.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(6, list.getAdapter().getCount());
		// Results come line by line in stop order, so row 5 is bj2-04.
		list.performItemClick(list, 5, 5);
		Intent intent = started(search, StopActivity.class);
		assertEquals("bj2", intent.getStringExtra("lineId"));
		assertEquals("bj2-04", intent.getStringExtra("stopId"));

		text.setText("zzz");
		text.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(0, list.getAdapter().getCount());
		assertEquals("No result", TestSupport.text(search, R.id.list_empty_text));
		assertEquals(View.VISIBLE, search.findViewById(R.id.empty).getVisibility());
	}

	@Test
	public void titleBarSearchOpensTheSearchAndTheBannerHoldsTheAd() {
		LinesActivity lines = Robolectric.buildActivity(LinesActivity.class).setup().get();
		lines.findViewById(R.id.title_search).performClick();
		started(lines, SearchActivity.class);
		assertTrue(((android.view.ViewGroup) lines.findViewById(R.id.home_banner_wrapper)).getChildAt(0) instanceof AdView);
	}

	@Test
	public void cityAndLineLookUps() {
		// searchStops builds a new list on every call.
		assertNotSame(city.searchStops("jianguomen"), city.searchStops("jianguomen"));
		// The local name matches the same station on two lines, giving one entry per line.
		assertEquals(2, city.searchStops("建国门").size());
		assertEquals(null, city.findLine("bj4"));
		MRTLine line = city.findLine("bj2");
		assertEquals(0, line.findStopIndex("bj2-01"));
		assertEquals(3, line.findStopIndex("bj2-04"));
		// Indexes are per line, so another line's stop id gives -1.
		assertEquals(-1, line.findStopIndex("bj1-01"));
	}

	@Test
	public void stopDialogReadsTheEnglishOrBothLanguages() {
		MRTStop stop = city.findLine("bj1").findStop("bj1-02");
		// The stop is the shared city object, so this change is seen by both dialogs made next.
		stop.setSecondOpenTime("");
		MRTStopDialog english = new MRTStopDialog(RuntimeEnvironment.getApplication(), stop, "english");
		MRTStopDialog local = new MRTStopDialog(RuntimeEnvironment.getApplication(), stop, "local");
		// The English dialog has nothing to show with the second time empty; the local one still
		// shows the first-language times.
		assertFalse(english.isHaveOpenCloseTime());
		assertTrue(local.isHaveOpenCloseTime());
		// The dialogs read the stop when asked, so a value set after they are made is used.
		stop.setSecondOpenTime("6:30");
		assertEquals("6:30", english.getOpenCloseTime());
		assertEquals("首班车 5:30 末班车 23:00\n6:30", local.getOpenCloseTime());
		// bj1-02 and bj1-03 differ in having a gate image; this check works with a null context.
		assertNotEquals(english.isHaveGateImage(), new MRTStopDialog(null, city.findLine("bj1").findStop("bj1-03"), "english").isHaveGateImage());
	}
}
