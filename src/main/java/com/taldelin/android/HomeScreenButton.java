/*
 * A button with the app typeface and dark text whose rounded green gradient background is rebuilt
 * on every size change. A darker gradient is used while the button is pressed or selected.
 */
package com.taldelin.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;

public class HomeScreenButton extends androidx.appcompat.widget.AppCompatButton {
    public HomeScreenButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        setTypeface(TaldeLinApplication.appTypeface);
        setTextColor(Color.parseColor("#131313"));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Corners scale with height, for example a 100-pixel tall button gets a 40-pixel radius.
        float radius = h / 2.5f;

        GradientDrawable defaultDrawable = new GradientDrawable();
        defaultDrawable.setColors(new int[] { Color.parseColor("#13e605"), Color.parseColor("#00c000") });
        defaultDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        defaultDrawable.setShape(GradientDrawable.RECTANGLE);
        defaultDrawable.setCornerRadius(radius);

        GradientDrawable pressedDrawable = new GradientDrawable();
        pressedDrawable.setColors(new int[] { Color.parseColor("#0ead04"), Color.parseColor("#009000") });
        pressedDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        pressedDrawable.setShape(GradientDrawable.RECTANGLE);
        pressedDrawable.setCornerRadius(radius);

        StateListDrawable buttonDrawable = new StateListDrawable();
        // States are matched in the order added, so the empty state set, which matches anything,
        // must come last or it would hide the pressed look.
        buttonDrawable.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
        buttonDrawable.addState(new int[]{android.R.attr.state_selected}, pressedDrawable);
        buttonDrawable.addState(new int[]{}, defaultDrawable);

        setBackground(buttonDrawable);
    }
}
