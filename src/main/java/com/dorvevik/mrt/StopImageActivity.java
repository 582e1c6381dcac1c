/*
 * Shows the image for one stop, which the user can drag and zoom. onCreate finds the stop from the
 * lineId and stopId extras, shows a cancellable progress dialog and starts a DownloadThread. The
 * thread reads the image bytes from a cache file named by the MD5 of the URL, or downloads them
 * and caches them, then posts a result code to mHandler. The handler runs on the main thread. On
 * success it decodes the bytes into the ImageView and shows the zoom controls; on failure it shows
 * a dialog, and dismissing that dialog closes the screen. The handler sets mThreadFinished before
 * it dismisses the progress dialog, which is how that dialog's dismiss listener tells a finished
 * load from a user cancellation.
 */
package com.dorvevik.mrt;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.dorvevik.mrt.lib.MRTCity;
import com.dorvevik.mrt.lib.MRTLine;
import com.dorvevik.mrt.lib.MRTSetting;
import com.dorvevik.mrt.lib.MRTSingleton;
import com.dorvevik.mrt.lib.MRTStop;
import com.dorvevik.mrt.xml.DownloadURL;
import com.dorvevik.mrt.xml.MessageHelper;
import com.dorvevik.mrt.xml.StoreHelper;
import com.mobclick.android.MobclickAgent;

