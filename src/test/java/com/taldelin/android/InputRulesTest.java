/*
 * Feeds controller keys, joystick motion and on-screen touches into XboxInputManager and the
 * on-screen controls. It then reads back the lines written to console-input.txt, one per state
 * sent. controller registers a gamepad with Robolectric's InputManager shadow and builds a manager
 * that finds it. key and stick build the events, and consoleInput returns what the console
 * received.
 */
package com.taldelin.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Point;
import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.taldelin.android.OnScreenController.ControlFactory;
import com.taldelin.android.OnScreenController.InputState;
import com.taldelin.android.OnScreenController.OscControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The input rules the stream rests on: the combo, the wireless mapping, the on-screen hold. */
@RunWith(RobolectricTestRunner.class)
public class InputRulesTest {
    /** Connects a controller and starts a new input manager, whose first scan finds it. */
    static XboxInputManager controller(final int id, final String name) throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(InputManager.class)).addInputDevice(
                new InputDevice.Builder().setId(id).setName(name).setSources(InputDevice.SOURCE_GAMEPAD).build());
        // Clearing the private static instance field by reflection makes getInstance return the
        // manager built by this initialize call rather than one left from an earlier test.
        final Field instance = XboxInputManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        XboxInputManager.initialize(app);
        // Idling the main looper lets the manager's first device scan run before the manager is
        // returned.
        ShadowLooper.idleMainLooper();
        return XboxInputManager.getInstance();
    }

    static KeyEvent key(final int device, final int action, final int code, final int repeat) {
        // Times, meta state, scan code and flags are all 0; the device id and gamepad source let
        // the manager tell which controller sent the key.
        return new KeyEvent(0, 0, action, code, repeat, 0, device, 0, 0, InputDevice.SOURCE_GAMEPAD);
    }

    /** A joystick motion event with the given axis, value pairs. */
    static MotionEvent stick(final int device, final float... axes) {
        final MotionEvent.PointerProperties pointer = new MotionEvent.PointerProperties();
        final MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        // Arguments are read in pairs, an axis id then its value; an odd count would make axes[i +
        // 1] run past the end.
        for (int i = 0; i < axes.length; i += 2) {
            coords.setAxisValue((int) axes[i], axes[i + 1]);
        }
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[] {pointer},
                new MotionEvent.PointerCoords[] {coords}, 0, 0, 1, 1, device, 0, InputDevice.SOURCE_JOYSTICK, 0);
    }

    /** The lines the console got: buttons in hex, LT, RT, left X, Y, right X, Y. */
    static List<String> consoleInput() throws Exception {
        final File file = new File(StandIn.filesDir(), "console-input.txt");
        // A missing file means nothing has been sent yet, and gives an empty list instead of an
        // exception.
        return file.exists() ? Files.readAllLines(file.toPath()) : new ArrayList<>();
    }

    @Test
    public void startAndBackSendTheXboxButton() throws Exception {
        final XboxInputManager manager = controller(8, "Xbox Wireless Controller");
        manager.onKeyDown(key(8, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_START, 0));
        manager.onKeyDown(key(8, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        // Held keys repeat; while the combo is held, Start and Back are not sent after it.
        manager.onKeyDown(key(8, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 1));
        manager.onKeyUp(key(8, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));

        // One line per key event: Start alone, the combo once Back joins, the repeated Back again
        // as the combo, and all zeros when Back is lifted.
        assertEquals(Arrays.asList("2000 0 0 0 0 0 0", "4000 0 0 0 0 0 0", "4000 0 0 0 0 0 0", "0 0 0 0 0 0 0"),
                consoleInput());
    }

    @Test
    public void backHeldThroughAQuickStartTapIsNotSentAfterTheCombo() throws Exception {
        final XboxInputManager manager = controller(9, "Xbox 360 Controller");
        manager.onKeyDown(key(9, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_SELECT, 0));
        manager.onKeyDown(key(9, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_START, 0));
        manager.onKeyUp(key(9, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_START, 0));

        // Select gives its own line, adding Start gives the combo, and lifting Start sends all
        // zeros even though Select is still down.
        assertEquals(Arrays.asList("1000 0 0 0 0 0 0", "4000 0 0 0 0 0 0", "0 0 0 0 0 0 0"), consoleInput());
    }

    @Test
    public void wirelessControllerReadsItsOwnAxes() throws Exception {
        final XboxInputManager manager = controller(8, "Xbox Wireless Controller");
        manager.onMotionEvent(stick(8, MotionEvent.AXIS_X, 0.25f, MotionEvent.AXIS_Y, -0.5f,
                MotionEvent.AXIS_Z, 0.75f, MotionEvent.AXIS_RZ, -1f, MotionEvent.AXIS_BRAKE, 0.5f,
                MotionEvent.AXIS_GAS, 1f, MotionEvent.AXIS_HAT_X, 1f, MotionEvent.AXIS_HAT_Y, -1f));

        // Traced from the event: BRAKE 0.5 and GAS 1 become LT and RT, and X 0.25 and Z 0.75 pass
        // through unchanged. Y -0.5 and RZ -1 come out as 0.5 and 1 with the sign flipped, and the
        // hat at 1, -1 lands in the button field rather than in a stick.
        assertEquals(Arrays.asList("9 0.5 1 0.25 0.5 0.75 1"), consoleInput());
    }

    private static void touch(final OscControl control, final int action, final float x, final float y) {
        final Point size = control.getSize();
        // Laying the view out at its own size gives it bounds, so a touch at fractions of that
        // size lands inside it; for a 200 by 100 control, 0.75, 0.7 is 150, 70.
        control.getView().layout(0, 0, size.x, size.y);
        control.getView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, size.x * x, size.y * y, 0));
    }

    @Test
    public void holdKeepsTheNextButtonUntilHoldIsReleased() throws Exception {
        controller(9, "Xbox 360 Controller");
        final Context app = RuntimeEnvironment.getApplication();
        final InputState state = new InputState();
        final OscControl hold = ControlFactory.createControl(app, ControlFactory.createLayout(app, 13));
        final OscControl lb = ControlFactory.createControl(app, ControlFactory.createLayout(app, 7));
        final OscControl rb = ControlFactory.createControl(app, ControlFactory.createLayout(app, 9));
        for (OscControl control : Arrays.asList(hold, lb, rb)) {
            // All three controls share one InputState, which is how the hold toggle reaches the
            // presses of LB and RB.
            control.setInputState(state);
        }

        touch(hold, MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
        touch(lb, MotionEvent.ACTION_DOWN, 0.75f, 0.7f);
        touch(lb, MotionEvent.ACTION_UP, 0.75f, 0.7f);
        touch(rb, MotionEvent.ACTION_DOWN, 0.25f, 0.7f);
        touch(rb, MotionEvent.ACTION_UP, 0.25f, 0.7f);
        // Six touches give four lines: hold's first touch and LB's lift send nothing, RB down adds
        // its bit to LB's, RB up drops back to LB alone, and this second hold touch clears
        // everything.
        touch(hold, MotionEvent.ACTION_DOWN, 0.5f, 0.5f);

        // LB stays held through its lift, RB (after hold was taken) is pressed and released, and
        // turning hold off releases LB.
        assertEquals(Arrays.asList("10 0 0 0 0 0 0", "30 0 0 0 0 0 0", "10 0 0 0 0 0 0", "0 0 0 0 0 0 0"),
                consoleInput());
    }
}
