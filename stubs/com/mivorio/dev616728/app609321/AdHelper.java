package com.mivorio.dev616728.app609321;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service. The service itself is not part of this build: this helper
 * shows no ad and keeps the screens' ad layout empty.
 */
public class AdHelper {

    public static void setupContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
        }
    }

    public static void resumeAds() {
    }
}
