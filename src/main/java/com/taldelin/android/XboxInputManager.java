/*
 * Singleton that turns controller key and motion events into one XboxControllerState and hands it
 * to the native bridge. initialize must run before getInstance returns non-null; the constructor
 * posts a scan of existing devices and registers for add and remove callbacks, both on the main
 * looper. Devices whose name matches get a handler chosen by that name, and onKeyDown, onKeyUp and
 * onMotionEvent route events to it by device id. Each handler writes the one shared inputState and
 * calls publishState, which copies it into a fresh outputState, turns Start + Back into the Xbox
 * button and holds back Start and Back for 200 ms around it.
 */
package com.taldelin.android;

import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Handler;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Toast;

import com.taldelin.android.XboxNativeBridge.XboxControllerState;
import com.taldelin.android.sideload.R;

import java.util.HashMap;
import java.util.Map;

public class XboxInputManager implements InputManager.InputDeviceListener {
    /**
     * Created once by initialize; nothing in this class clears it.
     */
    private static XboxInputManager instance = null;
    /**
     * Application context, so the singleton holds no activity; it is used for the connect and
     * disconnect toasts.
     */
    private Context context;

    /**
     * Returns null until initialize has run.
     */
    public static synchronized XboxInputManager getInstance() {
        return instance;
    }

    /**
     * Both methods lock the class, so concurrent first calls still create a single instance; later
     * calls ignore their context.
     */
    public static synchronized void initialize(Context context) {
        if (instance == null) {
            instance = new XboxInputManager(context.getApplicationContext());
        }
    }

    private XboxInputManager(Context context) {
        // Start listening to new input devices
        this.context = context;
        InputManager inputManager = (InputManager) context.getSystemService(Context.INPUT_SERVICE);

        resetInputState();
        inputState = new XboxControllerState();
        outputState = new XboxControllerState();

        // Posting defers the scan to a later turn of the main looper instead of running it inside
        // the constructor.
        new Handler(Looper.getMainLooper()).post(new DeviceScanTask(this));

        // Add and remove callbacks arrive on the main looper, the same thread as the initial scan,
        // so the handlers map is changed from that one thread.
        inputManager.registerInputDeviceListener(this, new Handler(Looper.getMainLooper()));
    }

    /**
     * Device id to handler; only devices whose name matched in onInputDeviceAdded appear here, and
     * hasDevices reports whether any do.
     */
    private Map<Integer, ControllerInputHandler> handlers = new HashMap<Integer, ControllerInputHandler>();
    /**
     * inputState is the live state that every handler writes, shared by all connected controllers;
     * outputState is the last state sent and is replaced on each publish.
     */
    private XboxControllerState inputState;
    private XboxControllerState outputState;
    /**
     * Time in ms of the last publish where the Xbox button was down or had just been released;
     * Start and Back are dropped until 200 ms after it.
     */
    private long lastComboTime = 0;

    private void publishState() {
        // Buttons from the previous publish, needed below to notice the Xbox button being
        // released.
        int oldButtons = outputState.digitalButtons;

        // Swap new state buffers
        outputState = new XboxControllerState();
        // Fields are copied into a new object rather than into the one passed on the last publish,
        // which is left as it was sent.
        outputState.digitalButtons = inputState.digitalButtons;
        outputState.leftThumbX = inputState.leftThumbX;
        outputState.leftThumbY = inputState.leftThumbY;
        outputState.rightThumbX = inputState.rightThumbX;
        outputState.rightThumbY = inputState.rightThumbY;
        outputState.LT = inputState.LT;
        outputState.RT = inputState.RT;

        // Detect Start + Back combo (0x3000) and send the Xbox button instead
        if ((outputState.digitalButtons & 0x3000) == 0x3000) {
            // Holding both buttons of the 0x3000 mask clears them and sets the Xbox bit instead,
            // so only the Xbox button is sent for the combo.
            outputState.digitalButtons &= ~0x3000;
            outputState.digitalButtons |= XboxNativeBridge.XBPAD_BUTTON_XBOX;
        }

        // Check whether the Xbox button is pressed now or was until this publish
        if ((oldButtons & XboxNativeBridge.XBPAD_BUTTON_XBOX) == XboxNativeBridge.XBPAD_BUTTON_XBOX ||
            (outputState.digitalButtons & XboxNativeBridge.XBPAD_BUTTON_XBOX) == XboxNativeBridge.XBPAD_BUTTON_XBOX) {
            // While the Xbox button is held down, and as it is released, we can't send back or start
            lastComboTime = System.currentTimeMillis();
        }

        // Don't send back or start for a while after the combo is released
        if (System.currentTimeMillis() < lastComboTime + 200) {
            // Worked timing: if the combo is released at time t, lastComboTime is set at that
            // publish, and any publish before t + 200 ms drops the 0x3000 bits, so a Start or Back
            // let go slightly after the other one is never sent on its own.
            outputState.digitalButtons &= ~0x3000;
        }

        // Every input change, each motion event included, ends here and sends the full state.
        XboxNativeBridge.updateInputState(outputState);
    }

