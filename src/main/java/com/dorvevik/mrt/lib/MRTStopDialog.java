/*
 * Presents one stop's opening times, transport notes and gate image according to a display mode
 * string. The isHave predicates report whether there is text to show, and the matching getters
 * build that text. Each create method inflates the shared stop_dialog_view layout, puts the
 * trimmed text in it and titles the dialog with the stop's display name. In the "english" mode
 * only the stop's second-language fields are consulted, while in any other mode the first and
 * second fields are joined.
 */
package com.dorvevik.mrt.lib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvevik.mrt.R;

/**
 * This class store MRTStop detail information 
 *
 */
public class MRTStopDialog {
	/** Activity context */
	private Context mContext;
	
	/** Current choose stop object to draw information */
	private MRTStop mStop;
	
	/** Display mode, english or local */
	private String mDisplayMode;
	
	public MRTStopDialog(Context context, MRTStop stop, String displayMode){
		this.mContext = context;
		this.mStop = stop;
		this.mDisplayMode = displayMode;
	}
	
	/**
	 * 
	 * @return true is have open close time, false is not
	 */
	public boolean isHaveOpenCloseTime(){
		if("english".equals(mDisplayMode)){
			// In the english mode only the second open time counts, and it must be non-null with
			// at least one character.
			return (!TextUtils.isEmpty(mStop.getSecondOpenTime()) && mStop.getSecondOpenTime().length() != 0);
		}else{
		    // Any other mode is satisfied by either field having text.
		    return (!TextUtils.isEmpty(mStop.getSecondOpenTime()) && mStop.getSecondOpenTime().length() != 0) || 
                (!TextUtils.isEmpty(mStop.getFirstOpenTime()) && mStop.getFirstOpenTime().length() != 0) ;
		}
	}
	
	/**
	 * get the open close time information 
	 * @return
	 */
	public String getOpenCloseTime(){
		// Starts empty, so the english mode with no second open time yields an empty string.
		String openCloseTimeStr = "";
		
		if("english".equals(mDisplayMode)){
			if(!TextUtils.isEmpty(mStop.getSecondOpenTime()) && mStop.getSecondOpenTime().length() != 0){
				openCloseTimeStr = mStop.getSecondOpenTime();
			}
		}else{
			// Any other mode starts from the first time and appends the second on a new line when
			// it has characters, so "A" and "B" give "A\nB".
			openCloseTimeStr = mStop.getFirstOpenTime();
			
			if(mStop.getSecondOpenTime().length() > 0){
				openCloseTimeStr += "\n";
				openCloseTimeStr += mStop.getSecondOpenTime();
			}
			
			// Besides returning the text, this branch also shows it as a short toast on each call.
			Toast.makeText(mContext, openCloseTimeStr, Toast.LENGTH_SHORT).show();
		}
		
		return openCloseTimeStr;
	}
	
	/**
	 * 
	 * @return true is have transportation information, false is not  
	 */
	public boolean isHaveTransportation(){
		if("english".equals(mDisplayMode)){
			return (!TextUtils.isEmpty(mStop.getSecondBusInfo()) && mStop.getSecondBusInfo().length() != 0);
		}else{
			return (!TextUtils.isEmpty(mStop.getSecondBusInfo()) && mStop.getSecondBusInfo().length() != 0) || 
					(!TextUtils.isEmpty(mStop.getFirstBusInfo()) && mStop.getFirstBusInfo().length() != 0) ;
		}
	}

	/**
	 * 
	 * @return transportation information for stop
	 */
	public String getTransportation(){
		String busInfoStr = "";
		
		if("english".equals(mDisplayMode)){
			if(!TextUtils.isEmpty(mStop.getSecondBusInfo()) && mStop.getSecondBusInfo().length() != 0){
				busInfoStr = mStop.getSecondBusInfo();
			}
		}else{
			// Same joining rule as the open times: first info, then a newline and the second info
			// when it is non-empty.
			busInfoStr = mStop.getFirstBusInfo();
			
			if(mStop.getSecondBusInfo().length() > 0){
				busInfoStr += "\n";
				busInfoStr += mStop.getSecondBusInfo();
			}
		}
		return busInfoStr;
	}
	
	/**
	 *
	 * @return true is have stop image, false not have  
	 */
	public boolean isHaveGateImage(){
		return (!TextUtils.isEmpty(mStop.getStopImage()) && mStop.getStopImage().length() !=0);
	}
	
	/**
	 * 
	 * @return stop gate image
	 */
	public String getGateImage(){
		return mStop.getStopImage();
	}
	
	/**
	 * Create a dialog show the stop open close time information
	 * @return
	 */
	public Dialog createOpenCloseTimeDialog(){
		AlertDialog.Builder stopDialogBuilder = new AlertDialog.Builder(mContext);
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService
				(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, so the view is attached to the dialog only through setView
		// below.
		View layout = inflater.inflate(R.layout.stop_dialog_view, null);
		
		TextView descTextView = (TextView) layout.findViewById(R.id.stop_dialog_view);
		// Trimming drops the newline left when the first part is empty, so "" and "B" display as
		// "B".
		descTextView.setText(getOpenCloseTime().trim());
		
		stopDialogBuilder.setPositiveButton(R.string.Close, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		stopDialogBuilder.setView(layout);
		// The title follows MRTStop.getDisplayName, for example "Second(First)" in the english
		// mode.
		stopDialogBuilder.setTitle(mStop.getDisplayName(mDisplayMode));
		
		// The dialog is built but not shown, so the caller must show it.
		return stopDialogBuilder.create();
	}
	
	/**
	 * Create a dialog show the stop transportation information (bus information) 
	 * @return
	 */
	public Dialog createTransportationDialog(){
		AlertDialog.Builder stopDialogBuilder = new AlertDialog.Builder(mContext);
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService
				(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.stop_dialog_view, null);
		
		TextView descTextView = (TextView) layout.findViewById(R.id.stop_dialog_view);
		// Same construction as the open-time dialog, with the transport text instead.
		descTextView.setText(getTransportation().trim());
		
		stopDialogBuilder.setPositiveButton(R.string.Close, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		stopDialogBuilder.setView(layout);
		stopDialogBuilder.setTitle(mStop.getDisplayName(mDisplayMode));
		
		return stopDialogBuilder.create();
	}

}
