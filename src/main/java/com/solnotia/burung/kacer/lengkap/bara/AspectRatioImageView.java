/*
 * ImageView that sizes itself to its drawable's aspect ratio inside a bounding box. The
 * constructor reads the XML attributes once into final fields. onMeasure starts the box from the
 * measure specs minus padding and may shrink it to a fraction of a named ancestor's size. It then
 * fits the drawable to both bounds, derives height from width, derives width from height, or
 * defers to the default ImageView measurement.
 */
package com.solnotia.burung.kacer.lengkap.bara;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    
    private final boolean matchHeightAspect;
    private final boolean matchWidthAspect;
    private final int parentViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The TypedArray is recycled once all five values are read; missing attributes default to
        // no flags, no ancestor ID and ratios of 1.0.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // matchAspect is a bit flag: bit 1 matches width and bit 2 matches height, so a value of 3
        // sets both.
        matchWidthAspect = (a.getInt(R.styleable.AspectRatioImageView_matchAspect, 0) & 1) == 1;
        matchHeightAspect = (a.getInt(R.styleable.AspectRatioImageView_matchAspect, 0) & 2) == 2;
        parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentViewId, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_parentWidthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_parentHeightRatio, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int widthPadding = getPaddingLeft() + getPaddingRight();
        int heightPadding = getPaddingTop() + getPaddingBottom();

        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - heightPadding;
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - widthPadding;

        // The ancestor limit applies only when an ancestor ID is set and at least one ratio
        // differs from 1.0; with both ratios at 1.0 no lookup happens, even if an ID is given.
        if(parentViewId != View.NO_ID  &&  (widthRatio != 1.0  ||  heightRatio != 1.0)) {
            
            View parent = (View)getParent();
            // Walks up the parent chain and stops at the first ancestor whose ID matches.
            while(parent != null) {
                
                if(parent.getId() == parentViewId) {
                    
                    ViewGroup.LayoutParams parentLayoutParams = parent.getLayoutParams();
                    if(parentLayoutParams != null) {
                        double parentWidth;
                        // A positive layout width is a fixed pixel size and is used even before
                        // measurement. MATCH_PARENT and WRAP_CONTENT are negative, so for them the
                        // ancestor's last measured width is used. Example: width 600 px, ratio 0.5
                        // and padding 20 give 280.
                        if(parentLayoutParams.width > 0) {
                            parentWidth = parentLayoutParams.width * widthRatio - widthPadding;
                        }
                        else {
                            parentWidth = parent.getMeasuredWidth() * widthRatio - widthPadding;
                        }

                        double parentHeight;
                        if(parentLayoutParams.height > 0) {
                            parentHeight = parentLayoutParams.height * heightRatio - heightPadding;
                        }
                        else {
                            parentHeight = parent.getMeasuredHeight() * heightRatio - heightPadding;
                        }

                        // The ancestor value can only lower a bound, and only when it is positive.
                        // With maxHeight 500 and parentHeight 280 the bound becomes 280, while a
                        // parentHeight of 0 or less leaves 500.
                        maxHeight = parentHeight > 0  &&  maxHeight > parentHeight ? parentHeight : maxHeight;
                        maxWidth = parentWidth > 0  &&  maxWidth > parentWidth ? parentWidth : maxWidth;
                    }
                    break;
                }
                parent = (View)parent.getParent();
            }
        }
        
        
        Drawable d = getDrawable();
        if(d != null) {
            if(matchWidthAspect  &&  matchHeightAspect) {
                double desiredWidth = d.getIntrinsicWidth();
                double desiredHeight = d.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1, and zero would divide by zero, so
                // both cases fall back to default measurement.
                if(desiredWidth > 0  &&  desiredHeight > 0) {
                    
                    // These locals shadow the ancestor-ratio fields and hold fit scales instead.
                    // The smaller scale keeps the image inside both bounds: a 200x100 drawable in
                    // a 300x300 box gives scales 1.5 and 3. The scale 1.5 is used, giving 300x150
                    // before padding is added back.
                    double widthRatio = Math.abs(maxWidth / desiredWidth);
                    double heightRatio = Math.abs(maxHeight / desiredHeight);
                    double newRatio = Math.min(widthRatio, heightRatio);

                    // Adding 0.5 before the int cast rounds positive sizes to the nearest pixel.
                    int newWidth = ((int)((desiredWidth * newRatio) + 0.5) + widthPadding);
                    int newHeight = ((int)((newRatio * desiredHeight) + 0.5) + heightPadding);
                    super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if(matchWidthAspect) {
                double desiredWidth = d.getIntrinsicWidth();
                if(desiredWidth > 0) {
                    // Width stays as the parent asked and height follows the aspect ratio. For
                    // example, maxWidth 400 with a 200x100 drawable gives 200 plus vertical
                    // padding.
                    int newHeight = (int)((maxWidth * d.getIntrinsicHeight() / desiredWidth) + 0.5) + heightPadding;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if(matchHeightAspect) {
                double desiredHeight = d.getIntrinsicHeight();
                if(desiredHeight > 0) {
                    // Mirror of the width case: the height spec is kept and the width is derived
                    // from maxHeight.
                    int newWidth = (int)((d.getIntrinsicWidth() * maxHeight / desiredHeight) + 0.5) + widthPadding;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
