/*
 * An ImageView that tints its drawable through a color filter taken from a ColorStateList, with
 * SRC_IN as the default mode. The tint comes from the "tint" attribute at construction or from
 * setTint. On each drawable-state change, it applies the color that matches the current state
 * again.
 */
package com.mivorio.dev616728.app609321;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadTint(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadTint(context, attrs, defStyle);
    }

    private void applyTint() {
        if (tintList != null) {
            // Color 0 is the fallback when the list has no entry for the current state.
            setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
        }
    }

    private void loadTint(Context context, AttributeSet attrs, int defStyle) {
        try {
            if (context == null)
                return;

            TintTypedArray a = TintTypedArray.obtainStyledAttributes(
                    context, attrs, R.styleable.TintableImageView, defStyle, 0);
            try {
                int tintResId = a.getResourceId(R.styleable.TintableImageView_tint, 0);
                // A resource id is resolved through AppCompatResources; an inline color value is
                // read directly from the array.
                if (tintResId != 0)
                    tintList = android.support.v7.content.res.AppCompatResources.getColorStateList(context,
                            tintResId);
                else
                    tintList = a.getColorStateList(R.styleable.TintableImageView_tint);
            } finally {
                a.recycle();
            }

            applyTint();
        } catch (Resources.NotFoundException e) {
            // Tint resource missing: leave the image untinted
        }
    }

    public final void setTint(ColorStateList tint, PorterDuff.Mode mode) {
        this.tintList = tint;
        this.tintMode = mode;

        // A null tint clears the filter, but the mode passed in is still stored.
        if (tint != null) {
            super.setColorFilter(tint.getColorForState(getDrawableState(), 0),
                    mode);
            invalidate();
        } else
            super.clearColorFilter();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // A list that is not stateful has one color, which is already applied, so it is skipped
        // here.
        if (tintList != null && tintList.isStateful())
            applyTint();
    }
}
