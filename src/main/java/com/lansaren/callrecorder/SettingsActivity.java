/*
 * Shows the app's preference screen from an XML resource and, as it opens, loads a full-screen
 * interstitial ad, which is shown as soon as it has loaded.
 */
package com.lansaren.callrecorder;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.LinearLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

public class SettingsActivity extends PreferenceActivity{

	InterstitialAd interstitial;
    @SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Deprecated preference API, so the warning is suppressed on onCreate.
        addPreferencesFromResource(R.xml.preference);
		fbWall();
        Preference myPref = findPreference("aboutus");
        // Returning true marks the click as handled; nothing else happens.
        myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        	
            public boolean onPreferenceClick(Preference preference) {
            	return true;
            }
        });
    }

	/**
	 * Adds a 50-high banner to the banner_container view and loads it; the current layout has to
	 * contain that view.
	 */
	private void fbBanner(){
		AdView adView = new AdView(this, this.getString(R.string.fbBanner), AdSize.BANNER_HEIGHT_50);
		LinearLayout adContainer = (LinearLayout) findViewById(R.id.banner_container);
		adContainer.addView(adView);
		adView.loadAd();
	}

	private void fbWall(){
		interstitial = new InterstitialAd(this, this.getString(R.string.fbwall));
// Set the adListener
		interstitial.setAdListener(new InterstitialAdListener() {
			@Override
			public void onError(Ad ad, AdError adError) {}

			@Override
			public void onAdLoaded(Ad ad) {
		// Show the ad
				interstitial.show();
			}
			@Override
			public void onAdClicked(Ad ad) {}
			@Override
			public void onInterstitialDisplayed(Ad ad) {}
			@Override
			public void onInterstitialDismissed(Ad ad) {}

			@Override
			public void onLoggingImpression(Ad ad) {

			}
		});
		interstitial.loadAd();

	}

}
