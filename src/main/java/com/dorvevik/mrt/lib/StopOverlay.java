/*
 * Map overlay that draws one stop as a name bubble above the stop's screen location. On each
 * non-shadow draw pass it projects the stop's coordinates to pixels. It then builds a bitmap from
 * a nine-patch background, chosen by the selected flag, plus the stop's display name, and centres
 * that bitmap above the point. The stop and the selected flag can be replaced through setters and
 * are read again at every draw.
 */
package com.dorvevik.mrt.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.dorvevik.mrt.R;

/**
 * Stop overlay class, control stop displayed in map
 *
 */
public class StopOverlay extends Overlay{
	
	private MRTStop mStop;
	private Context mContext;
	private String mDisplayMode;
	/**
	 * if true use the selected Image draw in map
	 */
	private boolean mSelected;
	
	public StopOverlay(Context context, MRTStop stop, String displayMode, boolean selected){
		mContext = context;
		mStop = stop;
		mDisplayMode = displayMode;
		mSelected = selected;
	}

	public MRTStop getStop() {
		return mStop;
	}
	
	public GeoPoint getStopGeoPoint(){
		// The maps GeoPoint takes microdegrees, so 25.0478 becomes 25047800 after truncation to
		// int.
		GeoPoint stopGeoPoint = new GeoPoint((int)(mStop.getPoint().getLat() * 1E6),
				(int)(mStop.getPoint().getLng() * 1E6));
		return stopGeoPoint;
	}
	
	public void setStop(MRTStop stop) {
		this.mStop = stop;
	}

	public boolean isSelected() {
		return mSelected;
	}

	public void setSelected(boolean selected) {
		this.mSelected = selected;
	}
	
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// The shadow pass draws nothing.
		if(!shadow){
			Point stopPoint = new Point();
			GeoPoint stopGeoPoint = getStopGeoPoint();
			mapView.getProjection().toPixels(stopGeoPoint, stopPoint);
			
			// The bubble bitmap is rebuilt on every draw call.
			Bitmap stopPopupBtn = drawStopNameBubble();
			int bubbleWidth = stopPopupBtn.getWidth();
			int bubbleHeight = stopPopupBtn.getHeight();
			// bubble is centered horizontally above the stop point
			canvas.drawBitmap(stopPopupBtn, stopPoint.x - bubbleWidth/2,
					stopPoint.y - bubbleHeight , null);
		}
		
	}
	
	private Bitmap drawStopNameBubble(){
		int resourceImage = R.drawable.popup_pointer_button_normal;
		if(mSelected)
			resourceImage = R.drawable.popup_pointer_button_selected;
		NinePatchDrawable bubbleImage = (NinePatchDrawable) mContext.getResources().getDrawable(resourceImage);
		
		Paint textPaint = new Paint();
		textPaint.setTextSize(15);
		textPaint.setColor(0xFF3B5998);
		textPaint.setAntiAlias(true);
		textPaint.setAlpha(248);
		
		String stopName = mStop.getDisplayName(mDisplayMode);
		
		Rect textRect = new Rect(); 
		textPaint.getTextBounds(stopName, 0, stopName.length(), textRect);
		
		// Pads the measured text by 30 px in width and 10 px in height.
		textRect.right += 30;
		textRect.bottom += 10;
		
		
		int bubbleWidth = textRect.right - textRect.left;
		int bubbleHeight = textRect.bottom - textRect.top;
		
		int imageWidth = bubbleImage.getIntrinsicWidth();
		int imageHeight = bubbleImage.getIntrinsicHeight();
		
		// The bubble never shrinks below the nine-patch image's intrinsic size.
		if(bubbleWidth < imageWidth){
			bubbleWidth = imageWidth;
		}
		
		if(bubbleHeight < imageHeight){
			bubbleHeight = imageHeight;
		}
		
		bubbleImage.setBounds(new Rect(0, 0, bubbleWidth, bubbleHeight));
		
		Bitmap bubble = Bitmap.createBitmap(bubbleWidth, bubbleHeight, Bitmap.Config.ARGB_8888);
		Canvas cav = new Canvas(bubble);
		bubbleImage.draw(cav);
		// SRC mode makes the text pixels replace the background rather than blend with it.
		textPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		// The text starts 10 px from the left with its baseline 22 px down.
		cav.drawText(stopName, 10, 22, textPaint);
		
		return bubble;
	}


}
