/*
 * Shows a splash screen for three seconds, then opens CallRecordingAppActivity and closes itself.
 * Before the timer starts, it maps the device language to a supported locale and applies it to the
 * app's resources. The timer's onFinish() and onDestroy() share finishFlag, and whichever runs
 * first decides whether the main activity is launched.
 */
package com.lansaren.callrecorder;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Window;

import java.util.Locale;

public class SplashActivity extends Activity {
	
	private CountDownTimer splashTimer;
	private boolean finishFlag = false;

	

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash);
		// Only a starting value; each branch below assigns a language.
		String language  = "ar"; 
		try{
			Locale currentDefaultLocale  = Locale.getDefault ();
			Log.e("Language code:- ", currentDefaultLocale.getLanguage());
			// Maps the device language to one the app supports and falls back to English. Chinese
			// maps to simplified Chinese, and Taiwan's Chinese to traditional Chinese.
			if(currentDefaultLocale.getLanguage().equals("ar"))
			    language  = "ar"; 
	        else 
	        if(currentDefaultLocale.getLanguage().equals("de"))
	    	    language  = "de"; 
	      else 
	    if(currentDefaultLocale.getLanguage().equals("en"))
	    	language  = "en"; 
	    else
	    if(currentDefaultLocale.getLanguage().equals("es"))
	        language  = "es"; 
	    else
	    if(currentDefaultLocale.getLanguage().equals("fr"))
	    	language  = "fr"; 
	    else
	    if(currentDefaultLocale.getLanguage().equals("he"))
	    	language  = "he"; 
	    else
	    if(currentDefaultLocale.getLanguage().equals("it"))
	    	language  = "it"; 
	    else
	    if(currentDefaultLocale.getLanguage().equals("ja"))
	    	language  = "ja"; 
	    else
	    if(currentDefaultLocale.getLanguage().equals("ko"))
	    	language  = "ko"; 
	    else
	    if(currentDefaultLocale.getLanguage().equals("pt"))
	    	language  = "pt"; 
	    else
	    if(currentDefaultLocale.getLanguage().equals("ru"))
	    	language  = "ru"; 
	    else
	    if((currentDefaultLocale.getLanguage().equals("zh")) && !(currentDefaultLocale.getCountry().equals("TW")))
	    	language  = "zh_CN"; 
	    else
	    if((currentDefaultLocale.getLanguage().equals("zh")) && (currentDefaultLocale.getCountry().equals("TW")))
	    	language  = "zh_TW"; 
	    else
	    	language  = "en"; 
			Log.i("Default Locale: ", language);
			// "zh_CN" splits into language "zh" and country "CN"; codes without an underscore
			// become locales with only a language.
			currentDefaultLocale = language.contains("_") ? new Locale(language.substring(0, 2), language.substring(3)) : new Locale(language);
		    Locale.setDefault(currentDefaultLocale);
		    Configuration config = new Configuration();
		    config.locale = currentDefaultLocale;
		    // Later resource lookups through this context use the chosen locale.
		    getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		}
		catch (Exception e) {
			// Any exception leaves the device's own locale in place.
			Log.e("Getting Device ID:- Error" , e.toString());
		}
		
		// 3000 ms in total; the ticks every 1000 ms are not used.
		splashTimer = new CountDownTimer(3000, 1000) {					//countdown for loading page
				public void onTick(long millisUntilFinished) {}
				public void onFinish() {		
					if(finishFlag == false){
						startActivity(new Intent(SplashActivity.this, CallRecordingAppActivity.class));
						SplashActivity.this.finish();
					}
					finishFlag = true;
				}
		}.start();
		
}
	@Override
	protected void onDestroy() {
		// Cancelling before the timer ends keeps the main activity from opening after the splash
		// has closed; the flag also makes a late onFinish() do nothing.
		if(!finishFlag)
			splashTimer.cancel();
		finishFlag = true;
		super.onDestroy();
	}


}
