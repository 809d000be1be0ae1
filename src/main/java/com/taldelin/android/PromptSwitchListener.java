/*
 * On click, hides the prompt view with INVISIBLE, which keeps its layout space, and makes the
 * content view VISIBLE in its place.
 */
package com.taldelin.android;

import android.view.View;

class PromptSwitchListener implements View.OnClickListener {
    final MsaLoginActivity activity;
    final View promptView;
    final View contentView;
    PromptSwitchListener(MsaLoginActivity activity, View promptView, View contentView){this.activity=activity;this.promptView=promptView;this.contentView=contentView;}

    @Override
    public void onClick(View view) {
        promptView.setVisibility(View.INVISIBLE);
        contentView.setVisibility(View.VISIBLE);
    }
}
