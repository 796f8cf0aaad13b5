package com.syvivel.lagujihanaudy;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Image view that sizes itself to its drawable's aspect ratio. The available size can be capped to
 * a fraction of a chosen ancestor view's size.
 */
public class AspectRatioImageView extends ImageView {
    private final boolean adjustHeight;
    private final boolean adjustWidth;
    private final double heightRatio;
    private final int parentViewId;
    private final double widthRatio;

    public AspectRatioImageView(Context paramContext, AttributeSet paramAttributeSet) {
        this(paramContext, paramAttributeSet, 0);
    }

    public AspectRatioImageView(Context paramContext, AttributeSet paramAttributeSet, int paramInt) {
        super(paramContext, paramAttributeSet, paramInt);
        TypedArray mTypedArray = paramContext.obtainStyledAttributes(paramAttributeSet, AttrResources.Styleable.AspectRatioImageView, paramInt, 0);
        // Attribute 0 is a bit set. Bit 0x1 turns on width adjustment and 0x2 turns on height
        // adjustment, so 3 turns on both and the default 0 turns on neither.
        this.adjustWidth = ((mTypedArray.getInt(0, 0) & 0x1) == 1);
        this.adjustHeight = ((mTypedArray.getInt(0, 0) & 0x2) == 2);
        // -1 means no ancestor. Both ratios default to 1.0, and the ancestor cap is used only when
        // one of them differs from 1.0.
        this.parentViewId = mTypedArray.getResourceId(2, -1);
        this.widthRatio = mTypedArray.getFloat(3, 1.0F);
        this.heightRatio = mTypedArray.getFloat(1, 1.0F);
        mTypedArray.recycle();
    }

    @Override
    protected void onMeasure(int paramInt1, int paramInt2) {
        int mWidthMode = MeasureSpec.getMode(paramInt1);
        int mHeightMode = MeasureSpec.getMode(paramInt2);
        int mWidthSize = MeasureSpec.getSize(paramInt1);
        int mHeightSize = MeasureSpec.getSize(paramInt2);
        int mXPadding = getPaddingLeft() + getPaddingRight();
        int mYPadding = getPaddingTop() + getPaddingBottom();
        // These are content sizes without padding. Padding is added back whenever an exact spec is
        // built below.
        double mWidth = mWidthSize - mXPadding;
        double mHeight = mHeightSize - mYPadding;
        // Limit the available size to a fraction of the size of the configured ancestor view
        if ((this.parentViewId != -1) && ((this.widthRatio != 1.0D) || (this.heightRatio != 1.0D))) {
            // Walks up to the nearest ancestor with a matching id. Reaching the root without a
            // match leaves the size uncapped.
            for (ViewParent p = getParent(); ; p = p.getParent()) {
                if (!(p instanceof View)) {
                    break;
                }
                View v = (View) p;
                if (v.getId() != parentViewId) {
                    continue;
                }
                ViewGroup.LayoutParams lp = v.getLayoutParams();
                if (lp != null) {
                    // A non-positive layout size (match/wrap/0) falls back to the ancestor's
                    // measured size. Example: measured 1000, widthRatio 0.5, padding 20 gives a
                    // cap of 480.
                    double pw = (lp.width <= 0) ? v.getMeasuredWidth() : lp.width;
                    pw *= widthRatio;
                    pw -= mXPadding;
                    double ph = (lp.height <= 0) ? v.getMeasuredHeight() : lp.height;
                    ph *= heightRatio;
                    ph -= mYPadding;
                    // The cap can only shrink the available size, and only when it is positive.
                    if (pw > 0 && (mWidth > pw)) {
                        mWidth = pw;
                    }
                    if (ph > 0 && (mHeight > ph)) {
                        mHeight = ph;
                    }
                }
                // Only the first matching ancestor counts, even when it has no layout params.
                break;
            }
        }
        Drawable mDrawable = this.getDrawable();
        if (mDrawable != null) {
            if ((adjustWidth) && (adjustHeight)) {
                double refWidth = mDrawable.getIntrinsicWidth();
                double refHeight = mDrawable.getIntrinsicHeight();
                if ((refWidth > 0) && (refHeight > 0)) {
                    // With both adjusted, the image is scaled to fit inside both limits at its
                    // aspect ratio. Example: 300x300 available and a 200x100 drawable give
                    // min(1.5, 3) = 1.5, so 300x150.
                    double widthRatio = mWidth / refWidth;
                    double heightRatio = mHeight / refHeight;
                    // Math.abs keeps the scale non-negative when padding is larger than the spec
                    // size.
                    double ratio = Math.min(Math.abs(widthRatio), Math.abs(heightRatio));
                    // Adding 0.5 before the int cast rounds non-negative values to the nearest
                    // pixel.
                    int outWidth = (int) (ratio * refWidth + 0.5D);
                    int outHeight = (int) (ratio * refHeight + 0.5D);
                    super.onMeasure(MeasureSpec.makeMeasureSpec(outWidth + mXPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(outHeight + mYPadding, MeasureSpec.EXACTLY));
                } else {
                    // A drawable without an intrinsic size (reported as -1) gets the default
                    // measurement.
                    super.onMeasure(paramInt1, paramInt2);
                }
            } else if (this.adjustWidth) {
                double refWidth = mDrawable.getIntrinsicWidth();
                if (refWidth > 0) {
                    // The width spec is passed on unchanged and only the height is forced.
                    // Example: width 300 and a 200x100 drawable give height 150.
                    int outHeight = (int) (0.5D + mWidth * mDrawable.getIntrinsicHeight() / refWidth);
                    super.onMeasure(paramInt1, MeasureSpec.makeMeasureSpec(outHeight + mYPadding, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(paramInt1, paramInt2);
                }
            } else if (this.adjustHeight) {
                double refHeight = mDrawable.getIntrinsicHeight();
                if (refHeight > 0) {
                    // The height spec is passed on unchanged and only the width is forced from the
                    // drawable's proportions.
                    int outWidth = (int) (0.5D + mHeight * mDrawable.getIntrinsicWidth() / refHeight);
                    super.onMeasure(MeasureSpec.makeMeasureSpec(outWidth + mXPadding, MeasureSpec.EXACTLY), paramInt2);
                } else {
                    super.onMeasure(paramInt1, paramInt2);
                }
            } else {
                super.onMeasure(paramInt1, paramInt2);
            }
        } else {
            super.onMeasure(paramInt1, paramInt2);
        }
    }
}
