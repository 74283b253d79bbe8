/*
 * Lists the screens named in the launcher_classes array, each titled by its activity label, and
 * opens the tapped one by class name.
 */
package com.mivorio.dev616728.app609321;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class LauncherActivity extends ActionBarListDashboardActivity {

    /**
     * Kept in the same order as the adapter's titles, so a row position indexes straight into it.
     */
    private String[] classNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each screen is listed under its manifest label, its activity title.
        classNames = getResources().getStringArray(R.array.launcher_classes);
        String[] titles = new String[classNames.length];
        for (int i = 0; i < classNames.length; i++) {
            // Resolves the class inside this app's package through the package manager so its
            // label can be read.
            titles[i] = new Intent().setClassName(this, classNames[i])
                    .resolveActivityInfo(getPackageManager(), 0).loadLabel(getPackageManager()).toString();
        }
        ListView list = (ListView) findViewById(R.id.launcher_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Starts a fresh Intent for the class at the tapped position, with no extras.
        startActivity(new Intent().setClassName(this, classNames[position]));
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.launcher);
    }
}
