/*
 * Maps the integer control types listed above the class to on-screen control objects and to
 * default layout entries. createControl builds the control for a saved OscConfigEntity, then
 * applies its type, touch bounds, scale, position and opacity. createLayout produces a default
 * entry positioned by fractions of the real screen size. getControlIds reports which types are
 * grouped with a given type.
 */
package com.taldelin.android.OnScreenController;

import android.content.Context;
import android.graphics.Point;
import android.graphics.RectF;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.taldelin.android.OnScreenController.model.OscConfigEntity;
import com.taldelin.android.UiUtils;
import com.taldelin.android.XboxNativeBridge;
import com.taldelin.android.sideload.R;

import java.util.ArrayList;
import java.util.List;

// Control types: 0 D-pad, 1 action buttons, 2 left stick, 3 right stick, 4 View, 5 Menu, 6 Xbox,
// 7 LB, 8 LT, 9 RB, 10 RT, 11 L3, 12 R3, 13 hold button.
public class ControlFactory {
    /**
     * Only the shoulder types 7 to 10 get a touch rectangle, in the control's own pixel space;
     * every other type gets null. RB and RT mirror LB and LT left to right. Example: LB (7) at
     * size 200x100 gives x 100..200, y 40..100, and LT (8) gives x 0..110, y 5..70.
     */
    @Nullable
    private static RectF createTouchRegion(int type, Point controlSize)
    {
        switch (type)
        {
        case 7:
            return new RectF(controlSize.x * .5f, controlSize.y * .4f, controlSize.x, controlSize.y);

        case 8:
            return new RectF(0, controlSize.y * 0.05f, controlSize.x * 0.55f, controlSize.y * 0.7f);

        case 9:
            return new RectF(0, controlSize.y * 0.4f, controlSize.x * 0.5f, controlSize.y);

        case 10:
            return new RectF(controlSize.x * .45f, controlSize.y * 0.05f, controlSize.x, controlSize.y * 0.7f);
        }

        return null;
    }

    /**
     * Returns null for an unknown type. Each button mask is a single bit. The thumb masks are also
     * pressed by AnalogStickControl for a double-tapped stick.
     */
    @Nullable
    public static OscControl createControl(@NonNull Context context, @NonNull OscConfigEntity config) {
        // Stays null for any type outside 0 to 13, so the setup block below is skipped.
        OscControl control = null;
        switch (config.type) {
            case 0:
                control = new ButtonGroupControl(context, R.drawable.osc_dpad, R.drawable.osc_dpad_pressed, new ButtonGroupControl.ButtonMask(XboxNativeBridge.XBPAD_DPAD_UP, XboxNativeBridge.XBPAD_DPAD_DOWN, XboxNativeBridge.XBPAD_DPAD_LEFT, XboxNativeBridge.XBPAD_DPAD_RIGHT));
                break;
            case 1:
                // The action buttons reuse the D-pad's up, down, left, right argument order, so Y
                // takes the up slot, A down, X left and B right.
                control = new ButtonGroupControl(context, R.drawable.osc_action, R.drawable.osc_action_pressed, new ButtonGroupControl.ButtonMask(XboxNativeBridge.XBPAD_BUTTON_Y, XboxNativeBridge.XBPAD_BUTTON_A, XboxNativeBridge.XBPAD_BUTTON_X, XboxNativeBridge.XBPAD_BUTTON_B));
                break;
            case 2:
                control = new AnalogStickControl(context, R.drawable.osc_analog_stick_base, R.drawable.osc_analog_stick_thumb, true);
                break;
            case 3:
                control = new AnalogStickControl(context, R.drawable.osc_analog_stick_base, R.drawable.osc_analog_stick_thumb, false);
                break;
            case 4:
                control = new SingleButtonControl(context, R.drawable.osc_view, R.drawable.osc_view_menu_pressed, XboxNativeBridge.XBPAD_BUTTON_VIEW);
                break;
            case 5:
                control = new SingleButtonControl(context, R.drawable.osc_menu, R.drawable.osc_view_menu_pressed, XboxNativeBridge.XBPAD_BUTTON_MENU);
                break;
            case 6:
                control = new SingleButtonControl(context, R.drawable.osc_x, R.drawable.osc_l3r3_pressed, XboxNativeBridge.XBPAD_BUTTON_XBOX);
                break;
            case 7:
                control = new SingleButtonControl(context, R.drawable.osc_lb, R.drawable.osc_lb_pressed, XboxNativeBridge.XBPAD_BUTTON_LB);
                break;
            case 8:
                control = new SingleButtonControl(context, R.drawable.osc_lt, R.drawable.osc_lt_pressed, XboxNativeBridge.XBPAD_BUTTON_LT);
                break;
            case 9:
                control = new SingleButtonControl(context, R.drawable.osc_rb, R.drawable.osc_rb_pressed, XboxNativeBridge.XBPAD_BUTTON_RB);
                break;
            case 10:
                control = new SingleButtonControl(context, R.drawable.osc_rt, R.drawable.osc_rt_pressed, XboxNativeBridge.XBPAD_BUTTON_RT);
                break;
            case 11:
                control = new SingleButtonControl(context, R.drawable.osc_l3, R.drawable.osc_l3r3_pressed, XboxNativeBridge.XBPAD_BUTTON_LEFT_THUMB);
                break;
            case 12:
                control = new SingleButtonControl(context, R.drawable.osc_r3, R.drawable.osc_l3r3_pressed, XboxNativeBridge.XBPAD_BUTTON_RIGHT_THUMB);
                break;
            case 13:
                // The hold button is the only control here built without a button mask.
                control = new HoldButtonControl(context, R.drawable.osc_hold, R.drawable.osc_view_menu_pressed);
                break;
        }

        if (control != null) {
            control.setType(config.type);
            // Bounds are computed from getSize() before setScale runs; non-shoulder types pass
            // null.
            control.setBounds(createTouchRegion(config.type, control.getSize()));
            control.setScale(config.scale);
            control.placeAt(config.xPos, config.yPos);
            control.setAlpha(config.opacity);
        }

        return control;
    }

