package com.dorvevik.mrt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.Gallery;
import android.widget.Spinner;

import com.dorvevik.mrt.lib.MRTSetting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 1, 2 and 3: the home screen, switching city and the settings. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest {

	@Before
	public void setUp() {
		TestSupport.resetData();
	}

	static MRTActivity startHome() throws InterruptedException {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.dorvevik.mrt");
		MRTActivity home = Robolectric.buildActivity(MRTActivity.class, launch).setup().get();
		TestSupport.waitFor(() -> TestSupport.text(home, R.id.fat_title_bar_subtitle).length() > 0);
		return home;
	}

	@Test
	public void startsOnTheSavedCity() throws Exception {
		MRTActivity home = startHome();
		assertEquals("Beijing(北京)", TestSupport.text(home, R.id.fat_title_bar_subtitle));
		assertEquals(5, ((Gallery) home.findViewById(R.id.gallery)).getAdapter().getCount());
		TestSupport.screenshot(home, "home");
	}
}
