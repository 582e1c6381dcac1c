/*
 * Lists the stops of one line, chosen by the lineId extra. Each row shows the stop's names and the
 * lines it connects to. A tap opens StopActivity for that stop. A long press opens a context menu
 * whose items start the stop, alarm or image screens, or show the open/close time or transport
 * dialog. Items are hidden when MRTStopDialog reports that the stop has no such data. Every screen
 * started from here gets the same lineId and stopId extras, and StopImageActivity reads exactly
 * these two back.
 */
package com.dorvevik.mrt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvevik.mrt.lib.MRTCity;
import com.dorvevik.mrt.lib.MRTLine;
import com.dorvevik.mrt.lib.MRTSetting;
import com.dorvevik.mrt.lib.MRTSingleton;
import com.dorvevik.mrt.lib.MRTStop;
import com.dorvevik.mrt.lib.MRTStopDialog;
import com.mobclick.android.MobclickAgent;

import java.util.List;

public class StopsActivity extends Activity implements AdapterView.OnItemClickListener {

	private ListView mStopsListView;
	private StopsAdapter mAdapter;
	private MRTCity mrtCurrentCity;
	private MRTLine mrtLine;
	private MRTSetting mrtSetting;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stops);

		// Must come after setContentView, because it looks up views in the stops layout.
		UIHelper.setupSearch(this);

		String lineId = getIntent().getStringExtra("lineId");

		mrtCurrentCity = MRTSingleton.getCurrentCity(this);
		mrtLine = mrtCurrentCity.findLine(lineId);
		mrtSetting = new MRTSetting(this);

		// The adapter receives the display mode once, so the rows keep the naming mode that was in
		// effect when the screen opened.
		mAdapter = new StopsAdapter(this, mrtLine.getStops(),
				mrtSetting.getDisplayMode());
		mStopsListView = (ListView) findViewById(R.id.stopsListView);
		mStopsListView.setAdapter(mAdapter);
		mStopsListView.setOnItemClickListener(this);
		// Registering the list makes a long press call onCreateContextMenu with
		// AdapterContextMenuInfo for the pressed row.
		registerForContextMenu(mStopsListView);

		setupCityTitle();
	}

	public void setupCityTitle() {
		TextView textViewCurrentCity = (TextView) findViewById(R.id.fat_title_bar_subtitle);
		TextView textViewTitle = (TextView) findViewById(R.id.fat_title_bar_title);

		// The subtitle shows the line name, and the title shows a fixed label.
		textViewCurrentCity.setText(mrtLine.getDisplayName(mrtSetting
				.getDisplayMode()));
		textViewTitle.setText(R.string.stops_current_line);
	}

	/**
	 * The three start methods differ only in their target class; the extra keys must match what
	 * each target reads.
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
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info;
		try {
			// Menu info that does not come from an adapter means there is no row to act on, so no
			// menu is built.
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			return;
		}

		// Indexes getStops() by row position, relying on the adapter showing that list in the same
		// order.
		MRTStop stop = mrtLine.getStops().get(info.position);

		if (stop != null) {
			// All menu items are inflated first, and the ones whose data is missing are then
			// hidden; the dialog is built here only to ask which data the stop has.
			getMenuInflater().inflate(R.menu.stops_context_menu, menu);

			MRTStopDialog dialog = new MRTStopDialog(this, stop,
					mrtSetting.getDisplayMode());
			// disable bus menu if no transportation data
			if (!dialog.isHaveTransportation()) {
				MenuItem item_bus = menu.findItem(R.id.stopsmenu_bus);
				item_bus.setVisible(false);
			}
			
			if (!dialog.isHaveOpenCloseTime()) {
				MenuItem item_open = menu.findItem(R.id.stopsmenu_openclose);
				item_open.setVisible(false);
			}
			
			// hide the gate image if not available
			if (!dialog.isHaveGateImage()) {
				MenuItem item_gate = menu.findItem(R.id.stopsmenu_gate);
				item_gate.setVisible(false);			
			}
			
			super.onCreateContextMenu(menu, v, menuInfo);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info;
		try {
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			// When there is no row to act on, this returns true without calling super.
			return true;
		}

		MRTStop stop = mrtLine.getStops().get(info.position);

		if (stop == null) {
			return true;
		}

		switch (item.getItemId()) {
		case R.id.stopsmenu_goto:
			startStopActivity(mrtLine.getLineId(), stop.getId());
			break;

		case R.id.stopsmenu_alarm:
			// create setting alarm dialog
			startStopAlarmActivity(mrtLine.getLineId(), stop.getId());
			break;

		case R.id.stopsmenu_openclose:
			// create menu dialog
			MRTStopDialog openCloseDialog = new MRTStopDialog(this, stop,
					mrtSetting.getDisplayMode());
			openCloseDialog.createOpenCloseTimeDialog().show();
			break;
			
		case R.id.stopsmenu_bus:
			// create menu dialog
			MRTStopDialog transportDialog = new MRTStopDialog(this, stop,
					mrtSetting.getDisplayMode());
			transportDialog.createTransportationDialog().show();
			break;

		case R.id.stopsmenu_gate:
			// Opens StopImageActivity, which loads the image for this stop.
			startStopImageActivity(mrtLine.getLineId(), stop.getId());
			break;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// Uses the same mapping from position to stop as the context menu.
		MRTStop stop = mrtLine.getStops().get(position);

		if (stop != null) {
			startStopActivity(mrtLine.getLineId(), stop.getId());
		}
	}

	/**
	 * Adapter over the given stop list; the item ids are simply the list positions.
	 */
	private class StopsAdapter extends BaseAdapter {

		private Context mContext;
		private List<MRTStop> mStops;
		private String mDisplayMode;
		private LayoutInflater mlayoutInflater;

		public StopsAdapter(Context context, List<MRTStop> stops,
				String displayMode) {
			mContext = context;
			mStops = stops;
			mDisplayMode = displayMode;
			mlayoutInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return mStops.size();
		}

		public Object getItem(int position) {
			return mStops.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			TextView textFirstName, textSecondName, textThirdName;

			MRTStop stop = mStops.get(position);

			// Rows are recycled and convertView may already be filled, so every optional view
			// below has its visibility set in both branches; otherwise a row would keep the state
			// of the stop it showed before.
			if (convertView == null) {
				convertView = mlayoutInflater.inflate(R.layout.main_listview_item,
						null);
			}

			textFirstName = (TextView) convertView
					.findViewById(R.id.mainlist_firstname);
			textFirstName.setText(stop.getFirstName(mDisplayMode));

			textSecondName = (TextView) convertView
					.findViewById(R.id.mainlist_secondname);

			String secondname = stop.getSecondName(mDisplayMode);
			// A null or empty second name hides that text view instead of leaving a blank line.
			if (TextUtils.isEmpty(secondname)) {
				textSecondName.setVisibility(View.GONE);
			} else {
				textSecondName.setVisibility(View.VISIBLE);
				textSecondName.setText(secondname);
			}

			ImageView nextImage = (ImageView) convertView
					.findViewById(R.id.mainlist_nextimage);
			nextImage.setImageResource(R.drawable.stop);
			nextImage.setScaleType(ImageView.ScaleType.CENTER);

			// Exchange Lines
			MRTLine tempLine;
			// exchangeLine starts empty, so the first name found is taken as it is and later names
			// are joined with commas.
			String lineName, exchangeLine = "";

			// Ids for which findLine returns null are skipped; for example, ids A, X, B with X
			// unknown give "A's name,B's name".
			for (String lineId : stop.getExchangeLines()) {
				tempLine = mrtCurrentCity.findLine(lineId);
				if (tempLine != null) {
					lineName = tempLine.getDisplayName(mDisplayMode);
					if (TextUtils.isEmpty(exchangeLine)) {
						exchangeLine = lineName;
					} else {
						exchangeLine += "," + lineName;
					}
				}
			}

			textThirdName = (TextView) convertView
					.findViewById(R.id.mainlist_thirdname);

			// The third line shows the Exchange string directly followed by the joined names, and
			// is hidden when no exchange line was found.
			if (exchangeLine.length() > 0) {
				String exchangeText = mContext.getResources().getString(
						R.string.Exchange);

				textThirdName.setVisibility(View.VISIBLE);
				textThirdName.setText(exchangeText + exchangeLine);
				textThirdName.setTextColor(mContext.getResources().getColor(
						R.color.thread_topic));
			} else {
				textThirdName.setVisibility(View.GONE);
			}

			return convertView;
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
