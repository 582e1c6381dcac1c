/*
 * Lets the user correct the GPS reading for the current city by tapping, on a map, where they
 * really are. GPS fixes reach the location listener, which centres the map on the first fix and
 * redraws a bubble at the latest fix. A single tap travels from the map's touch listener through a
 * GestureDetector to onSingleTapUp, which places a second bubble at the tapped point and enables
 * the save button. Saving stores the latitude and longitude difference between the tapped point
 * and the GPS point through MRTSetting, under the current city id. A spinner dialog waits for the
 * first fix, and updates are requested only between onResume and onPause.
 */
package com.dorvevik.mrt;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.dorvevik.mrt.lib.MRTSetting;

import java.util.List;

public class GpsCorrectionActivity extends MapActivity implements
		GestureDetector.OnGestureListener {
	private static final String TAG = "GPS";
	private MapView mapView;
	private LinearLayout zoomLayout;
	private List<GeoPoint> routePoints;
	private Address address;
	/**
	 * Last touch event seen by the map's touch listener, kept so the map click listener can
	 * convert that touch to map coordinates.
	 */
	private MotionEvent event;

	private LocationManager locMan;
	private String locProvider;

	/**
	 * Minimum time in milliseconds (20 s) and minimum distance in metres between GPS updates, both
	 * passed to requestLocationUpdates in onResume.
	 */
	private static final Long updateTime = 20000L;
	private static final float updateDistance = 5f;
	/**
	 * Zoom level applied only when the first fix centres the map.
	 */
	private static final int INIT_ZOOM = 17;
	private static final int LINE_WIDTH = 5;

	// GPS start
	private Location location = null;
	private boolean isDone = false;
	/**
	 * Receives GPS updates; it is registered in onResume and removed in onPause.
	 */
	private LocRequestUpdateListener locationListener = new LocRequestUpdateListener(
			this);
	/**
	 * Set once the waiting dialog has been dismissed, so dialogShow and dialogDismiss do nothing
	 * until onResume clears it again.
	 */
	private boolean isDialogShowed = false;
	/**
	 * Bubble at the latest GPS fix; rebuilt on every showOverlays call and null while no fix
	 * exists.
	 */
	private RouteOverlay currentOverlay = null;
	/**
	 * Bubble at the point the user tapped; stays null until the first tap after a fix.
	 */
	private RouteOverlay realOverlay = null;
	private GestureDetector detector = null;

	// init UI elements.
	private ImageButton action_return = null;
	private ImageButton action_save = null;

	private ProgressDialog dialog = null;

	/** Called when the activity is first created. */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gpscorrection);
		// setup search
		UIHelper.setupSearch(this);

		dialog = new ProgressDialog(GpsCorrectionActivity.this);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setMessage(getResources().getString(
				R.string.mylocation_waiting));
		dialog.setCancelable(true);
		// Both dismissal by a fix and cancellation by the user run initLocation, which picks the
		// title text from whether a fix exists.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				initLocation();
				isDialogShowed = true;
			}
		});

		// Order matters: initMapLocation assigns locMan, which onResume uses right after onCreate
		// returns.
		initButtonListener();
		initMap();
		initMapLocation();
	}

	/**
	 * Stores the correction in degrees as tapped position minus GPS position. For example, a GPS
	 * fix at 25.0330, 121.5654 and a tap at 25.0335, 121.5650 save +0.0005 latitude and -0.0004
	 * longitude for the current city. Nothing is saved unless both points exist.
	 */
	public void saveSetting() {
		if (currentOverlay != null && realOverlay != null) {
			double gps_lat = realOverlay.getLat() - currentOverlay.getLat();
			double gps_lng = realOverlay.getLng() - currentOverlay.getLng();
			MRTSetting mrtSetting = new MRTSetting(this);
			String cityId = mrtSetting.getCityId();
			mrtSetting.saveGpsCorrection(cityId, gps_lat, gps_lng);
		}
	}

	public void initButtonListener() {
		action_return = (ImageButton) this.findViewById(R.id.action_return);
		action_return.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				GpsCorrectionActivity.this.finish();
			}
		});

		action_save = (ImageButton) this.findViewById(R.id.action_save);
		action_save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveSetting();
				GpsCorrectionActivity.this.finish();
			}
		});
		// Save stays disabled until onSingleTapUp places a tapped point.
		action_save.setEnabled(false);
	}

	public void initMap() {
		mapView = (MapView) findViewById(R.id.gps_mapview);
		View zoom = mapView.getZoomControls();
		zoomLayout = (LinearLayout) findViewById(R.id.zoomLayout);
		zoomLayout.addView(zoom, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		mapView.displayZoomControls(true);
		mapView.setClickable(true);
		mapView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Projection projection = mapView.getProjection();
				projection.fromPixels((int) event.getX(),
						(int) event.getY());
			}
		});
		// The detector feeds touches to this activity's OnGestureListener methods, and only
		// onSingleTapUp acts on them.
		detector = new GestureDetector(this);
		mapView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// The raw event is stored before the detector sees it; returning the detector's
				// result marks the touch as consumed only when a gesture method returns true.
				GpsCorrectionActivity.this.event = event;
				return detector.onTouchEvent(event);
			}
		});

	}

	// no route is displayed on this map
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Only records the location service and provider; updates do not start until onResume.
	 */
	public void initMapLocation() {
		setSubTitle(R.string.mylocation_waiting);
		locMan = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);

		locProvider = LocationManager.GPS_PROVIDER;
	}

	/**
	 * Rebuilds the overlay list from scratch: a fresh GPS bubble from the latest fix, then the
	 * tapped bubble added last so it draws above the other. Invalidating the map forces a redraw
	 * with the new list.
	 */
	public void showOverlays() {
		mapView.getOverlays().clear();

		if (location == null) {
			currentOverlay = null;
		} else {
			double lat = location.getLatitude();
			double lng = location.getLongitude();
			currentOverlay = new RouteOverlay(getResources().getString(
					R.string.gps_currentlocation),
					R.drawable.popup_pointer_button_normal);
			currentOverlay.setLat(lat);
			currentOverlay.setLng(lng);
			mapView.getOverlays().add(currentOverlay);
		}

		if (realOverlay != null) {
			mapView.getOverlays().add(realOverlay);
		}
		mapView.invalidate();
	}

	public void setSubTitle(String title) {
		TextView textViewTitle = (TextView) this
				.findViewById(R.id.fat_title_bar_title);
		textViewTitle.setText(title);
	}

	public void setSubTitle(int title) {
		TextView textViewTitle = (TextView) this
				.findViewById(R.id.fat_title_bar_title);
		textViewTitle.setText(title);
	}

	public void dialogShow() {
		if (!isDialogShowed) {
			dialog.show();
		}
	}

	public void dialogDismiss() {
		if (!isDialogShowed) {
			dialog.dismiss();
		}
	}

	/**
	 * Updates are requested before the checks, so a fix can still arrive while the no-GPS alert is
	 * open. Clearing isDialogShowed lets the waiting dialog appear again on each resume while
	 * there is no fix.
	 */
	protected void onResume() {
		locMan.requestLocationUpdates(LocationManager.GPS_PROVIDER,
				updateTime, updateDistance, locationListener);
		isDialogShowed = false;
		// 用户未开启GPS，提示用户
		if (!locMan.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			// When GPS is off, the settings prompt is shown instead of the waiting dialog.
			buildAlertMessageNoGps();
		} else if (location == null) {
			dialogShow();
		}
		super.onResume();
	}

	protected void onPause() {
		// Stops GPS updates while the activity is not in the foreground.
		locMan.removeUpdates(locationListener);
		super.onPause();
	}

	/**
	 * 提示用户开启GPS
	 */
	private void buildAlertMessageNoGps() {
		// Non-cancelable prompt: Yes opens the system location settings, and No only closes the
		// prompt.
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.mylocation_no_gps_info).setCancelable(
				false).setPositiveButton(R.string.Yes,
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,
							final int id) {
						launchGPSOptions();
					}
				}).setNegativeButton(R.string.No,
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,
							final int id) {
						dialog.cancel();
					}
				});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	private void launchGPSOptions() {
		final Intent intent = new Intent(
				Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		startActivity(intent);
	}

	// init the subtitle
	public void initLocation() {
		// Runs from the waiting dialog's dismiss listener.
		if (location == null) {
			setSubTitle(R.string.mylocation_no_found);
		} else {
			setSubTitle(R.string.gps_tap_information);
		}
	}

	// get the current location
	private class LocRequestUpdateListener implements LocationListener {
		private Context mContext;

		public LocRequestUpdateListener(Context context) {
			mContext = context;
		}

		/**
		 * Only the first fix, while location is still null, centres and zooms the map, converting
		 * degrees to microdegrees for GeoPoint (25.033 becomes 25033000). Later fixes move only
		 * the bubble and leave the user's pan and zoom as they are.
		 */
		public void onLocationChanged(Location newLocation) {
			if (newLocation != null) {
				if (location == null) {
					GeoPoint newPoint = new GeoPoint(
							(int) (newLocation.getLatitude() * 1E6),
							(int) (newLocation.getLongitude() * 1E6));
					mapView.getController().setCenter(newPoint);
					mapView.getController().setZoom(INIT_ZOOM);
				}
				location = newLocation;
				// Closes the waiting dialog, whose dismiss listener then updates the title.
				dialogDismiss();
				showOverlays();
			}
		}

		public void onProviderDisabled(String provider) {
			// Only the title changes; the last fix and its bubble stay on the map.
			setSubTitle(R.string.mylocation_no_found);
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status,
				Bundle extras) {
		}
	}

	// class of  overlay
	private class RouteOverlay extends Overlay {
		/**
		 * Position in degrees; draw converts it to microdegrees.
		 */
		double lat = 0;
		double lng = 0;
		private String drawText;
		private int drawImage;

		public RouteOverlay(String text, int image) {
			drawText = text;
			drawImage = image;
		}

		public double getLat() {
			return lat;
		}

		public void setLat(double lat) {
			this.lat = lat;
		}

		public double getLng() {
			return lng;
		}

		public void setLng(double lng) {
			this.lng = lng;
		}

		/**
		 * Skips the shadow pass so each bubble is drawn once. The bitmap is centred horizontally
		 * on the point with its bottom edge at the point, so the pointer tip marks the location.
		 * The bubble bitmap is rebuilt on every draw.
		 */
		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			if (!shadow) {

				GeoPoint geoPoint = new GeoPoint((int) (lat * 1e6),
						(int) (lng * 1e6));
				Point point = new Point();
				mapView.getProjection().toPixels(geoPoint, point);
				Bitmap drawBitmap = drawStopNameBubble();
				int w = drawBitmap.getWidth();
				int h = drawBitmap.getHeight();
				canvas.drawBitmap(drawBitmap, point.x - w / 2, point.y - h,
						null);
			}
		}

		/**
		 * The bubble size is the padded text bounds, raised to at least the nine-patch's intrinsic
		 * size so a short label still gets a full bubble. For example, text bounds 0..60 by -12..3
		 * become 90 wide by 25 high before that minimum is applied.
		 */
		private Bitmap drawStopNameBubble() {
			NinePatchDrawable drawable = (NinePatchDrawable) getResources()
					.getDrawable(drawImage);
			Paint stopPaint = new Paint();
			stopPaint.setTextSize(15);
			stopPaint.setColor(0xFF3B5998);
			stopPaint.setAntiAlias(true);
			stopPaint.setAlpha(248);
			Rect bounds = new Rect();
			stopPaint.getTextBounds(drawText, 0, drawText.length(), bounds);
			// 文字区域加宽30px 并增加10px的下坠
			bounds.right += 30;
			bounds.bottom += 10;
			int bw = bounds.right - bounds.left;
			int bh = bounds.bottom - bounds.top;
			int dw = drawable.getIntrinsicWidth();
			int dh = drawable.getIntrinsicHeight();
			if (bw < dw)
				bw = dw;
			if (bh < dh)
				bh = dh;
			// 控制边缘图片
			drawable.setBounds(new Rect(0, 0, bw, bh));
			Bitmap b = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(b);
			drawable.draw(c);
			// SRC mode writes the text pixels with the paint's own colour and alpha, replacing the
			// bubble pixels under them instead of blending with them.
			stopPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
			// Text starts 10 px from the left with its baseline 22 px down; these offsets are
			// fixed and do not depend on the computed bounds.
			c.drawText(drawText, 10, 22, stopPaint);

			return b;
		}
	}

	public boolean onDown(MotionEvent e) {
		return false;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	public void onLongPress(MotionEvent e) {

	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	public void onShowPress(MotionEvent e) {
	}

	/**
	 * Ignored until a GPS fix exists, because the saved correction needs both points. Converts the
	 * tap's pixels to a GeoPoint and back to degrees, replaces any earlier tapped point, redraws,
	 * and enables save. Returning true marks the tap as handled.
	 */
	public boolean onSingleTapUp(MotionEvent event) {
		if (location == null) {
			return false;
		}
		Projection projection = mapView.getProjection();
		GeoPoint point = projection.fromPixels((int) event.getX(),
				(int) event.getY());
		realOverlay = new RouteOverlay(getResources().getString(
				R.string.gps_reallocation),
				R.drawable.popup_pointer_button_selected);
		realOverlay.setLat(point.getLatitudeE6() / 1e6);
		realOverlay.setLng(point.getLongitudeE6() / 1e6);
		showOverlays();
		action_save.setEnabled(true);
		return true;

	}
}
