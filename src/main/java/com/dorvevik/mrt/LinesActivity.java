/*
 * Lists the metro lines of the current city and opens the stop list for the chosen line. Lines
 * come from the shared current city in MRTSingleton and are shown through an inner adapter. The
 * display mode saved in MRTSetting decides which names each row shows. A tap, or the open-stops
 * item in the context menu, starts StopsActivity with the line's id in the "lineId" extra.
 * Analytics session calls bracket onResume and onPause.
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
import com.dorvevik.mrt.lib.MRTInfo;
import com.dorvevik.mrt.lib.MRTLine;
import com.dorvevik.mrt.lib.MRTSetting;
import com.dorvevik.mrt.lib.MRTSingleton;
import com.mobclick.android.MobclickAgent;

import java.util.List;

public class LinesActivity extends Activity implements AdapterView.OnItemClickListener {
	private List<MRTLine> mrtLines;
	private LinesAdapter mLinesAdapter;
	private ListView mLinesListView; // customed list view
	private MRTSetting mrtSetting;
	private MRTCity mrtCurrentCity;
	private MRTInfo mrtInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lines);
		UIHelper.setupSearch(this);

		mrtInfo = MRTSingleton.getMRTInfo(this.getApplicationContext());
		mrtCurrentCity = MRTSingleton.getCurrentCity(this
				.getApplicationContext());
		// Clicks and the context menu index mrtCurrentCity.getLines() by list position, so they
		// rely on it returning lines in the same order the adapter shows.
		mrtLines = mrtCurrentCity.getLines();
		mrtSetting = new MRTSetting(this);

		setupCityTitle();

		mLinesAdapter = new LinesAdapter(this, mrtLines, mrtSetting
				.getDisplayMode());

		mLinesListView = (ListView) this.findViewById(R.id.linesListView);
		mLinesListView.setAdapter(mLinesAdapter);
		mLinesListView.setOnItemClickListener(this);
		registerForContextMenu(mLinesListView); // long 事件点击
	}

	public void setupCityTitle() {
		TextView textViewCurrentCity = (TextView) this
				.findViewById(R.id.fat_title_bar_subtitle);
		TextView textViewTitle = (TextView) this
				.findViewById(R.id.fat_title_bar_title);

		textViewCurrentCity.setText(mrtCurrentCity.getDisplayName(mrtSetting
				.getDisplayMode()));
		textViewTitle.setText(R.string.home_current_city);
	}

	/**
	 * StopsActivity receives the chosen line through the "lineId" extra.
	 */
	public void startStopsActivity(String lineId) {
		Intent intent = new Intent();
		intent.setClass(this, StopsActivity.class);
		intent.putExtra("lineId", lineId);
		startActivity(intent);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Reuses the main options menu resource as the context menu; only menu_openstops is acted
		// on.
		getMenuInflater().inflate(R.menu.main_options_menu, menu);
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu info is an AdapterContextMenuInfo only for menus raised from an AdapterView;
		// any other kind leaves the selection unhandled here.
		AdapterView.AdapterContextMenuInfo info;
		try {
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			return false;
		}
		MRTLine mrtLine = mrtCurrentCity.getLines().get(info.position);
		// A null entry at that position leaves nothing to open.
		if (mrtLine == null) {
			return false;
		}
		switch (item.getItemId()) {
		case R.id.menu_openstops:
			startStopsActivity(mrtLine.getLineId());
			break;
		}
		// Even after handling the item, this returns the superclass result, which is false by
		// default in Activity.
		return super.onContextItemSelected(item);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		MRTLine mrtLine = mrtCurrentCity.getLines().get(position);
		if (mrtLine == null) {
			return;
		}
		startStopsActivity(mrtLine.getLineId());
	}

	private class LinesAdapter extends BaseAdapter {
		private Context mContext;
		private List<MRTLine> mLines;
		private LayoutInflater mlayoutInflater;
		/**
		 * Display-mode string passed to the line name getters; it is fixed at construction unless
		 * setDisplayMode is called.
		 */
		private String mDisplayMode;

		public LinesAdapter(Context context, List<MRTLine> lines,
				String displayMode) {
			mContext = context;
			mLines = lines;
			mlayoutInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mDisplayMode = displayMode;
		}

		public String getDisplayMode() {
			return mDisplayMode;
		}

		public void setDisplayMode(String mDisplayMode) {
			this.mDisplayMode = mDisplayMode;
		}

		public List<MRTLine> getLines() {
			return mLines;
		}

		public void setLines(List<MRTLine> mLines) {
			this.mLines = mLines;
		}

		public int getCount() {
			return mLines.size();
		}

		public Object getItem(int position) {
			return mLines.get(position);
		}

		/**
		 * Row positions double as item ids.
		 */
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Rows are recycled through convertView, so every row's state is set on each call: the
		 * second name is shown or hidden, the third name is hidden, and the arrow image is reset.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			MRTLine mrtLine = mLines.get(position);

			if (convertView == null) {
				convertView = mlayoutInflater.inflate(
						R.layout.main_listview_item, null);
			}

			TextView lineFirstName = (TextView) convertView
					.findViewById(R.id.mainlist_firstname);
			lineFirstName.setText(mrtLine.getFirstName(mDisplayMode));

			TextView lineSecondName = (TextView) convertView
					.findViewById(R.id.mainlist_secondname);

			String lineSecondNameString = mrtLine.getSecondName(mDisplayMode);
			// A null or empty second name hides the row's second line.
			if (TextUtils.isEmpty(lineSecondNameString)) {
				lineSecondName.setVisibility(View.GONE);
			} else {
				// a recycled row may have hidden this view
				lineSecondName.setVisibility(View.VISIBLE);
				lineSecondName.setText(lineSecondNameString);
			}

			ImageView lineJumpImage = (ImageView) convertView
					.findViewById(R.id.mainlist_nextimage);
			lineJumpImage.setImageResource(R.drawable.arrow);
			lineJumpImage.setScaleType(ImageView.ScaleType.CENTER);
			TextView stopAddr = (TextView) convertView
					.findViewById(R.id.mainlist_thirdname);
			// This list does not use the third line, so it is hidden.
			stopAddr.setVisibility(View.GONE);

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
