/*
 * Static helpers with no state of their own: each takes the Context or Activity it needs. It
 * converts units, compares strings so that embedded numbers order by value, inflates and shows
 * loading and alert dialogs from app layouts, reads screen and device facts, hides the keyboard
 * and widens touch targets. The dialog builders call show before returning, so callers get an
 * already visible dialog and must call them on the UI thread.
 */
package com.taldelin.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.taldelin.android.sideload.R;

public class UiUtils {
    public static int dpToPx(Context context, int dp) {
        // applyDimension scales by display density and returns a float that the cast truncates
        // toward zero: 3 dp at density 1.5 gives 4.5, returned as 4.
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static int compareNatural(String lhs, String rhs)
    {
        /* Indices for lhs and rhs */
        int li = 0, ri = 0;

        // lc and rc keep the last pair read; if either string is empty the loop never runs, both
        // stay 0, and the prefix branch decides by length.
        char lc = 0, rc = 0;
        // The scan stops at the first differing pair; li and ri advance together, so they are
        // always equal and point at that pair.
        while (li < lhs.length() && ri < rhs.length())
        {
            lc = lhs.charAt(li);
            rc = rhs.charAt(ri);

            if (lc != rc) {
                break;
            }

            li++;
            ri++;
        }

        // Equal last characters mean the loop ran out without a mismatch, so the shorter string
        // sorts first: "ab" against "abc" gives -1.
        if (lc == rc) {
            /* One string is a prefix of the other */
            return lhs.length() - rhs.length();
        }
        else if (Character.isDigit(lc))
        {
            // Digit against non-digit: if the digit continues a number both strings share up to
            // here, lhs has the longer number and wins, so "a12" against "a1b" returns 1.
            if (!Character.isDigit(rc))
            {
                if (li > 0 && Character.isDigit(lhs.charAt(li - 1))) {
                    return 1;
                }
                else {
                    // Here the digit starts a fresh position, so plain character codes decide:
                    // "a1" against "ab" gives '1' - 'b', a negative value.
                    return lc - rc;
                }
            }
            else
            {
                /* Both strings have numbers at this position, so we'll
                 * compare the numbers numerically. */

                /* Advance past the numeric portion */
                int li2 = li + 1;
                // li2 and ri2 end just past each digit run counted from the mismatch; since the
                // digits before it are shared, the run lengths compare the numbers' lengths: "x19"
                // against "x123" gives 3 - 4 = -1.
                while (li2 < lhs.length() && Character.isDigit(lhs.charAt(li2))) {
                    li2++;
                }
                int ri2 = ri + 1;
                while (ri2 < rhs.length() && Character.isDigit(rhs.charAt(ri2))) {
                    ri2++;
                }

                // Equal remaining lengths mean equal-length numbers, so the first differing digit
                // decides: "v15" against "v17" gives '5' - '7' = -2.
                if (ri2 == li2) {
                    /* Digits are of equal length, so compare lexicographically */
                    return lc - rc;
                }
                else {
                    /* The longer digit string is the larger number */
                    return li2 - ri2;
                }
            }
        }
        else if (Character.isDigit(rc))
        {
            // Mirror of the digit-first case with the digit on the right: a number continuing a
            // shared prefix makes rhs the larger string.
            if (ri > 0 && Character.isDigit(rhs.charAt(ri - 1))) {
                return -1;
            }
            else {
                return lc - rc;
            }
        }
        else
        {
            /* Two different non-numeric characters */
            return lc - rc;
        }
    }

    /**
     * setCancelable(false) means neither back nor an outside tap dismisses this dialog, so the
     * caller must keep the returned Dialog and dismiss it itself.
     */
    public static Dialog showLoadingDialog(Activity activity, String message) {
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_loading, null);

        // Update the loading message
        TextView loadingMessage = (TextView) dialogView.findViewById(R.id.loading_message);
        loadingMessage.setText(message);

        // Build the dialog
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, R.style.WrapEverythingDialog);
        dialogBuilder.setView(dialogView);
        AlertDialog dialog = dialogBuilder.create();

        // Make it non-cancelable
        dialog.setCancelable(false);

        dialog.show();

