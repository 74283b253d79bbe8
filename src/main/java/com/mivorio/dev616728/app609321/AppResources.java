package com.mivorio.dev616728.app609321;

import android.content.Context;

// The app's name, for the texts that name it.
public class AppResources {

    public static int getAppNameRes(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int appNameRes) {
        return context.getString(appNameRes);
    }
}
