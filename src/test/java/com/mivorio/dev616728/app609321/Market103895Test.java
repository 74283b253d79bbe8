/*
 * Checks which link Market103895.runIntent opens by reading each started activity's data from the
 * shadow application. With nothing to handle the market scheme it opens a store web page whose
 * form follows the sublink string resource. Once the shadow package manager resolves the market
 * intent, it opens the market link instead. With the manufacturer set in the last test, it opens a
 * store link built from the package name, or shows a toast when the sublink resource is changed.
 */
package com.mivorio.dev616728.app609321;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Market103895Test {

    private final Application app = RuntimeEnvironment.getApplication();

    private String openedLink() {
        // getNextStartedActivity removes the intent it returns, so each check sees only the
        // activity started since the last check.
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : intent.getDataString();
    }

    /**
     * Only getApplicationContext changes: it returns a context whose resources answer the sublink
     * string id with the given value and pass every other lookup on. Activities are still started
     * through app, so the shadow application records them.
     */
    private Context withSublink(final String sublink) {
        final Resources resources = new Resources(app.getAssets(), app.getResources().getDisplayMetrics(),
                app.getResources().getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.Market103895_sublink ? sublink : super.getString(id);
            }
        };
        final Context appContext = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
        return new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return appContext;
            }
        };
    }

    @Test
    public void opensTheMarketAppOrItsWebPage() {
        // No activity resolves the market intent yet, so the web fallback with the package id
        // opens.
        new Market103895().runIntent(app);
        assertEquals("http://play.google.com/store/apps/details?id=com.mivorio.dev616728.app609321", openedLink());

        ResolveInfo market = new ResolveInfo();
        market.activityInfo = new ActivityInfo();
        market.activityInfo.packageName = "market.app";
        market.activityInfo.name = "Market";
        // The resolve entry is keyed on this exact intent, so runIntent's market intent must match
        // its action and data.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.mivorio.dev616728.app609321")), market);
        new Market103895().runIntent(app);
        assertEquals("market://details?id=com.mivorio.dev616728.app609321", openedLink());
    }

    @Test
    public void playFallbackDependsOnTheSublink() {
        // Each sublink picks a web form: the developer path stays on http under apps, the dev path
        // switches to https under apps, and a search path sits outside apps.
        new Market103895().runIntent(withSublink("developer?id=Mivorio"));
        assertEquals("http://play.google.com/store/apps/developer?id=Mivorio", openedLink());
        new Market103895().runIntent(withSublink("dev?id=123"));
        assertEquals("https://play.google.com/store/apps/dev?id=123", openedLink());
        new Market103895().runIntent(withSublink("search?q=mivorio"));
        assertEquals("http://play.google.com/store/search?q=mivorio", openedLink());
    }

    @Test
    public void amazonOpensTheAppIdOrToastsWithoutOne() {
        ShadowBuild.setManufacturer("Amazon");
        new Market103895().runIntent(app);
        assertEquals("http://www.amazon.com/gp/mas/dl/com.mivorio.dev616728.app609321", openedLink());

        new Market103895().runIntent(withSublink("developer?id=Mivorio"));
        // With a changed sublink, nothing opens and the failure toast is shown instead.
        assertNull(openedLink());
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }
}
