/*
 * Checks three custom views built from Robolectric attribute sets rather than inflated layouts.
 * For AspectRatioImageView it checks the size measured from a named ancestor's size, the ratios
 * and the drawable's aspect. For TintableImageView it checks the color filter taken from its tint
 * attribute and from setTint. For SlidingPanel it checks the fade duration, the GONE visibility
 * once the fade ends, and that visibility surviving a save and restore of view state.
 */
package com.mivorio.dev616728.app609321;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

    /**
     * Created per test instance, so each test gets a fresh activity for its views.
     */
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    @Test
    public void aspectRatioImageViewFitsItsRatioAndParent() {
        FrameLayout parent = new FrameLayout(activity);
        // The view finds this parent through parentViewId, and the 0.5 ratios scale its 400 x 300
        // layout size.
        parent.setId(android.R.id.title);
        parent.setLayoutParams(new FrameLayout.LayoutParams(400, 300));
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fitType, "width|height")
                .addAttribute(R.attr.parentViewId, "@android:id/title")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "0.5")
                .build());
        parent.addView(view);
        ColorDrawable drawable = new ColorDrawable(Color.RED);
        drawable.setBounds(0, 0, 100, 50);
        // ColorDrawable reports no intrinsic size, so this wrapper fixes it at 100 x 50, giving
        // the 2:1 aspect the view keeps.
        view.setImageDrawable(new android.graphics.drawable.InsetDrawable(drawable, 0) {
            @Override public int getIntrinsicWidth() { return 100; }
            @Override public int getIntrinsicHeight() { return 50; }
        });
        // Loose AT_MOST specs leave the parent bound as the only real limit.
        view.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        // bounded by half the parent: 200 x 150, keeping 2:1
        assertEquals(200, view.getMeasuredWidth());
        // Filling the 150 height at 2:1 would need a width of 300, past the 200 bound, so width
        // wins and height is 200 / 2.
        assertEquals(100, view.getMeasuredHeight());

        // An id that no ancestor has, here a sibling's in the shown screen, leaves the view to its own specs.
        View sibling = new View(activity);
        sibling.setId(android.R.id.text1);
        AspectRatioImageView unbound = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fitType, "width|height")
                .addAttribute(R.attr.parentViewId, "@android:id/text1")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build());
        unbound.setImageDrawable(view.getDrawable());
        FrameLayout content = new FrameLayout(activity);
        content.addView(sibling);
        content.addView(unbound);
        activity.setContentView(content);
        // Even with an exact 80 height spec, the view keeps the drawable's 2:1 aspect from the 120
        // width, giving 60.
        unbound.measure(MeasureSpec.makeMeasureSpec(120, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(80, MeasureSpec.EXACTLY));
        assertEquals(120, unbound.getMeasuredWidth());
        assertEquals(60, unbound.getMeasuredHeight());
    }

    @Test
    public void tintableImageViewTintsFromAttributeAndSetTint() {
        TintableImageView view = new TintableImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tint, "#ff00ff00").build());
        assertEquals(new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN), view.getColorFilter());
        // setTint uses the list's default color with the given mode, and a null list removes the
        // filter.
        view.setTint(ColorStateList.valueOf(Color.BLUE), PorterDuff.Mode.MULTIPLY);
        assertEquals(new PorterDuffColorFilter(Color.BLUE, PorterDuff.Mode.MULTIPLY), view.getColorFilter());
        view.setTint(null, PorterDuff.Mode.MULTIPLY);
        assertEquals(null, view.getColorFilter());
    }

    @Test
    public void slidingPanelFadesOutAndKeepsItsVisibility() {
        SlidingPanel panel = new SlidingPanel(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.duration, "500").build());
        panel.setId(7);
        // The fade animation and its listener are private, so they are read by reflection; calling
        // onAnimationEnd directly ends the fade without running it.
        Animation fade = ReflectionHelpers.getField(panel, "fadeAnimation");
        assertEquals(500, fade.getDuration());
        ((Animation.AnimationListener) ReflectionHelpers.getField(fade, "mListener")).onAnimationEnd(fade);
        assertEquals(View.GONE, panel.getVisibility());

        SparseArray<Parcelable> container = new SparseArray<>();
        // State is saved under the view id, so the restored panel must carry the same id, 7, to
        // read it back.
        panel.saveHierarchyState(container);
        SlidingPanel restored = new SlidingPanel(activity, Robolectric.buildAttributeSet().build());
        restored.setId(7);
        restored.restoreHierarchyState(container);
        assertEquals(View.GONE, restored.getVisibility());
        assertNotNull(container.get(7));
    }
}
