/*
 * Sizes the video surface to 16:9 inside the space its parent offers, unless the stretched-display
 * preference is set. When it is set, the surface fills the full offered width and height.
 */
package com.taldelin.android;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class StreamView extends SurfaceView {
    private double aspectRatio;

    public StreamView(Context context) {
        super(context);
    }

    public StreamView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StreamView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public StreamView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The ratio is reassigned on every measure pass, so 16:9 is what the sizing below uses.
        aspectRatio = (double)16/9;

        if (aspectRatio == 0)
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        } else
        {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            if (!AppPreferences.isStretchedDisplay(this.getContext())) {
                // The longer side is trimmed to fit 16:9. For 2400x1080, 1080 × 16/9 = 1920 <
                // 2400, so the width becomes 1920. For 1080x2400, the height becomes 1080 ÷ 16/9 =
                // 607.
                if (width > height * aspectRatio) {
                    width = (int) (height * aspectRatio);
                } else {
                    height = (int) (width / aspectRatio);
                }
            }
            // In stretched mode the spec sizes are used unchanged, and the measure-spec mode is
            // not consulted in either case.
            setMeasuredDimension(width, height);
            return;
        }
    }

    public void setDesiredAspectRatio(double aspectRatio) {
        this.aspectRatio = aspectRatio;
    }
}
