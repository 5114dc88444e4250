package com.solnotia.burung.kacer.lengkap.bara;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * The override of a() is empty, so this fragment sets nothing up itself.
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    @Override
    public final void a() {
        // Nothing to set up here.
    }
}
