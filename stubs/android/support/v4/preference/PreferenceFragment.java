/*
 * Stand-in for android.support.v4.preference.PreferenceFragment (a preference fragment for the
 * support library, which support-v4 r7 does not have). Written from its callers: a support
 * Fragment that inflates a preference XML with the framework PreferenceManager (its hidden members)
 * and binds the screen to the @android:id/list ListView of the view the subclass returns.
 */
package android.support.v4.preference;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import java.lang.reflect.Method;

public abstract class PreferenceFragment extends Fragment {
	private static final int FIRST_REQUEST_CODE = 100;

	private PreferenceManager preferenceManager;
	private PreferenceScreen preferenceScreen;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferenceManager = new PreferenceManager(getActivity(), FIRST_REQUEST_CODE);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		bindPreferences();
	}

	public PreferenceScreen getPreferenceScreen() {
		return preferenceScreen;
	}

	/**
	 * Inflates the preference XML into the current screen (a new one the first time) and makes it
	 * the manager's screen.
	 */
	public void addPreferencesFromResource(int preferencesResId) {
		PreferenceScreen screen = preferenceManager.inflateFromResource(getActivity(), preferencesResId, preferenceScreen);
		try {
			Method setPreferences = PreferenceManager.class.getDeclaredMethod("setPreferences", PreferenceScreen.class);
			setPreferences.setAccessible(true);
			setPreferences.invoke(preferenceManager, screen);
		} catch (Exception e) {
			throw new IllegalStateException("PreferenceManager.setPreferences", e);
		}
		preferenceScreen = screen;
		bindPreferences();
	}

	public Preference findPreference(CharSequence key) {
		if (preferenceScreen == null) {
			return null;
		}
		return preferenceScreen.findPreference(key);
	}

	private void bindPreferences() {
		View view = getView();
		if (view == null || preferenceScreen == null) {
			return;
		}
		ListView listView = (ListView) view.findViewById(android.R.id.list);
		if (listView != null) {
			preferenceScreen.bind(listView);
		}
	}
}
