/*
 * Preference fragment base whose onCreatePreferences is final, so subclasses cannot override that
 * hook.
 */
package com.mivorio.dev616728.app609321;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {
	
	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
	}

}
