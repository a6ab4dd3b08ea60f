/*
 * Shows two buttons that hand off to other apps: one opens a WhatsApp chat through a wa.me link,
 * and the other opens the website URL taken from a string resource. An exception from either
 * launch goes to AppErrorHandler with a context label and an error type, so it does not crash the
 * screen.
 */
package com.drasaria.app.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.drasaria.app.R;
import com.drasaria.app.base.BaseActivity;
import com.drasaria.app.utils.AppErrorHandler;

// ═══════════════════════════════════════════════════════
// CONTACT ACTIVITY
// WhatsApp and website buttons
// Website → url_drasaria_website string resource
// ═══════════════════════════════════════════════════════
public class ContactActivity extends BaseActivity {

    @Override
    protected int getScreenTitle() {
        return R.string.title_contact_us;
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_contact;
    }

    @Override
    protected void onScreenReady() {
        findViewById(R.id.btnContactWhatsapp).setOnClickListener(v -> openWhatsApp(this));
        findViewById(R.id.btnVisitWebsite).setOnClickListener(v -> openWebsite());
    }

    // Opens a WhatsApp chat with Drasaria; falls back to a chooser
    // if WhatsApp is not installed. SubscriptionActivity's "Contact to upgrade" uses it too.
    static void openWhatsApp(Activity activity) {
        // Static and takes an Activity, so another screen can call it; any exception while
        // building or starting the intent is reported as a WHATSAPP error.
        try {
            String drasariaNumber = "920000000000".replaceAll("[^0-9]", "");
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://wa.me/" + drasariaNumber));
            intent.setPackage("com.whatsapp");
            // When no WhatsApp activity resolves, the package pin is cleared so a chooser can
            // offer any app that handles the https link.
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(intent);
            } else {
                intent.setPackage(null);
                activity.startActivity(Intent.createChooser(intent, "Open with"));
            }
        } catch (Exception e) {
            AppErrorHandler.handle(activity, e, "ContactActivity.openWhatsApp",
                    AppErrorHandler.ErrorType.WHATSAPP);
        }
    }

    // Opens getString(R.string.url_drasaria_website) in the browser
    private void openWebsite() {
        try {
            // Makes no resolveActivity check, so a device with no handler throws, and the catch
            // below handles it.
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(getString(R.string.url_drasaria_website))));
        } catch (Exception e) {
            AppErrorHandler.handle(this, e, "ContactActivity.openWebsite",
                    AppErrorHandler.ErrorType.GENERAL);
        }
    }
}
