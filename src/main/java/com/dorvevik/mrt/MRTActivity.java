/*
 * The home screen: a set of icon buttons that open other screens, a gallery of per-city line map
 * thumbnails, and the loading of one city's line data on a background thread. Neither background
 * thread touches views. Each one posts a message code to mHandler, which runs on the main thread,
 * dismisses the matching progress dialog and updates the screen. Every city change goes through
 * switchToCity, which is called from onCreate with the saved city id, from the settings result and
 * from the switch-city dialog. The download thread unpacks a zip into internal storage and then
 * reloads the shared data through MRTSingleton.
 */
package com.dorvevik.mrt;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorvevik.mrt.lib.MRTCity;
import com.dorvevik.mrt.lib.MRTConstant;
import com.dorvevik.mrt.lib.MRTHelper;
import com.dorvevik.mrt.lib.MRTInfo;
import com.dorvevik.mrt.lib.MRTLine;
import com.dorvevik.mrt.lib.MRTSetting;
import com.dorvevik.mrt.lib.MRTSingleton;
import com.dorvevik.mrt.xml.DownloadURL;
import com.dorvevik.mrt.xml.StoreHelper;
import com.mobclick.android.MobclickAgent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The activity is its own click, touch and focus listener, so one instance serves every icon wired
 * by setupIcon, and onClick tells them apart by view id.
 */