public class StopImageActivity extends Activity implements
		View.OnTouchListener, View.OnFocusChangeListener {

	static final String TAG = "image";
	private MRTCity mCity;
	private MRTLine mLine;
	private MRTStop mStop;
	private MRTSetting mrtSetting;
	/**
	 * Stays false while the load runs; the handler sets it to true before dismissing mDialog, so
	 * that this dismissal does not finish the activity.
	 */
	private boolean mThreadFinished = false;

	private DownloadThread mThread;
	private String mStopImageUrl;
	private ProgressDialog mDialog;
	private AlertDialog failDialog;
	private ImageView imageView;

	/**
	 * Values of Message.what sent from DownloadThread to mHandler: FAIL means neither the cache
	 * nor the network gave bytes, EX means the load threw an exception.
	 */
	static final int MSG_DOWNLOAD_OK = 0;
	static final int MSG_DOWNLOAD_FAIL = 1;
	static final int MSG_DOWNLOAD_EX = 2;

	Drawable imageDrawable;
	ZoomControls zoomControl;

	/**
	 * matrix is the transform applied to the image; savedMatrix holds a copy of it taken at
	 * touch-down, from which each drag position is rebuilt.
	 */
	Matrix matrix = new Matrix();
	Matrix savedMatrix = new Matrix();
	// We can be in one of these 3 states
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	/**
	 * Set to DRAG on touch-down and back to NONE on release; only DRAG moves the image.
	 */
	private int mode = NONE;

	// Remember some things for zooming
	PointF start = new PointF();
	PointF mid = new PointF();
	float oldDist = 1f;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stop_image);

		// Must come after setContentView, because it looks up the search button and the banner
		// container in this layout.
		UIHelper.setupSearch(this);

		String lineId = getIntent().getStringExtra("lineId");
		String stopId = getIntent().getStringExtra("stopId");

		mCity = MRTSingleton.getCurrentCity(this);
		mLine = mCity.findLine(lineId);
		mStop = mLine.findStop(stopId);

		mrtSetting = new MRTSetting(this);

		mDialog = new ProgressDialog(this);
		mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Cancelling with back dismisses the dialog, and the listener below turns that dismissal
		// into closing the screen.
		mDialog.setCancelable(true);
		mDialog.setMessage(getResources().getString(R.string.download_waiting));
		mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				// leave the screen when the download is cancelled
				if (!mThreadFinished) {
					finish();
				}
			}
		});

		imageView = (ImageView) findViewById(R.id.image);

		imageView.setOnTouchListener(this);
		imageView.setOnFocusChangeListener(this);

		// zoom controlers
		zoomControl = (ZoomControls) this.findViewById(R.id.zoomcontroller);
		zoomControl.setOnZoomInClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int width = imageView.getWidth();
				int height = imageView.getHeight();
				// Scales by 10% about the view centre, applied after the current transform.
				// Zoom-out uses 0.909, about 1/1.1, so one step in and one out gives 1.1 × 0.909 =
				// 0.9999, very close to the starting scale.
				matrix.postScale(1.1f, 1.1f, width/2, height/2);

				imageView.setImageMatrix(matrix);
			}
		});

		// zoom controlers
		zoomControl.setOnZoomOutClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int width = imageView.getWidth();
				int height = imageView.getHeight();
				matrix.postScale(0.909f, 0.909f, width/2, height/2);
				
				imageView.setImageMatrix(matrix);
			}
		});
		// Hidden until the view gains focus or an image has loaded.
		zoomControl.setVisibility(View.GONE);
		
				
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.download_fail_tryagain);
		builder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// if this button is clicked, close
				// current activity
				dialog.dismiss();
			}
		});
		failDialog = builder.create();
		// Dismissing the failure dialog, by the OK button or any other way, closes the screen
		// because there is nothing to show.
		failDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
		
		setupTitle();
		mDialog.show();
		mThread = new DownloadThread(mStop.getStopImage());
		mThread.start();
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
	
	public void setupTitle() {
		TextView textViewCurrentStop = (TextView) findViewById(R.id.fat_title_bar_subtitle);
		TextView textViewCurrentLine = (TextView) findViewById(R.id.fat_title_bar_title);

		textViewCurrentStop.setText(mStop.getDisplayName(mrtSetting
				.getDisplayMode()));
		textViewCurrentLine.setText(mLine.getDisplayName(mrtSetting
				.getDisplayMode()) + ":");
	}

	/**
	 * Created with the activity on the main thread, so results posted from DownloadThread are
	 * handled there, where views may be changed.
	 */
	Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_DOWNLOAD_OK:
				// Must be set before mDialog.dismiss(); otherwise the dismiss listener would see
				// an unfinished load and close the screen.
				mThreadFinished = true;

				byte[] images = mThread.getImages();
				Bitmap bitmap = BitmapFactory.decodeByteArray(images, 0,
						images.length);

				imageDrawable = new BitmapDrawable(bitmap);

				
				imageView.setImageDrawable(imageDrawable);
				zoomControl.setVisibility(View.VISIBLE);
				setupMatrix();
				mDialog.dismiss();
				break;

			case MSG_DOWNLOAD_EX:
			// Both failure kinds show the same dialog, and dismissing it closes the screen. A load
			// cancelled by the user has already closed the screen, so nothing is shown then.
			case MSG_DOWNLOAD_FAIL:
				mThreadFinished = true;
				mDialog.dismiss();
				
				if (!isFinishing()) {
					failDialog.show();
				}
				break;
			}
		}

	};

	/**
	 * Thread that fetches the stop image, reading it from the cache on
	 * external storage when present and downloading it otherwise
	 */
	private class DownloadThread extends Thread {
		private String downloadUrl;
		private byte[] images;

		public DownloadThread(String url) {
			this.downloadUrl = url;
		}

		public byte[] getImages() {
			return images;
		}

		@Override
		public void run() {
			// get data from SD card
			try {
				// Cache files live under mrttravel/cache on external storage and are named by the
				// MD5 of the URL, so a given URL always maps to the same file.
				StoreHelper.ExternalStorage storage = new StoreHelper.ExternalStorage("mrttravel/cache");

				String md5filename = MessageHelper.getMD5(downloadUrl);
				images = storage.readFile(md5filename);
				// if no such file, calling the http client to get the file.
				if (images == null) {
					images = DownloadURL.downloadFromUrl(downloadUrl);
					// Only a download that returned data is written to the cache, so a failed
					// fetch leaves no file and the next visit downloads again.
					if (images != null) {
						storage.writeFile(md5filename, images);
					}
				}

				Message message = mHandler.obtainMessage();
				// images stay null when neither the cache nor the download
				// gave any data
				if (images != null) {
					message.what = MSG_DOWNLOAD_OK;
				} else {
					message.what = MSG_DOWNLOAD_FAIL;
				}

				message.sendToTarget();
			} catch (Exception e) {
				// Any exception from the cache or the network ends up as MSG_DOWNLOAD_EX, which
				// the handler treats the same as a failure.
				Message message = mHandler.obtainMessage();
				message.what = MSG_DOWNLOAD_EX;
				message.sendToTarget();
			}
		}
	}

	private void setupMatrix() {
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		imageView = (ImageView) v;

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The snapshot and the start point let each move be applied as one total offset from
			// touch-down, instead of adding up small steps.
			savedMatrix.set(matrix);
			start.set(event.getX(), event.getY());
			mode = DRAG;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == DRAG) {
				// For example, a touch-down at (100, 50) followed by a move to (130, 40) gives
				// savedMatrix translated by (30, -10), whatever moves came in between.
				matrix.set(savedMatrix);
				matrix.postTranslate(event.getX() - start.x, event.getY()
						- start.y); 
			}
			break;
		case MotionEvent.ACTION_UP:
			mode = NONE;
			break;
		}

		// Perform the transformation
		imageView.setImageMatrix(matrix);

		// Returning true consumes the down event, which is what makes the move and up events of
		// the same gesture arrive here.
		return true;
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		// The zoom controls follow the focus of the image view.
		switch (view.getId()) {
		case R.id.image:
			if (hasFocus) {
				zoomControl.setVisibility(View.VISIBLE);
			} else {
				zoomControl.setVisibility(View.GONE);
				
			}
			break;
		}
	}
}
