/*
 * Abstract dashboard activity base that also receives item clicks from adapter views.
 */
package com.solnotia.burung.kacer.lengkap.bara;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener {}
