/*
 * Mutable holder for one OscProfile row; selected maps the is_selected column.
 */
package com.taldelin.android.OnScreenController.model;

public class OscProfileEntity {
    public int id;

    public String name;

    public boolean selected;
}
