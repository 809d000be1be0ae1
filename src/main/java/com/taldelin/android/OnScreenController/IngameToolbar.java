/*
 * A toolbar layout holding five buttons: back, view, x, menu and quit. bindButtons looks them up
 * by id, so it must run after the layout's children exist. Each touch on a button restarts the
 * auto-hide timer. The touched button is then turned into a number from 0 to 4 and passed to the
 * listener, once as a press on ACTION_DOWN and once as a release on ACTION_UP or ACTION_CANCEL.
 */
package com.taldelin.android.OnScreenController;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.taldelin.android.sideload.R;

public class IngameToolbar extends ConstraintLayout implements View.OnTouchListener {
    private Button viewButton, xButton, backButton, quitButton, menuButton;
    private Context context;

    private ToolbarClickListener clickListener;

    public IngameToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Call once after inflation. findViewById only finds children that already exist, and each
     * button also gets a typeface loaded from the app's assets.
     */
    public void bindButtons() {
        /* apply custom font */
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "GetVoIP Grotesque.ttf");

        /* link buttons and font */
        backButton = findViewById(R.id.toolbar_button_back);
        backButton.setTypeface(typeface);
        backButton.setOnTouchListener(this);

        viewButton = findViewById(R.id.toolbar_button_view);
        viewButton.setTypeface(typeface);
        viewButton.setOnTouchListener(this);

        xButton = findViewById(R.id.toolbar_button_x);
        xButton.setTypeface(typeface);
        xButton.setOnTouchListener(this);

        menuButton = findViewById(R.id.toolbar_button_menu);
        menuButton.setTypeface(typeface);
        menuButton.setOnTouchListener(this);

        quitButton = findViewById(R.id.toolbar_button_quit);
        quitButton.setTypeface(typeface);
        quitButton.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // The timer restarts before the listener check, so a touch counts as activity even when no
        // listener is set.
        ToolbarAutoHide.getInstance().onTouched();
        int id;
        // With no listener, returning false lets the button handle the touch in its normal way.
        if(clickListener == null) {
            return false;
        }

        // The numbers 0 to 4 are what onToolbarButton expects; any other view gets -1.
        switch (view.getId()) {
            case R.id.toolbar_button_back:
                id = 0;
                break;
            case R.id.toolbar_button_view:
                id = 1;
                break;
            case R.id.toolbar_button_x:
                id = 2;
                break;
            case R.id.toolbar_button_menu:
                id = 3;
                break;
            case R.id.toolbar_button_quit:
                id = 4;
                break;
            default:
                id = -1;
        }

        // Other actions such as ACTION_MOVE are ignored but still consumed by the return below.
        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                view.setPressed(true);
                clickListener.onToolbarButton(id, false);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                view.setPressed(false);
                clickListener.onToolbarButton(id,true);
                break;
        }
        // Consuming every event keeps the Button's own touch handling from running, which is why
        // the pressed look is set by hand above.
        return true;
    }

    public interface ToolbarClickListener {
        void onToolbarButton(int id, boolean released);
    }

    /**
     * Replaces any earlier listener; null turns forwarding off.
     */
    public void setOnToolbarClickListener(ToolbarClickListener clickListener) {
        this.clickListener = clickListener;
    }
}