    /**
     * Buttons are bit flags, so pressing one already held or releasing one not held leaves the
     * state as it is, though it is still republished.
     */
    public void pressButtons(int buttons) {
        inputState.digitalButtons |= buttons;
        publishState();
    }

    public void releaseButtons(int buttons) {
        inputState.digitalButtons &= ~buttons;
        publishState();
    }

    /**
     * x and y are stored without range checks, and the other stick keeps its values.
     */
    public void setThumbstick(final float x, final float y, boolean leftThumbstick) {
        if (leftThumbstick) {
            inputState.leftThumbX = x;
            inputState.leftThumbY = y;
        }
        else {
            inputState.rightThumbX = x;
            inputState.rightThumbY = y;
        }
        publishState();
    }

    public boolean hasDevices() {
        return !handlers.isEmpty();
    }

    /**
     * Drops all held buttons and axis values; nothing is published here, so the bridge sees the
     * reset only with the next input.
     */
    void resetInputState() {
        inputState = new XboxControllerState();
    }

    @Override
    public void onInputDeviceAdded(int deviceId) {
        InputDevice newDevice = InputDevice.getDevice(deviceId);
        boolean showToast = false;

        // Don't add the same device twice
        if (handlers.containsKey(deviceId)) {
            // The same id can come from both the initial scan and the add callback; returning
            // early keeps the first handler and avoids a second toast.
            return;
        }

        // The two exact names get WirelessControllerHandler with its own axis and key layout; they
        // are tested first so they never reach the looser substring test. Devices matching neither
        // get no handler, so their events are not translated.
        if (newDevice.getName().contentEquals("Xbox Wireless Controller") ||
            newDevice.getName().contentEquals("Xbox Elite Wireless Controller")) {
            // Xbox Wireless / Elite controller
            handlers.put(deviceId, new XboxInputManager.WirelessControllerHandler(deviceId));
            showToast = true;
        }
        else if (newDevice.getName().contains("Xbox") || newDevice.getName().contains("X-Box")) {
            // Any other Xbox branded controller
            handlers.put(deviceId, new XboxInputManager.XboxControllerHandler(deviceId));
            showToast = true;
        }

        // Display a toast when a new Xbox controller is found
        if (showToast) {
            Toast.makeText(context, context.getString(R.string.input_xbox_bt_connect), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Changes are ignored; a device keeps the handler chosen when it was added.
     */
    @Override
    public void onInputDeviceChanged(int deviceId) {
    }

    @Override
    public void onInputDeviceRemoved(int deviceId) {
        // Only devices that got a handler are removed and show the disconnect toast.
        if (handlers.containsKey(deviceId)) {
            handlers.remove(deviceId);
            Toast.makeText(context, context.getString(R.string.input_xbox_bt_disconnect), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Every key event is reported consumed, from id 0, unknown devices and unmapped keys alike,
     * because the handler's result is not used here; only recognized devices change state.
     */
    boolean onKeyDown(KeyEvent event) {
        int deviceId = event.getDeviceId();

        if (deviceId == 0) {
            // Virtual device
            return true;
        }
        else if (handlers.containsKey(deviceId)) {
            // Recognized game controller device
            handlers.get(deviceId).onKeyDown(event);
            return true;
        }
        else {
            // Unrecognized device
            return true;
        }
    }

    /**
     * Same routing as onKeyDown, releasing buttons instead of pressing them.
     */
    boolean onKeyUp(KeyEvent event) {
        int deviceId = event.getDeviceId();

        if (deviceId == 0) {
            // Virtual device
            return true;
        }
        else if (handlers.containsKey(deviceId)) {
            // Recognized game controller device
            handlers.get(deviceId).onKeyUp(event);
            return true;
        }
        else {
            // Unrecognized device
            return true;
        }
    }

    /**
     * Unlike the key paths, motion from id 0 or unknown devices returns false and is left
     * unconsumed; a known device returns its handler's result, which is always true.
     */
    boolean onMotionEvent(MotionEvent event) {
        int deviceId = event.getDeviceId();

        if (deviceId == 0) {
            // Virtual device
            return false;
        }
        else if (handlers.containsKey(deviceId)) {
            // Recognized game controller device
            return handlers.get(deviceId).onMotionEvent(event);
        }
        else {
            // Unrecognized device
            return false;
        }
    }

    /**
     * One implementation per controller layout; each turns events into changes to the shared
     * inputState and publishes them.
     */
    private interface ControllerInputHandler {
        boolean onKeyDown(KeyEvent event);
        boolean onKeyUp(KeyEvent event);
        boolean onMotionEvent(MotionEvent event);
    }

    private class XboxControllerHandler implements ControllerInputHandler {
        private int deviceId;

        public XboxControllerHandler(int deviceId) {
            this.deviceId = deviceId;
        }

        /**
         * Bits must match the masks in publishState: Back is View, Start is Menu. 0 means unmapped
         * and makes onKeyDown and onKeyUp return false.
         */
        int mapKeyToButton(KeyEvent event) {
            // Handle gamepad keys
            switch (event.getKeyCode())
            {
                // A, B, X, Y
                case KeyEvent.KEYCODE_BUTTON_A:
                    return XboxNativeBridge.XBPAD_BUTTON_A;
                case KeyEvent.KEYCODE_BUTTON_B:
                    return XboxNativeBridge.XBPAD_BUTTON_B;
                case KeyEvent.KEYCODE_BUTTON_X:
                    return XboxNativeBridge.XBPAD_BUTTON_X;
                case KeyEvent.KEYCODE_BUTTON_Y:
                    return XboxNativeBridge.XBPAD_BUTTON_Y;

                // LB, RB
                case KeyEvent.KEYCODE_BUTTON_L1:
                    return XboxNativeBridge.XBPAD_BUTTON_LB;
                case KeyEvent.KEYCODE_BUTTON_R1:
                    return XboxNativeBridge.XBPAD_BUTTON_RB;

                // Thumbstick buttons
                case KeyEvent.KEYCODE_BUTTON_THUMBL:
                    return XboxNativeBridge.XBPAD_BUTTON_LEFT_THUMB;
                case KeyEvent.KEYCODE_BUTTON_THUMBR:
                    return XboxNativeBridge.XBPAD_BUTTON_RIGHT_THUMB;

                // Dpad buttons
                case KeyEvent.KEYCODE_DPAD_UP:
                    return XboxNativeBridge.XBPAD_DPAD_UP;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    return XboxNativeBridge.XBPAD_DPAD_DOWN;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    return XboxNativeBridge.XBPAD_DPAD_LEFT;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    return XboxNativeBridge.XBPAD_DPAD_RIGHT;

                // Start / back
                case KeyEvent.KEYCODE_BUTTON_START:
                    return XboxNativeBridge.XBPAD_BUTTON_MENU;
                case KeyEvent.KEYCODE_BUTTON_SELECT:
                    return XboxNativeBridge.XBPAD_BUTTON_VIEW;

                // Xbox button
                case KeyEvent.KEYCODE_BUTTON_MODE:
                    return XboxNativeBridge.XBPAD_BUTTON_XBOX;

                default:
                    return 0;
            }
        }

        @Override
        public boolean onKeyDown(KeyEvent event) {
            // Unmapped keys return false and leave the state untouched.
            int buttonFlag = mapKeyToButton(event);
            if (buttonFlag == 0) {
                return false;
            }
            // Calling the outer instance means every controller presses into the same inputState.
            XboxInputManager.this.pressButtons(buttonFlag);
            return true;
        }

        @Override
        public boolean onKeyUp(KeyEvent event) {
            int buttonFlag = mapKeyToButton(event);
            if (buttonFlag == 0) {
                return false;
            }
            XboxInputManager.this.releaseButtons(buttonFlag);
            return true;
        }

        @Override
        public boolean onMotionEvent(MotionEvent event) {
            // SOURCE_JOYSTICK: Thumbsticks/LT/RT
            float leftThumbX = event.getAxisValue(MotionEvent.AXIS_X);
            // This layout reads the right stick from RX/RY and the triggers from Z/RZ;
            // WirelessControllerHandler reads the same controls from other axes.
            float leftThumbY = event.getAxisValue(MotionEvent.AXIS_Y);
            float rightThumbX = event.getAxisValue(MotionEvent.AXIS_RX);
            float rightThumbY = event.getAxisValue(MotionEvent.AXIS_RY);
            float LT = event.getAxisValue(MotionEvent.AXIS_Z);
            float RT = event.getAxisValue(MotionEvent.AXIS_RZ);

            // HAT axis for dpad buttons
            float hatStateX = event.getAxisValue(MotionEvent.AXIS_HAT_X);
            float hatStateY = event.getAxisValue(MotionEvent.AXIS_HAT_Y);

            // Update the thumb/trigger positions
            inputState.leftThumbX = leftThumbX;
            // Android reports up as negative Y, so negating makes up positive: a stick pushed
            // fully up reads -1.0 and is stored as 1.0.
            inputState.leftThumbY = -leftThumbY; // UP is negative values
            inputState.rightThumbX = rightThumbX;
            inputState.rightThumbY = -rightThumbY; // UP is negative values
            // Trigger values are stored without scaling or inversion.
            inputState.LT = LT;
            inputState.RT = RT;

            // Update DPAD
            inputState.digitalButtons &= ~(XboxNativeBridge.XBPAD_DPAD_LEFT | XboxNativeBridge.XBPAD_DPAD_RIGHT);
            // Both horizontal D-pad bits are cleared first so the hat decides them: centred leaves
            // neither set, below -0.5 sets LEFT, above 0.5 sets RIGHT. As inputState is shared,
            // this also overwrites D-pad bits set by key events or by another controller.
            if (hatStateX < -0.5)
            {
                inputState.digitalButtons |= XboxNativeBridge.XBPAD_DPAD_LEFT;
            }
            else if (hatStateX > 0.5)
            {
                inputState.digitalButtons |= XboxNativeBridge.XBPAD_DPAD_RIGHT;
            }
            inputState.digitalButtons &= ~(XboxNativeBridge.XBPAD_DPAD_UP | XboxNativeBridge.XBPAD_DPAD_DOWN);
            // The vertical hat follows the same scheme, with negative values meaning up.
            if (hatStateY < -0.5)
            {
                inputState.digitalButtons |= XboxNativeBridge.XBPAD_DPAD_UP;
            }
            else if (hatStateY > 0.5)
            {
                inputState.digitalButtons |= XboxNativeBridge.XBPAD_DPAD_DOWN;
            }

            // Published on every motion event, even when no value changed.
            publishState();

            // Motion input was handled
            return true;
        }
    };

    /**
     * Handler for the exact-name controllers. It maps no Xbox button key, so the Xbox button comes
     * only from the Start + Back combo.
     */
    private class WirelessControllerHandler implements ControllerInputHandler {
        private int deviceId;

        public WirelessControllerHandler(int deviceId) {
            this.deviceId = deviceId;
        }

        /**
         * Same table as XboxControllerHandler except that View comes from KEYCODE_BACK rather than
         * BUTTON_SELECT.
         */
        int mapKeyToButton(KeyEvent event) {
            // Handle gamepad keys
            switch (event.getKeyCode())
            {
                // A, B, X, Y
                case KeyEvent.KEYCODE_BUTTON_A:
                    return XboxNativeBridge.XBPAD_BUTTON_A;
                case KeyEvent.KEYCODE_BUTTON_B:
                    return XboxNativeBridge.XBPAD_BUTTON_B;
                case KeyEvent.KEYCODE_BUTTON_X:
                    return XboxNativeBridge.XBPAD_BUTTON_X;
                case KeyEvent.KEYCODE_BUTTON_Y:
                    return XboxNativeBridge.XBPAD_BUTTON_Y;

                // LB, RB
                case KeyEvent.KEYCODE_BUTTON_L1:
                    return XboxNativeBridge.XBPAD_BUTTON_LB;
                case KeyEvent.KEYCODE_BUTTON_R1:
                    return XboxNativeBridge.XBPAD_BUTTON_RB;

                // Thumbstick buttons
                case KeyEvent.KEYCODE_BUTTON_THUMBL:
                    return XboxNativeBridge.XBPAD_BUTTON_LEFT_THUMB;
                case KeyEvent.KEYCODE_BUTTON_THUMBR:
                    return XboxNativeBridge.XBPAD_BUTTON_RIGHT_THUMB;

                // Dpad buttons
                case KeyEvent.KEYCODE_DPAD_UP:
                    return XboxNativeBridge.XBPAD_DPAD_UP;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    return XboxNativeBridge.XBPAD_DPAD_DOWN;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    return XboxNativeBridge.XBPAD_DPAD_LEFT;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    return XboxNativeBridge.XBPAD_DPAD_RIGHT;

                // Start / back
                case KeyEvent.KEYCODE_BUTTON_START:
                    return XboxNativeBridge.XBPAD_BUTTON_MENU;
                // KEYCODE_BACK is mapped to View here, where the other handler uses BUTTON_SELECT.
                case KeyEvent.KEYCODE_BACK:
                    return XboxNativeBridge.XBPAD_BUTTON_VIEW;

                default:
                    return 0;
            }
        }

        @Override
        public boolean onKeyDown(KeyEvent event) {
            int buttonFlag = mapKeyToButton(event);
            if (buttonFlag == 0) {
                return false;
            }
            XboxInputManager.this.pressButtons(buttonFlag);
            return true;
        }

        @Override
        public boolean onKeyUp(KeyEvent event) {
            int buttonFlag = mapKeyToButton(event);
            if (buttonFlag == 0) {
                return false;
            }
            XboxInputManager.this.releaseButtons(buttonFlag);
            return true;
        }

        @Override
        public boolean onMotionEvent(MotionEvent event) {
            // SOURCE_JOYSTICK: Thumbsticks/LT/RT
            float leftThumbX = event.getAxisValue(MotionEvent.AXIS_X);
            float leftThumbY = event.getAxisValue(MotionEvent.AXIS_Y);
            // In this layout the right stick comes from Z/RZ, the axes the other handler reads as
            // triggers, and the triggers come from BRAKE/GAS.
            float rightThumbX = event.getAxisValue(MotionEvent.AXIS_Z);
            float rightThumbY = event.getAxisValue(MotionEvent.AXIS_RZ);
            float LT = event.getAxisValue(MotionEvent.AXIS_BRAKE);
            float RT = event.getAxisValue(MotionEvent.AXIS_GAS);

            // HAT axis for dpad buttons
            float hatStateX = event.getAxisValue(MotionEvent.AXIS_HAT_X);
            float hatStateY = event.getAxisValue(MotionEvent.AXIS_HAT_Y);

            // Update the thumb/trigger positions
            inputState.leftThumbX = leftThumbX;
            // Negated like the left stick so that up is positive.
            inputState.leftThumbY = -leftThumbY; // UP is negative values
            inputState.rightThumbX = rightThumbX;
            inputState.rightThumbY = -rightThumbY; // UP is negative values
            inputState.LT = LT;
            inputState.RT = RT;

            // Update DPAD
            inputState.digitalButtons &= ~(XboxNativeBridge.XBPAD_DPAD_LEFT | XboxNativeBridge.XBPAD_DPAD_RIGHT);
            // Same hat thresholds and clearing as in XboxControllerHandler.
            if (hatStateX < -0.5)
            {
                inputState.digitalButtons |= XboxNativeBridge.XBPAD_DPAD_LEFT;
            }
            else if (hatStateX > 0.5)
            {
                inputState.digitalButtons |= XboxNativeBridge.XBPAD_DPAD_RIGHT;
            }
            inputState.digitalButtons &= ~(XboxNativeBridge.XBPAD_DPAD_UP | XboxNativeBridge.XBPAD_DPAD_DOWN);
            if (hatStateY < -0.5)
            {
                inputState.digitalButtons |= XboxNativeBridge.XBPAD_DPAD_UP;
            }
            else if (hatStateY > 0.5)
            {
                inputState.digitalButtons |= XboxNativeBridge.XBPAD_DPAD_DOWN;
            }

            // Published after every motion event.
            publishState();

            // Motion input was handled
            return true;
        }
    }
}
