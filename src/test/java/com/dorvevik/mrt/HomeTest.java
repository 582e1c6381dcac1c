/*
 * Drives the home screen under Robolectric: it starts on the saved city, switches city through the
 * dialog, and changes city and display mode through the settings screen. Each test first resets
 * the static data. startHome then opens home through the package's launch intent and waits for the
 * background load to fill the subtitle.
 */
package com.dorvevik.mrt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.ListPreference;
import android.widget.Gallery;
import android.widget.Spinner;

import com.dorvevik.mrt.lib.MRTSetting;
import com.dorvevik.mrt.lib.MRTSingleton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 1, 2 and 3: the home screen, switching city and the settings. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest {

	@Before
	public void setUp() {
		TestSupport.resetData();
	}

	/**
	 * Other test classes also use this to get a home screen that has finished loading.
	 */
	static MRTActivity startHome() throws InterruptedException {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.dorvevik.mrt");
		MRTActivity home = Robolectric.buildActivity(MRTActivity.class, launch).setup().get();
		// The city is loaded off the main thread, and the subtitle stays empty until it is shown,
		// so any text at all means home is ready.
		TestSupport.waitFor(() -> TestSupport.text(home, R.id.fat_title_bar_subtitle).length() > 0);
		return home;
	}

	@Test
	public void startsOnTheSavedCity() throws Exception {
		MRTActivity home = startHome();
		// In the default english mode the English name comes first, with the local name in
		// brackets.
		assertEquals("Beijing(北京)", TestSupport.text(home, R.id.fat_title_bar_subtitle));
		// The gallery holds five items, the same as the number of shipped cities.
		assertEquals(5, ((Gallery) home.findViewById(R.id.gallery)).getAdapter().getCount());
		TestSupport.screenshot(home, "home");
	}

	@Test
	public void switchCityLoadsAndSavesTheChosenCity() throws Exception {
		MRTActivity home = startHome();
		home.findViewById(R.id.home_switchcity_icon).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		Spinner spinner = dialog.findViewById(R.id.switchcity_spinner);
		// The position is found through getCityIds, so the test does not depend on the order of
		// the cities.
		spinner.setSelection(MRTSingleton.getMRTInfo(home).getCityIds().indexOf("shanghai"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// The city switch loads in the background, so the title is polled until it shows Shanghai.
		TestSupport.waitFor(() -> TestSupport.text(home, R.id.fat_title_bar_subtitle).equals("Shanghai(上海)"));
		// The choice is also saved in MRTSetting, not just shown on screen.
		assertEquals("shanghai", new MRTSetting(home).getCityId());
		// The shared current city now holds Shanghai's data, whose first line is sh1.
		assertEquals("sh1", MRTSingleton.getCurrentCity(home).getLines().get(0).getLineId());
	}

	@Test
	public void settingsChangeTheCityAndDisplayModeOfHome() throws Exception {
		MRTActivity home = startHome();
		home.findViewById(R.id.home_setting_icon).performClick();
		Intent started = shadowOf(home).getNextStartedActivity();
		// The settings screen is built from the exact intent that home started, so it reads the
		// same preferences.
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, started).setup().get();

		ListPreference cities = (ListPreference) settings.findPreference("cityid");
		assertEquals(5, cities.getEntries().length);
		assertEquals("beijing", cities.getValue());
		// setValue only writes the preferences. Home sees the change when the settings result
		// comes back.
		cities.setValue("chengdu");
		((ListPreference) settings.findPreference("displaymode")).setValue("local");

		// Home rereads the settings even on RESULT_CANCELED. The "local" mode puts the local name
		// first, giving "成都(Chengdu)".
		shadowOf(home).receiveResult(started, Activity.RESULT_CANCELED, null);
		TestSupport.waitFor(() -> TestSupport.text(home, R.id.fat_title_bar_subtitle).equals("成都(Chengdu)"));

		// the display mode alone
		((ListPreference) settings.findPreference("displaymode")).setValue("english");
		// Here only the display mode changes and the city stays the same. The title is checked at
		// once, without waiting, so a mode change alone is expected to take effect straight away.
		shadowOf(home).receiveResult(started, Activity.RESULT_CANCELED, null);
		assertEquals("Chengdu(成都)", TestSupport.text(home, R.id.fat_title_bar_subtitle));
	}
}
