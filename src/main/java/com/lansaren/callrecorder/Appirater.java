package com.lansaren.callrecorder;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Asks the user to rate the app once it has been launched a few times over a few days. The launch
 * count, the first launch's date and the user's answer live in SharedPreferences of its own.
 */
public class Appirater {

	/**
	 * The launch that reaches this count, counting the current one, is the first that may prompt.
	 * With 3, that is the third launch.
	 */
	private static final int LAUNCHES_UNTIL_PROMPT = 3;
	private static final int DAYS_UNTIL_PROMPT = 2;

	private static final String PREF_NAME = "Appirater";
	private static final String PREF_LAUNCH_COUNT = "launch_count";
	private static final String PREF_DATE_FIRST_LAUNCH = "date_first_launch";
	private static final String PREF_DONT_SHOW = "dont_show_again";

	private Context context;
	private SharedPreferences prefs;

	public Appirater(Context context) {
		this.context = context;
		prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Counts this launch and, when canPrompt is true and both thresholds are reached, shows the
	 * rate dialog, unless the user has already rated or declined.
	 */
	public void appLaunched(boolean canPrompt) {
		// Once the user has rated or declined, launches are no longer counted at all.
		if (prefs.getBoolean(PREF_DONT_SHOW, false))
			return;

		long launchCount = prefs.getLong(PREF_LAUNCH_COUNT, 0) + 1;
		long dateFirstLaunch = prefs.getLong(PREF_DATE_FIRST_LAUNCH, 0);
		// 0 is the default for a missing key, so the first counted launch stamps the current time.
		// Later launches keep that stamp.
		if (dateFirstLaunch == 0)
			dateFirstLaunch = System.currentTimeMillis();

		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(PREF_LAUNCH_COUNT, launchCount);
		editor.putLong(PREF_DATE_FIRST_LAUNCH, dateFirstLaunch);
		// The count and date are stored before any dialog, so this launch is counted whatever the
		// user answers.
		editor.commit();

		if (canPrompt && launchCount >= LAUNCHES_UNTIL_PROMPT
				&& System.currentTimeMillis() >= dateFirstLaunch + DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000) {
			showRateDialog();
		}
	}

	private void showRateDialog() {
		final String appName = context.getString(R.string.app_name);
		new AlertDialog.Builder(context)
				.setTitle("Rate " + appName)
				.setMessage("If you enjoy using " + appName + ", please take a moment to rate it. Thanks for your support!")
				.setPositiveButton("Rate " + appName, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The flag is set before the store is opened, so the prompt stays off
						// whichever page opens.
						prefs.edit().putBoolean(PREF_DONT_SHOW, true).commit();
						// Opens the store app, or the web store page where no app handles market://.
						try {
							context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
						} catch (ActivityNotFoundException e) {
							context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName())));
						}
					}
				})
				.setNeutralButton("Remind me later", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The count and the date start again from this launch.
						prefs.edit().putLong(PREF_LAUNCH_COUNT, 0).putLong(PREF_DATE_FIRST_LAUNCH, System.currentTimeMillis()).commit();
					}
				})
				.setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						prefs.edit().putBoolean(PREF_DONT_SHOW, true).commit();
					}
				})
				.show();
	}
}
