/*
 * A full-screen overlay that holds the on-screen controls, a small toggle button and the in-game
 * toolbar. Controls are built from the enabled entries of the current profile whenever the profile
 * data arrives, and all of them share one InputState. Touches on the overlay restart the auto-hide
 * timer and go through a gesture detector; an upward swipe that starts in the bottom fifth of the
 * screen opens the toolbar. Toolbar buttons become gamepad button presses and releases through the
 * input manager, while quit goes to the OscListener. In mode 0, ToolbarAutoHide fades the overlay
 * out when idle and back in on activity.
 */
package com.taldelin.android.OnScreenController;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProviders;

import com.taldelin.android.OnScreenController.model.OscConfigEntity;
import com.taldelin.android.OnScreenController.model.ProfileViewModel;
import com.taldelin.android.UiUtils;
import com.taldelin.android.XboxInputManager;
import com.taldelin.android.XboxNativeBridge;
import com.taldelin.android.sideload.R;

import java.util.ArrayList;

public class OnScreenControllerView extends RelativeLayout implements IngameToolbar.ToolbarClickListener, View.OnTouchListener, ToolbarAutoHide.AutoHideListener {
    /**
     * Controls are only appended here, once per enabled entry in each profile delivery.
     */
    private ArrayList<OscControl> elements = new ArrayList<>();
    private IngameToolbar toolbar;
    final private Point screenSize;
    private ImageButton toggleButton;
    private GestureHandler gestureHandler;
    private GestureDetector gestureDetector;
    private OscListener oscListener;

    /** maintains the hold state of physical remote buttons using onscreen controls */
    private final InputState inputState = new InputState();
    private ProfileViewModel viewModel;

    /**
     * initMode 2 never loads controls. Mode 0 loads them only when no input devices are present,
     * and it also turns on auto-hide. Any other value loads them every time.
     */
    public OnScreenControllerView(AppCompatActivity context, int initMode) {
        super(context);

        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setClipChildren(false);

        /* don't load controls in mode 2, or in mode 0 when input devices are available */
        if (initMode != 2 && !(initMode == 0 && XboxInputManager.getInstance().hasDevices())) {
            /* fetch profile data */
            viewModel = ViewModelProviders.of(context).get(ProfileViewModel.class);

            // The observer runs on each profile emission while the activity is alive, not only
            // once.
            viewModel.getCurrentProfile().observe(context, oscProfileEntity -> {
                /* ignore missing profile */
                if(oscProfileEntity == null) {
                    return;
                }

                // Disabled entries are skipped, and entries for which the factory returns null are
                // skipped too.
                for (OscConfigEntity entity : viewModel.getButtons(oscProfileEntity)) {
                    if(!entity.enabled) {
                        continue;
                    }
                    OscControl virtualControl = ControlFactory.createControl(context, entity);

                    if (virtualControl != null) {
                        // Every control gets the same InputState, which is what lets hold mode
                        // work across separate buttons.
                        virtualControl.setInputState(inputState);
                        addView(virtualControl.getView());
                        elements.add(virtualControl);
                    }
                }
            });
        }

        Context baseContext = getContext();
        screenSize = UiUtils.getRealScreenSize(baseContext);

        // The toggle button is a square one thirtieth of the screen width; a 1920-pixel-wide
        // screen gives 64x64.
        int size = screenSize.x / 30;
        RelativeLayout.LayoutParams params = new LayoutParams(size, size);
        params.addRule(CENTER_HORIZONTAL);
        params.addRule(ALIGN_PARENT_BOTTOM);

        /* create open toolbar button */
        toggleButton = new ImageButton(context);
        toggleButton.setLayoutParams(params);
        toggleButton.setBackgroundResource(R.drawable.osc_open_toolbar);
        toggleButton.setAlpha(0.5f);
        toggleButton.setOnClickListener(new ToolbarOpenClick(this));
        addView(toggleButton);
        UiUtils.expandTouchArea(baseContext, this, toggleButton, new Rect(30, 30, 30, 30));

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as the root but without attaching gives RelativeLayout params, which
        // the cast below needs.
        toolbar = (IngameToolbar) inflater.inflate(R.layout.ingame_toolbar, this, false);
        addView(toolbar);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) toolbar.getLayoutParams();
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        toolbar.setLayoutParams(layoutParams);
        // The buttons are bound only after inflation, and the toolbar starts hidden until a swipe
        // or the toggle button opens it.
        toolbar.bindButtons();
        toolbar.setVisibility(INVISIBLE);
        toolbar.setOnToolbarClickListener(this);

        /* add gesture detection so we can listen to upward scroll events */
        gestureHandler = new GestureHandler();
        gestureDetector = new GestureDetector(context, gestureHandler);

        /* receive touches for the toolbar gesture */
        setOnTouchListener(this);

