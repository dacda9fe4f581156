/*
 * Robolectric tests of the recording service, driven the way a phone drives it. The main screen's
 * on/off button requests the service, and the test builds and starts the service from that
 * request. Simulated broadcasts and TelephonyManager call states then carry a call from ringing or
 * dialling, through off-hook, to idle. Each test checks the JSON list in shared preferences, and
 * some also check the file name, the notification or the MediaRecorder's state.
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

import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.View;

import com.lansaren.callrecorder.data.CallRecordingDetail;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaRecorder;

@RunWith(RobolectricTestRunner.class)
public class MyCallRecordingServiceTest {

	private Application app;
	private View onOff;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		CallRecordingAppActivity.recordFlag = false;
		// Only the button is kept; the activity that owns it issues the start and stop requests.
		onOff = Robolectric.buildActivity(CallRecordingAppActivity.class).setup().get().findViewById(R.id.btnOnOff);
	}

	/** Taps the recorder button on and starts the service it asks for, as the system does. */
	private ServiceController<MyCallRecordingService> turnOn() {
		onOff.performClick();
		// Robolectric records the start request without running the service, so the service is
		// built from that intent and given onCreate and onStartCommand with start ID 1.
		return Robolectric.buildService(MyCallRecordingService.class, shadowOf(app).getNextStartedService())
				.create().startCommand(0, 1);
	}

	private void turnOff(ServiceController<MyCallRecordingService> service) {
		onOff.performClick();
		assertNotNull(shadowOf(app).getNextStoppedService());
		// Destroying the controller runs onDestroy, as the system would after the stop request.
		service.destroy();
	}

	/** A call as the phone reports it; the recorder thread is left to finish before the call ends. */
	private void call(boolean incoming, String number) throws InterruptedException {
		TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
		if (incoming) {
			// An incoming call is announced first by the phone-state broadcast carrying the
			// number, then, once that broadcast is delivered, by the RINGING state.
			app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
					.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
					.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
			shadowOf(Looper.getMainLooper()).idle();
			shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, number);
		} else {
			app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number));
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The threads alive before going off-hook are noted, so any new thread with a default
		// "Thread-" name counts as one the off-hook state started. Each is joined for up to 10 s
		// so the recording finishes before IDLE ends the call.
		Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, null);
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (!before.contains(thread) && thread.getName().startsWith("Thread-"))
				thread.join(10000);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
	}

	@Test
	public void incomingCallIsRecordedSavedAndNotified() throws Exception {
		// With FileFormat "1" the file ends in .3gp, and with notification set to true the service
		// posts a notification after the call.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("FileFormat", "1").putBoolean("notification", true).commit();
		ServiceController<MyCallRecordingService> service = turnOn();

		call(true, "5551234");

		List<CallRecordingDetail> details = saved();
		assertEquals(1, details.size());
		CallRecordingDetail detail = details.get(0);
		assertEquals("5551234", detail.phoneNumber);
		assertTrue(detail.isIncoming);
		// The call length is stored as two digits, a colon and two digits.
		assertTrue(detail.time, detail.time.matches("\\d\\d:\\d\\d"));
		assertTrue(detail.path, detail.path.startsWith(MyCallRecordingService.storagePath + "/"));
		assertTrue(detail.path, detail.path.endsWith(".3gp"));
		assertEquals(CallRecordingAppActivity.class.getName(), shadowOf(shadowOf(app.getSystemService(NotificationManager.class))
				.getNotification(MyCallRecordingService.NOTIFICATION_ID_RECEIVED).contentIntent).getSavedIntent().getComponent().getClassName());
		service.destroy();
	}

	@Test
	public void callAfterTurningTheRecorderOffAndOnIsRecorded() throws Exception {
		// Turning the recorder off and on again checks that a second service instance still hears
		// calls.
		turnOff(turnOn());
		ServiceController<MyCallRecordingService> service = turnOn();

		call(false, "5559876");

		List<CallRecordingDetail> details = saved();
		assertEquals(1, details.size());
		assertEquals("5559876", details.get(0).phoneNumber);
		assertFalse(details.get(0).isIncoming);
		// With no FileFormat set the file is .mp4, and with notification unset nothing is posted.
		assertTrue(details.get(0).path, details.get(0).path.endsWith(".mp4"));
		assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(MyCallRecordingService.NOTIFICATION_ID_RECEIVED));
		service.destroy();
	}

	@Test
	public void newRecordingAfterTheCounterRestartsGetsAnUnusedIndex() throws Exception {
		// Saved indexes are 3 and 7 and the counter is reset to 0, so the new recording has to
		// skip past 7 rather than reuse an index.
		save(recording(3, "a", true, false, 0), recording(7, "b", true, false, 0));
		CallRecordingDetail.increment = 0;
		ServiceController<MyCallRecordingService> service = turnOn();

		call(true, "5551111");

		List<CallRecordingDetail> details = saved();
		assertEquals(3, details.size());
		assertTrue(details.get(2).index > 7);
		service.destroy();
	}

	@Test
	public void callEndingBeforeTheRecorderStartedIsStillSaved() throws Exception {
		ServiceController<MyCallRecordingService> service = turnOn();
		TelephonyManager telephony = app.getSystemService(TelephonyManager.class);

		// Goes off-hook and then idle with no ringing or outgoing broadcast and no wait for the
		// recorder thread; a recording is still saved.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, null);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, null);

		assertEquals(1, saved().size());
		service.destroy();
	}

	@Test
	public void firstRecorderIsReleasedWhenTheContactLookupFails() throws Exception {
		final ServiceController<MyCallRecordingService> service = turnOn();
		final List<MediaRecorder> queried = new ArrayList<MediaRecorder>();
		// The contacts provider fails every query and notes which recorder the service held at
		// that moment. The test can then check that this recorder ended up released and that the
		// call was still saved.
		ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new ContentProvider() {
			@Override
			public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
				queried.add(service.get().recorder);
				throw new SecurityException("Permission Denial: reading contacts");
			}
			@Override
			public boolean onCreate() { return true; }
			@Override
			public String getType(Uri uri) { return null; }
			@Override
			public Uri insert(Uri uri, ContentValues values) { return null; }
			@Override
			public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
			@Override
			public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
		});

		call(true, "5552222");

		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(queried.get(0)).getState());
		assertEquals(1, saved().size());
		service.destroy();
	}
}
