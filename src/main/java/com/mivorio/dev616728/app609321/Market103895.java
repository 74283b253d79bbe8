/*
 * Opens the app's configured store sublink in the store the build targets: Amazon first, then an
 * alternate store, otherwise the Play Store. Each branch passes openLink a pair of targets built
 * from the same string resource.
 */
package com.mivorio.dev616728.app609321;

import android.content.Context;
import android.widget.Toast;

public class Market103895 {
    public void runIntent(Context context) {
        String sublink = context.getApplicationContext().getResources().getString(R.string.Market103895_sublink);
        if (MarketLinkHelper.isAmazonStore()) {
            String appId = MarketLinkHelper.extractAppId(sublink);
            // With an empty app id, no link is opened and a short toast is shown instead.
            if (appId.length() > 0) {
                MarketLinkHelper.openLink(context, "amzn://apps/" + appId, "http://www.amazon.com/gp/mas/dl/" + appId);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketLinkHelper.isAlternateStore()) {
            String link = MarketLinkHelper.resolveAlternateLink(context, sublink);
            // A null or empty resolved link opens nothing and, unlike the Amazon branch, shows no
            // message.
            if (link != null && !link.equals("")) {
                MarketLinkHelper.openLink(context, link, link);
            }
        } else {
            // Fallback web URL depends on the kind of Play Store sublink.
            MarketLinkHelper.openLink(
                    context,
                    "market://" + sublink,
                    sublink.startsWith("details?") || sublink.startsWith("developer?") ?
                    "http://play.google.com/store/apps/" + sublink :
                    sublink.startsWith("dev?") ?
                    "https://play.google.com/store/apps/" + sublink :
                    "http://play.google.com/store/" + sublink);
        }
    }
}
