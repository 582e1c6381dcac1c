/*
 * Shows an alarm screen with text from the "alarmText" extra and plays the sound from the
 * "ringtone" extra, using the default alarm sound when it is empty or cannot be opened. The close
 * button stops playback and finishes the screen, and onDestroy releases the player.
 */
package com.dorvevik.mrt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.IOException;

public class CloseToStopAlarmActivity extends Activity{
	/**
	 * One player per screen, released when the screen is destroyed. setDataSource is called on
	 * it in onCreate, a second time only when the chosen sound can't be opened.
	 */
	MediaPlayer mMediaPlayer = new MediaPlayer();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.closestop);
		setTitle(R.string.alarm_title);
		Intent intent = getIntent();
		String alarmText = intent.getStringExtra("alarmText");
		String ringtone = intent.getStringExtra("ringtone");

		Button closeButton = (Button)findViewById(R.id.alarm_dialog_close);
		TextView dialogText = (TextView)findViewById(R.id.alarm_dialog_text);
		dialogText.setText(alarmText);
		
		// Playback starts before the listeners are attached, as soon as the screen is created.
		playRingtone(ringtone);
		
		closeButton.setOnClickListener(new View.OnClickListener() {  
			public void onClick(View v) {
				if (mMediaPlayer != null) {
					mMediaPlayer.stop();
				}  
				finish();
			}  
		});  		
		
		// Stops playback and finishes when the finger lifts; returning true consumes every touch
		// event on the button.
		closeButton.setOnTouchListener(new Button.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (mMediaPlayer != null) {
						mMediaPlayer.stop();
					}			
					finish();
					
				}
				return true;
			}	
		});
	}
	
	private void playRingtone(String ringtone) {
		Uri alert;
		// Null or empty selects the system default alarm sound.
		if (TextUtils.isEmpty(ringtone)) {
			alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
		} else {
			alert = Uri.parse(ringtone);
		}

		try {
			mMediaPlayer.setDataSource(this, alert);
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			// Sound plays only when the alarm stream volume is above zero; at zero the player is
			// left unprepared and silent.
			if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
				mMediaPlayer.setLooping(false);
				mMediaPlayer.prepare();
				mMediaPlayer.start();
				
			}
		} catch (IOException fe) {
			// A chosen sound that can't be opened, such as a removed file, gives way to the
			// default alarm sound.
			if (!TextUtils.isEmpty(ringtone)) {
				mMediaPlayer.reset();
				// The retry passes null, so a failure on the default sound does not recurse again;
				// reset returns the player to a state where setDataSource can be called.
				playRingtone(null);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the player's resources; the player is not used after this.
		mMediaPlayer.release();
	}
}
