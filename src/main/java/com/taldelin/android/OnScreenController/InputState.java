package com.taldelin.android.OnScreenController;

import java.util.HashSet;

/**
 * Shared hold state of the on-screen buttons. Turning hold on marks it as
 * pending, so the next pressed button can take it; turning it off tells all
 * registered listeners to release.
 */
public class InputState {
    /** current hold state, and whether it still waits to be taken by a button */
    private boolean held, pending;
    /**
     * A set, so adding the same callback twice registers it only once.
     */
    private HashSet<Releasable> listeners = new HashSet<>();

    public void addListener(Releasable handler) {
        listeners.add(handler);
    }

    public interface Releasable {
        void release();
    }

    /** set the hold state, releasing all listeners when it is turned off */
    public void setHeld(boolean held) {
        if(held == this.held) {
            return;
        }

        if(!held) {
            for (Releasable listener : listeners) {
                listener.release();
            }
        }

        // pending follows held, so turning hold on arms it for the next button and turning it off
        // disarms it.
        this.pending = held;
        this.held = held;
    }

    /**
     * Returns whether hold was waiting, then clears it, so only the first button pressed
     * afterwards takes it.
     */
    public boolean consumePending() {
        boolean pending = this.pending;
        this.pending = false;
        return pending;
    }

    public void removeListener(Releasable releasable) {
        listeners.remove(releasable);
    }
}