        return dialog;
    }

    /**
     * A non-null supportText adds a support button that runs SendDebugInfoRunnable with it. The OK
     * button is always shown.
     */
    public static Dialog showAlertDialog(Activity activity, String title, String message, String supportText, Runnable okTask) {
        if (supportText != null) {
            return showAlertDialogWithSupport(activity, title, message, activity.getString(R.string.generic_ok), okTask,
                                              activity.getString(R.string.contact_tech_support), new SendDebugInfoRunnable(supportText, activity));
        }

        // With no support text both support arguments are null, which hides the support button.
        return showAlertDialogWithSupport(activity, title, message, activity.getString(R.string.generic_ok), okTask,
                                          null, null);
    }

    /**
     * A null title or message hides that view with GONE so it takes no space, and a null wording
     * hides its button. The dialog is created before the buttons are wired because each listener
     * is given it along with its task.
     */
    public static Dialog showAlertDialogWithSupport(Activity activity,
                                           String title, String message,
                                           String okButtonWording, Runnable okTask,
                                           String supportButtonWording, Runnable supportTask) {
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_alert, null);

        TextView titleTv = (TextView) dialogView.findViewById(R.id.alert_tv_title);
        TextView messageTv = (TextView) dialogView.findViewById(R.id.alert_tv_message);

        if (title == null) {
            titleTv.setVisibility(View.GONE);
        }
        else {
            titleTv.setText(title);
        }

        if (message == null) {
            messageTv.setVisibility(View.GONE);
        }
        else {
            messageTv.setText(message);
        }

        // Build the dialog
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, R.style.WrapEverythingDialog);
        dialogBuilder.setView(dialogView);
        AlertDialog dialog = dialogBuilder.create();

        // Set up the OK button
        Button primaryBtn = (Button) dialogView.findViewById(R.id.alert_button_primary);
        if (okButtonWording != null) {
            primaryBtn.setText(okButtonWording);
            primaryBtn.setOnClickListener(new RunAndDismissOkListener(okTask, dialog));
        }
        else {
            primaryBtn.setVisibility(View.GONE);
        }

        // Set up the support button
        Button supportBtn = (Button) dialogView.findViewById(R.id.alert_button_support);
        if (supportButtonWording != null) {
            supportBtn.setText(supportButtonWording);
            supportBtn.setOnClickListener(new RunAndDismissOkListener(supportTask, dialog));
        }
        else {
            supportBtn.setVisibility(View.GONE);
        }

        dialog.show();

        return dialog;
    }

    /**
     * getRealSize covers the whole display including system bars; the result is turned to
     * landscape so x is always the longer side: a 1080x2340 portrait screen returns (2340, 1080)
     * in either orientation.
     */
    public static Point getRealScreenSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point screenSize = new Point();

        display.getRealSize(screenSize);

        Point normalizedSize = new Point();
        normalizedSize.x = Math.max(screenSize.x, screenSize.y);
        normalizedSize.y = Math.min(screenSize.x, screenSize.y);

        return normalizedSize;
    }

    /**
     * Avoids repeating the maker when the model already starts with it, ignoring case:
     * manufacturer "foo" with model "Foo 5" gives "Foo 5", while model "Z3" gives "Foo Z3".
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Null or empty gives ""; only the first character is upper-cased and the rest kept as is, so
     * "hELLO" becomes "HELLO".
     */
    public static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    public static void hideKeyboard(Activity activity) {
        try {
            InputMethodManager inputManager = (InputMethodManager)
                    activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Flags 0 sets no restriction, so the keyboard is hidden however it was opened.
            inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
            // Ignore exceptions in case we don't have a focused window
        }
    }

    public static void expandTouchArea(final Context context,
                                       final View expandableView, final View viewToExpand,
                                       final Rect expandedDps) {
        // Posted to expandableView so it runs after layout, when its width, height and the child's
        // hit rect hold real values; the delegate is then set on viewToExpand's direct parent.
        expandableView.post(() -> {
            final int maxWidth = expandableView.getWidth();
            final int maxHeight = expandableView.getHeight();

            // How much are we expanding the touch bounds of this view?
            final int leftScaleDps = expandedDps.left;
            final int rightScaleDps = expandedDps.right;
            final int topScaleDps = expandedDps.top;
            final int bottomScaleDps = expandedDps.bottom;

            // Grow the hit rect by the given dp amounts, bounded by the container size
            Rect rect = new Rect();
            viewToExpand.getHitRect(rect);
            // Left and top move out by subtracting, right and bottom by adding, and each result is
            // capped at the container's width or height: right 100 plus 10 dp at density 2 is 120,
            // cut to 110 in a 110 px wide container.
            rect.left = Math.min(maxWidth, rect.left - dpToPx(context, leftScaleDps));
            rect.right = Math.min(maxWidth, rect.right + dpToPx(context, rightScaleDps));
            rect.top = Math.min(maxHeight, rect.top - dpToPx(context, topScaleDps));
            rect.bottom = Math.min(maxHeight, rect.bottom + dpToPx(context, bottomScaleDps));
            ((View) viewToExpand.getParent()).setTouchDelegate(new TouchDelegate(rect, viewToExpand));
        });
    }

    /**
     * Masks out the size class and is true for large and xlarge layouts, since the size constants
     * rise with screen size.
     */
    public static boolean isLargeScreen(Context context) {
        Configuration config = context.getResources().getConfiguration();
        return (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
