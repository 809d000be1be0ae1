/*
 * Walks through registering a console on one screen by swapping layouts in the scroll container.
 * onCreate starts a scan on a worker thread, and chooseDevice shows the consoles found. The
 * sign-in activity returns tokens to onActivityResult, and a registration thread then calls
 * registerWithXbox, whose result ends in showFinalScreen or showRegistrationError. One progress
 * dialog field serves both the scan and the registration, and each screen that ends a step
 * dismisses it. selectedDevice is static, so every instance shares it, and it must be set before
 * registration runs.
 */
package com.taldelin.android;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.taldelin.android.sideload.R;

/**
 * Registers a console: scan, choose the console, sign in, register. Each step replaces the
 * content of one container.
 */
public class RegisterActivity extends AppCompatActivity
{
    /**
     * Read by registerWithXbox on the registration thread for its device index.
     */
    static XboxNativeBridge.XboxDevice selectedDevice;
    XboxNativeBridge.XboxDevice[] devices;
    /**
     * The typed address the next scan passes to scanForXboxes; empty scans the whole network.
     */
    String scanAddress;
    boolean registering;
    boolean scanning;
    /**
     * Holds only the current step's layout.
     */
    private ScrollView container;
    private Dialog progressDialog;

    public RegisterActivity() {
        this.scanAddress = "";
        this.registering = false;
        this.scanning = false;
        this.progressDialog = null;
    }

    private void showLayout(final int layout) {
        // Clears the previous step first; inflating into the container adds the new layout as its
        // child.
        this.container.removeAllViews();
        LayoutInflater.from(this).inflate(layout, this.container);
    }

    private void dismissProgressDialog() {
        // Guarded so that screens reached without a dialog, such as the console list after a
        // cancelled sign-in, can call it.
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
    }

    /**
     * A scan already running is not started again.
     */
    void startScan() {
        if (this.scanning) {
            return;
        }
        this.scanning = true;
        // The keyboard is hidden in case the scan was started from the address field.
        UiUtils.hideKeyboard(this);
        this.progressDialog = UiUtils.showLoadingDialog(this, this.getString(R.string.register_scanning));
        new Thread(new XboxScanRunnable(this)).start();
    }

    /**
     * The spinner lists the consoles in the order of devices, which DeviceSpinnerListener indexes.
     * Both steps offer the address field for another scan.
     */
    void chooseDevice() {
        this.dismissProgressDialog();
        // An empty result shows a no-console screen, which still offers the address field.
        if (this.devices.length == 0) {
            this.showLayout(R.layout.register_no_console);
        }
        else {
            this.showLayout(R.layout.register_choose);
            // names[i] matches devices[i], so the spinner position indexes the array directly.
            final String[] names = new String[this.devices.length];
            for (int i = 0; i < this.devices.length; i++) {
                names[i] = this.devices[i].deviceName;
            }
            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, names);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            final Spinner spinner = (Spinner)this.findViewById(R.id.register_console_spinner);
            spinner.setAdapter(adapter);
            ((Button)this.findViewById(R.id.register_continue_button)).setOnClickListener(new DeviceSpinnerListener(this, spinner));
        }
        final EditText ipInput = (EditText)this.findViewById(R.id.register_ip_address);
        ((Button)this.findViewById(R.id.register_ip_scan_button)).setOnClickListener(new IpAddressClickListener(this, ipInput));
    }

    void startMsaLogin() {
        final Intent intent = new Intent(this.getApplication(), MsaLoginActivity.class);
        intent.putExtra("com.taldelin.android.param.infomsg", this.getString(R.string.register_login_info));
        // Request code 0 is the only one this class uses, so onActivityResult does not check it.
        this.startActivityForResult(intent, 0);
    }

    /**
     * Runs on the registration thread; the result is shown on the UI thread.
     */
    void registerWithXbox(final String daToken, final String sessionKey, final String tokenCreation, final String tokenExpiry) {
        // Blocks until the native registration finishes, which is why it runs off the UI thread.
        final XboxNativeBridge.XboxRegisterResult result = XboxNativeBridge.registerXbox(selectedDevice.deviceIndex, daToken, sessionKey, tokenCreation, tokenExpiry);
        this.runOnUiThread(new RegisterResultRunnable(this, result));
    }

    /**
     * Codes are shown without their sign; stsError is added as 8-digit hex when not zero.
     */
    void showRegistrationError(final int errorCode, final int secondaryErrorCode, final int stsError, final String gamerTag) {
        // For example, codes -3 and 5 with stsError 255 show 3 and 5, then 0x000000FF, and the
        // support text reads "Failed to register Xbox: 3 5 (0xFF)".
        String codes = String.format(this.getString(R.string.register_failed_with_error), Math.abs(errorCode), Math.abs(secondaryErrorCode));
        if (stsError != XboxNativeBridge.STS_ERROR_NONE) {
            codes = String.format("%s\n0x%08X", codes, stsError);
        }
        // The support text always carries stsError, shown as 0x0 when it is zero.
        this.showFinalScreen(this.getString(R.string.register_failed), codes,
                String.format("Failed to register Xbox: %d %d (0x%X)", Math.abs(errorCode), Math.abs(secondaryErrorCode), stsError));
    }

    /**
     * A null detail hides its text, and a null supportText hides the support button.
     */
    void showFinalScreen(final String message, final String detail, final String supportText) {
        this.dismissProgressDialog();
        this.showLayout(R.layout.register_final);
        ((TextView)this.findViewById(R.id.register_final_message)).setText(message);
        final TextView detailView = (TextView)this.findViewById(R.id.register_final_detail);
        // The layout's views are created anew on each showLayout, so a hidden state never carries
        // over to the next screen.
        if (detail == null) {
            detailView.setVisibility(View.GONE);
        }
        else {
            detailView.setText(detail);
        }
        ((Button)this.findViewById(R.id.register_close_button)).setOnClickListener(new FinishClickListener(this));
        final Button supportButton = (Button)this.findViewById(R.id.register_support_button);
        if (supportText == null) {
            supportButton.setVisibility(View.GONE);
        }
        else {
            supportButton.setOnClickListener(new SendAndFinishClickListener(this, supportText, this));
        }
    }

    /**
     * The four sign-in extras go to the registration in the order HomeActivity hands them to
     * XboxLoginTask. A cancel without an error code returns to choosing the console.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // The dialog stays open until the result screen dismisses it.
            this.progressDialog = UiUtils.showLoadingDialog(this, this.getString(R.string.register_registering));
            new Thread(new RegisterRunnable(this,
                    data.getStringExtra("com.taldelin.android.result.datoken"),
                    data.getStringExtra("com.taldelin.android.result.sessionkey"),
                    data.getStringExtra("com.taldelin.android.result.tokencreation"),
                    data.getStringExtra("com.taldelin.android.result.tokenexpiry"))).start();
        }
        else {
            // A null result intent, as from Back, counts as error code 0.
            final int errorCode = data != null ? data.getIntExtra("com.taldelin.android.result.errorcode", 0) : 0;
            if (errorCode != 0) {
                this.showRegistrationError(errorCode, 0, 0, null);
            }
            else {
                // Returns to the console list, rebuilt from the devices already found, without a
                // new scan.
                this.chooseDevice();
            }
        }
    }

    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.activity_register);
        this.container = (ScrollView)this.findViewById(R.id.registerContainer);
        this.setSupportActionBar((Toolbar)this.findViewById(R.id.activityToolbar));
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The first scan starts as soon as the screen opens, with the empty address that scans the
        // whole network.
        this.startScan();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            this.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
