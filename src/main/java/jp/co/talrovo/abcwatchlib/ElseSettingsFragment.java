package jp.co.talrovo.abcwatchlib;

import android.os.Bundle;
import android.support.v4.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * The other settings: whether the launch logo is shown, and the notification sound choice, which
 * opens the same list dialog as SoundTypeProvider.
 */
public class ElseSettingsFragment extends PreferenceFragment
{
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		AppUtils.logMessage("[ElseSettingsPreference]", "onCreate");
		super.onCreate(savedInstanceState);
		// This resource must contain the key notification_sound_type_select, or findPreference in
		// onCreateView returns null and the listener call throws.
		addPreferencesFromResource(LayoutIds.preference_else_settings);
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		AppUtils.logMessage("[ElseSettingsPreference]", "onCreateView");
		// This layout replaces the default one, so it must hold preference_base_close_button.
		View v = inflater.inflate( LayoutIds.preference_base, container, false );
		ImageView button = (ImageView) v.findViewById(ViewIds.preference_base_close_button);
		button.setOnClickListener(new ElseSettingsCloseListener(this));
		// Clicking the sound entry opens the sound type list dialog instead of a preference editor.
		findPreference("notification_sound_type_select").setOnPreferenceClickListener(new SoundTypeClickListener(this));
		return v;
	}
}
