/*
 * Turns the local broadcasts sent by LongPollingClientService into java.util.Observable
 * notifications: the constructor registers a receiver for BROADCAST_ACTION, which stores the data
 * extra, derives the two change flags and then notifies observers with that data.
 */
package ru.zendavex.backend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Observable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LongPollingObservable extends Observable {
	public static final String VALUE_NEW_MESSAGE = "newmess";
	public static final String VALUE_NEW_VIEWS = "look_new";
	public static final String VALUE_NEW_SYMPATHY = "like_new";
	public static final String EXP_DATA = "data";
	public static final String BROADCAST_ACTION = "ru.zendavex.backend.LongPollingObservable";
		
	private Object mLastData = null;
	
	public boolean changedViews = false;
	public boolean changedSympahty = false;
	
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent == null  || intent.getExtras() == null) return;
			
			// Kept as the raw extra; observers and getLastData receive it unparsed.
			mLastData = intent.getExtras().get(EXP_DATA);
			try {
				JSONArray updates = new JSONArray(mLastData.toString());
				// Scans from the newest entry backwards and stops at the first one with a count
				// object, so later entries without counts only reset the flags and that latest
				// count decides them; e.g. [{count:{look_new:2}}, {x}] ends with changedViews true
				// and changedSympahty false.
				for (int i = updates.length() - 1; i >= 0; i--) {
					if (updates.getJSONObject(i).has("count")) {
						JSONObject eventCount = updates.getJSONObject(i).getJSONObject("count");
						if (eventCount.optInt(VALUE_NEW_VIEWS, 0) != 0) {
							changedViews = true;
						} else {
							changedViews = false;
						}
						if (eventCount.optInt(VALUE_NEW_SYMPATHY, 0) != 0) {
							changedSympahty = true;
						} else {
							changedSympahty = false;
						}
						break;
						
					} else {
						changedViews = false;
						changedSympahty = false;
					}
				}
			} 
			catch (JSONException e) {
				e.printStackTrace();
			}
			 
			// Observers are notified even when parsing failed, with the flags left as the loop had
			// set them.
			setChanged();
			notifyObservers(mLastData);			
		}
	};
	
	public LongPollingObservable(Context context) {
		LocalBroadcastManager.getInstance(context).registerReceiver(mBroadcastReceiver, new IntentFilter(BROADCAST_ACTION));
	}
	
	public Object getLastData() {
		return mLastData;
	}
	
}
