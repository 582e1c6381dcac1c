/*
 * Lets the user choose a line, a stop, a ringtone and an on/off state for a stop alarm, then saves
 * them and starts or stops the alarm service. Saved values are loaded, replaced by any intent
 * extras, and corrected against the current city's lines and stops. Lines and stops are held as
 * parallel lists of ids and display names, and each choice is tracked both by id and by index into
 * those lists. The selection dialogs write a pending index while open and copy it into the chosen
 * fields only on OK. Nothing is stored until the save button is pressed, and each resume checks
 * GPS state and may prompt.
 */
package com.dorvevik.mrt;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dorvevik.mrt.lib.AlarmService;
import com.dorvevik.mrt.lib.AlarmSetting;
import com.dorvevik.mrt.lib.MRTCity;
import com.dorvevik.mrt.lib.MRTLine;
import com.dorvevik.mrt.lib.MRTSetting;
import com.dorvevik.mrt.lib.MRTSingleton;
import com.dorvevik.mrt.lib.MRTStop;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class AlarmActivity extends Activity {
	
	/**
	 * Request code for the ringtone picker; onActivityResult matches on it to read the picked
	 * sound.
	 */
	private static final int RINGTONE_PICKER_RESULT = 0;
	private LocationManager locMan;
	private MRTCity currentCity;
	
	private Spinner lineSpinner;
	private Spinner stopSpinner;
	private ToggleButton enableButton;
	private Spinner ringtoneSpinner;
	
	/**
	 * The id and name lists are parallel, so lineIds.get(i) and lineValues.get(i) describe the
	 * same line; the stop lists are rebuilt by initStops for whichever line is chosen.
	 */
	private List<String> lineIds;
	private List<String> lineValues;
	private List<String> stopIds;
	private List<String> stopValues;
	
	// The saved setting value
	private String initLineId;
	private String initStopId;
	private boolean initEnabled;
	private String initRingtone;
	/**
	 * Index of initLineId in lineIds, kept in step with it by the dialogs; labels read names
	 * through it and the line dialog preselects it.
	 */
	private int initLineIdIndex = -1;
	private int initStopIdIndex = -1;
	

	private ArrayAdapter<String> lineAdapter;
	private ArrayAdapter<String> stopAdapter;
	private ArrayAdapter<String> ringtoneAdapter;
	/**
	 * Supplies the display mode for line and stop names and the city id for the GPS correction
	 * check.
	 */
	private MRTSetting mrtSetting;
	/**
	 * Pending choices while a dialog is open; OK copies them into the init indexes, Cancel resets
	 * them from those indexes.
	 */
	private int tempLineIdIndex = -1;
	private int tempStopIdIndex = -1;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.alarm);
		
		// Read Alarm setting
		AlarmSetting alarmSetting = new AlarmSetting(this);
		initLineId =  alarmSetting.getLineId();
		initStopId = alarmSetting.getStopId();
		initEnabled = alarmSetting.getEnabled();
		initRingtone = alarmSetting.getRingtone();
		
		// Line and stop passed in by the caller override the saved ones
		Intent intent = getIntent();
		// getStringExtra gives null when the extra is absent, and TextUtils.isEmpty is true for
		// null or empty, so a missing or empty extra keeps the saved value.
		if (!TextUtils.isEmpty(intent.getStringExtra("lineId"))) {
			initLineId = intent.getStringExtra("lineId");
		}
		if (!TextUtils.isEmpty(intent.getStringExtra("stopId"))) {
			initStopId = intent.getStringExtra("stopId");
		}
		
		// Visual components
		enableButton = (ToggleButton)findViewById(R.id.alarm_enable);
		enableButton.setChecked(initEnabled);
		
		// Read current city
		currentCity = MRTSingleton.getCurrentCity(this);
		
		mrtSetting = new MRTSetting(this);
		
		// Correct initLineId and initStopId if selection does not exist
		initLines();
		if (currentCity.findLine(initLineId) == null) {
			// Falls back to the city's first line; this needs the city to have at least one line,
			// since get(0) throws on an empty list.
			initLineId = currentCity.getLines().get(0).getLineId();
		}
		// Stops are built for the corrected line before the stop check, so a stop id from another
		// line falls back to the first stop of this line.
		initStops(initLineId);
		if (stopIds.indexOf(initStopId) == -1) {
			initStopId = stopIds.get(0);
		}
		
		// After the corrections above both ids are in their lists, so these indexes are
		// non-negative, which the label refresh relies on.
		initLineIdIndex = lineIds.indexOf(initLineId);
		initStopIdIndex = stopIds.indexOf(initStopId);
		tempLineIdIndex = initLineIdIndex;
		tempStopIdIndex = initStopIdIndex;	
		
		// Event listener
		initButtonListener();
		// Must follow the index setup, because it reads lineValues and stopValues at
		// initLineIdIndex and initStopIdIndex.
		initLineStopSelectedText();
		
		TextView actionBarTitle = (TextView)findViewById(R.id.fat_title_bar_title);
		actionBarTitle.setText(R.string.alarm_setting);
		// Read by onResume, which the platform runs after onCreate.
		locMan = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	}
	
	public void initButtonListener() {
		enableButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Only the in-memory flag changes here; it reaches storage and the service only
				// through saveSetting.
				initEnabled = enableButton.isChecked();
				initLineStopSelectedText();
			}
		});
	
		// The arrow icon and the whole row each open the same dialog, so either tap works.
		ImageView alarm_lineid_more = (ImageView)findViewById(R.id.alarm_lineid_more);
		alarm_lineid_more.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getLinesDialog().show();
			}  
		});	
		
		LinearLayout lineid_box = (LinearLayout)findViewById(R.id.alarm_lineid_box);
		lineid_box.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getLinesDialog().show();
			}  
		});	
		
		ImageView alarm_stopid_more = (ImageView)findViewById(R.id.alarm_stopid_more);
		alarm_stopid_more.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getStopsDialog().show();
			}  
		});	
		
		LinearLayout stopid_box = (LinearLayout)findViewById(R.id.alarm_stopid_box);
		stopid_box.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getStopsDialog().show();
			}  
		});	
		
		ImageView alarm_ringtone_more = (ImageView)findViewById(R.id.alarm_ringtone_more);
		alarm_ringtone_more.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startRingtoneSelectActivity();
			}  
		});					
		
		LinearLayout ringtone_box = (LinearLayout)findViewById(R.id.alarm_ringtone_box);
		ringtone_box.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startRingtoneSelectActivity();
			}  
		});				
		
		ImageButton action_return = (ImageButton)findViewById(R.id.action_return);
		action_return.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}  
		});			
		
		// Saving must come before finish, since the screen's fields hold the only copy of the
		// edited values.
		ImageButton action_save = (ImageButton)findViewById(R.id.action_save);
		action_save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveSetting();
				finish();
			}  
		});				
	
	}

	public void startAlarmService() {
		Intent alarmIntent = new Intent();
		alarmIntent.setClass(AlarmActivity.this, AlarmService.class);
		startService(alarmIntent);
	}
	
	public void stopAlarmService() {
		Intent alarmIntent = new Intent();
		alarmIntent.setClass(AlarmActivity.this, AlarmService.class);
		stopService(alarmIntent);
	}	
	
	/**
	 * Writes all four current values in one AlarmSetting, then starts the service when enabled and
	 * stops it otherwise, so the running service follows the saved flag.
	 */
	public void saveSetting() {
		AlarmSetting setting = new AlarmSetting(this);	
		setting.setEnabled(initEnabled);
		setting.setLineId(initLineId);
		setting.setStopId(initStopId);
		setting.setRingtone(initRingtone);
		setting.saveSetting();
		if (initEnabled == true) {
			startAlarmService();
		} else {
			stopAlarmService();
		}
	}	
	
	/**
	 * A dialog that back cannot dismiss; Yes opens the system location settings, No just closes
	 * it.
	 */
	private void buildAlertMessageNoGps() {
	    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage(R.string.mylocation_no_gps_info)
	           .setCancelable(false)
	           .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
	               public void onClick(final DialogInterface dialog, final int id) {
	            	   launchGPSOptions();
	               }
	           })
	           .setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
	               public void onClick(final DialogInterface dialog, final int id) {
	                    dialog.cancel();
	               }
	           });
	    final AlertDialog alert = builder.create();
	    alert.show();
	}
	
	/**
	 * Shown when GPS is on but the current city has not been GPS-corrected; Yes opens
	 * GpsCorrectionActivity.
	 */
	private void buildAlertMessageNoGpsCorrection() {
	    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage(R.string.gps_buildalertmessage)
	           .setCancelable(false)
	           .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
	               public void onClick(final DialogInterface dialog, final int id) {
	            	   launchGPSCorrection();
	               }
	           })
	           .setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
	               public void onClick(final DialogInterface dialog, final int id) {
	                    dialog.cancel();
	               }
	           });
	    final AlertDialog alert = builder.create();
	    alert.show();
	}	
	
	private void launchGPSOptions() {
	    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
	    startActivity(intent);
	}
	
	private void launchGPSCorrection() {
		Intent intent = new Intent();
		intent.setClass(AlarmActivity.this, GpsCorrectionActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Refreshes the line, stop, status and ringtone labels from the current fields; called after
	 * every change.
	 */
	public void initLineStopSelectedText() {
		TextView alarm_lineid = (TextView)findViewById(R.id.alarm_lineid);
		alarm_lineid.setText(lineValues.get(initLineIdIndex));
		
		TextView alarm_stopid = (TextView)findViewById(R.id.alarm_stopid);
		// stopValues must belong to the chosen line, which the line dialog keeps true by
		// rebuilding stops before this runs.
		alarm_stopid.setText(stopValues.get(initStopIdIndex));
		
		TextView alarm_status = (TextView)findViewById(R.id.alarm_status);
		if (enableButton.isChecked()) {
			alarm_status.setText(R.string.alarm_status_enable);
		} else {
			alarm_status.setText(R.string.alarm_status_disabled);
		}

		TextView alarm_ringtone = (TextView)findViewById(R.id.alarm_ringtone);
		// An empty ringtone string stands for the default sound in this screen and in
		// CloseToStopAlarmActivity.
		if (TextUtils.isEmpty(initRingtone)) {
			alarm_ringtone.setText(R.string.alarm_ringtone_default);
		} else {
			Uri ringtoneUri = Uri.parse(initRingtone);
			Ringtone ringtone = RingtoneManager.getRingtone(this, ringtoneUri);
			// If the stored URI no longer resolves to a ringtone, the value is cleared so a later
			// save stores the default instead.
			if (ringtone == null) {
				alarm_ringtone.setText(R.string.alarm_ringtone_default);
				initRingtone = "";
			} else {
				String name = ringtone.getTitle(this);	
				alarm_ringtone.setText(name);
			}
		}	
	}
	
	public void initLines() {
		lineIds = new ArrayList<String>();
		lineValues = new ArrayList<String>();
		for (MRTLine line : currentCity.getLines()) {
			lineIds.add(line.getLineId());
			lineValues.add(line.getDisplayName(mrtSetting.getDisplayMode()));
		}

	}
	
	/**
	 * An unknown line id falls back to the city's first line; new lists replace the old ones
	 * rather than appending to them.
	 */
	public void initStops(String lineId) {
		MRTLine line = currentCity.findLine(lineId);
		stopIds = new ArrayList<String>();
		stopValues = new ArrayList<String>();
		if (line == null) {
			line = currentCity.getLines().get(0);
		}
		
		for (MRTStop stop : line.getStops()) {
			stopIds.add(stop.getId());
			stopValues.add(stop.getDisplayName(mrtSetting.getDisplayMode()));
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
        	switch (requestCode) {
        		case RINGTONE_PICKER_RESULT:
        			// A null picked URI is stored as empty, which the rest of the screen treats as
        			// the default ringtone.
        			Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);	
        			if (uri != null) {
        				initRingtone = uri.toString();
        			} else {
        				initRingtone = "";
        			}
        			
        			initLineStopSelectedText();
        			
        		break;
        	}
		}
	}
	
	public Dialog getLinesDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	initLineIdIndex = tempLineIdIndex;
		    	initStops(lineIds.get(initLineIdIndex));
		    	initStopIdIndex = 0;
		    	// Resetting the pending stop too makes the stop dialog preselect the first stop of
		    	// the new line.
		    	tempStopIdIndex = 0;
		    	initLineId = lineIds.get(initLineIdIndex);
		    	initStopId = stopIds.get(initStopIdIndex);
		    	initLineStopSelectedText();
		        dialog.dismiss();
		    }
		});
		builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	// Discards the pending choice so the next opening of the dialog starts from the
		    	// committed line.
		    	tempLineIdIndex = initLineIdIndex;
		        dialog.dismiss();
		    }
		});
		builder.setTitle(R.string.alarm_select_mrtline);
		String[] tempLine = new String[lineValues.size()];
		// Tapping an item only records the pending index; nothing changes on screen until OK.
		builder.setSingleChoiceItems(
				lineValues.toArray(tempLine), 
				initLineIdIndex, 
				new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int which) {
		    			tempLineIdIndex = which;
		    		}
		});
		return builder.create();
	}
	
	public Dialog getStopsDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	// Commits the pending stop index, then derives the id from the current stop list.
		    	initStopIdIndex = tempStopIdIndex;
		    	initStopId = stopIds.get(initStopIdIndex);
		    	initLineStopSelectedText();
		        dialog.dismiss();
		    }
		});
		builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	tempStopIdIndex = initStopIdIndex;
		        dialog.dismiss();
		    }
		});
		builder.setTitle(R.string.alarm_select_mrtstop);
		String[] tempStop = new String[stopValues.size()];
		builder.setSingleChoiceItems(
				stopValues.toArray(tempStop), 
				initStopIdIndex, 
				new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int which) {
		    			tempStopIdIndex = which;
		    		}
		});
		return builder.create();
	}
	
	/**
	 * The picker lists ringtone-type sounds and preselects the current one if set; its result
	 * arrives in onActivityResult with RINGTONE_PICKER_RESULT.
	 */
	public void startRingtoneSelectActivity() {
		Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		intent.putExtra(
				RingtoneManager.EXTRA_RINGTONE_TITLE, 
				getResources().getString(R.string.alarm_ringtone_select));
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		if (!TextUtils.isEmpty(initRingtone)) {
			Uri ringtoneUri = Uri.parse(initRingtone);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, ringtoneUri);
		}
		startActivityForResult(intent, RINGTONE_PICKER_RESULT);	
	}
	
	@Override
	protected void onResume() {
	    // Runs on every resume, including the return from location settings or the correction
	    // screen, so a prompt reappears until the condition clears.
	    if ( !locMan.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
	    	buildAlertMessageNoGps();
	    } else {
	    	String cityId = mrtSetting.getCityId();
	    	if (!mrtSetting.isGpsCorrected(cityId)) {
	    		buildAlertMessageNoGpsCorrection();
	    	}
	    }
	    super.onResume();
	    MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
