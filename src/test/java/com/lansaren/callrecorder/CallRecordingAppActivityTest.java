/*
 * Robolectric tests of the main screen, driven as a user would drive it. Each test seeds saved
 * recordings through TestRecordings, builds a fresh CallRecordingAppActivity for each simulated
 * launch, then taps tabs, rows, dialog items and buttons. Results are read back from the list
 * adapter's views, from the JSON list in shared preferences, and from Robolectric's records of
 * started activities, services, alarms and notifications. A launch reads whatever earlier launches
 * stored, so tests that launch several times depend on the order of those launches. The main
 * looper has to be advanced before delayed work and dialog clicks run.
 */
package com.lansaren.callrecorder;

import static com.lansaren.callrecorder.TestRecordings.recording;
import static com.lansaren.callrecorder.TestRecordings.save;
import static com.lansaren.callrecorder.TestRecordings.saved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.ads.AdView;
import com.lansaren.callrecorder.data.CallRecordingDetail;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CallRecordingAppActivityTest {

	private static final long HOUR = 60 * 60 * 1000L;
	private static final long DAY = 24 * HOUR;

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The recorder flag is static, so it is cleared here; each test then starts with the
		// recorder off, whatever an earlier test left.
		CallRecordingAppActivity.recordFlag = false;
	}

	/**
	 * Runs create, start and resume on a new activity; each call stands for one app launch that
	 * reads the current saved state.
	 */
	private CallRecordingAppActivity launch() {
		return Robolectric.buildActivity(CallRecordingAppActivity.class).setup().get();
	}

	/**
	 * Asks the adapter for a newly bound view rather than a child of the ListView, so checks don't
	 * depend on which rows the list has laid out.
	 */
	private static View row(CallRecordingAppActivity activity, int position) {
		ListView list = activity.findViewById(R.id.lstRecorderList);
		return list.getAdapter().getView(position, null, list);
	}

	private static String rowTitle(CallRecordingAppActivity activity, int position) {
		return ((TextView) row(activity, position).findViewById(R.id.txtTitle)).getText().toString();
	}

	private static int count(CallRecordingAppActivity activity) {
		return ((ListView) activity.findViewById(R.id.lstRecorderList)).getAdapter().getCount();
	}

	/** Taps a row and picks one of its options: 0 play, 1 email, 2 edit name, 3 delete, 4 favourite. */
	private static void chooseOption(CallRecordingAppActivity activity, int position, int option) {
		((ListView) activity.findViewById(R.id.lstRecorderList)).performItemClick(null, position, 0);
		// The latest dialog is the options list that the row tap just opened.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
	}

	/**
	 * Reduces recordings to their index fields, in saved order, so a stored list can be compared
	 * with Arrays.asList.
	 */
	private static List<Integer> indices(List<CallRecordingDetail> details) {
		List<Integer> indices = new ArrayList<Integer>();
		for (CallRecordingDetail detail : details)
			indices.add(detail.index);
		return indices;
	}

	@Test
	public void listShowsSavedRecordingsAndTabsFilterThem() throws Exception {
		CallRecordingAppActivity empty = launch();
		// With nothing saved, the middle frame is shown in place of the list.
		assertEquals(View.VISIBLE, empty.findViewById(R.id.frameMiddleLayout).getVisibility());
		assertEquals(View.GONE, empty.findViewById(R.id.lstRecorderList).getVisibility());

		save(recording(0, "Alice", true, true, HOUR), recording(1, null, false, false, HOUR),
				recording(2, "Carol", true, false, HOUR));
		CallRecordingAppActivity activity = launch();
		assertEquals(View.GONE, activity.findViewById(R.id.frameMiddleLayout).getVisibility());
		assertEquals(3, count(activity));

		// Row values follow TestRecordings: index 0 gives number "555000"+0 = "5550000" and time
		// "00:1"+0 = "00:10". The date shown is dateTime2, "date 0", not the formatted dateTime.
		View alice = row(activity, 0);
		assertEquals("Alice", ((TextView) alice.findViewById(R.id.txtTitle)).getText().toString());
		assertEquals("5550000", ((TextView) alice.findViewById(R.id.txtNumber)).getText().toString());
		assertEquals("00:10", ((TextView) alice.findViewById(R.id.txtTime)).getText().toString());
		assertEquals("date 0", ((TextView) alice.findViewById(R.id.txtDateTime)).getText().toString());
		assertEquals(View.VISIBLE, alice.findViewById(R.id.imgFavourite).getVisibility());
		assertEquals(R.drawable.incoming, shadowOf(((ImageView) alice.findViewById(R.id.imgIsIncoming)).getDrawable()).getCreatedFromResId());
		View unnamed = row(activity, 1);
		// A recording with a null name is titled "xxx".
		assertEquals("xxx", ((TextView) unnamed.findViewById(R.id.txtTitle)).getText().toString());
		assertEquals(View.GONE, unnamed.findViewById(R.id.imgFavourite).getVisibility());
		assertEquals(R.drawable.outgoing, shadowOf(((ImageView) unnamed.findViewById(R.id.imgIsIncoming)).getDrawable()).getCreatedFromResId());

		int[] tabs = { R.id.txtFavourite, R.id.txtIncoming, R.id.txtOutgoing, R.id.txtAll };
		// Expected titles per tab, in saved order: favourites hold only Alice, incoming holds
		// Alice and Carol, outgoing holds the unnamed one, and All holds every recording.
		String[][] expected = { { "Alice" }, { "Alice", "Carol" }, { "xxx" }, { "Alice", "xxx", "Carol" } };
		for (int t = 0; t < tabs.length; t++) {
			activity.findViewById(tabs[t]).performClick();
			assertEquals(expected[t].length, count(activity));
			for (int i = 0; i < expected[t].length; i++)
				assertEquals(expected[t][i], rowTitle(activity, i));
			// Only the tapped tab gets the selected colour; the other three show the unselected
			// one.
			for (int other : tabs) {
				int colour = other == tabs[t] ? R.color.buttonSelect : R.color.buttonUnSelect;
				assertEquals(activity.getColor(colour), ((ColorDrawable) activity.findViewById(other).getBackground()).getColor());
			}
		}
	}

	@Test
	public void recorderButtonStartsAndStopsTheServiceAndTheNextLaunchRestoresIt() {
		CallRecordingAppActivity activity = launch();
		TextView title = activity.findViewById(R.id.txtTitle);
		View button = activity.findViewById(R.id.btnOnOff);

		// The first tap asks for the recording service to start and switches the title and the
		// button image to the on state.
		button.performClick();
		assertEquals(MyCallRecordingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(activity.getString(R.string.Recorder_On_Message), title.getText().toString());
		assertEquals(R.drawable.on, shadowOf(button.getBackground()).getCreatedFromResId());

		// The second tap stops the service and restores the off state.
		button.performClick();
		assertEquals(MyCallRecordingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(activity.getString(R.string.Recorder_Off_Message), title.getText().toString());
		assertEquals(R.drawable.off, shadowOf(button.getBackground()).getCreatedFromResId());

		// The third tap leaves the recorder on. Clearing the started services and the static flag
		// then makes the relaunch show that the on state is restored from somewhere other than
		// that flag, and that the relaunch starts the service again by itself.
		button.performClick();
		shadowOf(app).clearStartedServices();
		CallRecordingAppActivity.recordFlag = false;
		CallRecordingAppActivity relaunched = launch();
		assertTrue(CallRecordingAppActivity.recordFlag);
		assertNotNull(shadowOf(app).getNextStartedService());
		assertEquals(relaunched.getString(R.string.Recorder_On_Message),
				((TextView) relaunched.findViewById(R.id.txtTitle)).getText().toString());
	}

	@Test
	public void rowOptionsPlayEmailFavouriteAndDelete() throws Exception {
		CallRecordingDetail first = recording(0, "Alice", true, false, HOUR);
		save(first, recording(1, "Bob", false, false, HOUR));
		CallRecordingAppActivity activity = launch();

		chooseOption(activity, 0, 0);
		Intent play = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals(Uri.fromFile(new File(first.path)), play.getData());
		assertEquals("audio/*", play.getType());

		chooseOption(activity, 0, 1);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.parse("file://" + first.path), send.getParcelableExtra(Intent.EXTRA_STREAM));

		// Option 4 toggles the favourite both in the saved list and on the row; a second use turns
		// it off again.
		chooseOption(activity, 1, 4);
		assertTrue(saved().get(1).isFav);
		assertEquals(View.VISIBLE, row(activity, 1).findViewById(R.id.imgFavourite).getVisibility());
		chooseOption(activity, 1, 4);
		assertFalse(saved().get(1).isFav);

		// Option 3 deletes the row, its saved entry and the file on disk. Bob keeps index 1, so
		// indexes are not renumbered.
		chooseOption(activity, 0, 3);
		assertEquals(1, count(activity));
		assertEquals("Bob", rowTitle(activity, 0));
		assertEquals(Arrays.asList(1), indices(saved()));
		assertFalse(new File(first.path).exists());
	}

	@Test
	public void editNameRenamesTheChosenRecording() throws Exception {
		save(recording(0, "Alice", true, false, HOUR), recording(1, "Bob", false, false, HOUR));
		CallRecordingAppActivity activity = launch();
		// On the Outgoing tab Bob is row 0 but entry 1 in the saved list, so the rename has to map
		// the filtered row back to the right entry.
		activity.findViewById(R.id.txtOutgoing).performClick();

		chooseOption(activity, 0, 2);
		Intent edit = shadowOf(activity).getNextStartedActivity();
		assertEquals(EditActivity.class.getName(), edit.getComponent().getClassName());
		EditActivity editor = Robolectric.buildActivity(EditActivity.class, edit).setup().get();
		TextView name = editor.findViewById(R.id.edtName);
		assertEquals("Bob", name.getText().toString());
		name.setText("Robert");
		editor.findViewById(R.id.btnSave).performClick();
		assertTrue(editor.isFinishing());
		// The editor's result is delivered by hand, because the two activities were built
		// separately.
		shadowOf(activity).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());

		assertEquals("Robert", rowTitle(activity, 0));
		assertEquals("Alice", saved().get(0).name);
		assertEquals("Robert", saved().get(1).name);
	}

	@Test
	public void settingsButtonOpensThePreferencesAndRequestsAnInterstitial() {
		CallRecordingAppActivity activity = launch();
		activity.findViewById(R.id.btnSettings).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());

		// Builds the settings screen from the exact intent the button sent, then checks each
		// preference key it has to show and that it created an interstitial.
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		for (String key : new String[] { "autocleaning", "FileFormat", "notification", "aboutus" })
			assertNotNull(key, settings.findPreference(key));
		assertNotNull(settings.interstitial);
	}

	@Test
	public void mainScreenShowsABannerAndAnInterstitialAfterEightSeconds() {
		CallRecordingAppActivity activity = launch();
		assertTrue(((ViewGroup) activity.findViewById(R.id.banner_container)).getChildAt(0) instanceof AdView);

		// At 7.9 s of main-looper time no interstitial exists, and 0.2 s later one does, so it is
		// created on a delay between 7.9 and 8.1 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7900));
		assertNull(activity.interstitial);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertNotNull(activity.interstitial);
	}

	@Test
	public void autoCleaningDropsRecordingsOlderThanTheChosenRetention() throws Exception {
		// Each autocleaning value is paired with its retention in days: "6" is 1, "2" is 2, "3" is
		// 7, "4" is 14 and "5" is 30.
		String[] values = { "6", "2", "3", "4", "5" };
		int[] days = { 1, 2, 7, 14, 30 };
		for (int v = 0; v < values.length; v++) {
			// The old recording is the retention plus an hour old, and the recent one is the
			// retention minus 23 hours. For "3" that is 7 days 1 hour against 6 days 1 hour, so
			// only the first is removed.
			CallRecordingDetail old = recording(0, "old", true, false, days[v] * DAY + HOUR);
			CallRecordingDetail recent = recording(1, "recent", true, false, days[v] * DAY - 23 * HOUR);
			// save replaces the whole list and recording() recreates the files, so each round
			// starts from the same two recordings.
			save(old, recent);
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString("autocleaning", values[v]).commit();
			launch();
			assertEquals(values[v], Arrays.asList(1), indices(saved()));
			assertFalse(values[v], new File(old.path).exists());
			assertTrue(values[v], new File(recent.path).exists());
		}

		// Neither "1" nor a missing value removes anything, even a 40-day-old recording; putString
		// with null removes the key.
		for (String never : new String[] { "1", null }) {
			save(recording(0, "old", true, false, 40 * DAY), recording(1, "recent", true, false, HOUR));
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString("autocleaning", never).commit();
			assertEquals(2, count(launch()));
			assertEquals(Arrays.asList(0, 1), indices(saved()));
		}
	}

	@Test
	public void backShowsTheRateDialogWhoseRateOpensTheStore() {
		CallRecordingAppActivity activity = launch();
		// Back opens a dialog whose negative button opens the package's store page.
		activity.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idling runs the work that the click queued on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Uri.parse("market://details?id=com.lansaren.callrecorder"),
				shadowOf(activity).getNextStartedActivity().getData());

		// With no store app, Rate falls back to the web page.
		Uri web = Uri.parse("https://play.google.com/store/apps/details?id=com.lansaren.callrecorder");
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
		shadowOf(app).checkActivities(true);
		activity.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(web, shadowOf(activity).getNextStartedActivity().getData());
	}

	@Test
	public void rateIsPromptedAfterEnoughLaunchesAndDaysUntilDeclined() {
		// Three launches reach the launch threshold, but less than two days have passed since the
		// first launch, so no prompt appears.
		launch();
		launch();
		launch();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Backdating the first launch by three days in Appirater's own preferences makes the
		// fourth launch pass both thresholds: a count of 4 against 3, and 3 days against 2.
		app.getSharedPreferences("Appirater", 0).edit()
				.putLong("date_first_launch", System.currentTimeMillis() - 3 * DAY).commit();
		launch();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt.isShowing());
		// The negative button is "No, thanks", which stores dont_show_again.
		prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		launch();
		// The fifth launch creates no new dialog: the latest dialog is still the declined prompt,
		// now dismissed.
		assertEquals(prompt, ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(prompt.isShowing());
	}

	@Test
	public void launchSchedulesTheReminderWhichNotifiesAndOpensTheApp() throws Exception {
		launch();
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		// The reminder fires about five days from now; the delta allows a difference of an hour
		// and a minute.
		assertEquals(System.currentTimeMillis() + 5 * DAY, alarm.triggerAtTime, HOUR + 60000);
		assertEquals(MyAlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		// Firing the alarm's PendingIntent delivers the broadcast to MyAlarmReceiver once the
		// looper idles, and the receiver posts the reminder under its fixed ID.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		Notification reminder = shadowOf(app.getSystemService(NotificationManager.class))
				.getNotification(MyAlarmReceiver.NOTIFICATION_ID_REMINDER);
		assertEquals(CallRecordingAppActivity.class.getName(),
				shadowOf(reminder.contentIntent).getSavedIntent().getComponent().getClassName());
	}
}
