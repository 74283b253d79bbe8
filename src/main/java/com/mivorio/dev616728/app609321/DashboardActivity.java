/*
 * Fixes the MivorioActivity hooks for a top-level dashboard screen: analytics type "Dashboard",
 * toolbar on, default window color, no parent classes, not a detail screen, and no reachable
 * parent.
 */
package com.mivorio.dev616728.app609321;

public abstract class DashboardActivity extends MivorioActivity {

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
