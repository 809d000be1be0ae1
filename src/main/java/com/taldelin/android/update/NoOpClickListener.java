/*
 * Cancel-button handler; it does nothing, since the dialog dismisses itself on click.
 */
package com.taldelin.android.update;

import android.content.DialogInterface;

final class NoOpClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Do nothing
    }
}
