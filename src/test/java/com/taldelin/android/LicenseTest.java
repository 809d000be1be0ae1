/*
 * Checks the licence screen: the purchase button opens the vendor page, and unlock is enabled only
 * once a full key is typed. A refused key shows an error dialog that leaves the screen open. A
 * browsable serial link resolves to this screen, validates at once and closes the screen with its
 * dialog. Validation finishes later, so the tests wait for the licensing field to drop before
 * reading dialogs.
 */
package com.taldelin.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;

import com.taldelin.android.sideload.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LicenseTest {
    @Test
    public void purchaseScreenAndRefusedKey() throws Exception {
        final LicenseActivity activity = Robolectric.buildActivity(LicenseActivity.class).setup().get();
        activity.findViewById(R.id.license_purchase_button).performClick();
        final Intent purchase = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, purchase.getAction());
        assertTrue(purchase.getDataString().startsWith("https://vendor.example/"));

        activity.findViewById(R.id.license_unlock_button).performClick();
        final EditText key = activity.findViewById(R.id.license_text_entry);
        final Button unlock = activity.findViewById(R.id.license_unlock_button);
        assertFalse(unlock.isEnabled());
        // Fifteen characters keep unlock disabled and the sixteenth enables it.
        key.setText("ABCDEFGHIJKLMNO");
        assertFalse(unlock.isEnabled());
        key.append("P");
        assertTrue(unlock.isEnabled());

        unlock.performClick();
        StandIn.waitUntil(() -> !activity.licensing);
        // The expected text is the licensing_invalid format filled with 8013 and 403.
        assertTrue(StandIn.dialogTexts().contains(String.format(activity.getString(R.string.licensing_invalid), 8013, 403)));
        StandIn.latestDialog().findViewById(R.id.alert_button_primary).performClick();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void serialLinkValidatesAtOnceAndClosesWithTheDialog() throws Exception {
        final Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/licence?serial=ABCDEFGHIJKLMNOP"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolving the browsable link through the package manager checks the manifest's link
        // filter, not only the activity's behaviour.
        assertEquals(LicenseActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        final LicenseActivity activity = Robolectric.buildActivity(LicenseActivity.class, link).setup().get();
        StandIn.waitUntil(() -> !activity.licensing);
        assertTrue(StandIn.dialogTexts().contains("8013"));
        StandIn.latestDialog().findViewById(R.id.alert_button_primary).performClick();
        // The looper is run so that work posted by the button's click completes before isFinishing
        // is read.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }
}
