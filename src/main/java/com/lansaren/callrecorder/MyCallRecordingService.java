/*
 * Records phone calls to files and keeps a list of the saved recordings in shared preferences.
 * onCreate registers a broadcast receiver, which stores the number and direction of a call, and a
 * telephony listener, which drives the recording. Off-hook starts a worker thread whose run() sets
 * up a MediaRecorder and a timer that counts seconds; idle waits for that thread, then stops the
 * recorder and saves. The receiver, the listener, the worker thread and the timer share fields
 * such as phone_number, isIncoming, callTime, recorder and callRecordingDetail. A recording's
 * detail is filled in by run(), given a contact name and photo URI by contactExists(), and
 * completed and saved by stopRecording().
 */
package com.lansaren.callrecorder;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lansaren.callrecorder.data.CallRecordingDetail;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class MyCallRecordingService extends Service implements Runnable{


	/**
	 * Folder that holds the recordings, under the external storage root; run() creates it with
	 * mkdirs() when it is missing.
	 */
	public static String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/CallRecording";
	/**
	 * Shared by the file name and the detail's dateTime, so a recording's file name and its stored
	 * time match; two recordings started in the same second would get the same name.
	 */
	public static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
	private Timer timerRecording;
	/**
	 * Seconds counted by the recording timer; stopRecording() turns this count into the mm:ss
	 * duration.
	 */
	private int callTime = 0;
	MediaRecorder recorder;
	private TelephonyManager telephony;
	/**
	 * Static, so the listener is registered with telephony only once, in the first onCreate() that
	 * finds it null; onDestroy() clears it so that the next start of the service listens again.
	 */
	private static MyPhoneStateListener phoneListener;

	private static boolean recording = false;
	public static final int NOTIFICATION_ID_RECEIVED = 4642;
	private CallRecordingDetail callRecordingDetail;
	/**
	 * All saved details, read from preferences and written back to them in stopRecording().
	 */
	private ArrayList<CallRecordingDetail> callRecordingDetails;
	String phoneNumber;
	/**
	 * Number of the current call, set both by the broadcast receiver and by the RINGING state; it
	 * stays null when neither has supplied one.
	 */
	private String phone_number;
	private String INCOMING_CALL_ACTION="android.intent.action.PHONE_STATE";
	private String OUTGOING_CALL_ACTION = "android.intent.action.NEW_OUTGOING_CALL";
	/**
	 * Static direction of the current call: the receiver sets it false for outgoing calls and true
	 * when ringing, and run() copies it into the detail.
	 */
	private static boolean isIncoming;

	/**
	 * Readable form of the start time, stored in dateTime2 next to the file-name form.
	 */
	private SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("dd MMM,EEE,HH:mm:ss");
	/**
	 * Created while the service object is built, so onReceive() runs on the thread that built the
	 * service.
	 */
	private final Handler mHandler = new Handler();
   private String filePath = "";
	/**
	 * Worker thread of the latest recording; the IDLE branch joins it before it checks whether
	 * there is anything to stop.
	 */
	private Thread recordingThread;
   
   @Override
	public void onCreate() {
		super.onCreate();
    	IntentFilter intent = new IntentFilter();
   		intent.addAction(INCOMING_CALL_ACTION);
   		intent.addAction(OUTGOING_CALL_ACTION);
  		
  		// Broadcasts are delivered through mHandler; the null permission asks no permission of the
  		// sender.
  		registerReceiver(myCallStateReceiver, intent, null, mHandler);
   		telephony = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

		if (phoneListener == null){
			phoneListener = new MyPhoneStateListener(this);
			telephony.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
		}
		
	}

	/**
	 * Records off the listener's thread; each OFFHOOK with recordFlag set starts a new thread and
	 * replaces this reference.
	 */
	private void startServiceToRecordPhone(){
		recordingThread = new Thread(this);
		recordingThread.start();
	}
   @Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	/**
	 * Returns START_STICKY so that the system restarts the service after killing it; the intent is
	 * not read.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStart(intent, startId);
		return  Service.START_STICKY;
	}

	@Override
	public void run() {
        // Gives the worker thread a Looper before the MediaRecorder is made on it; loop() is never
        // called, so run() returns once recording has started.
        Looper.prepare();
		SharedPreferences sharedPreferences=PreferenceManager.getDefaultSharedPreferences(this);
		// "1" selects 3GP output and a .3gp file; any other value, including the "-1" default,
		// selects MPEG-4 and .mp4. Both use AMR-NB encoding.
		String fileFormat=sharedPreferences.getString("FileFormat", "-1");
		recorder = new MediaRecorder();
		recorder.reset(); 
   	 // Two listed device names record from the microphone; every other device records the call's
   	 // voice stream.
   	 if(CallRecordingAppActivity.deviceName.equalsIgnoreCase("samsung GT-I9082") || CallRecordingAppActivity.deviceName.equalsIgnoreCase("sony ST26i"))
   			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
   	 else
   		 recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_CALL);
   	

		if(fileFormat.equals("1"))
   	 recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);  
		else
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
   	 recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
   	
			Log.e("Phone Number:- ", ""+phone_number);
    	 try {
    		 File file = new File(storagePath);
    		 	if (!file.exists()){
    	            file.mkdirs();
    	        }
    		 	String datetime = simpleDateFormat.format(new Date(System.currentTimeMillis()));
				if(fileFormat.equals("1"))
    		 	filePath =storagePath + "/"+datetime+".3gp";
				else
					filePath =storagePath + "/"+datetime+".mp4";
    		 	recorder.setOutputFile(filePath);

    	        // prepare() has to follow the source, format, encoder and output file; an
    	        // exception in any of these steps moves on to the microphone fallback below.
    	        recorder.prepare();
    	        recorder.start();
    	        // Set only after start() has succeeded, so a failed start gives the IDLE branch
    	        // nothing to stop.
    	        recording = true;
				callTime = 0;
				// Cancels a timer left over from an earlier recording, so that only one task
				// increments callTime.
				if (timerRecording != null) {
					try{
						timerRecording.cancel();
					}catch(Exception e){}
					timerRecording = null;
				}
				TimerTask timerTask = new TimerTask() {
					@Override
					public void run() {
						callTime++;
					}
				};
				timerRecording = new Timer();
				// The first tick comes after one second and then one each second, so a call of
				// 59.5 s counts 59.
				timerRecording.schedule(timerTask, 1000, 1000);
				// A new detail for each recording; it has to exist before contactExists(), which
				// writes the name and photo URI into it.
				callRecordingDetail = new CallRecordingDetail();
    	        callRecordingDetail.phoneNumber = phone_number;
    	        callRecordingDetail.dateTime = datetime;
    	        callRecordingDetail.dateTime2 = simpleDateFormat2.format(new Date(System.currentTimeMillis()));
    	        callRecordingDetail.path = filePath;
    	   		// The returned name is not used here; what matters are the fields that the lookup
    	   		// sets on callRecordingDetail.
    	   		contactExists(MyCallRecordingService.this,phone_number);
    	        callRecordingDetail.isIncoming = isIncoming;
    	    } 
    	 catch (Exception e) 
    	 {
             Log.e("Issue While Recording:- ", ""+e.toString());
             // fall back to the microphone as audio source, after releasing the first recorder,
             // which may already have started
             recorder.release();
             recorder = new MediaRecorder();
             recorder.reset(); 
            	 recorder.setAudioSource(MediaRecorder.AudioSource.MIC);

				try {
					if(fileFormat.equals("1"))
             	 recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);  
					else
						recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
             	 recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
             					
					Log.e("Phone Number:- ", "" + phone_number);

					File file = new File(storagePath);
					if (!file.exists()) {
						file.mkdirs();
					}
					String datetime = simpleDateFormat.format(new Date(System.currentTimeMillis()));
					if(fileFormat.equals("1"))
					filePath =storagePath + "/"+datetime+".3gp";
					else
						filePath =storagePath + "/"+datetime+".mp4";
					recorder.setOutputFile(filePath);

					// If this second attempt fails as well, the error is only logged and this run
					// does not set recording.
					recorder.prepare();
					recorder.start();
					recording = true;
					callTime = 0;

					if (timerRecording != null) {
						try{
							timerRecording.cancel();
						}catch(Exception e4){}
						timerRecording = null;
					}
					TimerTask timerTask = new TimerTask() {
						@Override
						public void run() {
							callTime++;
						}
					};
					timerRecording = new Timer();
					timerRecording.schedule(timerTask, 1000, 1000);
					callRecordingDetail = new CallRecordingDetail();
					callRecordingDetail.phoneNumber = phone_number;
					callRecordingDetail.dateTime = datetime;
					callRecordingDetail.dateTime2 = simpleDateFormat2.format(new Date(System.currentTimeMillis()));
					callRecordingDetail.path = filePath;
					contactExists(MyCallRecordingService.this, phone_number);
					callRecordingDetail.isIncoming = isIncoming;
				}
				catch (Exception e2){
					Log.e("Again Error:- ", e2.toString());
				}
     	}
	}

	/**
	 * Ends the recording and appends its detail to the saved list; NotifyAndStop() calls it after
	 * the IDLE state.
	 */
	void stopRecording() {
   	 try{
   		 // The timer is cancelled first, so callTime is frozen before it is formatted below.
   		 timerRecording.cancel();
   		 // An exception anywhere from here, such as from stop(), skips the rest of the method, the
   		 // save included.
   		 recorder.stop();
   		 recorder.reset();
   		 recorder.release();
   		 recording = false;
   		
   		// Uses the activity's static preferences when they are set; otherwise it opens the same
   		// named file, so the service and the activity read one list.
   		if(CallRecordingAppActivity.preferences == null)
 	   		CallRecordingAppActivity.preferences  = getSharedPreferences(CallRecordingAppActivity.SharedPrefName, MODE_PRIVATE);
 	   		
 	   		Gson gson = new Gson();
			Type type = new TypeToken<ArrayList<CallRecordingDetail>>(){}.getType();
			// The list is stored as one JSON string; the TypeToken lets Gson rebuild an
			// ArrayList<CallRecordingDetail> and not a list of maps.
			String callDetails = CallRecordingAppActivity.preferences.getString(CallRecordingAppActivity.CallDetails, null);
			if(callDetails!= null && callDetails.length() >0)
				callRecordingDetails = gson.fromJson(callDetails, type);
			
			// When the stored string is null or empty, the list already in the field is kept; a
			// new empty list starts only when that field is null too.
			if(callRecordingDetails == null)
				callRecordingDetails = new ArrayList<CallRecordingDetail>();

			// For example, a callTime of 125 gives minutes 2 and seconds 5, so "02:05"; 3725 gives
			// "62:05", since minutes are not folded into hours.
			int minutes = callTime/60;
			int seconds = callTime%60;
			if(minutes < 10)
				callRecordingDetail.time = "0"+minutes;
			else
				callRecordingDetail.time = ""+minutes;
			
			if(seconds < 10)
				callRecordingDetail.time = callRecordingDetail.time+":0"+seconds;
			else
				callRecordingDetail.time = callRecordingDetail.time+":"+seconds;
			
			// The index comes from a static counter on CallRecordingDetail, which goes on after the
			// highest index already saved so that a new process repeats none.
			for (CallRecordingDetail saved : callRecordingDetails)
				if (saved.index >= CallRecordingDetail.increment)
					CallRecordingDetail.increment = saved.index + 1;
			callRecordingDetail.index = CallRecordingDetail.increment;
			CallRecordingDetail.increment++;
			
			callRecordingDetails.add(callRecordingDetail);
			// The whole list is serialised again and written with commit(), which writes before it
			// returns.
			callDetails = gson.toJson(callRecordingDetails);
			
			SharedPreferences.Editor prefsEditor = CallRecordingAppActivity.preferences.edit();
			prefsEditor.putString(CallRecordingAppActivity.CallDetails,callDetails);
			prefsEditor.commit();

   	 }
   	 catch (Exception e) 
   	 {
            Log.e("Recorder Stop and save Error:- ", ""+e.toString());
           }
    }

	@Override
    public void onDestroy() {
           super.onDestroy();
           try{
        	   // Undoes what onCreate registered; any exception here, such as from unregistering
        	   // twice, is swallowed.
        	   unregisterReceiver(myCallStateReceiver);
               telephony.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
               phoneListener = null;
               telephony = null;
           }
           catch (Exception e) {
		}
    }


    
	/**
	 * Call-state listener; as an inner class it reads and writes the service's fields and calls
	 * its methods directly.
	 */
	class MyPhoneStateListener extends PhoneStateListener {
		private Context context;

		MyPhoneStateListener(Context context) {
			this.context = context;
		}

		public void onCallStateChanged(int state,String incomingNumber) {
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				// IDLE also arrives when no call was recorded. The flag keeps stopRecording() from
				// running against an idle recorder. A very short call can end before the recorder
				// thread has started the recorder, so IDLE first waits for that thread.
				try {
					if (recordingThread != null)
						recordingThread.join();
				} catch (InterruptedException e) {}
				if(recording){
					NotifyAndStop(context);
				}
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				// recordFlag is read at pickup, so changing it during a call does not affect that
				// call.
				if(CallRecordingAppActivity.recordFlag)
					startServiceToRecordPhone();
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				// The broadcast receiver may set the number as well; whichever of the two runs
				// last decides the value.
				phone_number = incomingNumber;
				break;
			default:
				break;
			}
		}


	};

	/**
	 * Posts a notification if the preference allows it, then always stops and saves the recording.
	 */
	private void NotifyAndStop(Context context) {
		SharedPreferences sharedPreferences=PreferenceManager.getDefaultSharedPreferences(this);
		// The "notification" preference defaults to off when it has never been set.
		if (sharedPreferences.getBoolean("notification", false)) {
			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(ns);
			int icon = R.drawable.icon;
			CharSequence tickerText = context
					.getString(R.string.phone_call_being_processed);
			long when = System.currentTimeMillis();

			Notification notification = new Notification(icon, tickerText, when);
			notification.flags = Notification.FLAG_AUTO_CANCEL;

			Intent intent = new Intent(context, CallRecordingAppActivity.class);
			// Tapping the notification opens the main activity; the fixed ID makes a new
			// notification replace one still shown.
			PendingIntent contentIntent = PendingIntent.getActivity(
					context, 0, intent, 0);
			notification.contentIntent = contentIntent;

			notificationManager.notify(NOTIFICATION_ID_RECEIVED, notification);
		}
		stopRecording();
	}

	/**
	 * Looks the number up in the contacts and, on a match, writes the display name and photo URI
	 * into callRecordingDetail; it returns that name, or "xxx" when nothing matches.
	 */
	public String contactExists(Context context, String number) {
		/// number is the phone number
		Uri lookupUri = Uri.withAppendedPath(
				ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(number));
		String[] mPhoneNumberProjection = { ContactsContract.PhoneLookup._ID,
				ContactsContract.PhoneLookup.NUMBER, ContactsContract.PhoneLookup.DISPLAY_NAME };
		Cursor cur = context.getContentResolver().query(lookupUri,
				mPhoneNumberProjection, null, null, null);
		String name = "xxx";
		try {
			// Columns 2 and 0 are DISPLAY_NAME and _ID, in the projection's order; a null cursor
			// makes moveToFirst() throw, and the catch logs it.
			if (cur.moveToFirst()) {
				name =  cur.getString(2);
				callRecordingDetail.name = name;
				String uri =  getPhotoUriById(context,cur.getLong(0)).toString();
				callRecordingDetail.photoURI = uri;
				Log.e("URI",uri);
			}
		} catch (Exception e) {

			Log.e("Contact:- ",e.toString());
		}
		finally {
			if(cur!=null)
				cur.close();
		}

		return name;
	}

	/**
	 * Get photo_uri by _ID
	 *
	 * @param context
	 * @param id
	 * @return photo_uri.  If photo doesn't exist return the default photo uri
	 */
	public static Uri getPhotoUriById(Context context, Long id) {
		if (id == null || context == null) {
			// id or context is null!
			return null;
		}

		// Fallback image: a URI to the app's own no_pic_contact drawable.
		Uri DefaultPhotoUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.drawable.no_pic_contact);

		try {
			// Matches the contact with this _ID only if it has a photo (PHOTO_ID not 0); with no
			// row the default URI is returned.
			Cursor cursor = context.getContentResolver().query(
					ContactsContract.Contacts.CONTENT_URI,
					new String[]{ContactsContract.Contacts.Photo.PHOTO_ID, ContactsContract.Contacts.Photo.PHOTO_URI},
					ContactsContract.Contacts._ID + " = " + id + " AND " + ContactsContract.Contacts.Photo.PHOTO_ID + " != 0",
					null,
					null);
			if (cursor == null) {
				// Cursor is null!
				return DefaultPhotoUri;
			}
			if (cursor.moveToFirst()) {
				// getColumnIndex() returns -1 for a column the cursor lacks, so getString() throws
				// and control moves to the catch branch.
				String uri = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO_URI));
				if (uri != null) {
					cursor.close();
					return Uri.parse(uri);
				} else {
					cursor.close();
					return DefaultPhotoUri;
				}
			} else {
				cursor.close();
				return DefaultPhotoUri;
			}
		} catch (Exception e) {
			// photo_uri not available, fall back to the contact's photo directory
			Cursor cursor = context.getContentResolver().query(
					ContactsContract.Contacts.CONTENT_URI,
					new String[]{ContactsContract.Contacts.Photo.PHOTO_ID},
					ContactsContract.Contacts._ID + " = " + id + " AND " + ContactsContract.Contacts.Photo.PHOTO_ID + " != 0",
					null,
					null);
			if (cursor == null) {
				// Cursor is null!
				return DefaultPhotoUri;
			}
			if (cursor.moveToFirst()) {
				cursor.close();
				// The contact's photo sub-directory, built from the contact URI plus the id, is
				// used in place of PHOTO_URI.
				return Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id), ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
			} else {
				cursor.close();
				return DefaultPhotoUri;
			}
		}
	}

	/**
	 * Supplies the number and the call direction; only outgoing-call broadcasts and phone-state
	 * broadcasts in the ringing state change anything.
	 */
	private final BroadcastReceiver myCallStateReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	
	    	String action = intent.getAction();
	    	Log.e("Action for Receiver:- ", ""+action);
	        if(action.equalsIgnoreCase(OUTGOING_CALL_ACTION)){
	        	phone_number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
	        	Log.e("Outgoing Number: ",""+phone_number);
	        	isIncoming = false;
	        }
	        if(action.equalsIgnoreCase(INCOMING_CALL_ACTION)){
	        	String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
	        	// Other phone states such as off-hook and idle are left to the telephony listener.
	        	if(state.equals(TelephonyManager.EXTRA_STATE_RINGING)){
	        		isIncoming = true;
	        		String incomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
	        		phone_number = incomingNumber;
	        		Log.e("Incoming Number: ",""+incomingNumber);
	        		Log.e("Intent Field: ",""+intent);

	        	}
	        }
	    }  
	};

}
