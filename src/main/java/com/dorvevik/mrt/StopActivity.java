/*
 * Shows one stop of a line on a map and lets the user step to the previous or next stop of that
 * line. onCreate resolves the line and the stop from the "lineId" and "stopId" extras through the
 * current city, then builds the map, the overlay, the title and the buttons in that order.
 * prevStop and nextStop change mStopIndex and rerun the overlay, title and button steps. A new
 * MRTStopDialog for each stop decides which action buttons are enabled and supplies the
 * opening-hours and transport dialogs.
 */
package com.dorvevik.mrt;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.dorvevik.mrt.lib.MRTCity;
import com.dorvevik.mrt.lib.MRTLine;
import com.dorvevik.mrt.lib.MRTSetting;
import com.dorvevik.mrt.lib.MRTSingleton;
import com.dorvevik.mrt.lib.MRTStop;
import com.dorvevik.mrt.lib.MRTStopDialog;
import com.dorvevik.mrt.lib.StopOverlay;
import com.mobclick.android.MobclickAgent;

public class StopActivity extends MapActivity implements View.OnClickListener,
		View.OnTouchListener {

	private MRTLine mLine;
	private MRTStop mStop;
	private StopOverlay mOverlay;
	private MapView mapView;
	private MRTStopDialog dialog;
	private MRTCity mCity;
	private MRTSetting mrtSetting;

	private LinearLayout zoomLayout;

	private int mStopIndex = -1;
	private int mTotalStops = 0;

	ImageButton btn_next;
	ImageButton btn_prev;
	ImageButton btn_gate;
	ImageButton btn_openclose;
	ImageButton btn_bus;
	ImageButton btn_alarm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.stop);

		UIHelper.setupSearch(this);

		// The extras are expected to name a line and a stop of the current city.
		String lineId = getIntent().getStringExtra("lineId");
		String stopId = getIntent().getStringExtra("stopId");

		mCity = MRTSingleton.getCurrentCity(this);
		mLine = mCity.findLine(lineId);
		mStop = mLine.findStop(stopId);
		// Position of the stop in the line's stop list; prevStop, nextStop and the button states
		// all work from this index.
		mStopIndex = mLine.findStopIndex(stopId);
		mTotalStops = mLine.getStops().size();

		mrtSetting = new MRTSetting(this);

		dialog = new MRTStopDialog(this, mStop, mrtSetting.getDisplayMode());

		// initMap must run before initStop, because initStop uses mapView.
		initMap();
		initStop();
		setupTitle();
		initButtons();
		initButtonStatus();
	}

	public void initMap() {
		mapView = (MapView) findViewById(R.id.mylocation_mapview);
		View zoomView = mapView.getZoomControls();
		zoomLayout = (LinearLayout) findViewById(R.id.zoomLayout);
		zoomLayout.addView(zoomView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		mapView.displayZoomControls(true);
		mapView.setClickable(true);
	}

	public void initStop() {
		// Clears any earlier overlay so only the current stop is drawn, then centres the map on it
		// at zoom level 17.
		mOverlay = new StopOverlay(this, mStop, mrtSetting.getDisplayMode(),
				true);
		mapView.getOverlays().clear();
		mapView.getOverlays().add(mOverlay);
		mapView.getController().setCenter(mOverlay.getStopGeoPoint());
		mapView.getController().setZoom(17);
		mapView.invalidate();
	}

	public void initButtons() {
		btn_prev = (ImageButton) findViewById(R.id.action_prev);
		btn_prev.setOnClickListener(this);
		btn_prev.setOnTouchListener(this);
		btn_openclose = (ImageButton) findViewById(R.id.action_openclose);
		btn_openclose.setOnClickListener(this);
		btn_openclose.setOnTouchListener(this);
		btn_bus = (ImageButton) findViewById(R.id.action_bus);
		btn_bus.setOnClickListener(this);
		btn_bus.setOnTouchListener(this);
		btn_gate = (ImageButton) findViewById(R.id.action_gate);
		btn_gate.setOnClickListener(this);
		btn_gate.setOnTouchListener(this);
		btn_next = (ImageButton) findViewById(R.id.action_next);
		btn_next.setOnClickListener(this);
		btn_next.setOnTouchListener(this);
		btn_alarm = (ImageButton) findViewById(R.id.action_alarm);
		btn_alarm.setOnClickListener(this);
		btn_alarm.setOnTouchListener(this);
	}

	public void initButtonStatus() {
		// An index of 0 or below counts as the first stop, so prev is disabled and shows the dim
		// icon. On a 5-stop line, index 4 equals mTotalStops - 1 and disables next.
		if (mStopIndex <= 0) {
			btn_prev.setEnabled(false);
			btn_prev.setImageResource(R.drawable.prev);
		} else {
			btn_prev.setEnabled(true);
			btn_prev.setImageResource(R.drawable.prev_light);
		}

		if (mStopIndex == mTotalStops - 1) {
			btn_next.setEnabled(false);
			btn_next.setImageResource(R.drawable.next);
		} else {
			btn_next.setEnabled(true);
			btn_next.setImageResource(R.drawable.next_light);
		}

		// Each feature button is enabled only when the stop has that data, and its icon switches
		// between the dim and the _light drawable to match.
		if (!dialog.isHaveGateImage()) {
			btn_gate.setEnabled(false);
			btn_gate.setImageResource(R.drawable.sym_action_directions);
		} else {
			btn_gate.setEnabled(true);
			btn_gate.setImageResource(R.drawable.sym_action_directions_light);
		}

		if (!dialog.isHaveOpenCloseTime()) {
			btn_openclose.setEnabled(false);
			btn_openclose.setImageResource(R.drawable.rally_point);
		} else {
			btn_openclose.setEnabled(true);
			btn_openclose.setImageResource(R.drawable.rally_point_light);
		}

		if (!dialog.isHaveTransportation()) {
			btn_bus.setEnabled(false);
			btn_bus.setImageResource(R.drawable.sym_action_chat);
		} else {
			btn_bus.setEnabled(true);
			btn_bus.setImageResource(R.drawable.sym_action_chat_light);
		}

	}

	public void prevStop() {
		if (mStopIndex > 0) {
			mStopIndex -= 1;
			mStop = mLine.getStops().get(mStopIndex);
			// A new dialog is built because it is tied to one stop; reusing the old one would show
			// the previous stop's data.
			dialog = new MRTStopDialog(this, mStop, mrtSetting.getDisplayMode());
			initStop();
			setupTitle();
			initButtonStatus();
		}
	}

	public void nextStop() {
		if (mStopIndex < mTotalStops - 1) {
			mStopIndex += 1;
			mStop = mLine.getStops().get(mStopIndex);
			dialog = new MRTStopDialog(this, mStop, mrtSetting.getDisplayMode());
			initStop();
			setupTitle();
			initButtonStatus();
		}
	}

	public void setupTitle() {
		TextView textViewCurrentStop = (TextView) findViewById(R.id.fat_title_bar_subtitle);
		TextView textViewCurrentLine = (TextView) findViewById(R.id.fat_title_bar_title);

		textViewCurrentStop.setText(mStop.getDisplayName(mrtSetting
				.getDisplayMode()));
		textViewCurrentLine.setText(mLine.getDisplayName(mrtSetting
				.getDisplayMode()) + ":");
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Returning true consumes every touch, so each button press reaches onClick through this
	 * method on ACTION_UP instead of through the button's own click handling.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP)
			onClick(v);
		return true;
	}

	public void startStopAlarmActivity(String lineId, String stopId) {
		Intent intent = new Intent();
		intent.setClass(this, AlarmActivity.class);
		intent.putExtra("lineId", lineId);
		intent.putExtra("stopId", stopId);
		startActivity(intent);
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

	/**
	 * Dispatches by view id. The gate button opens StopImageActivity with the same extra keys used
	 * elsewhere.
	 */
	public void onClick(View v) {
		Intent intent;

		switch (v.getId()) {
		case R.id.action_openclose:
			dialog.createOpenCloseTimeDialog().show();
			break;
		case R.id.action_gate:
			intent = new Intent();
			intent.putExtra("lineId", mLine.getLineId());
			intent.putExtra("stopId", mStop.getId());
			intent.setClass(this, StopImageActivity.class);
			startActivity(intent);
			break;
		case R.id.action_prev:
			prevStop();
			break;
		case R.id.action_next:
			nextStop();
			break;
		case R.id.action_alarm:
			startStopAlarmActivity(mLine.getLineId(), mStop.getId());
			break;
		case R.id.action_bus:
			dialog.createTransportationDialog().show();
			break;
		}

	}
}
