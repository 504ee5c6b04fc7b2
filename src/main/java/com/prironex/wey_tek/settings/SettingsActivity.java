/*
 * Shows the app's preference screen, loaded from an XML resource, with an About link added as a
 * list footer. A change to the landscape lock applies the new orientation at once. The display
 * unit list is locked while logging or an alarm is active. Otherwise it keeps its summary in step
 * with the stored value and sends new units to the scale. The three alarm tone entries show the
 * chosen tone's title. While started, the activity is bound to BluetoothService, whose binder
 * fills mService so that unit changes can reach a connected scale.
 */
package com.prironex.wey_tek.settings;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.prironex.wey_tek.AboutActivity;
import com.prironex.wey_tek.R;
import com.prironex.wey_tek.bluetooth.BluetoothService;
import com.prironex.wey_tek.fragments.AlarmFragment;
import com.prironex.wey_tek.fragments.LoggingFragment;
import com.prironex.wey_tek.helper.WeyTekFormula;

import java.util.Arrays;

public class SettingsActivity extends PreferenceActivity 
implements ServiceConnection, SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Shared default for all three alarm tone keys below, used when no tone has been stored yet.
	 */
	private static final String DEFAULT_TONE = "content://settings/system/notification_sound";

	//SharedPreferences keys and default values
    public static final String KEY_DISPLAY_UNIT = "displayUnit";
    /**
     * Must be one of the unit entry values, since updateDisplayUnitPref looks the stored value up
     * by its position in that array.
     */
    public static final String KEY_DISPLAY_UNIT_DEF = "lb+oz";
    
    public static final String KEY_LANDSCAPE_LOCK = "landscapeLock";
    public static final String KEY_SHOW_LOW_BATTERY_NOTIFICATION = "showNotifications";
    public static final String KEY_LAST_DEVICE_ADDRESS = "lastDeviceAddress";
    public static final String KEY_ELAPSED_TIME = "keyElapsedTime";
    public static final String KEY_StartLogDisplay_Time = "keyStartLogDisplayTime";
    public static final String KEY_FIRST_CATEGORY = "firstCategory";
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected, so it is null while no
     * BluetoothService is bound.
     */
    private BluetoothService.ScaleBinder mService;


    public static final String KEY_ALARM_TONE_PRE_ALARM = "alarmTonePreAlarm";
    public static final String KEY_ALARM_TONE_PRE_ALARM_DEF = DEFAULT_TONE;
    public static final String KEY_ALARM_TONE_COMPLETE = "alarmToneComplete";
    public static final String KEY_ALARM_TONE_COMPLETE_DEF = DEFAULT_TONE;
    public static final String KEY_ALARM_TONE_LOW_FLOW = "alarmToneLowFlow";
    public static final String KEY_ALARM_TONE_LOW_FLOW_DEF = DEFAULT_TONE;

    @SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.wt_preferences);

		//Create an About link at the bottom of the list.
		ListView list = getListView();
		
		// The footer is a plain TextView added with addFooterView, so it scrolls after the last
		// preference and opens AboutActivity when tapped.
		TextView about = new TextView(this);
		list.addFooterView(about);
		
		about.setText(R.string.wt_fragmentAbout);
		about.setTextSize(15);
		// Padding is in pixels: 23 on the left and none on the other sides.
		about.setPadding(23, 0, 0, 0);
		about.setTextColor(getResources().getColor(R.color.cc_grayDark));
		about.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SettingsActivity.this, AboutActivity.class);
				startActivity(intent);
			}
		});
		
	
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		//Set the landscape lock preference
		Preference landscapeLockPref = findPreference(KEY_LANDSCAPE_LOCK);
		landscapeLockPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Applies the new lock to this screen straight away instead of waiting for
				// onStart. Returning true lets the preference save the value.
				updateOrientation(SettingsActivity.this, (Boolean)newValue);
				return true;
			}
		});

		//Set the unit preference
		final ListPreference unitPref = (ListPreference) findPreference(KEY_DISPLAY_UNIT);

		// The unit list is enabled only when logging and the alarm are both inactive. If either is
		// running, the list is disabled and gets no listener, no summary update and no
		// shared-preference registration.
		if (!((LoggingFragment.loggingState == LoggingFragment.LoggingFragmentState.LoggingNotActive) 
				&&(AlarmFragment.alarmState == AlarmFragment.AlarmFragmentState.AlarmNotActive))) {
			unitPref.setEnabled(false);
		} else {

			unitPref.setEnabled(true);
			unitPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					String unitValue = (String)newValue;
					updateDisplayUnitPref((ListPreference)preference, unitValue);

					// Without a bound service the new unit is still saved, since the listener
					// returns true, but nothing is sent to the scale.
					if (mService != null) {
						//State 2: scale connected
						if (mService.getState() == 2) {
							// The stored unit string is converted by WeyTekFormula.getUnit before
							// it goes to the scale.
							mService.setWeightUnit(WeyTekFormula.getUnit(unitValue));
						}
					}

					return true;
				}
			});//end unitPref.setOnPreferenceChangeListener
			// Shows the label for the stored unit, or for "lb+oz" when no unit has been stored
			// yet.
			updateDisplayUnitPref(unitPref, prefs.getString(KEY_DISPLAY_UNIT, KEY_DISPLAY_UNIT_DEF));
			// Registering here lets onSharedPreferenceChanged refresh the summary whenever the
			// stored unit changes, not only when it is changed through this list.
			prefs.registerOnSharedPreferenceChangeListener(this);
		}//end else

		//Setup the Ringtone listener for the preferences
		final Preference.OnPreferenceChangeListener audioListener = new Preference.OnPreferenceChangeListener(){
			@Override
			public boolean onPreferenceChange(Preference preference, Object value) {
				updateRingtoneSummary((RingtonePreference)preference, (String)value);
				return true;
			}
		};

		RingtonePreference alarmComplete = (RingtonePreference) findPreference(KEY_ALARM_TONE_COMPLETE);
		alarmComplete.setOnPreferenceChangeListener(audioListener);
		// Each tone's summary is filled in at start from the stored URI, or from the default
		// notification sound, before the user changes anything.
		updateRingtoneSummary(alarmComplete, prefs.getString(KEY_ALARM_TONE_COMPLETE, KEY_ALARM_TONE_COMPLETE_DEF));

		RingtonePreference alarmPreAlarm = (RingtonePreference) findPreference(KEY_ALARM_TONE_PRE_ALARM);
		alarmPreAlarm.setOnPreferenceChangeListener(audioListener);
		updateRingtoneSummary(alarmPreAlarm, prefs.getString(KEY_ALARM_TONE_PRE_ALARM, KEY_ALARM_TONE_PRE_ALARM_DEF));

		RingtonePreference alarmLowFlow = (RingtonePreference) findPreference(KEY_ALARM_TONE_LOW_FLOW);
		alarmLowFlow.setOnPreferenceChangeListener(audioListener);
		updateRingtoneSummary(alarmLowFlow, prefs.getString(KEY_ALARM_TONE_LOW_FLOW, KEY_ALARM_TONE_LOW_FLOW_DEF));

	}//end public void onCreate

	/**
	 * Maps a stored value to its label by position, so the entries and entryValues arrays must
	 * have the same order and length. For example, a value at index 1 of the values shows
	 * entries[1]. A value that is not in the values gives index -1.
	 */
	private static void updateDisplayUnitPref(ListPreference preference, String value) {		

		Context context = preference.getContext();
		Resources r = context.getResources();
		String sUnits[] = r.getStringArray(R.array.wt_preferencesGeneralUnitEntryValues);

		int unit = Arrays.asList(sUnits).indexOf(value);
		sUnits = r.getStringArray(R.array.wt_preferencesGeneralUnitEntries);
		preference.setSummary(sUnits[unit]);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, 
			String key) {
		// Set summary to be the user-description for the selected value
		if (key.equals(KEY_DISPLAY_UNIT)) {
			ListPreference unitPref = (ListPreference) findPreference(key);
			updateDisplayUnitPref(unitPref, 
					sharedPreferences.getString(key, KEY_DISPLAY_UNIT_DEF));
		}
	}

	private static void updateRingtoneSummary(RingtonePreference preference, String toneUri) {
		Context context = preference.getContext();
		Ringtone r = RingtoneManager.getRingtone(context, Uri.parse(toneUri));
		// A silent choice or a tone that is gone has no ringtone, and no title to show.
		preference.setSummary(r == null ? null : r.getTitle(context));
	}

	/**
	 * Public entry point that applies the stored landscape lock to any activity, using false when
	 * no value is stored.
	 */
	public static void updateOrientation(Activity activity) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		updateOrientation(activity, prefs.getBoolean(KEY_LANDSCAPE_LOCK, false));
	}

	private static void updateOrientation(Activity activity, boolean landscapeLock) {

		if (landscapeLock) {
			//Check if this Android version supports sensor landscape orientation.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ){
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			} else {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		} else {
			// Unlocking hands rotation back to the user's own orientation setting.
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		}
	}
	@Override
	protected void onStart() {
		super.onStart();
		// Reapplies the stored lock each time the screen becomes visible.
		updateOrientation(this);
		Context context = getApplicationContext();

		Intent intent = new Intent(this, BluetoothService.class);
		// Flags of 0 leave out BIND_AUTO_CREATE, so this bind does not create BluetoothService,
		// and onServiceConnected fires only once the service is running.
		context.bindService(intent, this, 0);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Undoes the bind of onStart, which binds again when the screen comes back.
		getApplicationContext().unbindService(this);
	}

	@Override
	protected void onDestroy() {
		// Undoes the registration of onCreate; harmless when the unit was locked and none was made.
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// Casts the binder to ScaleBinder, which the unit listener uses to check the scale's state
		// and set its unit.
		mService = (BluetoothService.ScaleBinder) service;

	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		mService = null;

	}
}
