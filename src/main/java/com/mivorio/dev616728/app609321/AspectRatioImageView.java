/*
 * Sizes an ImageView to its drawable's aspect ratio, optionally capped by a fraction of a chosen
 * ancestor's size. The constructor reads the fit flags, ancestor id and ratios from XML once.
 * onMeasure takes the content area from the incoming specs and shrinks it to the ancestor bound if
 * one applies. It then derives the fitted side or sides from the drawable's intrinsic size and
 * passes EXACTLY specs to ImageView's own measuring.
 */
package com.mivorio.dev616728.app609321;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * <p>Aspect ratio-preserving {@link ImageView} with layout weight support,
 * i.e. its layout height or width is specified by percentage
 * of size of some other view.</p>
 */
public class AspectRatioImageView extends ImageView {
	
	/**
	 * Fit flags come from the fitType bit mask; with both set, the drawable is scaled to fit
	 * inside both bounds.
	 */
	final private boolean fitWidth;
	final private boolean fitHeight;
	/**
	 * Id of the ancestor whose size bounds this view; View.NO_ID disables the bound.
	 */
	final private int parentViewId;
	/**
	 * Fractions of the ancestor's width and height used as bounds; 1.0 on both skips the ancestor
	 * lookup.
	 */
	final private double widthRatio;
	final private double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
    	TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
	    int fitType = typedArray.getInt(R.styleable.AspectRatioImageView_fitType, 0);
		// Bit 1 fits the width, bit 2 fits the height.
		fitWidth = (fitType & 1) == 1;
		fitHeight = (fitType & 2) == 2;
        parentViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_parentViewId, View.NO_ID);
        widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        
	    // The TypedArray must be recycled once every value has been read, so this stays last.
	    typedArray.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		int verticalPadding = getPaddingTop() + getPaddingBottom();
        
        double targetWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double targetHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
        
        // Walks up from the direct parent until an ancestor with the configured id is found; a
        // non-View parent ends the walk with null, and then no bound applies.
        if (parentViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
	        View parent = (View) getParent();
	    	View parentView = parent;
	    	while ((parentView != null) && (parentView.getId() != parentViewId)) {
	    		parent = parentView.getParent() instanceof View ? (View) parentView.getParent() : null;
	    		parentView = parent;
	    	}
	    	if (parentView != null) {
	    		ViewGroup.LayoutParams parentLayoutParams = parentView.getLayoutParams();
	    		if (parentLayoutParams != null) {
	    			double boundWidth = 0.0;
	    			// A positive layout width is a fixed pixel size, while MATCH_PARENT and
	    			// WRAP_CONTENT are negative, so in that case the ancestor's measured width is
	    			// used. Example: fixed 400 px, ratio 0.5 and padding 20 give a bound of 180.
	    			if (parentLayoutParams.width > 0) {
	    				boundWidth = parentLayoutParams.width * widthRatio - horizontalPadding;
	    			} else {
	    				boundWidth = parentView.getMeasuredWidth() * widthRatio - horizontalPadding;
	    			}
	    			double boundHeight = 0.0;
	    			if (parentLayoutParams.height > 0) {
	    				boundHeight = parentLayoutParams.height * heightRatio - verticalPadding;
	    			} else {
	    				boundHeight = parentView.getMeasuredHeight() * heightRatio - verticalPadding;
	    			}
	    			// Bounds only ever shrink the target, and a non-positive bound is ignored: a
	    			// target of 280 with bound 180 becomes 180, and with bound 300 it stays 280.
	    			targetHeight = (boundHeight > 0 && targetHeight > boundHeight) ? boundHeight : targetHeight;
	    			targetWidth = (boundWidth > 0 && targetWidth > boundWidth) ? boundWidth : targetWidth;
	    		}
	    	}
    	}

		Drawable drawable = getDrawable();
		if (drawable != null) {
			
			if (fitWidth && fitHeight) {
				final int drawableWidth = drawable.getIntrinsicWidth();
				final int drawableHeight = drawable.getIntrinsicHeight();
				// A drawable without intrinsic size reports -1, so measuring falls back to the
				// incoming specs.
				if ((drawableWidth > 0) && (drawableHeight > 0)) {
					// Takes the smaller scale so the image fits both sides. Example: a 200x100
					// drawable in a 300x300 target gives min(1.5, 3) = 1.5, measuring 300x150 plus
					// padding. Adding 0.5 before the int cast rounds to nearest.
					double resizeFactor = Math.min(Math.abs(targetWidth/drawableWidth), 
							Math.abs(targetHeight/drawableHeight));
					int measuredWidth = (int)((resizeFactor * drawableWidth) + 0.5) + horizontalPadding;
					int measuredHeight =  (int)((resizeFactor * drawableHeight) + 0.5) + verticalPadding;
					
					int resizedWidthSpec = MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY);
					int resizedHeightSpec = MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY);	
					super.onMeasure(resizedWidthSpec, resizedHeightSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (fitWidth) {
				final int drawableWidth = drawable.getIntrinsicWidth();
				if (drawableWidth > 0) {
					// The width spec is kept as given and the height follows the ratio: a target
					// width of 300 with a 200x100 drawable yields height 150 plus vertical
					// padding.
					int measuredHeight =  (int)((targetWidth * drawable.getIntrinsicHeight() / drawableWidth) + 0.5)
							 + verticalPadding;

					int resizedHeightSpec = MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY);	
					super.onMeasure(widthMeasureSpec, resizedHeightSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (fitHeight) {
				final int drawableHeight = drawable.getIntrinsicHeight();
				if (drawableHeight > 0) {
					int measuredWidth = (int)((drawable.getIntrinsicWidth() * targetHeight / drawableHeight) + 0.5) 
							+ horizontalPadding;

					int resizedWidthSpec = MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY);
					super.onMeasure(resizedWidthSpec, heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else { 
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

}
