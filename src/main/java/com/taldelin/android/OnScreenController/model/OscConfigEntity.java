/*
 * Mutable holder for one OscConfig row; the config DAO and adapters copy its fields directly.
 */
package com.taldelin.android.OnScreenController.model;

public class OscConfigEntity {
    public int id;
    public int profileId;
    public int type;

    public boolean enabled;
    public int xPos;
    public int yPos;
    public float scale;
    public float opacity;
}
