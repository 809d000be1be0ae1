/*
 * Turns a control type code into a short display label for codes 0 to 13.
 */
package com.taldelin.android.OnScreenController;

public class ControllerLabels {
    /**
     * Each code maps to exactly one fixed label.
     */
    public static String getLabel(int code) {
        switch (code) {
            case 0:
                return "Dpad";
            case 1:
                return "Actions";
            case 2:
                return "Left stick";
            case 3:
                return "Right stick";
            case 4:
                return "View";
            case 5:
                return "Menu";
            case 6:
                return "Xbox";
            case 7:
                return "LB";
            case 8:
                return "LT";
            case 9:
                return "RB";
            case 10:
                return "RT";
            case 11:
                return "L3";
            case 12:
                return "R3";
            case 13:
                return "Hold";
        }
        // Any code outside 0 to 13 gets the empty string rather than an error.
        return "";
    }
}
