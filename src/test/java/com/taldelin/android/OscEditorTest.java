/*
 * Tests the on-screen controller layout editor opened from the first profile row. It covers single
 * and mirrored group drags, undo, cancelled opacity, hiding and restoring a control, pinch
 * scaling, the reset entries, saving on leave and createLayout's defaults. Each test starts on a
 * new OSC database and opens the editor through the profiles screen. Synthetic touches are
 * dispatched to the activity, and the main looper is idled after each one so posted work runs. The
 * land qualifier fixes the screen size that the expected pixel positions depend on.
 */
package com.taldelin.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.NumberPicker;
import android.widget.PopupMenu;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.taldelin.android.OnScreenController.ControlFactory;
import com.taldelin.android.OnScreenController.OscConfigActivity;
import com.taldelin.android.OnScreenController.OscControl;
import com.taldelin.android.OnScreenController.model.OscConfigEntity;
import com.taldelin.android.OnScreenController.model.OscDatabase;
import com.taldelin.android.sideload.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

/** Job 11: the on-screen layout editor of the default profile, opened from its profile row. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class OscEditorTest {
    /**
     * Kept across openEditor calls, so a reopened editor comes from the same profiles screen.
     */
    private Activity profiles;
    private ActivityController<OscConfigActivity> controller;
    private OscConfigActivity editor;

    @Before
    public void newDatabase() {
        StandIn.newOscDatabase();
    }

    /** The row's edit button asks for the editor; the host starts it. */
    private void openEditor() throws Exception {
        if (profiles == null) {
            profiles = OscProfilesTest.openProfiles();
        }
        OscProfilesTest.rows(profiles).get(0).findViewById(R.id.osc_profile_edit).performClick();
        // Robolectric starts nothing by itself, so the intent recorded by the row's edit button is
        // used to build the editor.
        controller = Robolectric.buildActivity(OscConfigActivity.class,
                shadowOf(profiles).getNextStartedActivity()).setup();
        editor = controller.get();
        ShadowLooper.idleMainLooper();
    }

    private OscControl control(final int type) throws Exception {
        // controls is private and is read by reflection; the first control with the given id is
        // returned, and null if none matches.
        final Field controls = OscConfigActivity.class.getDeclaredField("controls");
        controls.setAccessible(true);
        for (final OscControl control : (List<OscControl>) controls.get(editor)) {
            if (control.getControlId() == type) {
                return control;
            }
        }
        return null;
    }

    private void touch(final int action, final float x, final float y) {
        final MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        // Events go to the activity at raw x, y, and the looper is idled after each so posted work
        // finishes before the next event.
        editor.dispatchTouchEvent(event);
        event.recycle();
        ShadowLooper.idleMainLooper();
    }

    private void drag(final OscControl control, final int dX, final int dY) {
        // The drag starts at the control's own position so it lands on the control; 30, -20 from
        // 56, 224 ends at 86, 204.
        final int x = control.getX();
        final int y = control.getY();
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, x + dX, y + dY);
        touch(MotionEvent.ACTION_UP, x + dX, y + dY);
    }

    /** Two fingers at x,y, the second one spread from span "from" past "start" to "to". */
    private void pinch(final int x, final int y, final int from, final int start, final int to) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        // The index bits carry 1, marking the second finger as the one going down.
        fingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, from);
        // The tests expect scale 1.5 from spans 220 then 330, which is 330 / 220 rather than 330 /
        // 180, so the scale counts from this first move.
        fingers(MotionEvent.ACTION_MOVE, x, y, start);
        fingers(MotionEvent.ACTION_MOVE, x, y, to);
        fingers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, to);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    private void fingers(final int action, final int x, final int y, final int span) {
        final MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        final MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Finger 0 stays at x, y and finger 1 sits span pixels to its right, so the distance
            // between them is exactly span.
            coords[i].x = x + i * span;
            coords[i].y = y;
        }
        final MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action,
                2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        editor.dispatchTouchEvent(event);
        event.recycle();
        ShadowLooper.idleMainLooper();
    }

    /** Long press on a control, then the popup entry, as ConfigLongPressListener opens it. */
    private void popup(final OscControl control, final int item) {
        touch(MotionEvent.ACTION_DOWN, control.getX(), control.getY());
        // Advancing the clock one second with the finger down passes the long-press timeout, which
        // opens the popup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        final PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The item is delivered straight to the popup's click listener instead of being tapped.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        touch(MotionEvent.ACTION_UP, control.getX(), control.getY());
    }

    private void menu(final int item) {
        shadowOf(editor).clickMenuItem(item);
        ShadowLooper.idleMainLooper();
    }

    private boolean undoEnabled() {
        return ((Toolbar) editor.findViewById(R.id.activityToolbar)).getMenu().findItem(R.id.action_undo).isEnabled();
    }

    private static String at(final OscControl control) {
        return control.getX() + "," + control.getY();
    }

    @Test
    public void dragUndoAndGroupMirror() throws Exception {
        openEditor();
        final OscControl dpad = control(0);
        final OscControl actions = control(1);
        assertEquals("56,224", at(dpad));
        assertEquals("410,224", at(actions));

        // Single mode moves only the dragged control, so actions keeps 410,224.
        editor.findViewById(R.id.button_segment_single).performClick();
        drag(dpad, 30, -20);
        assertEquals("86,204", at(dpad));
        assertEquals("410,224", at(actions));
        menu(R.id.action_undo);
        assertEquals("56,224", at(dpad));

        editor.findViewById(R.id.button_segment_group).performClick();
        // In group mode, a dpad drag of 20, -10 moves actions by -20, -10, mirrored in x: 410
        // becomes 390 and 224 becomes 214. One undo then restores both and leaves no step.
        drag(dpad, 20, -10);
        assertEquals("76,214", at(dpad));
        assertEquals("390,214", at(actions));
        menu(R.id.action_undo);
        assertEquals("56,224", at(dpad));
        assertEquals("410,224", at(actions));
        assertFalse(undoEnabled());
    }

    @Test
    public void opacityCancelHideAndAddBack() throws Exception {
        openEditor();
        final OscControl dpad = control(0);
        popup(dpad, R.id.osc_config_popup_opacity);
        final AlertDialog opacity = (AlertDialog) StandIn.latestDialog();
        ((SeekBar) opacity.findViewById(R.id.seekbar_opacity)).setProgress(40);
        // Progress 40 shows at once as alpha 0.4, before the dialog is confirmed; cancelling
        // restores 1 and records no undo step.
        assertEquals(0.4f, dpad.getAlpha(), 0.001f);
        opacity.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1f, dpad.getAlpha(), 0.001f);
        assertFalse(undoEnabled());

        popup(dpad, R.id.osc_config_popup_delete);
        // Deleting hides the control: it turns inactive and its view leaves the root, while the
        // object stays in controls.
        assertFalse(dpad.isActive());
        assertNull(dpad.getView().getParent());

        menu(R.id.action_add_profile);
        final Dialog picker = StandIn.latestDialog();
        final NumberPicker wheel = picker.findViewById(R.id.picker_osc);
        final StringBuilder hidden = new StringBuilder();
        // Stepping the wheel through every value collects the hidden controls, the
        // default-disabled ones plus the dpad just deleted; value 0 is the dpad, which OK adds
        // back into osc_config_root.
        for (int i = wheel.getMinValue(); i <= wheel.getMaxValue(); i++) {
            wheel.setValue(i);
            hidden.append(StandIn.texts(wheel).trim()).append(' ');
        }
        assertEquals("Dpad Actions View Menu Xbox L3 R3 Hold", hidden.toString().trim());
        wheel.setValue(0);
        picker.findViewById(R.id.picker_button_ok).performClick();
        assertTrue(dpad.isActive());
        assertSame(editor.findViewById(R.id.osc_config_root), dpad.getView().getParent());
    }

    @Test
    public void pinchAndResets() throws Exception {
        openEditor();
        final OscControl dpad = control(0);
        editor.findViewById(R.id.button_segment_single).performClick();
        // Pinching at the dpad's own position scales only the dpad: span 220 to 330 gives 1.5,
        // while actions stays at 1.
        pinch(56, 224, 180, 220, 330);
        assertEquals(1.5f, dpad.getScale(), 0.01f);
        assertEquals(1f, control(1).getScale(), 0.01f);
        menu(R.id.action_reset_control_size);
        assertEquals(1f, dpad.getScale(), 0.01f);

        drag(dpad, 30, -20);
        drag(control(1), -30, -20);
        menu(R.id.action_reset_control_pos);
        assertEquals("56,224", at(dpad));
        assertEquals("410,224", at(control(1)));
    }

    private static OscConfigEntity saved(final int type) {
        final OscDatabase database = OscDatabase.getInstance(RuntimeEnvironment.getApplication());
        // Reads the stored layout of one control type under the profile named Default.
        return database.getConfigDao().getConfig(database.getProfileDao().getProfileByName("Default").id, type);
    }

    @Test
    public void leavingSavesAndReopeningShowsIt() throws Exception {
        openEditor();
        editor.findViewById(R.id.button_segment_single).performClick();
        drag(control(0), 30, -20);
        pinch(86, 204, 180, 220, 330);
        popup(control(1), R.id.osc_config_popup_delete);
        // Destroying the editor triggers the save, which completes later, so the test polls until
        // the dpad's x of 86 and the disabled actions control are both stored.
        controller.pause().stop().destroy();
        StandIn.waitUntil(() -> saved(0).xPos == 86 && !saved(1).enabled);

        openEditor();
        assertEquals("86,204", at(control(0)));
        assertEquals(1.5f, control(0).getScale(), 0.01f);
        assertFalse(control(1).isActive());
        assertNull(control(1).getView().getParent());
    }

    /** A step restores only the controls selected when it was recorded; a pinch on no control records none. */
    @Test
    public void undoRestoresOnlyTheRecordedSelection() throws Exception {
        openEditor();
        final OscControl dpad = control(0);
        final OscControl actions = control(1);
        editor.findViewById(R.id.button_segment_single).performClick();
        drag(dpad, 30, -20);
        drag(actions, -30, -20);
        // No control sits under 235, 100, so this pinch adds no step: the first undo reverts only
        // the actions drag, the second the dpad drag, and then none remain.
        pinch(235, 100, 180, 220, 330);
        menu(R.id.action_undo);
        assertEquals("86,204", at(dpad));
        assertEquals("410,224", at(actions));
        menu(R.id.action_undo);
        assertEquals("56,224", at(dpad));
        assertFalse(undoEnabled());
    }

    @Test
    public void createLayoutDefaultsAndDisabledTypes() {
        final Context context = RuntimeEnvironment.getApplication();
        final Point screen = UiUtils.getRealScreenSize(context);
        final StringBuilder disabled = new StringBuilder();
        // Types 0 to 13 all get scale and opacity 1, only 4, 5, 6, 11, 12 and 13 start disabled,
        // and 14 yields null.
        for (int type = 0; type < 14; type++) {
            final OscConfigEntity layout = ControlFactory.createLayout(context, type);
            assertEquals(type, layout.type);
            assertEquals(1f, layout.scale, 0f);
            assertEquals(1f, layout.opacity, 0f);
            disabled.append(layout.enabled ? "" : type + " ");
        }
        assertEquals("4 5 6 11 12 13", disabled.toString().trim());
        assertNull(ControlFactory.createLayout(context, 14));
        final OscConfigEntity actions = ControlFactory.createLayout(context, 1);
        // Actions sits at 0.88 of the real width and 0.7 of the height, truncated by the int cast;
        // a 1000 by 600 screen gives 880, 420.
        assertEquals((int) (screen.x * .88f) + "," + (int) (screen.y * .7f), actions.xPos + "," + actions.yPos);
        assertEquals(ControlFactory.createLayout(context, 7).xPos, ControlFactory.createLayout(context, 8).xPos);
        // Types 7 and 8 share an x, and the x values of 7 and 10 add up to the screen width within
        // 1, so 10 mirrors 7 across the width.
        assertEquals(screen.x, ControlFactory.createLayout(context, 7).xPos + ControlFactory.createLayout(context, 10).xPos, 1);
    }
}
