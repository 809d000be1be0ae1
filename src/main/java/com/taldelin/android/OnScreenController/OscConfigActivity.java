/*
 * Lets the user edit where the on-screen controls of one named profile sit, how large they are,
 * how opaque they are and which ones are shown. It loads the profile's saved entities from the
 * view model, builds one control per entity, and on destroy writes each control's values back.
 * Touches below the toolbar go straight to this activity's onTouchEvent, which selects controls
 * according to the segment mode (all, group or single), drags them or pinch-scales them. The
 * shared selectedControls list links selection, undo, moves, the popup menu and the dialogs. Each
 * change calls undoStack.record while the selection holds the controls about to change, and before
 * the change is made.
 */
package com.taldelin.android.OnScreenController;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.PopupMenu;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProviders;

import com.taldelin.android.OnScreenController.model.OscConfigEntity;
import com.taldelin.android.OnScreenController.model.ProfileViewModel;
import com.taldelin.android.UiUtils;
import com.taldelin.android.sideload.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.Callable;

public class OscConfigActivity extends AppCompatActivity {
    /**
     * Sticky immersive flags, applied each time the window gains focus; showDialogImmersive copies
     * the resulting flags onto dialogs.
     */
    private static final int IMMERSIVE_FLAGS = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

    /**
     * The clicked button's view id becomes the segment mode, so view ids double as mode values.
     */
    private final View.OnClickListener segmentClickListener = view -> selectSegment(view.getId());
    /**
     * Keyed by view id so selectSegment can compare each key with segmentMode.
     */
    private Map<Integer, Button> segmentButtons = new HashMap<>();
    /**
     * Every control built from the profile, shown or hidden; hidden controls stay here with active
     * false and their views detached from the root.
     */
    private List<OscControl> controls = new ArrayList<>();
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    /**
     * The current selection; the undo stack snapshots it, and the drag, scale, popup and opacity
     * code act on it.
     */
    List<OscControl> selectedControls = new ArrayList<>();
    /**
     * True from the moment a second pointer appears until ACTION_UP; while true, dragging is off.
     */
    private boolean scaling = false;
    /**
     * Last touch position in pixels; each move is applied as the delta from this point.
     */
    private Point lastTouchPoint;
    /**
     * True after an ACTION_DOWN that selected something, until ACTION_UP or a second pointer;
     * while true the scale detector is not fed.
     */
    boolean dragging = false;
    /**
     * Holds one of the three segment button ids.
     */
    private int segmentMode;
    private ProfileViewModel viewModel;
    private String profileName;
    private Toolbar toolbar;
    private boolean toolbarFaded = false;
    /**
     * Null until onCreateOptionsMenu runs; setMenuItemEnabled does nothing before then.
     */
    private Menu optionsMenu;
    final UndoStack undoStack = new UndoStack();

    /**
     * One history entry per user action, each a list of closures that restore the values captured
     * when the entry was recorded.
     */
    class UndoStack {
        private Stack<List<Callable<Void>>> history = new Stack<>();

        private UndoStack() {
        }

        /**
         * Used when a change that was already recorded is cancelled, so the cancelled action does
         * not cost an undo step.
         */
        public void discardLast() {
            if (!history.isEmpty()) {
                history.pop();
            }
            if (history.isEmpty()) {
                setMenuItemEnabled(R.id.action_undo, false);
            }
        }

        /**
         * Captures the chosen property of every selected control now, to be restored later; with
         * an empty selection nothing is pushed and the undo item keeps its state.
         */
        public void record(ChangeType changeType) {
            if (selectedControls.isEmpty()) {
                return;
            }
            List<Callable<Void>> record = new ArrayList<>();
            switch (changeType) {
                case ENABLED:
                    for (final OscControl control : selectedControls) {
                        // Read before the change happens, so the closure restores the earlier
                        // state, not the new one.
                        final boolean enabled = control.isActive();
                        record.add(() -> {
                            // Goes through setControlVisible so the view is also attached or
                            // detached and the add item is refreshed.
                            setControlVisible(control.getControlId(), enabled);
                            return null;
                        });
                    }
                    break;
                case OPACITY:
                    for (final OscControl control : selectedControls) {
                        final float opacity = control.getAlpha();
                        record.add(() -> {
                            control.setAlpha(opacity);
                            return null;
                        });
                    }
                    break;
                case SCALE:
                    for (final OscControl control : selectedControls) {
                        final float scale = control.getScale();
                        record.add(() -> {
                            control.setScale(scale);
                            return null;
                        });
                    }
                    break;
                case POSITION:
                    for (final OscControl control : selectedControls) {
                        final int x = control.getX();
                        final int y = control.getY();
                        record.add(() -> {
                            control.placeAt(x, y);
                            return null;
                        });
                    }
                    break;
            }
            history.push(record);
            setMenuItemEnabled(R.id.action_undo, true);
        }

