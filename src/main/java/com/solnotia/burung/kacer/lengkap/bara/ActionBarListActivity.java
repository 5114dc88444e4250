/*
 * Abstract activity base that also receives item clicks from adapter views.
 */
package com.solnotia.burung.kacer.lengkap.bara;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends AndromoActivity implements AdapterView.OnItemClickListener {}
