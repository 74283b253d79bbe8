/*
 * Abstract dashboard activity base that also receives item clicks from an AdapterView.
 */
package com.mivorio.dev616728.app609321;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener {
}