        /**
         * Pops the newest entry and runs its closures in order; a failing closure is logged and
         * the remaining ones still run.
         */
        public void undo() {
            if (history.isEmpty()) {
                return;
            }
            List<Callable<Void>> record = history.pop();
            for (Callable<Void> element : record) {
                try {
                    element.call();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (history.isEmpty()) {
                setMenuItemEnabled(R.id.action_undo, false);
            }
        }
    }

    /**
     * Each event's scale factor is relative to the previous event, so repeated multiplication
     * tracks the whole pinch: 1.0 × 1.1 × 1.1 gives 1.21.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(final ScaleGestureDetector detector) {
            for (OscControl control : selectedControls) {
                control.setScale(control.getScale() * detector.getScaleFactor());
            }
            return true;
        }
    }

    /**
     * Moves the selection by a pixel delta; in "all" mode nothing is dragged. It also fades the
     * toolbar while any selected control overlaps it.
     */
    private void moveSelected(final float dX, final float dY) {
        if (selectedControls.isEmpty() || segmentMode == R.id.button_segment_all) {
            return;
        }
        boolean overToolbar = false;
        int[] toolbarPos = new int[2];
        int[] ctrlPos = new int[2];
        toolbar.getLocationOnScreen(toolbarPos);
        // Both boxes use screen coordinates, so they compare correctly even if the views sit in
        // different parents.
        Rect toolbarBounds = new Rect(toolbarPos[0], toolbarPos[1], toolbarPos[0] + toolbar.getMeasuredWidth(), toolbarPos[1] + toolbar.getMeasuredHeight());
        for (OscControl control : selectedControls) {
            View ctrlView = control.getView();
            ctrlView.getLocationOnScreen(ctrlPos);
            Rect ctrlBounds = new Rect(ctrlPos[0], ctrlPos[1], ctrlPos[0] + ctrlView.getMeasuredWidth(), ctrlPos[1] + ctrlView.getMeasuredHeight());
            // Rect.intersect shrinks ctrlBounds to the overlap when it returns true; this is
            // harmless because ctrlBounds is rebuilt on each pass.
            if (ctrlBounds.intersect(toolbarBounds)) {
                overToolbar = true;
            }
        }
        // Animates only when the state flips, so each move event does not restart the fade.
        if (overToolbar && !toolbarFaded) {
            fadeToolbar(true);
        } else if (!overToolbar && toolbarFaded) {
            fadeToolbar(false);
        }
        if (segmentMode == R.id.button_segment_group) {
            // Controls on the other half of the screen move mirrored horizontally.
            float screenMiddle = (float) UiUtils.getRealScreenSize(this).x / 2;
            // The first selected control's side moves with the finger. On a screen 1080 wide the
            // middle is 540: with the first control at x 200, a control at x 900 gets -dX, so a
            // drag of 10 to the right spreads the two sides apart symmetrically.
            boolean leftSide = selectedControls.get(0).getX() < screenMiddle;
            for (OscControl control : selectedControls) {
                if (leftSide == control.getX() < screenMiddle) {
                    control.moveBy(dX, dY);
                } else {
                    control.moveBy(-dX, dY);
                }
            }
            return;
        }
        // Single mode: selectControlsAt puts exactly one control in the selection when it finds
        // one.
        OscControl control = selectedControls.get(0);
        control.moveBy(dX, dY);
    }

    /**
     * Toggles the first control with this id and attaches or detaches its view. addView throws for
     * a view that already has a parent, so visible must be true only for a detached control.
     */
    private void setControlVisible(final int controlId, final boolean visible) {
        for (OscControl control : controls) {
            if (control.getControlId() == controlId) {
                control.setActive(visible);
                ViewGroup root = (ViewGroup) findViewById(R.id.osc_config_root);
                if (visible) {
                    root.addView(control.getView());
                } else {
                    root.removeView(control.getView());
                }
                break;
            }
        }
        // The add item is enabled only while some hidden control exists to bring back.
        setMenuItemEnabled(R.id.action_add_profile, countHiddenControls() > 0);
    }

    // Shows the dialog unfocusable first so it takes over the activity's system UI flags.
    private void showDialogImmersive(final Dialog dialog, final boolean clearDim) {
        // The opacity dialog passes true so the controls behind stay undimmed while their opacity
        // is adjusted.
        if (clearDim) {
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialog.show();
        // Copied after show(), once the decor view exists, and while the window is still
        // unfocusable.
        dialog.getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility());
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    /**
     * In "all" mode every control is selected wherever the touch lands. Otherwise the first
     * control whose hitTest passes wins, or else the nearest one whose box edge lies within the
     * radius.
     */
    void selectControlsAt(final MotionEvent event, final int dpRadius) {
        selectedControls.clear();
        if (segmentMode == R.id.button_segment_all) {
            selectedControls.addAll(controls);
            return;
        }
        OscControl selected = null;
        // Starting at Float.MAX_VALUE means the first candidate within the radius always beats it.
        double minDist = Float.MAX_VALUE;
        // Converts dp to pixels for the screen density: 30 dp at density 2.0 gives 60 px.
        float radiusPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpRadius, getResources().getDisplayMetrics());
        for (OscControl control : controls) {
            if (control.hitTest(event, true)) {
                selected = control;
                break;
            }
            // X and Y are treated as the control's center. For a center at x 500 with scaled width
            // 100, a touch at x 580 gives dx = 80 − 50 = 30, and a touch inside the box gives 0.
            float dx = Math.max(0f, Math.abs(event.getX() - control.getX()) - control.getScaledWidth() / 2f);
            float dy = Math.max(0f, Math.abs(event.getY() - control.getY()) - control.getScaledHeight() / 2f);
            double dist = Math.sqrt(dx * dx + dy * dy);
            if (dist < radiusPx && dist < minDist) {
                minDist = dist;
                selected = control;
            }
        }
        if (selected == null) {
            return;
        }
        // The touched control is added first, then each other id of its group is matched to the
        // first control with that id. Index 0 matters: moveSelected uses it for the mirror side
        // and the opacity dialog seeds its seek bar from it.
        if (segmentMode == R.id.button_segment_group) {
            List<Integer> groupIds = ControlFactory.getControlIds(selected.getControlId());
            selectedControls.add(selected);
            for (int id : groupIds) {
                if (id == selected.getControlId()) {
                    continue;
                }
                for (OscControl control : controls) {
                    if (control.getControlId() == id) {
                        selectedControls.add(control);
                        break;
                    }
                }
            }
            return;
        }
        selectedControls.add(selected);
    }

    /**
     * Every created control is kept in controls so it can be added back later; only enabled ones
     * are attached to the root.
     */
    private void addControl(final OscConfigEntity entity) {
        OscControl control = ControlFactory.createControl(this, entity);
        control.setActive(entity.enabled);
        if (control != null) {
            controls.add(control);
            if (control.isActive()) {
                ((ViewGroup) findViewById(R.id.osc_config_root)).addView(control.getView());
            }
        }
    }

    /**
     * At 0.15 alpha the toolbar stays faintly visible; the fade runs for 300 ms.
     */
    private void fadeToolbar(final boolean fade) {
        toolbarFaded = fade;
        float alphaTarget = fade ? 0.15f : 1.0f;
        toolbar.animate().alpha(alphaTarget).setDuration(300);
    }

    /**
     * An icon alpha of 130 out of 255 greys out disabled icons.
     */
    private void setMenuItemEnabled(int id, boolean enabled) {
        if (optionsMenu != null) {
            MenuItem item = optionsMenu.findItem(id);
            item.setEnabled(enabled);
            if (item.getIcon() != null) {
                item.getIcon().setAlpha(enabled ? 255 : 130);
            }
        }
    }

    /**
     * Both actions record undo before they change anything. Opacity is recorded before the dialog
     * opens so that Cancel can drop the entry with discardLast.
     */
    void showPopupMenu(final View view) {
        PopupMenu popup = new PopupMenu(this, view);
        popup.inflate(R.menu.osc_config_popup);
        popup.setOnMenuItemClickListener(menuItem -> {
            switch (menuItem.getItemId()) {
                case R.id.osc_config_popup_opacity:
                    undoStack.record(ChangeType.OPACITY);
                    showOpacityDialog();
                    return true;
                case R.id.osc_config_popup_delete:
                    undoStack.record(ChangeType.ENABLED);
                    for (OscControl control : selectedControls) {
                        setControlVisible(control.getControlId(), false);
                    }
                    return true;
                default:
                    return false;
            }
        });
        popup.show();
    }

    /**
     * The corner radii come in pairs: top-left, top-right, bottom-right, bottom-left. "All" rounds
     * the left end, "single" the right end, and group, the else case, stays square, together
     * forming one segmented bar.
     */
    private StateListDrawable createSegmentBackground(int id) {
        StateListDrawable drawable = new StateListDrawable();
        float radius = getResources().getDimension(R.dimen.segment_button_radius);

        GradientDrawable normal = new GradientDrawable();
        normal.setShape(GradientDrawable.RECTANGLE);
        normal.setColor(Color.TRANSPARENT);
        normal.setStroke((int) getResources().getDimension(R.dimen.segment_button_stroke), Color.WHITE);

        GradientDrawable highlight = new GradientDrawable();
        highlight.setShape(GradientDrawable.RECTANGLE);
        highlight.setColor(getResources().getColor(R.color.taldelin_green));

        if (id == R.id.button_segment_all) {
            normal.setCornerRadii(new float[]{radius, radius, 0, 0, 0, 0, radius, radius});
            highlight.setCornerRadii(new float[]{radius, radius, 0, 0, 0, 0, radius, radius});
        } else if (id == R.id.button_segment_single) {
            normal.setCornerRadii(new float[]{0, 0, radius, radius, radius, radius, 0, 0});
            highlight.setCornerRadii(new float[]{0, 0, radius, radius, radius, radius, 0, 0});
        } else {
            normal.setCornerRadius(0);
            highlight.setCornerRadius(0);
        }

        // StateListDrawable uses the first state that matches, and the empty set matches anything,
        // so the selected state must be added first.
        drawable.addState(new int[]{android.R.attr.state_selected}, highlight);
        drawable.addState(new int[]{}, normal);
        return drawable;
    }

    /**
     * Black text is used on the green selected background and white on the transparent ones.
     */
    private void selectSegment(int id) {
        segmentMode = id;
        for (Map.Entry<Integer, Button> entry : segmentButtons.entrySet()) {
            Button button = entry.getValue();
            button.setSelected(segmentMode == entry.getKey());
            button.setTextColor(button.isSelected() ? Color.BLACK : Color.WHITE);
        }
    }

    /**
     * The profile comes from the name passed in the intent extras; the add item is refreshed from
     * the hidden count.
     */
    private void loadControls() {
        for (OscConfigEntity entity : viewModel.getButtons(viewModel.getProfile(profileName))) {
            addControl(entity);
        }
        setMenuItemEnabled(R.id.action_add_profile, countHiddenControls() > 0);
    }

    private int countHiddenControls() {
        int hidden = 0;
        for (OscControl control : controls) {
            if (!control.isActive()) {
                hidden++;
            }
        }
        return hidden;
    }

    /**
     * Reloads the profile's entities, copies each control's values into the first entity whose
     * type equals its control id, and saves the whole list.
     */
    private void saveControls() {
        List<OscConfigEntity> entities = viewModel.getButtons(viewModel.getProfile(profileName));
        for (OscControl control : controls) {
            for (OscConfigEntity entity : entities) {
                if (entity.type == control.getControlId()) {
                    entity.xPos = control.getX();
                    entity.yPos = control.getY();
                    entity.scale = control.getScale();
                    entity.enabled = control.isActive();
                    entity.opacity = control.getAlpha();
                    break;
                }
            }
        }
        viewModel.saveButtons(entities);
    }

    /**
     * Does nothing without a selection. It snapshots the current opacities for Cancel and shows
     * the first control's opacity as a percentage, so 0.5 becomes 50.
     */
    private void showOpacityDialog() {
        if (selectedControls.isEmpty()) {
            return;
        }
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_osc_opacity, null);
        alertBuilder.setView(dialogView);
        final List<Float> opacities = new ArrayList<>();
        for (OscControl control : selectedControls) {
            opacities.add(control.getAlpha());
        }
        SeekBar seekBar = (SeekBar) dialogView.findViewById(R.id.seekbar_opacity);
        seekBar.setProgress((int) (opacities.get(0) * 100));
        seekBar.setOnSeekBarChangeListener(new ConfigSeekListener(this));
        alertBuilder.setTitle(R.string.dialog_osc_opacity_title);
        alertBuilder.setPositiveButton(R.string.generic_ok, (dialog, id) -> dialog.dismiss());
        // Restores by index, which matches the snapshot order, then drops the undo entry recorded
        // when the dialog was opened.
        alertBuilder.setNegativeButton(R.string.generic_cancel, (dialog, id) -> {
            for (int i = 0; i < selectedControls.size(); ++i) {
                selectedControls.get(i).setAlpha(opacities.get(i));
            }
            dialog.dismiss();
            undoStack.discardLast();
        });
        Dialog dialog = alertBuilder.create();
        ColorDrawable shade = new ColorDrawable(Color.DKGRAY);
        shade.setAlpha(127);
        showDialogImmersive(dialog, true);
        // The grey half-transparent background is set after the dialog is shown.
        dialog.getWindow().setBackgroundDrawable(shade);
    }

