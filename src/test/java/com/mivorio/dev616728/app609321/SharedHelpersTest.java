/*
 * Checks that the theme helpers resolve the toolbar overlay, its white primary text, the primary
 * color and the app name from AppTheme, and that BlinkController calls its callback on the main
 * looper until stopped.
 */
package com.mivorio.dev616728.app609321;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.ContextThemeWrapper;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedHelpersTest {

    @Test
    public void toolbarThemeGivesTheIconColorsAndTheAppNameItsText() {
        Context app = RuntimeEnvironment.getApplication();
        // Wrapping the application in AppTheme supplies the attributes the helpers resolve; the
        // bare application context is used only to read the expected color.
        Context screen = new ContextThemeWrapper(app, R.style.AppTheme);
        int toolbarTheme = ThemeUtils.resolveThemeAttribute(screen, R.attr.toolbar_theme);
        assertEquals(R.style.ThemeOverlay_AppCompat_Dark_ActionBar, toolbarTheme);
        Context toolbar = ThemeUtils.createThemedContext(screen, toolbarTheme);
        int iconColor = ThemeUtils.getPrimaryTextColor(toolbar);
        assertEquals(0xffffffff, iconColor);
        // The secondary color derived from the primary one must differ from it.
        assertNotEquals(iconColor, ThemeUtils.getSecondaryTextColor(toolbar, iconColor));
        assertEquals(app.getColor(R.color.primary_material_dark), ThemeUtils.resolveColorAttr(screen, R.attr.colorPrimary));
        assertEquals("Mivorio Audio", AppResources.getAppName(screen, AppResources.getAppNameRes(screen)));
    }

    @Test
    public void blinkRepeatsUntilStopped() {
        AtomicInteger blinks = new AtomicInteger();
        BlinkController blink = new BlinkController(blinks::incrementAndGet);
        blink.startBlinking();
        // Robolectric's paused main looper runs only the tasks due within the advanced time, and
        // 1000 ms yields three callbacks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(3, blinks.get());
        blink.stopBlinking();
        // Another 2000 ms after stopBlinking adds no calls, which shows the pending repeats are
        // dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(3, blinks.get());
    }
}
