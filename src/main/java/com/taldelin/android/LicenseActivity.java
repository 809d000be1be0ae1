/*
 * Screen for buying or entering a license, swapping layouts inside one scroll container. A VIEW
 * intent whose data carries a serial query parameter validates that serial at once on a background
 * thread; otherwise the screen shows the valid-license or the purchase layout, depending on
 * XboxNativeBridge.getLicenseType.
 */
package com.taldelin.android;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.taldelin.android.sideload.R;

public class LicenseActivity extends AppCompatActivity
{
    private ScrollView container;
    /**
     * Set before the validation thread starts and volatile because that thread also sees it; while
     * true, validateSerial returns without starting another check.
     */
    volatile boolean licensing;
    /**
     * Resource id of the layout last inflated by showLayout, -1 before any; onBackPressed reads
     * it.
     */
    private int currentLayout;
    Dialog progressDialog;
    /**
     * True when started from a serial link; finish then also removes the task.
     */
    boolean fromIntent;

    public LicenseActivity() {
        this.licensing = false;
        this.currentLayout = -1;
        this.progressDialog = null;
        this.fromIntent = false;
    }

    void validateSerial(final String s) {
        if (this.licensing) {
            return;
        }
        this.progressDialog = UiUtils.showLoadingDialog(this, this.getResources().getString(R.string.licensing_validating));
        this.licensing = true;
        new Thread(new LicenseValidationRunnable(this, s, this)).start();
    }

    void showLayout(final int currentLayout) {
        this.currentLayout = currentLayout;
        // Old views go first, because inflate attaches the new layout to the container rather than
        // replacing its content.
        this.container.removeAllViews();
        LayoutInflater.from(this).inflate(currentLayout, this.container);
    }

    public void finish() {
        if (this.fromIntent) {
            super.finishAndRemoveTask();
        }
        else {
            super.finish();
        }
    }

    void showPurchaseLayout() {
        this.showLayout(R.layout.license_purchase);
        final Button button = (Button)this.findViewById(R.id.license_purchase_button);
        final Button button2 = (Button)this.findViewById(R.id.license_unlock_button);
        button.setOnClickListener(new PurchaseClickListener(this));
        button2.setOnClickListener(new LicenseEntryClickListener(this, this));
    }

    public void onBackPressed() {
        UiUtils.hideKeyboard(this);
        // Back from the license entry layout returns to the purchase layout instead of closing;
        // the keyboard is hidden first in every case.
        if (this.currentLayout == R.layout.licence_entry) {
            this.showPurchaseLayout();
            return;
        }
        super.onBackPressed();
    }

    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.activity_container_base);
        this.container = (ScrollView)this.findViewById(R.id.containerScrollView);
        this.setSupportActionBar((Toolbar)this.findViewById(R.id.activityToolbar));
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        final Intent intent = this.getIntent();
        final String action = intent.getAction();
        if (action != null && action.equals("android.intent.action.VIEW")) {
            final String queryParameter = intent.getData().getQueryParameter("serial");
            if (queryParameter != null) {
                this.fromIntent = true;
                this.setTitle(R.string.activity_licensing_fromintent);
                this.validateSerial(queryParameter);
                return;
            }
        }
        // Any license type other than -1 shows the valid-license layout.
        if (XboxNativeBridge.getLicenseType() != -1) {
            this.showLayout(R.layout.license_valid);
        }
        else {
            this.showPurchaseLayout();
        }
    }

    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            this.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