    /**
     * Lists the hidden controls in a wheel picker and enables the picked one on OK; if none are
     * hidden, the dialog is never shown.
     */
    private void showAddControlDialog() {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_osc_picker);
        ColorDrawable shade = new ColorDrawable(Color.BLACK);
        shade.setAlpha(127);
        dialog.getWindow().setBackgroundDrawable(shade);
        NumberPicker picker = (NumberPicker) dialog.findViewById(R.id.picker_osc);
        List<OscControl> hiddenControls = new ArrayList<>();
        for (OscControl control : controls) {
            if (!control.isActive()) {
                hiddenControls.add(control);
            }
        }
        if (hiddenControls.isEmpty()) {
            return;
        }
        picker.setMinValue(0);
        // Picker values are indices into hiddenControls, so 3 hidden controls give the range 0 to
        // 2.
        picker.setMaxValue(hiddenControls.size() - 1);
        // Drop the picker's input filters so the formatted control names are shown.
        try {
            // Reads a private field by reflection; if that fails, the exception is logged and the
            // dialog still opens.
            Field f = NumberPicker.class.getDeclaredField("mInputText");
            f.setAccessible(true);
            EditText inputText = (EditText) f.get(picker);
            inputText.setFilters(new InputFilter[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        picker.setFormatter(index -> ControllerLabels.getLabel(hiddenControls.get(index).getControlId()));
        picker.setWrapSelectorWheel(false);
        dialog.findViewById(R.id.picker_button_ok).setOnClickListener(view -> {
            // The picked control is selected before recording, so the undo entry captures its
            // hidden state and undo hides it again.
            if (picker.getValue() >= 0) {
                int id = hiddenControls.get(picker.getValue()).getControlId();
                selectedControls.clear();
                for (OscControl control : controls) {
                    if (control.getControlId() == id) {
                        selectedControls.add(control);
                    }
                }
                undoStack.record(ChangeType.ENABLED);
                setControlVisible(id, true);
            }
            dialog.dismiss();
        });
        dialog.findViewById(R.id.picker_button_cancel).setOnClickListener(view -> dialog.dismiss());
        showDialogImmersive(dialog, false);
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent event) {
        // Touches within the toolbar's height get normal dispatch; all others go straight to
        // onTouchEvent and never reach child views.
        if (event.getY() <= findViewById(R.id.activityToolbar).getHeight()) {
            return super.dispatchTouchEvent(event);
        }

        return onTouchEvent(event);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Segment mode and the view model must be set before loadControls, which reads the profile
        // and builds the views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_osc_config);
        toolbar = (Toolbar) findViewById(R.id.activityToolbar);
        toolbar.setAlpha(1.0f);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        viewModel = ViewModelProviders.of(this).get(ProfileViewModel.class);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            profileName = extras.getString(getString(R.string.key_profile));
        }
        segmentButtons.put(R.id.button_segment_all, findViewById(R.id.button_segment_all));
        segmentButtons.put(R.id.button_segment_group, findViewById(R.id.button_segment_group));
        segmentButtons.put(R.id.button_segment_single, findViewById(R.id.button_segment_single));
        for (Map.Entry<Integer, Button> element : segmentButtons.entrySet()) {
            element.getValue().setOnClickListener(segmentClickListener);
            element.getValue().setBackground(createSegmentBackground(element.getKey()));
        }
        // Group mode is the default selection mode.
        selectSegment(R.id.button_segment_group);
        scaleDetector = new ScaleGestureDetector(this, new ScaleListener());
        loadControls();
        gestureDetector = new GestureDetector(this, new ConfigLongPressListener(this));
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        menu.add(Menu.NONE, R.string.profile_rename, Menu.NONE, getString(R.string.profile_rename));
        menu.add(Menu.NONE, R.string.profile_delete, Menu.NONE, getString(R.string.profile_delete));
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.osc_config_bar, menu);
        optionsMenu = menu;
        // History is empty at start, so undo begins disabled.
        setMenuItemEnabled(R.id.action_undo, false);
        return true;
    }

