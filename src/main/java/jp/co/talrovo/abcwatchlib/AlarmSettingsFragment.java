/*
 * Shows the alarm settings preference screen and keeps each item's summary text in step with the
 * default shared preferences. When the view is created it walks every category and refreshes
 * summaries without touching the alarm. While resumed it listens for preference changes, and edits
 * to the enable, time or notification keys make AlarmHelper reschedule the alarm. On pause it
 * stops listening, shows the alarm toast and asks the host activity to restore fullscreen and
 * redraw.
 */
package jp.co.talrovo.abcwatchlib;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AlarmSettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * 全カテゴリの全項目のサマリを更新します
	 * @param pref プリファレンス
	 * @param category プリファレンスカテゴリ、nullの場合は全カテゴリが対象となります
	 */
	private void refreshCategorySummaries( SharedPreferences pref, PreferenceCategory category )
	{
		// A null pref is replaced by the default shared preferences, the same store the change
		// listener watches.
		if ( pref == null )
		{
			pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		}
		
		// With a null category the walk starts at the screen root, and nested categories are
		// handled by recursion with the already resolved pref.
		if ( category == null )
		{
			PreferenceScreen screen = getPreferenceScreen();
			for ( int i = 0; i < screen.getPreferenceCount(); i++ )
			{
				Preference element = screen.getPreference(i);
				if ( element instanceof PreferenceCategory )
				{
					refreshCategorySummaries( pref, (PreferenceCategory)element );
				}
				else
				{
					// false here means a summary refresh never reschedules the alarm; only real
					// edits through onSharedPreferenceChanged do.
					updatePreference(pref, element.getKey(), false );
				}
			}
		}
		else
		{
			for ( int i = 0; i < category.getPreferenceCount(); i++ )
			{
				Preference element = category.getPreference(i);
				if ( element instanceof PreferenceCategory )
				{
					refreshCategorySummaries( pref, (PreferenceCategory)element );
				}
				else
				{
					updatePreference(pref, element.getKey(), false );
				}
			}
		}
	}
	
	private void updateEnableSummary( SharedPreferences pref, String key ) {
		if ( pref == null )
		{
			pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		}
		// A missing key reads as false, so the summary shows 無効 until the value is first saved.
		boolean value = pref.getBoolean(key, false);
		
		// Assumes a preference with this key exists on the loaded screen; findPreference returns
		// null otherwise.
		Preference preference = findPreference(key);
		preference.setSummary(value ? "有効" : "無効");
	}
	
	private void updateTimeSummary( SharedPreferences pref, String key ) {
		if ( pref == null )
		{
			pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		}
		// When no time has been stored yet, the summary shows the default 9:00.
		String value = pref.getString(key, "9:00");
		
		Preference preference = findPreference(key);
		preference.setSummary(value);
	}
	
	private void updatePlaySpeakerPreference( SharedPreferences pref, String key ) {
	}
	
	private void updateDispNotificationPreference( SharedPreferences pref, String key ) {
	}
	
	private void updateAutoOpenNewsPreference( SharedPreferences pref, String key ) {
	}
	
	/**
	 * プリファレンスの各項目ごとの更新をします
	 * @param pref プリファレンス
	 * @param key 更新される項目のキー
	 * @param isTimerReset AlarmHelper.refreshAlarmを実行するか
	 */
	private void updatePreference( SharedPreferences pref, String key, boolean isTimerReset )
	{
		// Preferences without a key are skipped.
		if ( key == null )
			return;
		
		// The keys alarm_enable, alarm_time and alarm_disp_notification reschedule the alarm when
		// isTimerReset is true. The keys alarm_play_from_speeker and alarm_auto_open_news_list
		// only call their per-key hooks.
		if ( key.equals("alarm_enable") )
		{
			updateEnableSummary(pref, key);
			if ( isTimerReset )
			{
				AlarmHelper.refreshAlarm(getActivity(), false, false);
			}
		}
		else if ( key.equals("alarm_time") )
		{
			updateTimeSummary(pref, key);
			if ( isTimerReset )
			{
				AlarmHelper.refreshAlarm(getActivity(), false, false);
			}
		}
		else if ( key.equals("alarm_play_from_speeker") )
		{
			updatePlaySpeakerPreference(pref, key);
		}
		else if ( key.equals("alarm_disp_notification") )
		{
			updateDispNotificationPreference(pref, key);
			if ( isTimerReset )
			{
				AlarmHelper.refreshAlarm(getActivity(), false, false);
			}
		}
		else if ( key.equals("alarm_auto_open_news_list") )
		{
			updateAutoOpenNewsPreference(pref, key);
		}
	}
	
	@Override
    public void onCreate( Bundle savedInstanceState )
	{
		AppUtils.logMessage("[AlarmSettingsPreference]", "onCreate");
		// super.onCreate runs first so the preference manager exists before the XML is loaded.
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(LayoutIds.preference_alarm_settings);
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		AppUtils.logMessage("[AlarmSettingsPreference]", "onCreateView");
		// The returned view is the shared preference_base layout, which must contain
		// preference_base_close_button for the lookup below.
		View v = inflater.inflate( LayoutIds.preference_base, container, false );
		ImageView button = (ImageView) v.findViewById(ViewIds.preference_base_close_button);
		button.setOnClickListener(new AlarmSettingsCloseListener(this));
		// Tapping alarm_time opens the activity's time picker instead of a default editor.
		findPreference("alarm_time").setOnPreferenceClickListener(new AlarmTimeClickListener(this));
		// Runs after onCreate has loaded the preferences, so every item on the screen gets its
		// summary before display.
		refreshCategorySummaries(null, null );
        return v;
    }
	
	@Override
	public void onPause()
	{
		AppUtils.logMessage("[AlarmSettingsPreference]", "onPause");
		super.onPause();
		// Paired with the registration in onResume, so edits made while this screen is paused do
		// not trigger refreshAlarm from here.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		AlarmHelper.showAlarmToast( getActivity() );
		
		((ABCLibActivityMain)getActivity()).applyFullscreen();
		((ABCLibActivityMain)getActivity()).refreshDisplay();
	}
 
	@Override
	public void onResume()
	{
		AppUtils.logMessage("[AlarmSettingsPreference]", "onResume");
		super.onResume();
		// Registered on the same store that refreshCategorySummaries falls back to when pref is
		// null.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}
 
	@Override
	public void onSharedPreferenceChanged( SharedPreferences pref, String key )
	{
		// true because this is a real edit, so alarm-related keys also reschedule the alarm.
		updatePreference( pref, key, true );
	}
}
