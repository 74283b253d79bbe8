/*
 * Checks that the runner starts the app as MivorioApplication with both singleton holders filled,
 * that Glide applies the app's module so decoding prefers ARGB_8888, and that the preferences
 * fragment builds its list and manager when added to a plain AppCompat activity.
 */
package com.mivorio.dev616728.app609321;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Test
    public void applicationStartsWithItsSingletons() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MivorioApplication);
        assertNotNull(CoreSingleton.Holder.INSTANCE);
        assertNotNull(ServiceSingleton.Holder.INSTANCE);
    }

    @Test
    public void glideAppliesTheDeclaredModule() {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // decodeFormat is a private Glide field, so it is read by reflection; this breaks if the
        // library renames the field.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(glide, "decodeFormat"));
    }

    @Test
    public void preferencesFragmentOpensInAnActivity() {
        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        MivorioPreferencesFragment fragment = new MivorioPreferencesFragment();
        // commitNow runs the transaction at once, so the fragment's views already exist when the
        // next lines check them.
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();
        assertNotNull(fragment.getListView());
        assertNotNull(fragment.getPreferenceManager());
    }
}