    /**
     * Returns a new, unsaved config for a type, with scale and opacity 1 and enabled unless the
     * type says otherwise; unknown types return null. Positions are fractions of the real screen
     * size. Example: on a 2000x1000 screen the left stick (2) gets (700, 800) and the action
     * buttons (1) get (1760, 700).
     */
    public static OscConfigEntity createLayout(@NonNull Context context, int type) {
        Point screenSize = UiUtils.getRealScreenSize(context);
        OscConfigEntity controlConfig = new OscConfigEntity();
        controlConfig.scale = 1.f;
        controlConfig.type = type;
        controlConfig.opacity = 1.f;
        controlConfig.enabled = true;
        switch (type) {
            case 1:
                controlConfig.xPos = (int) (screenSize.x * .88f);
                controlConfig.yPos = (int) (screenSize.y * .7f);
                break;
            case 2:
                controlConfig.xPos = (int) (screenSize.x * .35f);
                controlConfig.yPos = (int) (screenSize.y * .8f);
                break;
            case 3:
                controlConfig.xPos = (int) (screenSize.x * .65f);
                controlConfig.yPos = (int) (screenSize.y * .8f);
                break;
            case 0:
                controlConfig.xPos = (int) (screenSize.x * .12f);
                controlConfig.yPos = (int) (screenSize.y * .7f);
                break;
            // View, Menu, Xbox, L3, R3 and the hold button start disabled; every other known type
            // starts enabled.
            case 4:
                controlConfig.xPos = (int) (screenSize.x * .25f);
                controlConfig.yPos = (int) (screenSize.y * .15f);
                controlConfig.enabled = false;
                break;
            case 5:
                controlConfig.xPos = (int) (screenSize.x * .75f);
                controlConfig.yPos = (int) (screenSize.y * .15f);
                controlConfig.enabled = false;
                break;
            case 6:
                controlConfig.xPos = (int) (screenSize.x * .5f);
                controlConfig.yPos = (int) (screenSize.y * .8f);
                controlConfig.enabled = false;
                break;
            // Each shoulder pair shares one default spot. Their touch regions from
            // createTouchRegion cover mostly separate parts of the control's area.
            case 7:
            case 8:
                controlConfig.xPos = (int) (screenSize.x * .1f);
                controlConfig.yPos = (int) (screenSize.y * .3f);
                break;
            case 9:
            case 10:
                controlConfig.xPos = (int) (screenSize.x * .9f);
                controlConfig.yPos = (int) (screenSize.y * .3f);
                break;
            case 11:
                controlConfig.xPos = (int) (screenSize.x * .25f);
                controlConfig.yPos = (int) (screenSize.y * .2f);
                controlConfig.enabled = false;
                break;
            case 12:
                controlConfig.xPos = (int) (screenSize.x * .75f);
                controlConfig.yPos = (int) (screenSize.y * .2f);
                controlConfig.enabled = false;
                break;
            case 13:
                controlConfig.xPos = (int) (screenSize.x * .5f);
                controlConfig.yPos = (int) (screenSize.y * .5f);
                controlConfig.enabled = false;
                break;
            default:
                return null;
        }

        return controlConfig;
    }

    /**
     * Returns every type in the given type's group, the type itself included. The groups are
     * sticks 2 and 3; D-pad and action buttons 0 and 1; View and Menu 4 and 5; the four shoulder
     * types 7 to 10; and thumb buttons 11 and 12. Types 6 and 13 stand alone. An unknown type
     * gives an empty list. Example: getControlIds(9) returns [7, 8, 9, 10].
     */
    public static List<Integer> getControlIds(int type)
    {
        List<Integer> ids = new ArrayList<>();
        switch (type)
        {
        case 3:
        case 2:
            ids.add(2);
            ids.add(3);
            break;
        case 1:
        case 0:
            ids.add(0);
            ids.add(1);
            break;
        case 5:
        case 4:
            ids.add(4);
            ids.add(5);
            break;
        case 6:
            ids.add(6);
            break;
        case 7:
        case 8:
        case 10:
        case 9:
            ids.add(7);
            ids.add(8);
            ids.add(9);
            ids.add(10);
            break;
        case 11:
        case 12:
            ids.add(11);
            ids.add(12);
            break;
        case 13:
            ids.add(13);
            break;
        }

        return  ids;
    }
}
