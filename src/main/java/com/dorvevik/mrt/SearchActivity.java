/*
 * Lets the user search the stops of the current city by typed text and shows the matches in a
 * list. The Done key or Enter calls initStops, which asks the city for matches, swaps them into
 * the adapter and switches between the list and an empty/progress frame. mSearchStops is shared by
 * the adapter and by the click and context-menu handlers, so a list position indexes straight into
 * it. Tapping a row opens StopActivity. A long press builds a menu whose entries are hidden when
 * MRTStopDialog reports that the stop lacks that data, and each entry opens a dialog or another
 * activity keyed by line id and stop id.
 */
package com.dorvevik.mrt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvevik.mrt.lib.MRTCity;
import com.dorvevik.mrt.lib.MRTLine;
import com.dorvevik.mrt.lib.MRTSetting;
import com.dorvevik.mrt.lib.MRTSingleton;
import com.dorvevik.mrt.lib.MRTStop;
import com.dorvevik.mrt.lib.MRTStopDialog;
import com.dorvevik.mrt.lib.MRTUtils;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends Activity implements AdapterView.OnItemClickListener {
	private ListView stopsListView;
	private MRTCity mrtCurrentCity;
	private EditText searchText;
	private StopsAdapter mStopsAdapter;
	/**
	 * Current results. initStops replaces this list on each search, and onItemClick and both
	 * context-menu methods read it by position, which works because the adapter is given this same
	 * list.
	 */
	private List<MRTStop> mSearchStops;
	private MRTSetting mrtSetting;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);

		searchText = (EditText) findViewById(R.id.search_text);

		View titleView = findViewById(R.id.title_search);
		titleView.setVisibility(View.GONE);

		searchText
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						boolean handled = false;
						// IME_ACTION_DONE covers the soft keyboard's action button, and the Enter
						// check covers hardware keys, where event is non-null. Returning true
						// marks the action as consumed; any other action returns false and keeps
						// the default handling.
						if (actionId == EditorInfo.IME_ACTION_DONE
								|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
							InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(
									searchText.getWindowToken(), 0);
							initStops(v.getText().toString());
							handled = true;
						}
						return handled;
					}
				});

		mrtSetting = new MRTSetting(this);

		// Current city taken from the shared singleton; both the search and the exchange-line
		// lookups in getView go through it.
		mrtCurrentCity = MRTSingleton.getCurrentCity(this);

		mSearchStops = new ArrayList<MRTStop>();

		// The adapter keeps the display mode read once here, while the dialogs below ask
		// mrtSetting each time they are built.
		mStopsAdapter = new StopsAdapter(this, mSearchStops,
				mrtSetting.getDisplayMode());

		stopsListView = (ListView) findViewById(R.id.searchstopsListView);
		stopsListView.setAdapter(mStopsAdapter);

		registerForContextMenu(stopsListView);

		stopsListView.setOnItemClickListener(this);

	}

	/**
	 * Runs the search on the calling thread: it first shows the progress frame, then fills in the
	 * results. A null or empty query skips the city search and shows the no-result message, as
	 * does a search that returns zero stops.
	 */
	public void initStops(String search) {

		stopsListView.setVisibility(View.GONE);

		FrameLayout emptyFrame = (FrameLayout) findViewById(R.id.empty);
		emptyFrame.setVisibility(View.VISIBLE);
		findViewById(R.id.list_empty_text).setVisibility(View.GONE);
		findViewById(R.id.list_empty_progress).setVisibility(View.VISIBLE);
		TextView list_empty_progress_text = (TextView) findViewById(R.id.list_empty_progress_text);
		list_empty_progress_text.setVisibility(View.VISIBLE);
		list_empty_progress_text.setText(R.string.search_waiting);
		findViewById(R.id.list_empty_progressbar).setVisibility(View.VISIBLE);

		// Clears the old list before any replacement, so an empty query leaves both the field and
		// the adapter holding the same empty list.
		mSearchStops.clear();

		boolean isEmpty = false;

		if (TextUtils.isEmpty(search))
			isEmpty = true;
		else {
			// The returned list replaces the field rather than filling it, so the adapter has to
			// be pointed at it again below.
			mSearchStops = mrtCurrentCity.searchStops(search);
			if (mSearchStops.size() == 0)
				isEmpty = true;
		}

		// Both branches hand the list to the adapter and notify it, so an earlier result set never
		// stays on screen.
		if (isEmpty) {
			stopsListView.setVisibility(View.GONE);
			emptyFrame.setVisibility(View.VISIBLE);
			TextView list_empty_text = (TextView) findViewById(R.id.list_empty_text);
			list_empty_text.setVisibility(View.VISIBLE);
			list_empty_text.setText(R.string.search_no_result);
			findViewById(R.id.list_empty_progress).setVisibility(View.GONE);
			mStopsAdapter.setmStops(mSearchStops);
			mStopsAdapter.notifyDataSetChanged();
		} else {
			stopsListView.setVisibility(View.VISIBLE);
			emptyFrame.setVisibility(View.GONE);
			mStopsAdapter.setmStops(mSearchStops);
			mStopsAdapter.notifyDataSetChanged();
		}

	}

	/**
	 * The "lineId" and "stopId" extras are the keys StopActivity reads in onCreate; the two
	 * helpers below use the same keys.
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
		intent.setClass(this, StopImageActivity.class);
		intent.putExtra("lineId", lineId);
		intent.putExtra("stopId", stopId);
		startActivity(intent);
	}

	public void startStopAlarmActivity(String lineId, String stopId) {
		Intent intent = new Intent();
		intent.setClass(this, AlarmActivity.class);
		intent.putExtra("lineId", lineId);
		intent.putExtra("stopId", stopId);
		startActivity(intent);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info;

		// If the menu info is not adapter info, the selection is reported as handled and nothing
		// is done.
		try {
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			return true;
		}

		// The menu position indexes mSearchStops directly, which matches the rows only because the
		// adapter holds this same list.
		MRTStop stop = mSearchStops.get(info.position);
		if (stop == null)
			return true;

		switch (item.getItemId()) {
		case R.id.stopsmenu_openclose:
			MRTStopDialog openCloseDialog = new MRTStopDialog(this, stop,
					mrtSetting.getDisplayMode());
			openCloseDialog.createOpenCloseTimeDialog().show();
			break;
		case R.id.stopsmenu_bus:
			MRTStopDialog transportDialog = new MRTStopDialog(this, stop,
					mrtSetting.getDisplayMode());
			transportDialog.createTransportationDialog().show();
			break;
		case R.id.stopsmenu_gate:
			startStopImageActivity(stop.getLine().getLineId(), stop.getId());
			break;
		case R.id.stopsmenu_goto:
			startStopActivity(stop.getLine().getLineId(), stop.getId());
			break;
		case R.id.stopsmenu_alarm:
			startStopAlarmActivity(stop.getLine().getLineId(), stop.getId());
			break;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onContextMenuClosed(Menu menu) {
		super.onContextMenuClosed(menu);
	}

	/**
	 * Builds the long-press menu for one result. MRTStopDialog is used here only to test which
	 * data the stop has, and entries without that data are hidden rather than removed.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info;

		try {
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			return;
		}

		MRTStop stop = mSearchStops.get(info.position);
		if (stop == null)
			return;

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.stops_context_menu, menu);

		MRTStopDialog dialog = new MRTStopDialog(this, stop,
				mrtSetting.getDisplayMode());

		if (dialog.isHaveTransportation() == false) {
			MenuItem item_bus = menu.findItem(R.id.stopsmenu_bus);
			item_bus.setVisible(false);
		}

		if (dialog.isHaveOpenCloseTime() == false) {
			MenuItem item_open = menu.findItem(R.id.stopsmenu_openclose);
			item_open.setVisible(false);
		}

		if (dialog.isHaveGateImage() == false) {
			MenuItem item_gate = menu.findItem(R.id.stopsmenu_gate);
			item_gate.setVisible(false);
		}

		super.onCreateContextMenu(menu, v, menuInfo);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// A row tap always goes to the stop's map view.
		MRTStop stop = mSearchStops.get(position);
		if (stop == null)
			return;
		startStopActivity(stop.getLine().getLineId(), stop.getId());
	}

	/**
	 * Adapter over a list of stops drawn with the nearby_stop_item row layout. The item id is
	 * simply the position, and setmStops swaps the backing list without notifying, so callers
	 * follow it with notifyDataSetChanged.
	 */
	private class StopsAdapter extends BaseAdapter {
		private Context mContext;
		private LayoutInflater mlayoutInflater;
		private List<MRTStop> mStops;
		private String mDisplayMode;

		public StopsAdapter(Context context, List<MRTStop> stops,
				String displayMode) {
			mContext = context;

			// A null list becomes an empty one, so getCount returns 0 instead of failing.
			if (stops == null)
				mStops = new ArrayList<MRTStop>();
			else
				mStops = stops;
			mDisplayMode = displayMode;
			mlayoutInflater = (LayoutInflater) context
					.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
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

		public void setmStops(List<MRTStop> stops) {
			mStops = stops;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MRTStop mrtStop = mStops.get(position);
			View rowView = convertView;

			// Recycled rows are reused as they are, so each view below is set or hidden on every
			// call to overwrite values left over from an earlier stop.
			if (rowView == null)
				rowView = mlayoutInflater.inflate(R.layout.nearby_stop_item,
						null);

			ImageView imageView = (ImageView) rowView
					.findViewById(R.id.nearbystop_nextimage);
			imageView.setImageResource(R.drawable.stop);
			imageView.setScaleType(ImageView.ScaleType.CENTER);

			TextView distanceView = (TextView) rowView
					.findViewById(R.id.nearbystop_distance);
			String distance = MRTUtils.formatDistance(mrtStop.getDistance());
			distanceView.setText(distance);
			distanceView.setVisibility(View.GONE);

			TextView textFirstName = (TextView) rowView
					.findViewById(R.id.nearbystop_stopfirstname);
			textFirstName.setText(mrtStop.getFirstName(mDisplayMode));
			TextView textFirstLineName = (TextView) rowView
					.findViewById(R.id.nearbystop_linefirstname);
			// A colon is appended so the line name reads as a prefix to the stop name.
			textFirstLineName.setText(mrtStop.getLine().getFirstName(
					mDisplayMode)
					+ ":");

			LinearLayout secondname_layout = (LinearLayout) rowView
					.findViewById(R.id.nearbystop_secondname_layout);
			TextView textSecondName = (TextView) rowView
					.findViewById(R.id.nearbystop_stopsecondname);
			TextView textSecondLineName = (TextView) rowView
					.findViewById(R.id.nearbystop_linesecondname);
			String stopSecondName = mrtStop.getSecondName(mDisplayMode);
			// The second-name row is hidden when the stop has no second name in the current
			// display mode.
			if (TextUtils.isEmpty(stopSecondName)) {
				secondname_layout.setVisibility(View.GONE);
			} else {
				secondname_layout.setVisibility(View.VISIBLE);
				textSecondName.setText(stopSecondName);
				textSecondLineName.setText(mrtStop.getLine().getSecondName(
						mDisplayMode)
						+ ":");
			}

			// Builds a comma-joined list of exchange line names and skips ids the city cannot
			// resolve. For exchange ids A, B, C where B is unknown, the result is "nameA,nameC".
			String exchangeLines = "";
			for (String lineId : mrtStop.getExchangeLines()) {
				MRTLine tempLine = mrtCurrentCity.findLine(lineId);
				if (tempLine == null)
					continue;
				String lineName = tempLine.getDisplayName(mDisplayMode);
				if (TextUtils.isEmpty(exchangeLines))
					exchangeLines = lineName;
				else
					exchangeLines = exchangeLines + "," + lineName;
			}

			LinearLayout exchange_layout = (LinearLayout) rowView
					.findViewById(R.id.nearbystop_exchange_layout);

			TextView thirdName = (TextView) rowView
					.findViewById(R.id.nearbystop_exchange);
			// The Exchange label is joined to the names directly; no separator is added here.
			if (exchangeLines.length() > 0) {
				String exchangeText = mContext.getResources().getString(
						R.string.Exchange);
				exchange_layout.setVisibility(View.VISIBLE);
				thirdName.setText(exchangeText + exchangeLines);
			} else {
				exchange_layout.setVisibility(View.GONE);
			}
			return rowView;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The analytics session follows the activity, resuming here and pausing in onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
