/*
 * Builds recordings backed by real empty files, and writes or reads them directly in the app's
 * preferences. Tests use this to set up the list a launch will show and to inspect what the app
 * saved.
 */
package com.lansaren.callrecorder;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lansaren.callrecorder.data.CallRecordingDetail;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/** Saved recordings as the app keeps them: a JSON list under "CallDetailsPro", each with its file. */
final class TestRecordings {

	static CallRecordingDetail recording(int index, String name, boolean incoming, boolean fav, long ageMillis)
			throws Exception {
		CallRecordingDetail detail = new CallRecordingDetail();
		detail.index = index;
		detail.name = name;
		detail.isIncoming = incoming;
		detail.isFav = fav;
		// Derived fields follow the index: index 2 gives number "5550002" and time "00:12".
		detail.phoneNumber = "555000" + index;
		detail.time = "00:1" + index;
		// dateTime uses the service's own format and is set ageMillis before now, so age-based
		// cleaning sees the recording as that old.
		detail.dateTime = MyCallRecordingService.simpleDateFormat.format(new Date(System.currentTimeMillis() - ageMillis));
		detail.dateTime2 = "date " + index;
		File folder = new File(MyCallRecordingService.storagePath);
		folder.mkdirs();
		File file = new File(folder, "rec" + index + ".3gp");
		// The file is created only if absent, so the same index reuses rec<index>.3gp.
		file.createNewFile();
		detail.path = file.getAbsolutePath();
		return detail;
	}

	static void save(CallRecordingDetail... details) {
		// Replaces the whole stored list rather than appending to it.
		prefs().edit().putString("CallDetailsPro", new Gson().toJson(Arrays.asList(details))).commit();
	}

	static List<CallRecordingDetail> saved() {
		String json = prefs().getString("CallDetailsPro", null);
		return json == null ? new ArrayList<CallRecordingDetail>()
				: new Gson().<List<CallRecordingDetail>>fromJson(json, new TypeToken<List<CallRecordingDetail>>() {}.getType());
	}

	private static android.content.SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("CallRecordingPro", Context.MODE_PRIVATE);
	}
}
