/*
 * Shows the preference screen from the setting XML and fills the "cityid" list at runtime, with
 * city ids as stored values and city names in the saved display mode as labels. The saved city id
 * is preselected.
 */
package com.dorvevik.mrt;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import com.dorvevik.mrt.lib.MRTInfo;
import com.dorvevik.mrt.lib.MRTSetting;
import com.dorvevik.mrt.lib.MRTSingleton;
import com.mobclick.android.MobclickAgent;

import java.util.List;

public class SettingActivity extends PreferenceActivity {

	private MRTInfo mrtInfo;

	private ListPreference prefListCities;
	private ListPreference prefListDisplayMode;
	private CheckBoxPreference prefChkCitySelectMode;

	private String displayMode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(R.string.app_setting);

		addPreferencesFromResource(R.xml.setting);
		
		MRTSetting setting = new MRTSetting(this);
		
		displayMode = setting.getDisplayMode();

		mrtInfo = MRTSingleton.getMRTInfo(this);

		prefListCities = (ListPreference) getPreferenceManager().findPreference(
				"cityid");

		List<String> cityIds = mrtInfo.getCityIds();
		// Ids and names must come back in the same order, so the name at index i labels the value
		// at index i.
		CharSequence listValues[] = cityIds.toArray(new CharSequence[cityIds
				.size()]);
		List<String> cityNames = mrtInfo.getCityDisplayNames(displayMode);
		CharSequence listNames[] = cityNames.toArray(new CharSequence[cityNames
				.size()]);

		prefListCities.setEntryValues(listValues);
		prefListCities.setEntries(listNames);
		prefListCities.setValue(setting.getCityId());
		
		// This second call replaces the title set before the preferences were loaded.
		setTitle(R.string.home_setting);

	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