    @Override
    public void onDestroy() {
        // Saves before super so the controls and the view model are still usable.
        saveControls();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_add_profile:
                showAddControlDialog();
                break;
            case R.id.action_undo:
                undoStack.undo();
                break;
            case R.id.action_reset_control_size:
                // Selects every control so the recorded entry snapshots all scales, then applies
                // each control's default scale from ControlFactory.createLayout; the selection
                // stays "all" afterwards.
                selectedControls.clear();
                selectedControls.addAll(controls);
                undoStack.record(ChangeType.SCALE);
                for (OscControl control : controls) {
                    OscConfigEntity entity = ControlFactory.createLayout(this, control.getControlId());
                    control.setScale(entity.scale);
                }
                break;
            case R.id.action_reset_control_pos:
                // Same pattern as the size reset, using the default positions.
                selectedControls.clear();
                selectedControls.addAll(controls);
                undoStack.record(ChangeType.POSITION);
                for (OscControl control : controls) {
                    OscConfigEntity entity = ControlFactory.createLayout(this, control.getControlId());
                    control.placeAt(entity.xPos, entity.yPos);
                }
        }
        // Every item also falls through to the superclass handler.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // The gesture detector sees every event. A second pointer ends any drag, records one scale
        // snapshot per pinch, and keeps scaling on until ACTION_UP.
        gestureDetector.onTouchEvent(event);
        if (event.getPointerCount() > 1) {
            dragging = false;
            if (!scaling) {
                undoStack.record(ChangeType.SCALE);
            }
            scaling = true;
        }
        if (!dragging) {
            // During a one-finger drag the scale detector is skipped.
            scaleDetector.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The selection radius is 30 dp, or 50 dp if a pinch is still flagged.
                selectControlsAt(event, scaling ? 50 : 30);
                if (!scaling && !selectedControls.isEmpty()) {
                    lastTouchPoint = new Point((int) event.getX(), (int) event.getY());
                    dragging = true;
                    undoStack.record(ChangeType.POSITION);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!scaling && lastTouchPoint != null) {
                    float x = event.getX();
                    float y = event.getY();
                    float dX = x - lastTouchPoint.x;
                    float dY = y - lastTouchPoint.y;
                    moveSelected(dX, dY);
                    // Stored truncated to int, so the next delta is measured from the truncated
                    // point.
                    lastTouchPoint.x = (int) x;
                    lastTouchPoint.y = (int) y;
                }
                break;
            case MotionEvent.ACTION_UP:
                // Lifting the finger ends both drag and scale, and brings the toolbar back.
                scaling = false;
                dragging = false;
                fadeToolbar(false);
                break;
        }
        // Always consumes the event.
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Reapplied on every focus gain, because showing the system bars clears these flags.
            getWindow().getDecorView().setSystemUiVisibility(IMMERSIVE_FLAGS);
        }
    }

    /**
     * Each kind maps to the one property that UndoStack.record captures for it.
     */
    enum ChangeType {
        POSITION, SCALE, OPACITY, ENABLED
    }
}
