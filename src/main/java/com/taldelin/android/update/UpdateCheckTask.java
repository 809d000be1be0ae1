/*
 * Checks a fixed update URL for a newer version in an AsyncTask. onPreExecute optionally shows a
 * progress dialog on the UI thread, doInBackground fetches the JSON text through HttpFetcher, and
 * onPostExecute dismisses the dialog and parses the response. A newer versionCode leads, depending
 * on mode, to a notification (2) or a dialog (1); any other mode does nothing.
 */
package com.taldelin.android.update;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.taldelin.android.sideload.R;

import org.json.JSONException;
import org.json.JSONObject;

class UpdateCheckTask extends AsyncTask<Void, Void, String> {
    private ProgressDialog progressDialog;
    private Context context;
    private int mode;
    private boolean showProgress;

    UpdateCheckTask(Context context, int mode, boolean showProgress) {
        this.context = context;
        this.mode = mode;
        this.showProgress = showProgress;
    }

    private void showUpdateDialog(Context context, String message, String apkUrl) {
        UpdateDialog.showUpdateDialog(context, message, apkUrl);
    }

    /**
     * Expects the keys updateMessage, url and versionCode. If any is missing or the text is not
     * JSON, the JSONException is swallowed and nothing is shown.
     */
    private void handleResponse(String responseText) {
        try {
            JSONObject rootNode = new JSONObject(responseText);
            String updateMessage = rootNode.getString("updateMessage");
            String apkUrl = rootNode.getString("url");

            int newVersion = rootNode.getInt("versionCode");
            // Only a strictly greater code counts: a server code of 12 against an installed 11 is
            // an update, while 11 against 11 is not.
            boolean newUpdateFound = newVersion > AppVersion.getVersionCode(context);
            if (newUpdateFound) {
                if (mode == 2) {
                    // notification mode
                    UpdateNotification notification = new UpdateNotification(context);
                    notification.showUpdateAvailable(updateMessage, apkUrl);
                } else if (mode == 1) {
                    // dialog mode
                    showUpdateDialog(context, updateMessage, apkUrl);
                }
            } else if (showProgress) {
                // The no-update toast appears only on checks that showed progress.
                Toast.makeText(context,
                        context.getString(R.string.android_auto_update_toast_no_new_update),
                        Toast.LENGTH_SHORT)
                        .show();
            }
        } catch (JSONException ignored) {
            // Swallow exception
        }
    }

    @Override
    protected String doInBackground(Void... voids) {
        return HttpFetcher.fetchText("https://update-server.example/updates/android/android_update.json");
    }

    @Override
    protected void onPostExecute(String responseText) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // A null or empty response, which HttpFetcher returns on failure, skips parsing.
        if (!TextUtils.isEmpty(responseText)) {
            handleResponse(responseText);
        }
    }

    @Override
    protected void onPreExecute() {
        if (showProgress) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getString(R.string.android_auto_update_dialog_checking));
            progressDialog.show();
        }
    }
}
