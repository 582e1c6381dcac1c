/*
 * Links the title-bar search button of any screen to SearchActivity and loads a banner ad into
 * that screen's banner container; the caller's layout must already hold both views.
 */
package com.dorvevik.mrt;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

public class UIHelper {
	
	public static void setupSearch(Activity activity) {

		class SearchListener implements View.OnClickListener, View.OnTouchListener {

			// opens the search when the touch is released
			@Override
			public boolean onTouch(View button, MotionEvent event) {
				// Because onTouch returns true, the button's own click handling never sees the
				// touch. Search therefore opens once, on release, and onClick still handles clicks
				// that do not come from touch.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					this.onClick(button);
				}

				return true;
			}

			// opens the search screen
			@Override
			public void onClick(View button) {
				Intent searchIntent = new Intent().setClass(activity, SearchActivity.class);
				activity.startActivity(searchIntent);
			}
		}

		SearchListener listener = new SearchListener();

		ImageButton searchButton;
		searchButton = (ImageButton) activity.findViewById(R.id.title_search);
		searchButton.setOnClickListener(listener);
		searchButton.setOnTouchListener(listener);

		// banner ads
		AdView adView = new AdView(activity, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		LinearLayout layout = (LinearLayout) activity
				.findViewById(R.id.home_banner_wrapper);
		layout.addView(adView);
		
		AdRequest request = new AdRequest();
		// Asks for live ads rather than test ads.
		request.setTesting(false);
		adView.loadAd(request);

	}
}
