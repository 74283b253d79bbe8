package com.mivorio.dev616728.app609321;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

public class MarketLinkHelper {

    private static final String ID_PARAMETER = "id=";

    public static boolean isAmazonStore() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isAlternateStore() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    // The app id is the "id" parameter of a "details?id=..." sublink, or "" when there is none.
    public static String extractAppId(String sublink) {
        if (!sublink.startsWith("details?")) {
            return "";
        }
        for (String parameter : sublink.substring("details?".length()).split("&")) {
            if (parameter.startsWith(ID_PARAMETER)) {
                return parameter.substring(ID_PARAMETER.length());
            }
        }
        return "";
    }

    public static String resolveAlternateLink(Context context, String sublink) {
        String appId = extractAppId(sublink);
        return appId.length() > 0 ? "samsungapps://ProductDetail/" + appId : null;
    }

    // Opens the link in the app that handles it, else the fallback link in a browser.
    public static void openLink(Context context, String link, String fallbackLink) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackLink));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