public class MRTActivity extends Activity implements View.OnClickListener,
		View.OnTouchListener, View.OnFocusChangeListener {
	static final String TAG = "image";
	
	private Gallery mGalleryView;
	private ImageAdapter mImageAdapter;
	private MRTInfo mrtInfo;
	private MRTHelper mrtHelper;
	private List<MRTLine> mrtLines;
	/**
	 * Assigned by LoadingThread off the main thread and stays null until the first load finishes.
	 * Code that reads it, such as setupCityTitle or SwitchCityDialog, depends on
	 * MSG_LOADING_MAIN_OK having arrived.
	 */
	private MRTCity mrtCurrentCity;
	private MRTSetting mrtSetting;
	/**
	 * A spinner that cannot be cancelled, shown by switchToCity. Only the MSG_LOADING_MAIN_OK
	 * branch of mHandler dismisses it.
	 */
	ProgressDialog loadingDialog;
	
	/**
	 * Request code for the settings screen, matched again in onActivityResult.
	 */
	private final static int ACTIVITY_REQUEST_SETTING = 0;
	private final static int DIALOG_ID_SWITCH_CITY = 0;

    /**
     * Values for msg.what, sent by DownloadThread and LoadingThread and handled in mHandler.
     */
    static final int MSG_DOWNLOAD_OK = 0;
    static final int MSG_DOWNLOAD_FAIL = 1;
    static final int MSG_DOWNLOAD_EX = 2;
    static final int MSG_LOADING_MAIN_OK = 3;
    static final int MSG_DOWNLOAD_TITLE = 4;
   
    private ProgressDialog mDialog;
    /**
     * The handler sets this to true before it dismisses mDialog, so the dismiss listener in
     * startDownload can tell a finished thread from a user cancel and only interrupts in the
     * second case.
     */
    private boolean mThreadFinished = false;

    /**
     * Created when the activity is constructed on the main thread, so handleMessage runs there and
     * can touch views and dialogs.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DOWNLOAD_OK: {
                    mThreadFinished = true;
                    mDialog.dismiss();
                    break;
                }

                case MSG_DOWNLOAD_FAIL:
                case MSG_DOWNLOAD_EX: {
                    mThreadFinished = true;
                    mDialog.dismiss();
                    // Failure and exception share one path: close the progress dialog, then show a
                    // fresh error alert.
                    getDownloadFailDialog().show();
                    break;
                }
                case MSG_DOWNLOAD_TITLE: {
                    // arg1 carries a string resource id, not text, and is resolved here on the
                    // main thread.
                    mDialog.setMessage(getResources().getString(msg.arg1));
                    break;
                }
                case MSG_LOADING_MAIN_OK: {
                	loadingDialog.dismiss();
                	// mrtCurrentCity was set by LoadingThread before it sent this message. The
                	// city is published, the title refreshed, and its id saved so the next
                	// onCreate starts on this city.
                	MRTSingleton.setCurrentCity(mrtCurrentCity);
                	setupCityTitle();
                	mrtSetting.setCityId(mrtCurrentCity.getId());
                	break;
                }
            }
        }
    };

    /**
     * The latest download thread. The dismiss listener reads it to interrupt a cancelled download.
     */
    DownloadThread mThread;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_view);
		
		// setupIcon finds its views by id, so this has to follow setContentView.
		setupViews();
		UIHelper.setupSearch(this);

		mrtInfo = MRTSingleton.getMRTInfo(this.getApplicationContext());
		mrtSetting = new MRTSetting(this);
		mrtHelper = new MRTHelper(mrtInfo.getMrtCities(), this);
		
		// Must be assigned before ImageAdapter is built, because the adapter's constructor reads
		// this view's height.
		mGalleryView = (Gallery) findViewById(R.id.gallery);

        mImageAdapter = new ImageAdapter(this);
        mGalleryView.setAdapter(mImageAdapter);
        
        ImageListener imageListener = new ImageListener();
        mGalleryView.setOnItemClickListener(imageListener);
        mGalleryView.setOnItemSelectedListener(imageListener);
        
        
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loadingDialog.setMessage(getResources().getString(
                R.string.switchcity_loading));
        loadingDialog.setCancelable(false);
        // Starts with the city id stored in settings. The title appears only once loading
        // completes.
        this.switchToCity(mrtSetting.getCityId());
	}
	
	/**
	 * Expects the view with this id to be a ViewGroup whose child 0 is a LinearLayout holding the
	 * ImageView at index 0, with a TextView at child 1. Any other layout throws
	 * ClassCastException. The same child path is used again in onTouch and onFocusChange.
	 */
	public void setupIcon(int id, int iconId, int textId){
		ViewGroup viewGroup = (ViewGroup)findViewById(id);
		viewGroup.setOnClickListener(this);
		viewGroup.setOnTouchListener(this);
		viewGroup.setOnFocusChangeListener(this);
		
		ImageView imageView = (ImageView)((LinearLayout)viewGroup.getChildAt(0)).getChildAt(0);
		imageView.setImageResource(iconId);
		
		TextView textView = (TextView)viewGroup.getChildAt(1);
		textView.setText(textId);
	}
	
	/**
	 * One call per home icon. An icon does something only if its view id also has a case in
	 * onClick.
	 */
	public void setupViews() {
		setupIcon(R.id.home_mrtlines_icon, R.drawable.home_mrtlines_icon, R.string.home_mrtlines);
		setupIcon(R.id.home_lineszoom_icon, R.drawable.home_zoom_icon, R.string.home_lineszoom);
		setupIcon(R.id.home_switchcity_icon, R.drawable.selectcity, R.string.home_switchcity);
		setupIcon(R.id.home_mylocation_icon, R.drawable.home_places_icon, R.string.home_mylocation);
		setupIcon(R.id.home_alarm_icon, R.drawable.home_messages_icon, R.string.home_alarm);
		setupIcon(R.id.home_setting_icon, R.drawable.setting, R.string.home_setting);
		setupIcon(R.id.home_gps_icon, R.drawable.home_gps, R.string.home_gps);
		setupIcon(R.id.home_download_icon, R.drawable.download, R.string.home_download);
	}
	
	/**
	 * The subtitle shows the city name in the current display mode, so it must be redrawn whenever
	 * either of these changes.
	 */
	public void setupCityTitle(){
		TextView tv = (TextView) findViewById(R.id.fat_title_bar_subtitle);
		TextView tv1 = (TextView) findViewById(R.id.fat_title_bar_title);
		tv.setText(mrtCurrentCity.getDisplayName(mrtSetting.getDisplayMode()));
		tv1.setText(R.string.home_current_city);
	}
	
	private void dumpMRTInfo(){
		
	}
	
	private void dumpMRTLineInfos(){

	}
	
	public void startSettingActivity(){
		Intent intent = new Intent();
		intent.setClass(this, SettingActivity.class);
		startActivityForResult(intent, ACTIVITY_REQUEST_SETTING);
	}
	
	/**
	 * The dialog is shown first and dismissed by the handler when MSG_LOADING_MAIN_OK arrives.
	 * Each call starts a new LoadingThread.
	 */
	public void switchToCity(String cityId){
		loadingDialog.show();
		Thread loadingThread = new LoadingThread(cityId);
		loadingThread.start();
	}
	
	public void startMyLocationActivity(){
		Intent intent = new Intent();
		intent.setClass(this, MyLocationActivity.class);
		startActivity(intent);
	}
	
	
	public void startLinesActivity(){
		Intent intent = new Intent();
		intent.setClass(this, LinesActivity.class);
		
		startActivity(intent);
	}
	
	/**
	 * Passes only the current city id. The gallery click also adds an "imageid" extra.
	 */
	public void startLineImageActivity(){
		Intent intent = new Intent();
		intent.putExtra("cityId", mrtCurrentCity.getId());
		intent.setClass(this, LineImageActivity.class);
		startActivity(intent);
	}
	
	public void startAlarmActivity(){
		Intent intent = new Intent();
		intent.setClass(this, AlarmActivity.class);
		
		startActivity(intent);
	}
	
	public void startGpsCorrectionActivity(){
		Intent intent = new Intent();
		intent.setClass(this, GpsCorrectionActivity.class);
		
		startActivity(intent);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	

	@Override
	public boolean onOptionsItemSelected(MenuItem aItem) {
		return super.onOptionsItemSelected(aItem);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		return super.onCreateDialog(id);
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}



	/**
	 * Builds a fresh MRTSetting to read the values just saved and compares them with the current
	 * state. For example, with the city unchanged and only the display mode changed, invalidate
	 * becomes true and the title and gallery labels are redrawn without reloading any city.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case ACTIVITY_REQUEST_SETTING:
			boolean invalidate=false;
			MRTSetting newMrtSetting = new MRTSetting(this);
			
			// Compared with the loaded city rather than the old setting, so a city that differs
			// from what is shown triggers a reload.
			if(! newMrtSetting.getCityId().equals(mrtCurrentCity.getId())){
				invalidate = true;
				this.switchToCity(newMrtSetting.getCityId());
			}
			if(! newMrtSetting.getDisplayMode().equals(mrtSetting.getDisplayMode())){
				invalidate = true;
			}
			
			// Replaced before redrawing, because setupCityTitle and the adapter's getView read the
			// display mode from mrtSetting.
			mrtSetting = newMrtSetting;

			
			if(invalidate){
				setupCityTitle();
				mImageAdapter.notifyDataSetChanged();
			}
			
			
			break;

		default:
			break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Tints the icon on ACTION_DOWN and clears the tint on any other action. Returning true
	 * consumes the event, so the view's own click handling does not run, and onClick is reached
	 * only through the ACTION_UP branch. A tap sends DOWN (tint), then UP (clear tint, then
	 * onClick).
	 */
	public boolean onTouch(View view, MotionEvent motion) {
		ImageView imageView = (ImageView)((LinearLayout)((ViewGroup) view).getChildAt(0)).getChildAt(0);
		if(motion.getAction()==MotionEvent.ACTION_DOWN){
			imageView.setColorFilter(getResources().getColor(R.color.mid_tint), PorterDuff.Mode.SRC_ATOP);
		}else{
			imageView.setColorFilter(getResources().getColor(R.color.clear_tint), PorterDuff.Mode.SRC_ATOP);
		}
		
		if (motion.getAction() == MotionEvent.ACTION_UP) {
			onClick(view);
			
		}
		
		return true;
	}
	
	/**
	 * Gives the same tint feedback for keyboard or trackball focus as for a touch.
	 */
	public void onFocusChange(View view, boolean hasFocus) {
		ImageView imageView = (ImageView)((LinearLayout)((ViewGroup) view).getChildAt(0)).getChildAt(0);
		if(hasFocus){
			imageView.setColorFilter(getResources().getColor(R.color.mid_tint), PorterDuff.Mode.SRC_ATOP);
		}else{
			imageView.setColorFilter(getResources().getColor(R.color.clear_tint), PorterDuff.Mode.SRC_ATOP);
		}
	}

	/**
	 * Dispatches on the icon's view id. Ids without a case do nothing.
	 */
	public void onClick(View target) {
		switch (target.getId()) {
		case R.id.home_mylocation_icon: {
			startMyLocationActivity();
			break;
		}
		case R.id.home_mrtlines_icon: {
			startLinesActivity();
			break;
		}
		case R.id.home_lineszoom_icon: {
			startLineImageActivity();
			break;
		}
		case R.id.home_setting_icon: {
			startSettingActivity();
			break;
		}
		case R.id.home_download_icon: {
			startDownload();
			break;
		}
		case R.id.home_alarm_icon: {
			startAlarmActivity();
			break;
		}
		case R.id.home_gps_icon: {
			startGpsCorrectionActivity();
			break;
		}
		case R.id.home_switchcity_icon:{
			// A new dialog each time, so it opens on the city that is current at that moment.
			SwitchCityDialog dlg = new SwitchCityDialog();
			dlg.create().show();
			break;
		}
		default: {
			break;
		}
		}
	}
	
	/**
	 * Makes a cancellable progress dialog. If it is dismissed before the handler marks the thread
	 * finished, for example by the back key, the running DownloadThread is interrupted. Each call
	 * creates a new dialog and a new thread.
	 */
	public void startDownload(){
        mDialog = new ProgressDialog(this);
        mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mDialog.setCancelable(true);
        mDialog.setMessage(getResources().getString(R.string.download_waiting));
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                if (!mThreadFinished) {
                    if (mThread != null) {
                        mThread.interrupt();
                    }
                }
            }
        });
        mDialog.show();

        mThread = new DownloadThread("http://downloads.example/subways/mrt.zip");
        mThread.start();		
	}
 
    /**
     * Built anew on every failure. The OK button only closes it.
     */
    public Dialog getDownloadFailDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder( this);
        builder.setTitle(R.string.download_fail);
        builder.setMessage(R.string.download_fail_tryagain);
        builder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	 dialog.dismiss();
            }
        });
        Dialog dialog = builder.create();
        dialog.setOnDismissListener( new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
            	dialog.dismiss();
            }
        });
        return dialog;
    }
    
    /**
     * A plain alert with one OK button that only closes it.
     */
    public Dialog getDownloadOKDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(
            this);
        builder.setMessage(R.string.download_upgrade_xml_ok_info);
        builder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	dialog.dismiss();
            }
        });
        Dialog dialog = builder.create();
        return dialog;
    }
	
    /**
     * Fetches the archive, writes each file entry to internal storage under its entry name,
     * reloads the shared data, and reports. Each run ends with one of MSG_DOWNLOAD_OK,
     * MSG_DOWNLOAD_FAIL or MSG_DOWNLOAD_EX. On success, MSG_DOWNLOAD_TITLE comes first.
     */
    private class DownloadThread extends Thread {
    	private String downloadUrl;
    	/**
    	 * Holds the whole downloaded archive in memory.
    	 */
    	private byte[] images;
    	public DownloadThread(String url){
    		this.downloadUrl = url;
    	}
    	
    	public byte[] getImages(){
    		return images;
    	}

    	/**
    	 * Accepts only non-empty relative names with no ".." segment. For example, "maps/a.xml"
    	 * gives true, while "../a.xml", "a/../../b", "/x" and "\x" all give false.
    	 */
    	private boolean isRelativeEntryName(String name) {
    		if (name == null || name.length() == 0 || name.startsWith("/") || name.startsWith("\\")) {
    			return false;
    		}
    		// Splits on both forward slash and backslash, so a ".." segment is found with either
    		// separator.
    		for (String part : name.split("[/\\\\]")) {
    			if (part.equals("..")) {
    				return false;
    			}
    		}
    		return true;
    	}

        @Override
        public void run() {
            try {
                images = DownloadURL.downloadFromUrl( downloadUrl);
                // A null result means the download failed, and the else branch reports
                // MSG_DOWNLOAD_FAIL.
                if (images != null) {
                    StoreHelper.InternalFileStorage internalFileStorage = new StoreHelper.InternalFileStorage( MRTActivity.this);
                    ZipInputStream zis = new ZipInputStream( new ByteArrayInputStream( images));
                    while (true) {
                        // Returns null after the last entry, which closes the stream and ends the
                        // loop.
                        ZipEntry entry = zis.getNextEntry();
                        if (null != entry) {
                            String filename = entry.getName();
                            // Directories and rejected names are skipped without reading their
                            // data, and the next getNextEntry call moves past them.
                            if (entry.isDirectory() || !isRelativeEntryName(filename)) {
                            } else {
                                ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

                                // Copies the current entry in 1024-byte chunks. read returns -1 at
                                // the end of this entry, not the end of the archive.
                                byte[] buffer = new byte[1024];

                                int count = -1;
                                while ((count = zis.read( buffer)) != -1) {
                                    byteBuffer.write( buffer, 0, count);
                                }

                                internalFileStorage.writeToInternalFileStorage( filename, byteBuffer.toByteArray());
                            }
                        } else {
                            zis.close();
                            break;
                        }
                    }
                    // update the progress message, reload the data,
                    // then dismiss the progress dialog
                    Message msg = mHandler.obtainMessage();
                    msg.what = MSG_DOWNLOAD_TITLE;
                    msg.arg1 = R.string.download_upgrade_xml_ok_info;
                    msg.sendToTarget();

                    // Runs on this thread after all files are written, so the reload sees the new
                    // files before MSG_DOWNLOAD_OK closes the dialog.
                    MRTSingleton.reload(MRTActivity.this);
                    
                    msg = mHandler.obtainMessage();
                    msg.what = MSG_DOWNLOAD_OK;
                    msg.sendToTarget();
                } else {
                    Message msg = mHandler.obtainMessage();
                    msg.what = MSG_DOWNLOAD_FAIL;
                    msg.sendToTarget();
                }
            } catch (Exception ex) {
                Message msg = mHandler.obtainMessage();
                msg.what = MSG_DOWNLOAD_EX;
                msg.sendToTarget();
            }
        }
    }
    
    /**
     * One gallery item per key of MRTConstant.LINESIMAGES, in the order of that map's key set.
     */
    private class ImageAdapter extends BaseAdapter {
        private final float mClippingMultiplier = 4f;

        private final int mImagePadding;

        private boolean mIsFirstLoad;

        private Context mContext;

        private String[] mCityIds;
        
        private int mGalleryHeight;

        public ImageAdapter(Context c) {
            mContext = c;
            mGalleryHeight = -1;

            DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
            // Converts 7dp to pixels and truncates. For example, at density 1.5 it becomes 10.5,
            // which is stored as 10.
            mImagePadding = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 7f, metrics);
            mIsFirstLoad = true;
            
            mCityIds = new String[MRTConstant.LINESIMAGES.keySet().size()];
            MRTConstant.LINESIMAGES.keySet().toArray(mCityIds);


            calculateGalleryHeight();
        }


		/**
		 * -1 means not yet read. The first height read is kept and never read again.
		 */
		private void calculateGalleryHeight(){
			if (mGalleryHeight == -1) {
				mGalleryHeight = MRTActivity.this.mGalleryView.getHeight();
			}
		}
		
        @Override
        public int getCount() {
            return mCityIds.length;
        }

        public Object getItem(int position) {
        	return mCityIds[position];
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Builds a new view on every call and ignores convertView. Each LINESIMAGES key must also
         * be a key in mrtInfo's city map, and its map must hold "smallimage", or this throws
         * NullPointerException.
         */
        @SuppressWarnings("deprecation")
		public View getView(int position, View convertView, ViewGroup parent) {

        	RelativeLayout layout = new RelativeLayout(mContext);
            ImageView i = new ImageView(mContext);
            TextView tv = new TextView(mContext);
            
            String cityId = (String)getItem(position);
            MRTCity city = MRTActivity.this.mrtInfo.getMrtCities().get(cityId);
            HashMap<String, Integer> drawableIds = MRTConstant.LINESIMAGES.get(cityId);
            tv.setText(city.getDisplayName(mrtSetting.getDisplayMode()));
            i.setImageResource(drawableIds.get("smallimage"));
            tv.setTextAppearance(mContext, R.style.HomeGalleryBoldText);
            
  
            RelativeLayout.LayoutParams textLayoutparams = new RelativeLayout.LayoutParams(ViewGroup.
            		LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Centres the city name over the thumbnail inside the RelativeLayout.
            textLayoutparams.addRule(RelativeLayout.CENTER_IN_PARENT);
            tv.setLayoutParams(textLayoutparams);
            Gallery.LayoutParams layoutParams = new Gallery.LayoutParams(Gallery.LayoutParams.
                    WRAP_CONTENT, Gallery.LayoutParams.WRAP_CONTENT);
            
            i.setLayoutParams( layoutParams); 
            i.setScaleType( ImageView.ScaleType.FIT_XY);
              
            layout.addView(i);
            layout.addView(tv);
            
            layout.setBackgroundResource(R.drawable.photo_frame);
            layout.setPadding( mImagePadding, mImagePadding, mImagePadding, mImagePadding);
            layout.setGravity(Gravity.CENTER);

            Gallery.LayoutParams layoutParams2 = new Gallery.LayoutParams(Gallery.LayoutParams.
                    WRAP_CONTENT, Gallery.LayoutParams.WRAP_CONTENT);
            layout.setLayoutParams( layoutParams2);
            
            calculateGalleryHeight();
            
            return layout;
        }

    }
    
    
    /**
     * A click opens the large map for the tapped city. Selection callbacks do nothing.
     */
    private class ImageListener implements AdapterView.OnItemClickListener,
    AdapterView.OnItemSelectedListener
{

		public void onItemClick(AdapterView<?> parent, View view, int position,
		long id) {
		String cityId = (String)((ImageAdapter)parent.getAdapter()).getItem( position);
		// Unboxes the Integer, so a city with no "bigimage" entry throws NullPointerException
		// here.
		int bigImageId = MRTConstant.LINESIMAGES.get(cityId).get("bigimage");
		
		Intent intent = new Intent();
		intent.putExtra("cityId", cityId);
		intent.putExtra("imageid", bigImageId);
		intent.setClass(MRTActivity.this, LineImageActivity.class);
		
		MRTActivity.this.startActivity(intent);
		}
		
		public void onItemSelected(AdapterView<?> parent, View view,
		int position, long id) {
		
		}
		
		public void onNothingSelected(AdapterView<?> parent) {
		
		}
}
    
    /**
     * The field initialisers read mrtInfo, mrtCurrentCity and mrtSetting when the dialog is
     * constructed, so a city must already be loaded. The spinner shows mCityNames, but the chosen
     * position indexes mCities, so both lists must be in the same order.
     */
    private class SwitchCityDialog{
    	private int mPosition = 0;
    	private Spinner showSpinner = null;
        private CheckBox chkSaveDefault = null;
        private List<String> mCities = mrtInfo.getCityIds();
        private String mCityId = mrtCurrentCity.getId();
        private AlertDialog mDialog;
        
        private List<String> mCityNames = mrtInfo.getCityDisplayNames(mrtSetting.getDisplayMode());
    	
        /**
         * Finds the current city's index so the spinner opens on it. If the id is not found, the
         * index stays 0.
         */
        public SwitchCityDialog(){
        	for(int i=0;i<mCities.size();i++){
    			if(mCities.get(i).equals(mCityId)){
    				mPosition = i;
    				break;
    			}
    		}	
        }
        
        public Dialog create() {  
            LayoutInflater inflater = (LayoutInflater) MRTActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.switch_city, null);
            showSpinner = (Spinner)layout.findViewById(R.id.switchcity_spinner);
            
            ArrayAdapter<String> cityNames = new ArrayAdapter<String>(MRTActivity.this, 
            		android.R.layout.simple_list_item_checked, mCityNames);
        	showSpinner.setAdapter(cityNames);
    		showSpinner.setSelection(mPosition);

            AlertDialog.Builder ab = new AlertDialog.Builder(MRTActivity.this);
            ab.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {
                	// The selection is read only when OK is pressed. Cancel discards any change.
                	mPosition = showSpinner.getSelectedItemPosition();
                	mCityId = mCities.get(mPosition);
                	dialog.dismiss();
                	MRTActivity.this.switchToCity(mCityId);
                }
            }).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {
                	dialog.dismiss();
                }
            }).setCancelable(true).setTitle(R.string.menu_switch_city);
            
            ab.setView(layout);
            mDialog = ab.create();
            return mDialog;
        }
    }
    
    /**
     * Runs off the main thread, sets the shared fields, then posts MSG_LOADING_MAIN_OK so the main
     * thread can use them.
     */
    class LoadingThread extends Thread {
		private String cityId;

		public LoadingThread(String cityId) {
			this.cityId = cityId;
		}

		@Override
		public void run() {
			mrtInfo = MRTSingleton.getMRTInfo(MRTActivity.this.getApplicationContext());
			mrtHelper = new MRTHelper(mrtInfo.getMrtCities(),
							MRTActivity.this);
			mrtCurrentCity = mrtHelper.getCity(cityId);
			// Lines are parsed from the city's XML file only when the city has none yet. Otherwise
			// the list already on the city is kept.
			if (mrtCurrentCity.getLines().size()<=0){
				mrtLines = MRTSingleton.getCityLinesInfo(
						MRTActivity.this.getApplicationContext(), mrtCurrentCity
								.getMrtXmlFile());
			}
			else{
				mrtLines = mrtCurrentCity.getLines();
			}
			// Stores the lines on the city object, so a later load of the same object takes the
			// else branch.
			mrtCurrentCity.setLines(mrtLines);
			
			Message msg = mHandler
					.obtainMessage(MRTActivity.MSG_LOADING_MAIN_OK);
			msg.sendToTarget();
		}
	}
}
