/*
 * Launches the app the way the system does, from the package's launch intent. It checks that this
 * resolves to LauncherActivity, whose list has one row per launcher_classes entry and whose
 * visible text includes the app name. Native graphics mode lets the decor view draw real pixels
 * into the bitmap.
 */
package com.mivorio.dev616728.app609321;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

// The start command: opens the launcher as the system would, prints its text and writes a screenshot.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void appStartsToTheLauncher() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MivorioApplication);
        // Asserting the class of the launch intent's component checks the manifest's launcher
        // entry, not just that the activity can be built.
        Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LauncherActivity.class.getName(), start.getComponent().getClassName());
        // setup runs create, start and resume; visible attaches the window so the views get a
        // laid-out, nonzero size, which createBitmap below needs.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, start).setup().visible().get();

        View root = launcher.getWindow().getDecorView();
        StringBuilder text = new StringBuilder();
        collectText(root, text);
        System.out.print(text);
        assertTrue(text.toString().contains(app.getString(R.string.app_name)));
        ListView list = (ListView) launcher.findViewById(R.id.launcher_list);
        assertEquals(app.getResources().getStringArray(R.array.launcher_classes).length, list.getCount());
        // ParentNavigator must report "material" as unreachable from the launcher.
        assertFalse(new MivorioActivity.ParentNavigator().isReachable(launcher, "material"));

        Bitmap screenshot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screenshot));
        // A relative path, so the file lands in the target folder under the working directory,
        // which must exist or FileOutputStream throws.
        File file = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    /**
     * A depth-first walk in child order: a view that is not VISIBLE is skipped together with its
     * whole subtree, empty texts add nothing, and each text ends with a newline.
     */
    private static void collectText(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
