/*
 * Shows the user's current position on a map, draws the path of every fix received, and lists the
 * nearest stops of the current city in a sliding panel. onCreate builds the views and registers a
 * listener with LocationHelper; onResume starts the helper and onPause stops it. Each fix goes
 * through MyLocationListener to locationUpdated, which extends routePoints, recentres the map,
 * refills nearbyStops and the list adapter, and rebuilds every map overlay. A progress dialog
 * waits for the first fix, and the isDialogShowed flag keeps it from being shown or dismissed more
 * than once per resume. List taps and the context menu look up stops by row position in
 * nearbyStops.
 */
package com.dorvevik.mrt;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.dorvevik.mrt.lib.MRTCity;
import com.dorvevik.mrt.lib.MRTHelper;
import com.dorvevik.mrt.lib.MRTInfo;
import com.dorvevik.mrt.lib.MRTLine;
import com.dorvevik.mrt.lib.MRTSetting;
import com.dorvevik.mrt.lib.MRTSingleton;
import com.dorvevik.mrt.lib.MRTStop;
import com.dorvevik.mrt.lib.MRTStopDialog;
import com.dorvevik.mrt.lib.MRTUtils;
import com.dorvevik.mrt.lib.StopOverlay;
import com.dorvevik.utils.LocationHelper;
import com.dorvevik.utils.LocationUpdateListener;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class MyLocationActivity extends MapActivity implements AdapterView.OnItemClickListener {

	private static final int MESSAGE_DETECT_ADDRESS_FINISH = 1;
	private static final int INIT_ZOOM = 17;
	private static final int LINE_WIDTH = 5;

	private MRTHelper mrtHelper;
	private MRTSetting mrtSetting;
	private LocationManager locMan;
	private String locProvider;
	private List<GeoPoint> routePoints;
	private List<MRTStop> nearbyStops;
	private List<StopOverlay> nearbyOverlay;
	private Address address;
	private Location location = null;

	private MapView mapView;
	private ListView stopsListView;
	private RouteOverlay routeOverlay;
	private boolean isRouteOverlayAdded = false;
	private ProgressDialog dialog = null;
	/**
	 * Becomes true once the waiting dialog has been dismissed, by the first fix or by the user
	 * cancelling, and is reset to false in onResume, so dialogShow and dialogDismiss act at most
	 * once per resume.
	 */
	private boolean isDialogShowed = false;
	private LinearLayout zoomLayout;
	private LocationHelper locationHelper;
	private MyLocationListener myLocationListener;

	private static final Long updateTime = 2000L;
	private static final float updateDistance = 0;
	private static final int MAX_STOPS = 10;
	private static final int MAX_DISTANCE = 25000; // 25KM
	private StopsAdapter mStopsAdapter;
	private MRTCity mrtCurrentCity;
	private MRTInfo mrtInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mylocation);
		UIHelper.setupSearch(this);

		dialog = new ProgressDialog(this);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setMessage(this.getResources().getString(R.string.mylocation_waiting));
		dialog.setCancelable(true);
		// Runs both when the user cancels the dialog and when the first fix dismisses it, so
		// initLocation picks the subtitle from whether a fix exists at that moment.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				MyLocationActivity.this.initLocation();
				isDialogShowed = true;
			}
		});
		stopsListView = (ListView) findViewById(R.id.nearbystopsListView);
		registerForContextMenu(stopsListView);
		stopsListView.setOnItemClickListener(this);

		nearbyStops = new ArrayList<MRTStop>();
		nearbyOverlay = new ArrayList<StopOverlay>();
		mrtCurrentCity = MRTSingleton.getCurrentCity(this);
		// mrtInfo has to be loaded before mrtHelper, which is built from its city list.
		mrtInfo = MRTSingleton.getMRTInfo(this.getApplicationContext());
		mrtSetting = new MRTSetting(this);
		mrtHelper = new MRTHelper(mrtInfo.getMrtCities(), this);

		routePoints = new ArrayList<GeoPoint>();
		initMap();
		initMapLocation();
		// The adapter starts with no list, and its constructor substitutes an empty one;
		// initStopsNearBy later hands it the nearbyStops list itself.
		mStopsAdapter = new StopsAdapter(this, null, mrtSetting.getDisplayMode());
		stopsListView.setAdapter(mStopsAdapter);

		locationHelper = LocationHelper.instance(this);
		myLocationListener = new MyLocationListener();
		// The listener is registered only once here; onResume and onPause switch the helper on and
		// off around it.
		locationHelper.registerListener(myLocationListener);
	}

	/**
	 * Receives fixes from LocationHelper, applies the city's GPS correction to GPS fixes, closes
	 * the waiting dialog and passes the fix on to locationUpdated. Null fixes are ignored.
	 */
	private class MyLocationListener implements LocationUpdateListener {

		@Override
		public void notifyLocationUpdate(Location newLocation) {
			if (newLocation != null) {
				// location and newLocation are the same object, so the correction below changes
				// the caller's Location in place.
				location = newLocation;
				String cityId = mrtSetting.getCityId();
				double[] gps = mrtSetting.getGpsCorrection(cityId);

				// GPS fixes are shifted by the city's stored correction offset
				if (newLocation.getProvider().equals(LocationManager.GPS_PROVIDER)) {
					// Index 0 of the correction is added to latitude and index 1 to longitude,
					// e.g. a fix at 31.230000 with a correction of 0.001 becomes 31.231000; fixes
					// from other providers are left unshifted.
					location.setLatitude(location.getLatitude() + gps[0]);
					location.setLongitude(location.getLongitude() + gps[1]);
				}
				// Dismissing here fires the dismiss listener, which reads the location just stored
				// and so sets the found title.
				dialogDismiss();
				locationUpdated(location);
			}
		}
	}

	public void initMap() {
		mapView = (MapView) this.findViewById(R.id.mylocation_mapview);
		View zoomView = mapView.getZoomControls();
		zoomLayout = (LinearLayout) this.findViewById(R.id.zoomLayout);
		// The map's own zoom controls are moved into the layout's zoomLayout container instead of
		// being left on the map.
		zoomLayout.addView(zoomView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		mapView.displayZoomControls(true);
		mapView.setClickable(true);
		mapView.getController().setZoom(INIT_ZOOM);
	}

	public void initMapLocation() {
		setSubTitle(R.string.mylocation_waiting);
		// locMan is later used by onResume to check whether GPS or network location is enabled.
		locMan = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		locProvider = LocationManager.GPS_PROVIDER;
	}

	public void initLocation() {
		if (location == null) {
			setSubTitle(R.string.mylocation_no_found);
		} else {
			setSubTitle(R.string.mylocation_title);
		}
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
	 * Replaces the nearby-stop list with up to MAX_STOPS stops within MAX_DISTANCE of the fix,
	 * builds one StopOverlay per stop, and switches the panel between the list and the empty
	 * message. The badge shows the stop count.
	 */
	public void initStopsNearBy(Location newLocation) {
		int totalStops = 0;
		TextView numText = (TextView) findViewById(R.id.notifications_bar_badge_text);
		FrameLayout emptyFrame = (FrameLayout) findViewById(R.id.empty);

		// getStop - maxStops, but can't be more than maxDistance
		nearbyStops.clear();
		nearbyOverlay.clear();
		boolean isEmpty = false;

		if (newLocation != null) {
			// nearbyStops now refers to the list the city returns, which is why the adapter is
			// handed the new reference below.
			nearbyStops = mrtCurrentCity.findNearByStops(newLocation, MAX_STOPS, MAX_DISTANCE);

			totalStops = nearbyStops.size();
			for (MRTStop stop : nearbyStops) {
				nearbyOverlay.add(new StopOverlay(this, stop, mrtSetting.getDisplayMode(), true));
			}
			if (totalStops == 0) {
				isEmpty = true;
			}
		} else {
			isEmpty = true;
		}
		// Both a null fix and a fix with no stops in range end up in the empty state: badge "0",
		// list hidden, message shown and spinner hidden.
		if (isEmpty) {
			numText.setText("0");
			stopsListView.setVisibility(View.GONE);
			emptyFrame.setVisibility(View.VISIBLE);
			TextView list_empty_text = (TextView) findViewById(R.id.list_empty_text);
			list_empty_text.setVisibility(View.VISIBLE);
			list_empty_text.setText(R.string.mylocation_no_found_nearbystops);
			findViewById(R.id.list_empty_progress).setVisibility(View.GONE);
		} else {
			numText.setText("" + totalStops);
			stopsListView.setVisibility(View.VISIBLE);
			emptyFrame.setVisibility(View.GONE);

			// The adapter and nearbyStops share one list, so row positions in onItemClick and the
			// context menu index the same stops that are displayed.
			mStopsAdapter.setmStops(nearbyStops);
			mStopsAdapter.notifyDataSetChanged();
		}
	}

	public void setSubTitle(String title) {
		TextView textViewTitle = (TextView) findViewById(R.id.fat_title_bar_title);
		textViewTitle.setText(title);
	}

	public void setSubTitle(int title) {
		TextView textViewTitle = (TextView) findViewById(R.id.fat_title_bar_title);
		textViewTitle.setText(title);
	}

	/**
	 * Rebuilds the overlay stack from scratch on each update, which drops the previous
	 * RouteOverlay and old stop markers. The route is added last so it is drawn above the stops.
	 */
	public void createMapOverlay() {
		List<Overlay> overlays = mapView.getOverlays();
		overlays.clear();

		for (StopOverlay stopOverlay : nearbyOverlay) {
			mapView.getOverlays().add(stopOverlay);
		}

		// Draw relies on routePoints having at least one point, so the route overlay is added only
		// when it does.
		if (routePoints.size() > 0) {
			routeOverlay = new RouteOverlay();
			mapView.getOverlays().add(routeOverlay);
		}
		mapView.invalidate();
	}

	public void locationUpdated(Location loc) {
		if (loc != null) {
			double lat = loc.getLatitude();
			double lng = loc.getLongitude();
			// GeoPoint takes integer microdegrees, e.g. latitude 31.2304 becomes 31230400; the
			// cast truncates toward zero.
			GeoPoint newPoint = new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6));
			// This class never removes points, so the drawn path keeps every fix since the
			// activity was created.
			routePoints.add(newPoint);
			setSubTitle(R.string.mylocation_title);
			mapView.getController().setCenter(newPoint);
			initStopsNearBy(loc);
			createMapOverlay();
			mapView.invalidate();
		}
	}

	@Override
	protected boolean isLocationDisplayed() {
		return true;
	}

	@Override
	protected boolean isRouteDisplayed() {
		return true;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Draws the path of received fixes: a marker at the first fix, a blue polyline through all
	 * fixes, and a second marker at the latest fix.
	 */
	private class RouteOverlay extends Overlay {

		private List<Point> points;
		private int drawNum;

		public RouteOverlay() {
			super();
			points = new ArrayList<Point>();
			drawNum = 0;
		}

		@Override
		public boolean onTouchEvent(MotionEvent e, MapView mapView) {
			return super.onTouchEvent(e, mapView);
		}

		@Override
		public boolean onTap(GeoPoint p, MapView mapView) {
			return super.onTap(p, mapView);
		}

		public void draw(Canvas canvas, MapView mapView, boolean shadow) {

			// Only the non-shadow pass draws anything, so the path is painted once per frame.
			if (!shadow) {

				drawNum++;
				Projection projection = mapView.getProjection();
				Point tempPoint;
				points.clear();

				// Pixel positions are recomputed on every draw because they change whenever the
				// map is panned or zoomed.
				for (GeoPoint tempGeoPoint : routePoints) {
					tempPoint = new Point();
					projection.toPixels(tempGeoPoint, tempPoint);
					points.add(tempPoint);
				}

				/* Draw Start Point */
				Bitmap gmarker = BitmapFactory.decodeResource(MyLocationActivity.this.getResources(),
						R.drawable.gmarker);
				int gmarkerWidth = gmarker.getWidth();
				int gmarkerHeight = gmarker.getHeight();
				// The marker is anchored at its bottom centre. A 20x34 bitmap at pixel (100, 200)
				// is drawn from (90, 166), so its tip sits on the point.
				canvas.drawBitmap(gmarker, points.get(0).x - gmarkerWidth / 2, points.get(0).y
						- gmarkerHeight, null);

				/* Draw Line */
				Path linesPath = new Path();
				Paint linePaint = new Paint();
				linePaint.setColor(0xFF3B5998);// Blue Color
				linePaint.setStrokeWidth(LINE_WIDTH);
				linePaint.setStyle(Paint.Style.STROKE);

				linesPath.moveTo(points.get(0).x, points.get(0).y);

				// With one fix only the start marker is drawn; the line and the end marker need at
				// least two points.
				if (points.size() > 1) {
					for (int i = 1; i < points.size(); i++) {
						linesPath.lineTo(points.get(i).x, points.get(i).y);
					}
					canvas.drawPath(linesPath, linePaint);
					int last = points.size() - 1;
					canvas.drawBitmap(gmarker, points.get(last).x - gmarkerWidth / 2,
							points.get(last).y - gmarkerHeight, null);
				}
			}
		}
	}

	/**
	 * Non-cancellable prompt shown when neither GPS nor network location is enabled. Yes opens the
	 * system location settings, and No just closes it.
	 */
	private void buildAlertMessageNoGps() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.mylocation_no_gps_info).setCancelable(false)
				.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						MyLocationActivity.this.launchGPSOptions();
					}
				}).setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						dialog.cancel();
					}
				});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Prompt shown when a fix exists but the current city has no stored GPS correction. Yes opens
	 * GpsCorrectionActivity.
	 */
	private void buildAlertMessageNoGpsCorrection() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.gps_buildalertmessage).setCancelable(false)
				.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						MyLocationActivity.this.launchGPSCorrection();
					}
				}).setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						dialog.cancel();
					}
				});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	private void launchGPSOptions() {
		final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		startActivity(intent);
	}

	private void launchGPSCorrection() {
		Intent intent = new Intent();
		intent.setClass(MyLocationActivity.this, GpsCorrectionActivity.class);
		startActivity(intent);
	}

	/**
	 * Adapter for the nearby-stop rows. It keeps the display mode it was created with, so names
	 * use the mode from onCreate time.
	 */
	private class StopsAdapter extends BaseAdapter {
		private List<MRTStop> mStops;
		private Context mContext;
		private String mDisplayMode;
		private LayoutInflater mlayoutInflater;

		public StopsAdapter(Context mContext, List<MRTStop> mStops, String mDisplayMode) {
			super();
			this.mContext = mContext;
			// A null list is replaced by an empty one so getCount can always call size.
			if (mStops == null) {
				this.mStops = new ArrayList<MRTStop>();
			} else {
				this.mStops = mStops;
			}
			this.mDisplayMode = mDisplayMode;
			mlayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return mStops.size();
		}

		@Override
		public Object getItem(int position) {
			return mStops.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public List<MRTStop> getmStops() {
			return mStops;
		}

		public void setmStops(List<MRTStop> mStops) {
			this.mStops = mStops;
		}

		/**
		 * Rows are recycled through convertView, so each branch below sets its layout's visibility
		 * explicitly. Otherwise a recycled row could keep a section shown or hidden from another
		 * stop.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			MRTStop mrtStop = mStops.get(position);

			if (convertView == null) {
				convertView = mlayoutInflater.inflate(R.layout.nearby_stop_item, null);
			}

			// Image - Next Stop
			ImageView imageView = (ImageView) convertView.findViewById(R.id.nearbystop_nextimage);
			imageView.setImageResource(R.drawable.stop);
			imageView.setScaleType(ImageView.ScaleType.CENTER);

			// Distance
			TextView distanceView = (TextView) convertView.findViewById(R.id.nearbystop_distance);
			String distance = MRTUtils.formatDistance(mrtStop.getDistance());
			distanceView.setText(distance);

			// Stop First name
			TextView textFirstName = (TextView) convertView
					.findViewById(R.id.nearbystop_stopfirstname);
			textFirstName.setText(mrtStop.getFirstName(mDisplayMode));

			// Line First name
			TextView textFirstLineName = (TextView) convertView
					.findViewById(R.id.nearbystop_linefirstname);
			textFirstLineName.setText(mrtStop.getLine().getFirstName(mDisplayMode) + ":");

			// Second name
			LinearLayout secondname_layout = (LinearLayout) convertView
					.findViewById(R.id.nearbystop_secondname_layout);
			TextView textSecondName = (TextView) convertView
					.findViewById(R.id.nearbystop_stopsecondname);
			TextView textSecondLineName = (TextView) convertView
					.findViewById(R.id.nearbystop_linesecondname);
			String stopSecondName = mrtStop.getSecondName(mDisplayMode);
			// The second-name row, stop and line, is hidden when the stop has no second name in
			// this display mode.
			if (TextUtils.isEmpty(stopSecondName)) {
				secondname_layout.setVisibility(LinearLayout.GONE);
			} else {
				secondname_layout.setVisibility(LinearLayout.VISIBLE);
				textSecondName.setText(stopSecondName);
				textSecondLineName
						.setText(mrtStop.getLine().getSecondName(mDisplayMode) + ":");
			}

			// Exchange
			String exchangeLines = "";
			// Builds a comma-joined list of the lines a stop connects to, e.g. two lines named A
			// and B give "A,B". Line ids that the current city cannot resolve are skipped.
			for (String lineId : mrtStop.getExchangeLines()) {
				MRTLine tempLine = mrtCurrentCity.findLine(lineId);
				if (tempLine != null) {
					String lineName = tempLine.getDisplayName(mDisplayMode);
					if (TextUtils.isEmpty(exchangeLines)) {
						exchangeLines = lineName;
					} else {
						exchangeLines += "," + lineName;
					}
				}
			}
			LinearLayout exchange_layout = (LinearLayout) convertView
					.findViewById(R.id.nearbystop_exchange_layout);
			TextView thirdName = (TextView) convertView.findViewById(R.id.nearbystop_exchange);
			// The exchange row is shown only when at least one connecting line resolved; its text
			// is the Exchange label followed directly by the names.
			if (exchangeLines.length() > 0) {
				String exchangeText = mContext.getResources().getString(R.string.Exchange);
				exchange_layout.setVisibility(LinearLayout.VISIBLE);
				thirdName.setText(exchangeText + exchangeLines);
			} else {
				exchange_layout.setVisibility(LinearLayout.GONE);
			}
			return convertView;
		}
	}

	/**
	 * Converts the stop's coordinates to microdegrees, closes the sliding stop panel so the map is
	 * visible, then animates the map to the stop.
	 */
	public void moveToStop(MRTStop stop) {
		String stopId = stop.getId();
		String lineId = stop.getLine().getLineId();
		int lat = (int) (stop.getPoint().getLat() * 1E6);
		int lng = (int) (stop.getPoint().getLng() * 1E6);
		GeoPoint stopPoint = new GeoPoint(lat, lng);
		SlidingDrawer mylocationSliding = (SlidingDrawer) findViewById(R.id.mylocation_nearbystops_panel_wrapper);
		mylocationSliding.animateClose();
		mapView.getController().animateTo(stopPoint);
	}

	/**
	 * The target activity receives the stop through the "lineId" and "stopId" extras.
	 */
	public void startStopActivity(String lineId, String stopId) {
		Intent intent = new Intent();
		intent.setClass(this, StopActivity.class);
		intent.putExtra("lineId", lineId);
		intent.putExtra("stopId", stopId);
		startActivity(intent);
	}

	public void startStopImageActivity(String lineId, String stopId) {
		Intent intent = new Intent();
		intent.setClass(MyLocationActivity.this, StopImageActivity.class);
		intent.putExtra("lineId", lineId);
		intent.putExtra("stopId", stopId);
		startActivity(intent);
	}

	/**
	 * Handles the stop context menu for the row at info.position: go to the stop on the map, show
	 * opening times, show transport links, or open the gate image.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info;
		try {
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			return true;
		}

		// Looked up in nearbyStops, the same list the adapter shows, so the position maps to the
		// stop that was pressed.
		MRTStop stop = nearbyStops.get(info.position);
		if (stop == null) {
			return true;
		}

		MRTStopDialog dialog = null;

		switch (item.getItemId()) {
		case R.id.stopsmenu_goto:
			moveToStop(stop);
			break;
		case R.id.stopsmenu_openclose:
			dialog = new MRTStopDialog(this, stop, mrtSetting.getDisplayMode());
			dialog.createOpenCloseTimeDialog().show();
			break;
		case R.id.stopsmenu_bus:
			dialog = new MRTStopDialog(this, stop, mrtSetting.getDisplayMode());
			dialog.createTransportationDialog().show();
			break;
		case R.id.stopsmenu_gate:
			startStopImageActivity(stop.getLine().getLineId(), stop.getId());
			break;
		default:
			break;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onContextMenuClosed(Menu menu) {
		super.onContextMenuClosed(menu);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

		AdapterView.AdapterContextMenuInfo info;
		try {
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			return;
		}

		MRTStop stop = nearbyStops.get(info.position);
		// No menu is inflated when the row has no stop.
		if (stop != null) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.stops_context_menu, menu);

			/*
			 * Set Context Menu item according to transportation, open or close time existence
			 */
			MRTStopDialog dialog = new MRTStopDialog(this, stop, mrtSetting.getDisplayMode());
			if (!dialog.isHaveTransportation()) {
				MenuItem item_bus = menu.findItem(R.id.stopsmenu_bus);
				item_bus.setVisible(false);
			}
			if (!dialog.isHaveOpenCloseTime()) {
				MenuItem item_open = menu.findItem(R.id.stopsmenu_openclose);
				item_open.setVisible(false);
			}
			if (!dialog.isHaveGateImage()) {
				MenuItem item_gate = menu.findItem(R.id.stopsmenu_gate);
				item_gate.setVisible(false);
			}
			super.onCreateContextMenu(menu, v, menuInfo);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		MRTStop stop = nearbyStops.get(position);
		if (stop != null) {
			moveToStop(stop);
		}
	}

	/**
	 * Starts location updates and allows the waiting dialog to show again. If both providers are
	 * off it asks the user to enable them. Otherwise it waits for a first fix, or, when a fix
	 * already exists from before this resume, prompts for GPS correction if the city has none.
	 */
	@Override
	protected void onResume() {

		locationHelper.start();
		isDialogShowed = false;

		if (!locMan.isProviderEnabled(LocationManager.GPS_PROVIDER)
				&& !locMan.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			buildAlertMessageNoGps();
		} else {
			if (location == null) {
				dialogShow();
			}
			if (location != null) {
				String cityId = mrtSetting.getCityId();
				if (!mrtSetting.isGpsCorrected(cityId)) {
					buildAlertMessageNoGpsCorrection();
				}
			}
		}
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		// Updates are stopped while the activity is not in the foreground; onResume starts them
		// again.
		locationHelper.stop();
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
