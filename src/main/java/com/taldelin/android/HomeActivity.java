/*
 * Runs the home screen: a drawer menu, profile details in the drawer header, and one action button
 * that either opens registration or starts a console connection. The connection runs off the UI
 * thread: attemptConnection calls XboxNativeBridge.connectToXbox and then posts an OpenStreamTask
 * or a HandleConnectResultTask back to the UI thread. showConnectResult turns a failed result into
 * an alert. The busy flag blocks repeated clicks during a connection, resumed tells the worker
 * thread whether the screen is still in front, and refreshLayout rebuilds the whole view tree on
 * create, resume and configuration change.
 */
package com.taldelin.android;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.drawerlayout.widget.DrawerLayout;

import com.flurry.android.FlurryAgent;

import com.google.android.material.navigation.NavigationView;
import com.taldelin.android.sideload.R;

import java.util.HashMap;
import java.util.Map;

public class HomeActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Used by the options handler to open the drawer, and reassigned each time refreshLayout
     * inflates the layout.
     */
    DrawerLayout drawerLayout;
    /**
     * Set when a connection starts and cleared on failure, on resume and in refreshLayout. While
     * it is set, onClick ignores every click.
     */
    boolean busy;
    private Button actionButton;
    /**
     * True when no profile exists, so the action button leads to registration instead of
     * connecting.
     */
    private boolean needsRegistration;

    /**
     * Set when a successful result arrives, which Android delivers before onResume, so that
     * onResume keeps the connecting dialog open for the login that follows.
     */
    private boolean activityResultReceived = false;
    /**
     * Volatile because the connection thread reads it while the UI thread writes it in onPause and
     * onResume.
     */
    private volatile boolean resumed = false;

    /**
     * Static, so the startup work in onCreate runs once per process rather than once per activity
     * instance.
     */
    private static boolean appInitialized = false;
    Dialog connectingDialog;

    void setGuidelinePercent(Guideline guideline, float percent) {
        ConstraintLayout.LayoutParams params =
                (ConstraintLayout.LayoutParams) guideline.getLayoutParams();
        params.guidePercent = percent;
        guideline.setLayoutParams(params);
    }

    /**
     * Shows dialogs and dismisses the connecting one, so it belongs on the UI thread.
     */
    void showConnectResult(XboxNativeBridge.XboxConnectResult result) {
        if (connectingDialog != null) {
            connectingDialog.dismiss();
            connectingDialog = null;
        }

        // If we failed to find the console, display a different error message
        if (result.xboxFindRes == XboxNativeBridge.XBOX_NOT_FOUND) {
            // When the console is not found, the message depends on whether WiFi is turned off.
            WifiManager wm = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (!wm.isWifiEnabled()) {
                UiUtils.showAlertDialog(HomeActivity.this, getString(R.string.connect_failed_to_find_xbox), getString(R.string.connect_failed_wifi_disabled),
                        "Failed to find/wake Xbox (WiFi disabled)", null);
            }
            else {
                UiUtils.showAlertDialog(HomeActivity.this, null, getString(R.string.connect_failed_to_find_xbox),
                        "Failed to find/wake Xbox", null);
            }
            return;
        }

        // The error is shown as a positive number. A nonzero stsError is added on a new line as
        // eight hex digits, for example 31 becomes 0x0000001F.
        String displayString = String.format(getString(R.string.connect_failed_with_error), Math.abs(result.xboxError));
        if (result.stsError != XboxNativeBridge.STS_ERROR_NONE) {
            displayString = String.format("%s\n0x%08X", displayString, result.stsError);
        }

        // Add additional text to the dialog on a key error
        switch (result.xboxError) {
            case XboxNativeBridge.XBOX_CONNECT_SMARTGLASS_CONNECT_TIMEOUT_2:
                displayString = String.format("%s\n\n%s", displayString, getString(R.string.app_connection_disabled));
                break;
            case XboxNativeBridge.XBOX_CONNECT_SMARTGLASS_CONNECT_RES:
                displayString = String.format("%s\n\n%s", displayString,
                        String.format(getString(R.string.check_gamertag), XboxProfile.getCurrentProfile().getGamerTag()));
                break;
            case XboxNativeBridge.XBOX_CONNECT_SMARTGLASS_CONNECT_TIMEOUT_1:
            case XboxNativeBridge.XBOX_CONNECT_SMARTGLASS_CRYPTO_CTX:
            case XboxNativeBridge.XBOX_CONNECT_SMARTGLASS_PRESENCE_TIMEOUT:
                displayString = String.format("%s\n\n%s", displayString, getString(R.string.need_power_cycle));
                break;
            case XboxNativeBridge.XBOX_MSA_HTTP_ERROR:
            case XboxNativeBridge.XBOX_SERVER_ERROR_TIMEOUT:
            case XboxNativeBridge.XBOX_SERVER_ERROR_CONNECTION_ERROR:
            case XboxNativeBridge.XBOX_SERVER_ERROR_HTTP_STATUS:
                displayString = String.format("%s\n\n%s", displayString, getString(R.string.failed_networking_error));
                break;
            case XboxNativeBridge.XBOX_SERVER_ERROR_TOO_MANY_ACTIVATIONS:
                displayString = String.format("%s\n\n%s", displayString, getString(R.string.too_many_activations));
                break;
            // This case shows its own dialog, with a button that runs OpenLicenseTask, and returns
            // early, so the generic alert below is skipped.
            case -8001:
                UiUtils.showAlertDialogWithSupport(HomeActivity.this,
                        getString(R.string.trial_expired1),
                        getString(R.string.trial_expired2),
                        getString(R.string.generic_ok), null,
                        getString(R.string.trial_expired_button), new OpenLicenseTask(HomeActivity.this));
                // No more to do here
                return;
            case XboxNativeBridge.XBOX_MSA_ADD_CHILD_ACCOUNT:
                displayString = String.format("%s\n\n%s", displayString, getString(R.string.need_add_child_account));
                break;
            // Unlike the other cases, this one replaces the whole message instead of appending a
            // hint.
            case XboxNativeBridge.XBOX_SERVER_ERROR_VERSION_RETIRED:
                displayString = getString(R.string.version_retired);
                break;
            case XboxNativeBridge.XBOX_CONNECT_CONSOLE_PAIRING:
                displayString = String.format("%s\n\n%s", displayString,
                    String.format(getString(R.string.check_gamertag), XboxProfile.getCurrentProfile().getGamerTag()));
                break;
            case XboxNativeBridge.XBOX_CONNECT_NANO_READY_TIMEOUT:
                displayString = String.format("%s\n\n%s", displayString, getString(R.string.game_streaming_disabled));
                break;
        }

        // The fourth argument is a fixed English text with the error in decimal and the stsError
        // in hex, separate from the localised message.
        UiUtils.showAlertDialog(HomeActivity.this, null, displayString,
                String.format("Failed to connect to Xbox: %d (0x%X)",
                        Math.abs(result.xboxError), result.stsError), null);
    }

    /**
     * Calls the native connect synchronously and hands any UI work back through runOnUiThread.
     * Success needs both a found console and XBOX_ERROR_OK.
     */
    void attemptConnection() {
        XboxNativeBridge.XboxConnectResult result = XboxNativeBridge.connectToXbox();
        if (result.xboxFindRes != XboxNativeBridge.XBOX_NOT_FOUND && result.xboxError == XboxNativeBridge.XBOX_ERROR_OK) {
            if (resumed) {
                // busy stays set on this path and is cleared again on the next onResume.
                runOnUiThread(new OpenStreamTask(HomeActivity.this));
            }
            else {
                // If we're not foregrounded any more, don't open the stream; disconnect instead.
                XboxNativeBridge.disconnectFromXbox();
            }
        }
        else {
            // Cleared before the failure is posted, so the button works again once the alert
            // appears.
            busy = false;
            runOnUiThread(new HandleConnectResultTask(HomeActivity.this, result));
        }
    }

    void refreshLayout() {
        // Inflating again discards the old views, so every lookup and listener below must be
        // redone on each call.
        setContentView(R.layout.activity_home);

        Guideline guideleft = (Guideline) findViewById(R.id.home_guide_left);
        Guideline guideright = (Guideline) findViewById(R.id.home_guide_right);
        // The guidelines bound the button horizontally. Landscape leaves the middle 30 percent, a
        // large portrait screen 40 percent, and any other screen 60 percent.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setGuidelinePercent(guideleft, 0.35f);
            setGuidelinePercent(guideright, 0.65f);
        }
        else if (UiUtils.isLargeScreen(this)) {
            setGuidelinePercent(guideleft, 0.30f);
            setGuidelinePercent(guideright, 0.70f);
        }
        else {
            setGuidelinePercent(guideleft, 0.20f);
            setGuidelinePercent(guideright, 0.80f);
        }

        Toolbar toolbar = (Toolbar)findViewById(R.id.activityToolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The up arrow is replaced by a menu icon, and onOptionsItemSelected opens the drawer when
        // it is pressed.
        actionBar.setHomeAsUpIndicator(R.drawable.ic_menu);
        actionBar.setTitle("");

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        NavigationView navigationView = (NavigationView)findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(new NavigationItemListener(this, HomeActivity.this));

        // Hide the licensing option for the Android Play license type
        MenuItem item = navigationView.getMenu().findItem(R.id.nav_licensing);
        if (XboxNativeBridge.getLicenseType() == 1) {
            item.setVisible(false);
        }

        View headerView = navigationView.getHeaderView(0);
        TextView gamertagView = (TextView) headerView.findViewById(R.id.nav_gamertag);
        TextView consoleNameView = (TextView) headerView.findViewById(R.id.nav_console);

        // With no profile the header is hidden. Otherwise it shows the current profile's gamertag
        // and console name.
        if (XboxProfile.getProfiles().length == 0) {
            headerView.setVisibility(View.GONE);
        }
        else {
            gamertagView.setText(XboxProfile.getCurrentProfile().getGamerTag());
            consoleNameView.setText(String.format("on %s", XboxProfile.getCurrentProfile().getXboxName()));
        }

        // Every rebuild clears busy, so a configuration change during a connection makes the
        // button clickable again.
        busy = false;

        actionButton = (Button) findViewById(R.id.actionButton);
        actionButton.setOnClickListener(HomeActivity.this);
        if (XboxProfile.getProfiles().length == 0) {
            // User needs to pair
            needsRegistration = true;
            actionButton.setText(getResources().getString(R.string.home_register));
        }
        else {
            // User can play
            needsRegistration = false;
            actionButton.setText(getResources().getString(R.string.home_play));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A RESULT_OK reply is expected to carry the four login token extras, which are handed to
        // an XboxLoginTask on a new thread.
        if (resultCode == RESULT_OK) {
            activityResultReceived = true;

            String login_datoken = data.getStringExtra("com.taldelin.android.result.datoken");
            String login_sessionKey = data.getStringExtra("com.taldelin.android.result.sessionkey");
            String login_tokenCreation = data.getStringExtra("com.taldelin.android.result.tokencreation");
            String login_tokenExpiry = data.getStringExtra("com.taldelin.android.result.tokenexpiry");

            // Log in to Xbox
            new Thread(new XboxLoginTask(this, login_datoken, login_sessionKey,
                    login_tokenCreation, login_tokenExpiry)).start();
        } else {
            // Check if a connection error code is present
            int errorCode = data != null ? data.getIntExtra("com.taldelin.android.result.errorcode", 0) : 0;
            // A reply with no Intent, or with error code 0, shows nothing.
            if (errorCode != 0) {
                // The code is wrapped in a connect result so it goes through the same error dialog
                // as a failed connection.
                showConnectResult(new XboxNativeBridge.XboxConnectResult(
                        1, errorCode, 0, null));
            }
        }
    }

    @Override
    public void onClick(View v) {

        if (busy) {
            return;
        }

        if (v == actionButton) {
            // Registration does not set busy, so the button stays live.
            if (needsRegistration) {
                Intent intent = new Intent(HomeActivity.this, RegisterActivity.class);
                startActivity(intent);
            }
            else {
                busy = true;

                // On affected Samsung WiFi the user is warned first. The continue button runs
                // ShowConnectingTask and the cancel button runs ResetBusyFlagTask.
                if (WifiCheck.isSamsungWifiAffected(this)) {
                    UiUtils.showAlertDialogWithSupport(this, null,
                            getString(R.string.wifi_performance_warning), getString(R.string.generic_continue),
                            new ShowConnectingTask(this, this), getString(R.string.generic_cancel),
                            new ResetBusyFlagTask(this));
                }
                else {
                    // The dialog is kept in connectingDialog so that showConnectResult or onResume
                    // can dismiss it. The connect work itself runs in HomeCallbackTask on a new
                    // thread.
                    connectingDialog = UiUtils.showLoadingDialog(HomeActivity.this, getString(R.string.home_connecting));
                    Thread connectThread = new Thread(new HomeCallbackTask(HomeActivity.this));
                    connectThread.start();
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Rebuild the layout for the new configuration
        refreshLayout();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        refreshLayout();

        // The update check, the announcement fetch and the appInit analytics event with the
        // license type happen only on the first creation in the process.
        if (!appInitialized) {
            com.taldelin.android.update.UpdateChecker.checkForUpdate(this);
            AnnouncementActivity.fetchAnnouncements(this);

            String licenseType;
            // Numeric license types are mapped to names for the analytics attribute, and any
            // unknown value is reported as None.
            switch (XboxNativeBridge.getLicenseType()) {
                case 0:
                    licenseType = "OSX";
                    break;
                case 1:
                    licenseType = "Android Play";
                    break;
                case 2:
                    licenseType = "Android Sideload";
                    break;
                default:
                    licenseType = "None";
                    break;
            }

            Map<String, String> attributes = new HashMap<String, String>();
            attributes.put("licenseType", licenseType);
            FlurryAgent.logEvent("appInit", attributes);

            appInitialized = true;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button carries the menu icon, so it opens the drawer from the start edge.
        if (item.getItemId() == android.R.id.home) {
            drawerLayout.openDrawer(Gravity.START);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Read by attemptConnection on the worker thread to choose between streaming and
        // disconnecting.
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        resumed = true;
        // Returning to the screen always makes the action button clickable again.
        busy = false;

        // Dismiss the connecting dialog unless we're waiting on a result
        // from the streaming activity.
        if (connectingDialog != null) {
            if (!activityResultReceived) {
                connectingDialog.dismiss();
                connectingDialog = null;
            }
        }

        // Cleared after use, so the dialog is kept only for the resume that directly follows a
        // result.
        activityResultReceived = false;

        // Rebuilt so that profile changes made while away show in the button text and the drawer
        // header.
        refreshLayout();
    }
}
