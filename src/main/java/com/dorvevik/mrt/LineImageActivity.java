/*
 * Shows the current city's large line-map image, which the user pans by dragging and zooms with
 * zoom buttons, all through one Matrix applied to the ImageView. The city id comes from the
 * launching intent and selects both the image resource and the title. A touch copies the matrix
 * when the finger goes down and rebuilds the translation from that copy on each move. The zoom
 * buttons scale the live matrix about the view centre, and analytics session calls bracket
 * onResume and onPause.
 */
package com.dorvevik.mrt;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.dorvevik.mrt.lib.MRTCity;
import com.dorvevik.mrt.lib.MRTConstant;
import com.dorvevik.mrt.lib.MRTInfo;
import com.dorvevik.mrt.lib.MRTSetting;
import com.dorvevik.mrt.lib.MRTSingleton;
import com.mobclick.android.MobclickAgent;

public class LineImageActivity extends Activity implements View.OnTouchListener,
		View.OnFocusChangeListener {

	private String cityId;

	private int imageResourceId;

	Drawable imageDrawable;

	private ImageView imageView;

	MRTSetting mrtSetting;

	ZoomControls zoomControl;

	/**
	 * matrix is the live transform; savedMatrix is its copy taken when a drag starts.
	 */
	Matrix matrix = new Matrix();
	Matrix savedMatrix = new Matrix();

	static final String TAG = "image";

	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	/**
	 * Set to DRAG when the finger goes down and back to NONE when it lifts; moves pan the image
	 * only while it is DRAG.
	 */
	private int mode = NONE;

	PointF start = new PointF();
	PointF mid = new PointF();
	float oldDist = 1f;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		mrtSetting = new MRTSetting(this);
		cityId = intent.getStringExtra("cityId");
		imageResourceId = MRTConstant.LINESIMAGES.get(cityId).get("bigimage");
		imageDrawable = getResources().getDrawable(imageResourceId);
		MRTInfo mrtInfo = MRTSingleton.getMRTInfo(this);
		MRTCity mrtCity = mrtInfo.getMrtCities().get(cityId);
		setContentView(R.layout.line_image);
		UIHelper.setupSearch(this);

		setupTitle(mrtCity.getDisplayName(mrtSetting.getDisplayMode()));

		imageView = (ImageView) findViewById(R.id.image);
		imageView.setImageDrawable(imageDrawable);
		imageView.setOnTouchListener(this);
		imageView.setOnFocusChangeListener(this);

		zoomControl = (ZoomControls) findViewById(R.id.zoomcontroller);
		zoomControl.setOnZoomInClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int width = imageView.getWidth();
				int height = imageView.getHeight();
				// Scales by 10% about the view centre. Zoom out uses 0.909, close to 1/1.1, so one
				// press in followed by one press out nearly restores the scale.
				matrix.postScale(1.1f, 1.1f, width / 2, height / 2);
				imageView.setImageMatrix(matrix);
			}
		});

		zoomControl.setOnZoomOutClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int width = imageView.getWidth();
				int height = imageView.getHeight();
				matrix.postScale(0.909f, 0.909f, width / 2, height / 2);
				imageView.setImageMatrix(matrix);
			}
		});

		setupMatrix();
	}

	private void setupTitle(String currentCity) {
		TextView textViewCurrentCity = (TextView) this
				.findViewById(R.id.fat_title_bar_subtitle);
		TextView textViewTitle = (TextView) this
				.findViewById(R.id.fat_title_bar_title);

		textViewCurrentCity.setText(currentCity);
		textViewTitle.setText(R.string.home_current_city);
	}

	private void setupMatrix() {
		// Starts at half size, scaled about the top-left corner.
		matrix.postScale(0.5f, 0.5f);
		imageView.setImageMatrix(matrix);
	}

	private void dumpEvent(MotionEvent event) {
	}

	public boolean onTouch(View v, MotionEvent event) {
		imageView = (ImageView) v;
		dumpEvent(event);
		// Masking the action lets the switch match events that also carry a pointer index.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			savedMatrix.set(matrix);
			start.set(event.getX(), event.getY());
			mode = DRAG;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == DRAG) {
				// Resetting to the saved matrix first makes the offset the total distance from the
				// down point, so successive moves do not add up. For example, down at (100,200)
				// and a move to (130,180) give a translation of (30,-20) over the saved matrix.
				matrix.set(savedMatrix);
				matrix.postTranslate(event.getX() - start.x, event.getY()
						- start.y);
			}
			break;
		case MotionEvent.ACTION_UP:
			mode = NONE;
			break;
		}
		imageView.setImageMatrix(matrix);
		// Always consumes the touch, so later moves and the up event reach this listener.
		return true;
	}

	public void onFocusChange(View view, boolean hasfocus) {
		switch (view.getId()) {
		case R.id.image:
			// The zoom buttons are visible only while the image has focus.
			if (hasfocus) {
				zoomControl.setVisibility(View.VISIBLE);
			} else {
				zoomControl.setVisibility(View.GONE);
			}
			break;
		}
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
