/*
 * Main screen of a call recorder. On start it loads the saved recording details and the on/off
 * settings, both stored as JSON in private shared preferences, prunes old recordings according to
 * the auto-cleaning preference, and lists the rest. The filter tabs rebuild callRecordingList from
 * callRecordingDetails. Both lists hold the same detail objects, so changes made through the
 * filtered list also reach the master list, and that master list is what gets re-serialised and
 * saved. The on/off button starts or stops MyCallRecordingService, a row tap opens an options
 * dialog, and banner, interstitial and rating prompts are wired around this.
 */
package com.lansaren.callrecorder;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lansaren.callrecorder.data.CallEndReceiver;
import com.lansaren.callrecorder.data.CallRecordingDetail;
import com.lansaren.callrecorder.data.CallRecordingSettings;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;

public class CallRecordingAppActivity extends Activity implements
		View.OnClickListener,CallEndReceiver {

	/**
	 * Master list deserialised from the CallDetails preference. It stays null when nothing was
	 * saved or parsing failed, and every save writes this list back as JSON.
	 */
	private ArrayList<CallRecordingDetail> callRecordingDetails;
	/**
	 * The subset currently shown, rebuilt on each filter tap. The adapter reads this field
	 * directly, so row positions are positions in this list, not in callRecordingDetails.
	 */
	private ArrayList<CallRecordingDetail> callRecordingList;
	private CallRecordingSettings callRecordingSettings;

	
	private Button btnOnOff;
	
	private TextView txtAll,txtFavourite,txtIncoming,txtOutgoing;

	private CallRecordingAdapter adapter;
	private TextView txtTitle;

	private FrameLayout frameMiddleLayout;
	private ListView lstRecorderList;

	/**
	 * Position in callRecordingList of the row last tapped. onActivityResult uses it to find the
	 * row being renamed, so it must still point into the same list when the edit screen returns.
	 */
	private int selectedIndex = -1;

	private Intent intentService;

	private String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/CallRecording";
	   
	private Appirater appirater;

	/**
	 * Preference file name, followed by the two keys under which the settings and the detail list
	 * are kept as JSON strings.
	 */
	public static final String SharedPrefName = "CallRecordingPro";
	public static final String CallSettings = "CallSettingsPro";
	public static final String CallDetails = "CallDetailsPro";

	/**
	 * Static, so it lives as long as the process. onCreate sets it to true when the saved settings
	 * say recording is on, and onClick flips it.
	 */
	public static boolean recordFlag;

	/**
	 * Assigned in onCreate. cleanData, onClick, onActivityResult and the dialog all save through
	 * it, so they rely on onCreate having reached that assignment.
	 */
	public static SharedPreferences preferences;

	public static String deviceName = "";

	
	/**
	 * Order matters here. Ads and the rating counter come first, then the storage folder, then
	 * view lookups. After that the saved details are loaded, pruned and bound to the list, and the
	 * settings are applied to the service. The outer catch means any failure after view lookup
	 * silently leaves the rest of the setup undone.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		
		
		fbBanner();
		InterstitialHandler handler = new InterstitialHandler();
		Message message = new Message();
		 message.what=0;
		// Shows the interstitial eight seconds after launch. The handler's handleMessage calls
		// fbWall, which shows the ad as soon as it has loaded.
		handler.sendMessageDelayed(message, 8000);

		try {
			appirater = new Appirater(this);
			appirater.appLaunched(true);
		} catch (Exception ex) {
			Log.e("AppiRater Error:- ", ex.toString());
		}

		try {
			// Creating folder
			File folder = new File(storagePath);
			// mkdirs also creates missing parent folders. Its result is ignored, so a folder that
			// cannot be created is noticed only when a recording is written.
			if (!folder.exists()) {
				folder.mkdirs();
			}
			// Asks the media scanner to rescan storage so the recording folder shows up in other
			// apps. Newer platforms refuse MEDIA_MOUNTED from apps, which must not skip the scan
			// of the folder.
			try {
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri
						.parse("file://"
								+ Environment.getExternalStorageDirectory())));
			} catch (Exception e2) {
			}
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
					.fromFile(folder)));
		} catch (Exception e1) {

		}

		try {
			deviceName = getDeviceName();
			
			btnOnOff = (Button) findViewById(R.id.btnOnOff);
			btnOnOff.setOnClickListener(this);
			findViewById(R.id.btnSettings).setOnClickListener(this);
			
			txtAll  = (TextView) findViewById(R.id.txtAll);
			txtAll.setOnClickListener(this) ;
			
			txtFavourite=(TextView) findViewById(R.id.txtFavourite);
			txtFavourite.setOnClickListener (this) ;
			
			txtIncoming=(TextView) findViewById(R.id.txtIncoming);
			txtIncoming.setOnClickListener(this) ;
			
			txtOutgoing=(TextView)findViewById(R.id.txtOutgoing);
			txtOutgoing.setOnClickListener(this) ;
			
			txtTitle = (TextView) findViewById(R.id.txtTitle);
			frameMiddleLayout = (FrameLayout) findViewById(R.id.frameMiddleLayout);
			lstRecorderList = (ListView) findViewById(R.id.lstRecorderList); 

			// Getting Call Details and Settings from Shared Prefernce
			preferences = getSharedPreferences(SharedPrefName, MODE_PRIVATE);
			// Null on first launch. In that case a default CallRecordingSettings is created
			// further down and the service is neither started nor stopped.
			String settingsJson = preferences.getString(CallSettings, null);

			intentService = new Intent(this, MyCallRecordingService.class);

			try {
				Gson gson = new Gson();
				// The anonymous TypeToken subclass keeps the generic element type, which Gson
				// needs to build CallRecordingDetail objects rather than plain maps.
				Type collectionType = new TypeToken<ArrayList<CallRecordingDetail>>() {
				}.getType();

				String detailsJson = preferences.getString(CallDetails, null);

				// With no stored details, callRecordingDetails stays null. The list and adapter
				// are then never set up, and the placeholder layout stays visible.
				if (detailsJson != null && detailsJson.length() > 0) {
					callRecordingDetails = gson.fromJson(detailsJson,
							collectionType);
				}
			} catch (Exception e) {
			}
			
			if (callRecordingDetails != null
					&& callRecordingDetails.size() > 0) {
				/**** Clearing Stored Call Recording Data as Settings Sent ***/
				SharedPreferences prefSettings = PreferenceManager
						.getDefaultSharedPreferences(this);
				// A missing preference gives "-1". That value still goes to cleanData, which
				// deletes nothing for it but saves the list again.
				String AutoDeleteValue = prefSettings.getString(
						"autocleaning", "-1");
				Log.e("Current Cleaning Preference Value:- ", AutoDeleteValue + "");

				// Value "1" skips pruning. Values "2" to "6" choose an age limit in cleanData.
				if(!AutoDeleteValue.equals("1")){
					cleanData(AutoDeleteValue);
				}
				
			
					// Starts with the unfiltered view, matching the "all" tab highlighted below.
					callRecordingList = new ArrayList<CallRecordingDetail>();
					
					for (int i = 0; i < callRecordingDetails.size(); i++) {
						callRecordingList.add(callRecordingDetails.get(i));
					}

				// Swaps the empty-state layout for the list, but only when there is something to
				// show.
				frameMiddleLayout.setVisibility(View.GONE);
				lstRecorderList.setVisibility(View.VISIBLE);

				// The click position indexes callRecordingList, which is the list the adapter
				// shows.
				lstRecorderList	.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						try {
							// Opening Dialog and play recording
							selectedIndex = position;
							openDialog(selectedIndex);
						} catch (Exception e) {
							Log.e("Error playing file:- ", "" + e.toString());
						}

					}
				});

				adapter = new CallRecordingAdapter();
				lstRecorderList.setAdapter(adapter);
			}

			// Convert Json string data to settings model
			if (settingsJson != null) {
				Gson gson = new Gson();
				callRecordingSettings = gson.fromJson(settingsJson,
						CallRecordingSettings.class);
				 
				 // The service follows the saved flag on every launch: it is started when the flag
				 // is on and stopped otherwise.
				 if (callRecordingSettings != null &&callRecordingSettings.recordingFlag) {
					btnOnOff.setBackgroundResource(R.drawable.on);
					txtTitle.setText(getString(R.string.Recorder_On_Message));
					recordFlag = true;
					startService(intentService);
				} else {
					stopService(intentService);
				}
			} else {
				callRecordingSettings = new CallRecordingSettings();
			}
		} catch (Exception e) {
		
		}
		
		 	txtAll.setBackgroundResource(R.color.buttonSelect);
      	    txtFavourite.setBackgroundResource(R.color.buttonUnSelect);
      	    txtIncoming.setBackgroundResource(R.color.buttonUnSelect);
      	    txtOutgoing.setBackgroundResource(R.color.buttonUnSelect);
      	    
      	    // Runs even when the setup above failed, since it is outside the try block.
      	    SetAlarm();
		
	}
	
	/**
	 * Schedules a one-shot RTC_WAKEUP broadcast to MyAlarmReceiver. The same intent and request
	 * code 0 give the same PendingIntent each time, so each launch replaces the pending alarm and
	 * moves it to five days after that launch.
	 */
	public void SetAlarm(){
		Intent intent = new Intent(CallRecordingAppActivity.this, MyAlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(CallRecordingAppActivity.this, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        
        // Fire once, five days from now
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
      
        // For example, a launch at noon on the 1st makes the alarm fire at noon on the 6th, waking
        // the device if needed.
        calendar.add(Calendar.DATE, 5);
 
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
	}
	
	/**
	 * Deletes recordings older than the age chosen in the auto-cleaning preference, removing both
	 * the entry and its file, then saves the pruned list. The age is the recording's dateTime,
	 * parsed with the service's date format, minus now, in whole days truncated toward zero, so
	 * past recordings give zero or negative values. Thresholds are: "2" two days, "3" seven, "4"
	 * fourteen, "5" thirty, "6" one day.
	 */
	private void cleanData(String AutoDeleteValue) {
		try {
			// Walks backwards so that remove(i) never shifts entries not yet visited.
			for (int i = callRecordingDetails.size() - 1; i >= 0; i--) {
				Calendar fileModifyDate = Calendar.getInstance();
				Calendar currentDate = Calendar.getInstance();
				fileModifyDate.setTime(MyCallRecordingService.simpleDateFormat.parse(callRecordingDetails.get(i).dateTime));
				long diff = fileModifyDate.getTimeInMillis()
						- currentDate.getTimeInMillis();
				// Example: a recording made 50 hours ago gives -180,000,000 ms, which is -2.08
				// days, truncated to -2, so option "2" deletes it. One made 47 hours ago gives
				// -1.96, which becomes -1, and it is kept.
				int diffInDays = (int) (diff / (1000 * 60 * 60 * 24));
	
				if (AutoDeleteValue.equals("2")) {
					if (diffInDays <= -2) {
						try {
							String delPath = callRecordingDetails.get(i).path;
							// The entry leaves the list before the file is touched. If handling
							// the file then fails, only a log line records it and the entry stays
							// removed.
							callRecordingDetails.remove(i);
							File file = new File(delPath);
							if (file.exists()) {
								file.delete();
							}
						} catch (Exception ex) {
							Log.e("Exception Deleting File:- ", ex.toString()+ "");
						}
	
					}
	
				}else if (AutoDeleteValue.equals("3")) {
					if (diffInDays <= -7) {
						try {
							String delPath = callRecordingDetails.get(i).path;
							callRecordingDetails.remove(i);
							File file = new File(delPath);
							if (file.exists()) {
								file.delete();
							}
						} catch (Exception ex) {
							Log.e("Exception Deleting File:- ", ex.toString()+ "");
						}
	
					}
	
				}else if (AutoDeleteValue.equals("4")) {
					if (diffInDays <= -14) {
						try {
							String delPath = callRecordingDetails.get(i).path;
							callRecordingDetails.remove(i);
							File file = new File(delPath);
							if (file.exists()) {
								file.delete();
							}
						} catch (Exception ex) {
							Log.e("Exception Deleting File:- ", ex.toString()+ "");
						}
	
					}
	
				}else if (AutoDeleteValue.equals("5")) {
					if (diffInDays <= -30) {
						try {
							String delPath = callRecordingDetails.get(i).path;
							callRecordingDetails.remove(i);
							File file = new File(delPath);
							if (file.exists()) {
								file.delete();
							}
						} catch (Exception ex) {
							Log.e("Exception Deleting File:- ", ex.toString()+ "");
						}
	
					}
	
				}else if (AutoDeleteValue.equals("6")) {
					// Option "6" is the shortest limit: anything at least one full day old.
					if (diffInDays <= -1) {
						try {
							String delPath = callRecordingDetails.get(i).path;
							callRecordingDetails.remove(i);
							File file = new File(delPath);
							if (file.exists()) {
								file.delete();
							}
						} catch (Exception ex) {
							Log.e("Exception Deleting File:- ", ex.toString()+ "");
						}
	
					}
	
				}
			}
			
			// The pruned list is written back even when nothing was removed.
			Gson gson = new Gson();
			String json = gson.toJson(callRecordingDetails);

			// Saving details
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(CallDetails, json);
			editor.commit(); 
			
		} catch (ParseException e) {
			Log.e("Error Parsing Data:-", ""+e.toString());
		}
		catch (Exception e) {
			Log.e("Error Converting Data:-", ""+e.toString());
		}
	}
	
	/**
	 * Dispatches by view id: the on/off button, the settings button and the four filter tabs. Each
	 * tab also highlights itself and clears the other three.
	 */
	@Override
	public void onClick(View view) {

		switch (view.getId()) { 

		case R.id.btnOnOff:
			if (recordFlag) {
				btnOnOff.setBackgroundResource(R.drawable.off);
				txtTitle.setText(getString(R.string.Recorder_Off_Message));
				stopService(intentService);
			} else {
				btnOnOff.setBackgroundResource(R.drawable.on);
				txtTitle.setText(getString(R.string.Recorder_On_Message));
				startService(intentService);
			}

			// The flag is flipped after the service call and copied into the settings object. That
			// object is saved under CallSettings, so the next onCreate starts or stops the service
			// to match.
			recordFlag = !recordFlag;
			Gson gson = new Gson();
			callRecordingSettings.recordingFlag = recordFlag;
			String json = gson.toJson(callRecordingSettings);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(CallSettings, json);
			editor.commit();
			break;
		case R.id.btnSettings:
			Intent intent = new Intent(this, SettingsActivity.class);
			startActivity(intent);
			break;
		case R.id.txtAll:
			// Filtering runs only when details exist. Otherwise a tap changes only the tab
			// highlight.
			if (callRecordingDetails != null && callRecordingDetails.size()>0) {
				callRecordingList = new ArrayList<CallRecordingDetail>();
				for (int i = 0; i < callRecordingDetails.size(); i++) {
					callRecordingList.add(callRecordingDetails.get(i));
				}
	
				if (adapter == null) {
					adapter = new CallRecordingAdapter();
				}
	
				// notifyDataSetChanged is enough because the adapter reads the callRecordingList
				// field on every call, and that field now points to the new list.
				adapter.notifyDataSetChanged();
			}
        	txtAll.setBackgroundResource(R.color.buttonSelect);
      	    txtFavourite.setBackgroundResource(R.color.buttonUnSelect);
      	    txtIncoming.setBackgroundResource(R.color.buttonUnSelect);
      	    txtOutgoing.setBackgroundResource(R.color.buttonUnSelect);
			break;
		case R.id.txtFavourite:
			if (callRecordingDetails != null && callRecordingDetails.size()>0) { 
				callRecordingList = new ArrayList<CallRecordingDetail>();

				for (int i = 0; i < callRecordingDetails.size(); i++) {
					// Keeps only entries marked favourite. With no favourites the list becomes
					// empty but stays visible.
					if (callRecordingDetails.get(i).isFav) {
						callRecordingList.add(callRecordingDetails.get(i));
					}
				}

				if (adapter == null) {
					adapter = new CallRecordingAdapter();
				}

				adapter.notifyDataSetChanged(); 
			} 
        	txtAll.setBackgroundResource(R.color.buttonUnSelect);
      	    txtFavourite.setBackgroundResource(R.color.buttonSelect);
      	    txtIncoming.setBackgroundResource(R.color.buttonUnSelect);
      	    txtOutgoing.setBackgroundResource(R.color.buttonUnSelect);	
			break;
		case R.id.txtIncoming:
			if (callRecordingDetails != null && callRecordingDetails.size()>0) {
				callRecordingList = new ArrayList<CallRecordingDetail>();

				for (int i = 0; i < callRecordingDetails.size(); i++) {
					if (callRecordingDetails.get(i).isIncoming) {
						callRecordingList.add(callRecordingDetails.get(i));
					}
				}

				if (adapter == null) {
					adapter = new CallRecordingAdapter();
				}

				adapter.notifyDataSetChanged(); 
			} 
        	txtAll.setBackgroundResource(R.color.buttonUnSelect);
      	    txtFavourite.setBackgroundResource(R.color.buttonUnSelect);
      	    txtIncoming.setBackgroundResource(R.color.buttonSelect);
      	    txtOutgoing.setBackgroundResource(R.color.buttonUnSelect);
			break;
		case R.id.txtOutgoing:
			if (callRecordingDetails != null && callRecordingDetails.size()>0) {
				callRecordingList = new ArrayList<CallRecordingDetail>();

				for (int i = 0; i < callRecordingDetails.size(); i++) {
					// Outgoing means every entry that is not flagged incoming.
					if (!callRecordingDetails.get(i).isIncoming) {
						callRecordingList.add(callRecordingDetails.get(i));
					}
				}

				if (adapter == null) {
					adapter = new CallRecordingAdapter();
				}

				adapter.notifyDataSetChanged(); 
			}
			
			txtAll.setBackgroundResource(R.color.buttonUnSelect);
      	    txtFavourite.setBackgroundResource(R.color.buttonUnSelect);
      	    txtIncoming.setBackgroundResource(R.color.buttonUnSelect);
      	    txtOutgoing.setBackgroundResource(R.color.buttonSelect);
			
			break;
		}
	}

	/**
	 * Receives the new name from EditActivity, which the dialog starts with request code 0. A
	 * RESULT_OK with a non-empty Name renames the selected row. The matching master entry is found
	 * by its index field rather than by position, because the two lists differ while a filter is
	 * active. The master list is then saved.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			String name = data.getStringExtra("Name");

			if (!TextUtils.isEmpty(name)) {
				// index acts as the stable identifier linking a displayed row to its entry in
				// callRecordingDetails.
				int index = callRecordingList.get(selectedIndex).index;
				callRecordingList.get(selectedIndex).name = name;
				for (int i = 0; i < callRecordingDetails.size(); i++) {
					if (callRecordingDetails.get(i).index == index) {
						callRecordingDetails.get(i).name = name;
						adapter.notifyDataSetChanged();
						break;
					}
				}

				adapter.notifyDataSetChanged();
				Gson gson = new Gson();
				String json = gson.toJson(callRecordingDetails);

				// Saving details
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString(CallDetails, json);
				editor.commit();
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Adapter over callRecordingList. Replacing that list and calling notifyDataSetChanged changes
	 * what is shown. getItem and getItemId return fixed values, so click handling works from the
	 * position alone.
	 */
	public class CallRecordingAdapter extends BaseAdapter {

		private LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		public int getCount() {
			return callRecordingList.size();
		}

		public Object getItem(int index) {
			return null;
		}

		public long getItemId(int index) {
			return 0;
		}

		/**
		 * Recycles rows through a ViewHolder kept in the view tag for the four text views. The
		 * three image views are looked up again on every call.
		 */
		public View getView(int index, View view, ViewGroup parent) {
			ViewHolder viewHolder = null;

			if (view == null) {
				viewHolder = new ViewHolder();
				view = layoutInflater.inflate(R.layout.row_callrecorder, null);
				viewHolder.txtTitle = (TextView) view.findViewById(R.id.txtTitle);
				viewHolder.txtTime = (TextView) view.findViewById(R.id.txtTime);
				viewHolder.txtNumber = (TextView) view
						.findViewById(R.id.txtNumber);
				viewHolder.txtDateTime = (TextView) view
						.findViewById(R.id.txtDateTime);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}
			viewHolder.imgUser = (ImageView) view.findViewById(R.id.imgUser);
			try {
			  // A null photoURI shows the app icon. Any exception while setting the image also
			  // falls back to the icon, so a bad URI never breaks the row.
			  if(callRecordingList.get(index).photoURI != null)
				 viewHolder.imgUser.setImageURI(Uri.parse(callRecordingList.get(index).photoURI));
			  else 
				  viewHolder.imgUser.setImageResource(R.drawable.icon);
			  
			}
			catch(Exception ex)
			{
				viewHolder.imgUser.setImageResource(R.drawable.icon);
			}
			viewHolder.imgIsIncoming = (ImageView) view.findViewById(R.id.imgIsIncoming);
			if (callRecordingList.get(index).isIncoming)
				viewHolder.imgIsIncoming.setImageResource(R.drawable.incoming);
			else
				viewHolder.imgIsIncoming.setImageResource(R.drawable.outgoing);
			viewHolder.imgFav = (ImageView) view.findViewById(R.id.imgFavourite);
			if (callRecordingList.get(index).isFav)
				viewHolder.imgFav.setVisibility(View.VISIBLE);
			else
				viewHolder.imgFav.setVisibility(View.GONE);

			// A null or empty name shows the fixed placeholder text instead of a blank title.
			if(callRecordingList.get(index).name != null && callRecordingList.get(index).name.length() >0)
				viewHolder.txtTitle.setText(callRecordingList.get(index).name);
			else
				viewHolder.txtTitle.setText("xxx");
			
			viewHolder.txtTime.setText(callRecordingList.get(index).time);
			viewHolder.txtNumber.setText(callRecordingList.get(index).phoneNumber);
			viewHolder.txtDateTime.setText(callRecordingList.get(index).dateTime2);
			return view;
		}

		public class ViewHolder {
			TextView txtTitle ;
			TextView txtTime ;
			TextView txtNumber ;
			ImageView imgUser ;
			TextView txtDateTime ;
			ImageView imgIsIncoming ;
			ImageView imgFav ;
		}
	}

	/**
	 * Shows a single-choice list of five actions for the row at selectedIndex. The tapped option's
	 * position, 0 to 4, picks the branch, so the order of the options array must match the item
	 * checks below.
	 */
	protected void openDialog(final int selectedIndex) {
		try {
			String addToFav = getString(R.string.Add_to_favorite);
			// The fifth option's label reflects the row's current favourite state.
			if (callRecordingList.get(selectedIndex).isFav)
				addToFav = getString(R.string.Remove_from_favorite);

			final CharSequence[] options = { getString(R.string.Play),
					getString(R.string.Email_to_friend),
					getString(R.string.EditName),
					getString(R.string.Delete), addToFav };
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.icon);

			builder.setTitle(getString(R.string.Select_option));
			builder.setSingleChoiceItems(options, -1,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							// Dismissed first, so every action runs with the dialog already
							// closed.
							dialog.dismiss();

							if (item == 0) {
								Intent intent = new Intent();
								intent.setAction(Intent.ACTION_VIEW);
								// Hands the recording file to any app that accepts ACTION_VIEW for
								// audio types.
								intent.setDataAndType(Uri.fromFile(new File(callRecordingList.get(selectedIndex).path)), "audio/*");
								startActivity(intent);
							} else if (item == 1) {
								Intent i = new Intent(Intent.ACTION_SEND);
								i.setType("audio/3gp");
								i.putExtra(Intent.EXTRA_SUBJECT,getString(R.string.Email_Subject));
								// Shares the file as an EXTRA_STREAM URI built from its path,
								// through a chooser.
								i.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+ callRecordingList.get(selectedIndex).path));
								startActivity(Intent.createChooser(i,"Send email..."));
							}

							else if (item == 2) {
								Intent intent = new Intent(CallRecordingAppActivity.this,EditActivity.class);
								intent.putExtra("Name",callRecordingList.get(selectedIndex).name != null ? callRecordingList.get(selectedIndex).name: "");
								// Request code 0 brings the result back to onActivityResult, which
								// applies the rename using selectedIndex.
								startActivityForResult(intent, 0);
							} else if (item == 3) {
								try {
									// Removes the row from the display list by position and from
									// the master list by matching index, then saves, refreshes and
									// deletes the file. The save happens only when a matching
									// master entry is found.
									int index = callRecordingList.get(selectedIndex).index;
									String filePath = callRecordingList.get(selectedIndex).path;
									callRecordingList.remove(selectedIndex);
									for (int i = 0; i < callRecordingDetails.size(); i++) {
										if (callRecordingDetails.get(i).index == index) {
											callRecordingDetails.remove(i);
											Gson gson = new Gson();
											String json = gson.toJson(callRecordingDetails);

											// Saving details
											SharedPreferences.Editor editor = preferences.edit();
											editor.putString(CallDetails, json);
											editor.commit();
											break;
										}
									}

									adapter.notifyDataSetChanged();

									File file = new File(filePath);
									if (file.exists()) {
										file.delete();
									}
								} catch (Exception ex) {
									Log.e("Exception Deleting File:- ", ex.toString()+ "");
								}
							}

							else if (item == 4) {
								try {
									// isFav is flipped on an object that callRecordingDetails also
									// holds, so serialising the master list records the change.
									callRecordingList.get(selectedIndex).isFav = !callRecordingList.get(selectedIndex).isFav;
									adapter.notifyDataSetChanged();
									Gson gson = new Gson();
									String json = gson.toJson(callRecordingDetails);

									// Saving details
									SharedPreferences.Editor editor = preferences.edit();
									editor.putString(CallDetails, json);
									editor.commit();

								} catch (Exception ex) {
									Log.e("Exception Deleting File:- ", ex.toString()+ "");
								}

							}
						}
					});

			AlertDialog alert = builder.create();
			alert.show();
		} catch (Exception e) {
			Log.e("Error playing file:- ", "" + e.toString());
		}
	}

	/**
	 * Example: manufacturer "Maker" with model "Maker M1" returns "Maker M1", while model "M1"
	 * returns "Maker M1". This avoids repeating the maker's name.
	 */
	public String getDeviceName() {
		try {
			String manufacturer = Build.MANUFACTURER;
			String model = Build.MODEL;
			if (model.startsWith(manufacturer)) {
				return model;
			} else {
				return manufacturer + " " + model;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Kept as a field so the load listener can call show on the same ad object.
	 */
	InterstitialAd interstitial;
	
	/**
	 * Adds a 50dp banner to banner_container and starts loading it. The ad unit id comes from a
	 * string resource.
	 */
	private void fbBanner() {
		AdView adView = new AdView(this, getString(R.string.fbBanner), AdSize.BANNER_HEIGHT_50);

		LinearLayout adContainer = (LinearLayout) findViewById(R.id.banner_container);
		adContainer.addView(adView);
		adView.loadAd();
	}

	/**
	 * Loads an interstitial and shows it the moment it loads. The other callbacks are empty, so a
	 * failed load shows nothing and is not retried.
	 */
	private void fbWall() {
		interstitial = new InterstitialAd(this, getString(R.string.fbwall));
		interstitial.setAdListener(new InterstitialAdListener() {

			
			@Override
			public void onAdLoaded(Ad ad) {
				interstitial.show();
			}
			
			@Override
			public void onAdClicked(Ad ad) {
				
			}
			
			@Override
			public void onError(Ad ad, AdError error) {
				
			}
			
			@Override
			public void onInterstitialDismissed(Ad ad) {
				
			}
			
			@Override
			public void onInterstitialDisplayed(Ad ad) {
				
			}

			@Override
			public void onLoggingImpression(Ad ad) {
				
			}

			
		});
		interstitial.loadAd();
	}

	
	
	/**
	 * Created on the UI thread in onCreate, so it uses that thread's looper and fbWall runs on the
	 * UI thread.
	 */
	private class InterstitialHandler extends Handler {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			fbWall();
		}
	}

	/**
	 * super is not called, so Back shows the rating dialog instead of finishing the activity.
	 */
	@Override
	public void onBackPressed() {
		
		rate_dlg();
		
	}
	public void rate_dlg() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
 
	    // set title 
	    alertDialogBuilder.setTitle(" Rate App "+ getString(R.string.app_name));
	 
	    // set dialog message
	    alertDialogBuilder
	        .setMessage("!You Want To Close " + getString(R.string.app_name) +" .Rate Us !")
	        
	       
	        .setNegativeButton("Rate",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					// Tries the store app's market scheme first, then falls back to the web page
					// when no activity handles it.
					Uri uri = Uri.parse("market://details?id="
							+ getApplicationContext().getPackageName());
					Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

					try {
						startActivity(goToMarket);
					} catch (ActivityNotFoundException e) {
						Uri marketUri = Uri
								.parse("https://play.google.com/store/apps/details?id="
										+ getApplicationContext()
												.getPackageName());
						Intent intent = new Intent(Intent.ACTION_VIEW,
								marketUri);
						startActivity(intent);
					}
				}

			}).setNeutralButton("Exit", new DialogInterface.OnClickListener() {
		    	
    	  public void onClick(DialogInterface dialog, int id) {
    		  // Ends the whole process rather than just finishing this activity.
    		  System.exit(0);
    	  }
    	  
      });
	    
	 
    	// create alert dialog
    	AlertDialog alertDialog = alertDialogBuilder.create();
 
    	// show it
    	alertDialog.show();
	}
	
	/**
	 * Required by CallEndReceiver. This screen takes no action when a call ends.
	 */
	@Override
	public void onCallEnd() {
		
	}
}
