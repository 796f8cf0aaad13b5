/*
 * Sizes an ImageView so that its drawable keeps the drawable's own width-to-height proportion. The
 * constructor reads the arAdjust bits, an optional ancestor view id and two ratios from XML
 * attributes into final fields. onMeasure first takes the space offered by the measure specs,
 * minus padding. It can cap that space at a fraction of a named ancestor's size. It then derives
 * one or both output dimensions from the drawable's intrinsic size and passes them to ImageView as
 * EXACTLY specs.
 */
package com.syvivel.lagujihanaudy;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean adjustHeight;
    private final boolean adjustWidth;
    private final double heightRatio;
    /**
     * Holds -1 when arParentViewId is absent, and -1 turns the ancestor cap in onMeasure off.
     */
    private final int parentViewId;
    /**
     * Together with heightRatio, this is the fraction of the ancestor's size the image may use;
     * both default to 1.0.
     */
    private final double widthRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // arAdjust is a bit set. Bit 0x1 turns on width adjustment and 0x2 turns on height
        // adjustment, so 3 turns on both and the default 0 turns on neither.
        this.adjustWidth = ((typedArray.getInt(R.styleable.AspectRatioImageView_arAdjust, 0) & 0x1) == 1);
        this.adjustHeight = ((typedArray.getInt(R.styleable.AspectRatioImageView_arAdjust, 0) & 0x2) == 2);
        this.parentViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_arParentViewId, -1);
        this.widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_arWidthRatio, 1.0F);
        this.heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_arHeightRatio, 1.0F);
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int xPadding = getPaddingLeft() + getPaddingRight();
        int yPadding = getPaddingTop() + getPaddingBottom();
        double availableWidth = widthSize - xPadding;
        double availableHeight = heightSize - yPadding;
        // Limit the available size to a fraction of the size of the configured ancestor view
        if ((this.parentViewId != -1) && ((this.widthRatio != 1.0D) || (this.heightRatio != 1.0D))) {
            // The loop update runs on continue too, so each non-matching ancestor advances p. The
            // walk ends at the first parent that is not a View or at the first ancestor whose id
            // matches.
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
                    // A layout width of 0 or less (MATCH_PARENT and WRAP_CONTENT are negative)
                    // falls back to the ancestor's last measured width. Example: measured 1000,
                    // widthRatio 0.5, xPadding 20 gives pw = 480.
                    double pw = (lp.width <= 0) ? v.getMeasuredWidth() : lp.width;
                    pw *= widthRatio;
                    pw -= xPadding;
                    double ph = (lp.height <= 0) ? v.getMeasuredHeight() : lp.height;
                    ph *= heightRatio;
                    ph -= yPadding;
                    // The cap only ever shrinks the available space, and a non-positive result
                    // such as an unmeasured ancestor is ignored.
                    if (pw > 0 && (availableWidth > pw)) {
                        availableWidth = pw;
                    }
                    if (ph > 0 && (availableHeight > ph)) {
                        availableHeight = ph;
                    }
                }
                // Stops after the first matching ancestor, even when its layout params are null.
                break;
            }
        }
        Drawable drawable = this.getDrawable();
        if (drawable != null) {
            // When both bits are set, the drawable is scaled uniformly to fit inside the available
            // box. The locals widthRatio and heightRatio here shadow the fields of the same name.
            if ((adjustWidth) && (adjustHeight)) {
                double refWidth = drawable.getIntrinsicWidth();
                double refHeight = drawable.getIntrinsicHeight();
                if ((refWidth > 0) && (refHeight > 0)) {
                    double widthRatio = availableWidth / refWidth;
                    double heightRatio = availableHeight / refHeight;
                    // The smaller scale wins so that both dimensions fit. Example: a 300x400 box
                    // and a 100x50 drawable give scales 3 and 8, so ratio 3 and an output of
                    // 300x150.
                    double ratio = Math.min(Math.abs(widthRatio), Math.abs(heightRatio));
                    // Adding 0.5 before the int cast rounds non-negative sizes to the nearest
                    // pixel.
                    int outWidth = (int) (ratio * refWidth + 0.5D);
                    int outHeight = (int) (ratio * refHeight + 0.5D);
                    super.onMeasure(MeasureSpec.makeMeasureSpec(outWidth + xPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(outHeight + yPadding, MeasureSpec.EXACTLY));
                } else {
                    // Drawables without an intrinsic size report 0 or -1, so normal ImageView
                    // measuring is used.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.adjustWidth) {
                // With width adjustment only, the width spec is kept and the height follows the
                // proportion. Example: available width 300 and a 100x50 drawable give outHeight
                // 150.
                double refWidth = drawable.getIntrinsicWidth();
                if (refWidth > 0) {
                    int outHeight = (int) (0.5D + availableWidth * drawable.getIntrinsicHeight() / refWidth);
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(outHeight + yPadding, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.adjustHeight) {
                // With height adjustment only, the height spec is kept and the width follows the
                // proportion, mirroring the branch above.
                double refHeight = drawable.getIntrinsicHeight();
                if (refHeight > 0) {
                    int outWidth = (int) (0.5D + availableHeight * drawable.getIntrinsicWidth() / refHeight);
                    super.onMeasure(MeasureSpec.makeMeasureSpec(outWidth + xPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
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