        /* start auto hide routine */
        if(initMode == 0) {
            // onTouched starts the timer and calls onActivity while alpha is still 1, so
            // setVisible(true) does nothing. The overlay is then set to alpha 0 and stays
            // transparent until the next touch fades it in.
            ToolbarAutoHide.getInstance().setListener(this);
            ToolbarAutoHide.getInstance().onTouched();
            setAlpha(0.0f);
        }
    }

    /** detect scroll events and convert to toolbar */
    class GestureHandler extends GestureDetector.SimpleOnGestureListener {
        public boolean scrolling = false;
        private float totalDx, totalDy;

        public boolean isScrolling() {
            return scrolling;
        }

        /**
         * GestureDetector reports distanceY as previous minus current y, so upward finger movement
         * adds up to a positive totalDy. The sideways drift must stay under 10% of the screen
         * width. Example on a 1920-wide screen: up 300 and sideways 50 passes, while sideways 250
         * fails against the 192 limit.
         */
        public boolean shouldTrigger(boolean top) {
            if(totalDy < 0 && top || totalDy > 0 && !top) {
                return false;
            }

            return Math.abs(totalDx) < screenSize.x * 0.1;
        }

        public void reset() {
            scrolling = false;
            totalDx = 0;
            totalDy = 0;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true from onDown is needed for the detector to go on delivering scroll
            // events for this gesture.
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Only gestures that begin in the bottom fifth of the screen count: on a
            // 1080-pixel-high screen, e1 must have y of at least 864.
            int minYPositon = (int) Math.round(screenSize.y * 0.8);
            if(e1.getY() < minYPositon) {
                return false;
            }

            /* set scrolling state */
            scrolling = true;
            // Distances add up across scroll callbacks until reset runs on the next up event.
            totalDx += distanceX;
            totalDy += distanceY;
            return true;
        }
    }

    @Override
    public void onToolbarButton(int id, boolean released) {
        // Stays -1 for back (id 0), so releasing back only hides the toolbar.
        int button = -1;
        switch (id) {
            case 0:
                break;
            case 1:
                button = XboxNativeBridge.XBPAD_BUTTON_VIEW;
                break;
            case 2:
                button = XboxNativeBridge.XBPAD_BUTTON_XBOX;
                break;
            case 3:
                button = XboxNativeBridge.XBPAD_BUTTON_MENU;
                break;
            // Quit returns before the released check, so onOscAction is called for both the press
            // and the release, and the toolbar stays open.
            case 4:
                /* quit button */
                if(oscListener != null) {
                    oscListener.onOscAction();
                }
                return;
            default:
                return;
        }

        // Releasing any of ids 0 to 3 hides the toolbar before the gamepad button is released.
        if (released) {
            /* hide toolbar once a button is released */
            setToolbarVisible(false);

            if(button != -1) {
                XboxInputManager.getInstance().releaseButtons(button);
            }

        } else if(button != -1) {
            XboxInputManager.getInstance().pressButtons(button);
        }
    }

    /** logic for showing toolbar */
    final void setToolbarVisible(boolean visible) {
        /* don't proceed if no effect */
        if((toolbar.getVisibility() == VISIBLE) == visible){
            // The check compares current visibility with the request, so repeat calls do not
            // replay the animation.
            return;
        }

        /* load show/hide animation */
        Animation toolbarSlide = AnimationUtils.loadAnimation(getContext(), visible ? R.anim.ingame_toolbar_show : R.anim.ingame_toolbar_hide);
        // The slide animation starts before the visibility change, so hiding still shows the
        // slide-out.
        toolbar.startAnimation(toolbarSlide);

        /* adjust visibility */
        toolbar.setVisibility(visible ? VISIBLE : INVISIBLE);

        if(visible) {
            // Brought to the front so that controls added after it cannot cover it.
            bringChildToFront(toolbar);
        }
    }

    public void setOscListener(OscListener oscListener) {
        this.oscListener = oscListener;
    }

    @Override
    public void onTimeout() {
        // Called by the auto-hide timer after a period without touches.
        setVisible(false);
    }

    @Override
    public void onActivity() {
        // Called on every touch that restarts the auto-hide timer.
        setVisible(true);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        /* make sure we're visible */
        if(getVisibility() == INVISIBLE) {
            // Only View visibility is restored here; the alpha fade is handled separately through
            // onActivity.
            setVisibility(VISIBLE);
        }

        /* reset and extend visibility timer */
        ToolbarAutoHide.getInstance().onTouched();

        /* pass to gesture detector for scroll event detection */
        gestureDetector.onTouchEvent(event);

        /* cancel scrolling event when up-event happens */
        if(event.getAction() == MotionEvent.ACTION_UP && gestureHandler.isScrolling()) {
            // This runs only on ACTION_UP after a scroll has started. Reset happens whether or not
            // the toolbar opened, so the next gesture starts from zero.
            if (gestureHandler.shouldTrigger(true)) {
                setToolbarVisible(true);
            }
            gestureHandler.reset();
        }

        /* pass to actual handler */
        return super.onTouchEvent(event);
    }

    public void setVisible(boolean enabled) {
        // Any alpha above 0.1 counts as shown, so a call asking for the current state does
        // nothing. A change animates to 1 or 0 over 400 ms.
        if((getAlpha() > 0.1f) == enabled) {
            return;
        }
        animate().alpha(enabled ? 1.0f : 0.0f).setDuration(400);
    }

    /**
     * Receives the quit action from the toolbar.
     */
    public interface OscListener {
        void onOscAction();
    }
}
