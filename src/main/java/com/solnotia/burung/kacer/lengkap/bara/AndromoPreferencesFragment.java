package com.solnotia.burung.kacer.lengkap.bara;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * The override of onCreatePreferences is empty, so this fragment sets nothing up itself.
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Nothing to set up here.
    }
}
