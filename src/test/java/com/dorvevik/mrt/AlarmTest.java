/*
 * Robolectric tests for the alarm screen, its saved setting, AlarmService and the close-to-stop
 * screen. Each test stores a zero GPS correction for beijing, so fixes are compared as given
 * unless a test sets its own correction. Dialogs are driven through their shadows, and the main
 * looper is idled so that posted callbacks run before assertions. Started and stopped components
 * are read from the application's shadow.
 */
package com.dorvevik.mrt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.ToggleButton;

import com.dorvevik.mrt.lib.AlarmService;
import com.dorvevik.mrt.lib.AlarmSetting;
import com.dorvevik.mrt.lib.MRTSetting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

/** Jobs 10 and 11: the alarm setting and the arrival alarm. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

	private Application context;
	private ShadowLocationManager locations;

	@Before
	public void setUp() {
		TestSupport.resetData();
		context = RuntimeEnvironment.getApplication();
		locations = TestSupport.locations();
		// arrivalAlarmOpensOnceCloseToTheStop replaces this value with a real correction.
		new MRTSetting(context).saveGpsCorrection("beijing", 0, 0);
	}

	/**
	 * Taps row itemPosition of the latest list dialog, presses OK, then idles the main looper so
	 * the handlers run before the caller checks the screen.
	 */
	private static AlertDialog choose(int itemPosition) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getListView().performItemClick(null, itemPosition, itemPosition);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	@Test
	public void alarmSettingIsChosenAndSaved() {
		AlarmActivity alarm = Robolectric.buildActivity(AlarmActivity.class).setup().get();
		// With nothing saved, the screen shows the first line and its first stop.
		assertEquals("Line 1(1号线)", TestSupport.text(alarm, R.id.alarm_lineid));
		assertEquals("Xidan(西单)", TestSupport.text(alarm, R.id.alarm_stopid));

		// a row tapped and cancelled is not what the next OK takes
		for (int box : new int[] { R.id.alarm_lineid_box, R.id.alarm_stopid_box }) {
			alarm.findViewById(box).performClick();
			ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// The box is opened again and OK is pressed with no tap, which must confirm the value
			// that is shown and not the row tapped before Cancel.
			alarm.findViewById(box).performClick();
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("Line 1(1号线)", TestSupport.text(alarm, R.id.alarm_lineid));
		assertEquals("Xidan(西单)", TestSupport.text(alarm, R.id.alarm_stopid));

		alarm.findViewById(R.id.alarm_lineid_box).performClick();
		// Changing the line resets the stop to the new line's first stop.
		choose(1);
		assertEquals("Qianmen(前门)", TestSupport.text(alarm, R.id.alarm_stopid));
		alarm.findViewById(R.id.alarm_stopid_more).performClick();
		choose(2);
		assertEquals("Beijing Railway Station(北京站)", TestSupport.text(alarm, R.id.alarm_stopid));

		Uri ringtone = Uri.parse("content://media/internal/audio/media/7");
		// Gives the shadow media player a 5000 ms clip for this URI so it can open it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, ringtone), new ShadowMediaPlayer.MediaInfo(5000, 0));
		alarm.findViewById(R.id.alarm_ringtone_box).performClick();
		// The ringtone box starts the ringtone picker, and the test hands the picked URI back as
		// its result.
		Intent picker = shadowOf(alarm).getNextStartedActivity();
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
		shadowOf(alarm).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, ringtone));

		((ToggleButton) alarm.findViewById(R.id.alarm_enable)).performClick();
		assertEquals("The alarm is on", TestSupport.text(alarm, R.id.alarm_status));
		alarm.findViewById(R.id.action_save).performClick();

		AlarmSetting saved = new AlarmSetting(context);
		assertEquals("bj2", saved.getLineId());
		assertEquals("bj2-03", saved.getStopId());
		assertTrue(saved.getEnabled());
		assertEquals(ringtone.toString(), saved.getRingtone());
		// Saving with the alarm on starts AlarmService and closes the screen.
		assertEquals(AlarmService.class.getName(),
				shadowOf(context).getNextStartedService().getComponent().getClassName());
		assertTrue(alarm.isFinishing());
	}

	@Test
	public void alarmFromAStopShowsItAndSwitchingOffStopsTheService() {
		AlarmSetting setting = new AlarmSetting(context);
		setting.setEnabled(true);
		setting.saveSetting();
		// The stop passed in the intent is shown, not the saved setting's empty stop.
		AlarmActivity alarm = Robolectric.buildActivity(AlarmActivity.class,
				BrowseTest.stopIntent(AlarmActivity.class, "bj2", "bj2-04")).setup().get();
		assertEquals("Jianguomen(建国门)", TestSupport.text(alarm, R.id.alarm_stopid));

		((ToggleButton) alarm.findViewById(R.id.alarm_enable)).performClick();
		// The saved alarm was on, so the toggle turns it off; saving then stores it as off and
		// stops AlarmService.
		alarm.findViewById(R.id.action_save).performClick();
		assertFalse(new AlarmSetting(context).getEnabled());
		assertEquals(AlarmService.class.getName(),
				shadowOf(context).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void alarmLeavesUnsavedOnReturnAndAsksForGps() {
		// With GPS disabled, the screen asks to open the location settings when it opens.
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		AlarmActivity alarm = Robolectric.buildActivity(AlarmActivity.class,
				BrowseTest.stopIntent(AlarmActivity.class, "bj2", "bj2-04")).setup().get();
		assertEquals("GPS location is off. Open the location settings?",
				LocationTest.message(ShadowAlertDialog.getLatestAlertDialog()));

		// Return closes the screen without saving, so the stored stop id stays empty.
		alarm.findViewById(R.id.action_return).performClick();
		assertTrue(alarm.isFinishing());
		assertEquals("", new AlarmSetting(context).getStopId());
	}

	@Test
	public void arrivalAlarmOpensOnceCloseToTheStop() {
		// Adds 0.01 degrees of latitude, but only to GPS fixes.
		new MRTSetting(context).saveGpsCorrection("beijing", 0.01, 0);
		AlarmSetting setting = new AlarmSetting(context);
		setting.setLineId("bj1");
		setting.setStopId("bj1-05");
		setting.setEnabled(true);
		setting.setRingtone("content://media/internal/audio/media/7");
		setting.saveSetting();
		// create() runs onCreate and startCommand runs onStartCommand, which reads the setting
		// saved just above.
		ServiceController<AlarmService> service = Robolectric.buildService(AlarmService.class).create().startCommand(0, 1);

		// 1.1 km away before the correction, 100 m after it
		deliver(LocationTest.fix(LocationManager.NETWORK_PROVIDER, 39.9088 - 0.01, 116.4353));
		// A network fix gets no correction, so it stays at 39.8988, about 1.1 km away, and nothing
		// opens.
		assertNull(shadowOf(context).getNextStartedActivity());
		// 39.8978 plus 0.01 gives 39.9078, about 111 m from the stop at 39.9088, so the alarm
		// fires.
		deliver(LocationTest.fix(LocationManager.GPS_PROVIDER, 39.9088 - 0.011, 116.4353));

		Intent alarm = shadowOf(context).getNextStartedActivity();
		assertEquals(CloseToStopAlarmActivity.class.getName(), alarm.getComponent().getClassName());
		assertEquals("You are close to Jianguomen(建国门)", alarm.getStringExtra("alarmText"));
		assertEquals("content://media/internal/audio/media/7", alarm.getStringExtra("ringtone"));
		// The flag must be set for an activity started from a service.
		assertTrue((alarm.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		// This fix corrects to the stop itself, yet nothing opens because fired is still set.
		deliver(LocationTest.fix(LocationManager.GPS_PROVIDER, 39.9088 - 0.01, 116.4353));
		assertNull(shadowOf(context).getNextStartedActivity());
		service.destroy();
		// destroy() runs onDestroy, whose stop() leaves no location listener registered.
		assertTrue(locations.getLocationUpdateListeners().isEmpty());
	}

	private void deliver(android.location.Location location) {
		TestSupport.deliver(locations, location);
	}

	@Test
	public void closeToStopScreenPlaysTheAlarmUntilClosed() {
		Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, sound), new ShadowMediaPlayer.MediaInfo(5000, 0));
		((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
		Intent intent = new Intent(context, CloseToStopAlarmActivity.class).putExtra("alarmText", "Close").putExtra("ringtone", "");
		CloseToStopAlarmActivity screen = Robolectric.buildActivity(CloseToStopAlarmActivity.class, intent).setup().get();

		assertEquals("Close", TestSupport.text(screen, R.id.alarm_dialog_text));
		// The test reads the screen's player field directly to check its state.
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(screen.mMediaPlayer).getState());
		screen.findViewById(R.id.alarm_dialog_close).performClick();
		assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(screen.mMediaPlayer).getState());
		assertTrue(screen.isFinishing());

		// a chosen sound that can no longer be opened gives way to the default one
		Uri removed = Uri.parse("content://media/internal/audio/media/9");
		// Opening this URI now throws; STARTED below shows the player fell back to the default URI
		// registered above.
		ShadowMediaPlayer.addException(DataSource.toDataSource(context, removed), new IOException("removed"));
		// The same intent is reused with only the ringtone extra replaced.
		screen = Robolectric.buildActivity(CloseToStopAlarmActivity.class,
				intent.putExtra("ringtone", removed.toString())).setup().get();
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(screen.mMediaPlayer).getState());
	}
}
