/*
 * Drives the contact and backup screens in Robolectric and checks the intents their buttons start
 * and the text the backup screen shows. Each test builds a fresh activity with setup(), clicks a
 * view by id, and reads the start that Robolectric records on the activity's shadow instead of
 * launching anything.
 */
package com.drasaria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drasaria.app.activities.BackupActivity;
import com.drasaria.app.activities.ContactActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactAndBackupActivityTest {

    @Test
    public void whatsappButtonOpensWhatsappOrElseAChooser() {
        ContactActivity a = Robolectric.buildActivity(ContactActivity.class).setup().get();
        a.findViewById(R.id.btnContactWhatsapp).performClick();
        // With no installed activity able to take the https link, the button wraps its VIEW intent
        // in a chooser, so the link is read back from EXTRA_INTENT and has no package set.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent link = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://wa.me/920000000000", link.getDataString());
        assertNull(link.getPackage());

        // With WhatsApp installed the link goes to it directly.
        ComponentName whatsapp = new ComponentName("com.whatsapp", "com.whatsapp.Main");
        // Registering an activity under the com.whatsapp package with a VIEW filter for https
        // makes the package manager resolve the link, so the second click targets that package
        // directly rather than a chooser. The filter carries CATEGORY_DEFAULT because implicit
        // activity starts only match filters that declare it.
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(whatsapp);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(whatsapp, filter);
        a.findViewById(R.id.btnContactWhatsapp).performClick();
        Intent direct = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, direct.getAction());
        assertEquals("com.whatsapp", direct.getPackage());
        assertEquals("https://wa.me/920000000000", direct.getDataString());
    }

    @Test
    public void websiteButtonOpensTheWebsite() {
        ContactActivity a = Robolectric.buildActivity(ContactActivity.class).setup().get();
        a.findViewById(R.id.btnVisitWebsite).performClick();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(a.getString(R.string.url_drasaria_website), view.getDataString());
    }

    @Test
    public void backupShowsThePlaceholderMessage() {
        BackupActivity a = Robolectric.buildActivity(BackupActivity.class).setup().get();
        // The placeholder is the first child of contentFrame, and its first child is the message
        // TextView; reordering either layout breaks the cast or the text check.
        ViewGroup placeholder = (ViewGroup) ((ViewGroup) a.findViewById(R.id.contentFrame)).getChildAt(0);
        assertEquals(a.getString(R.string.msg_sync_coming_soon),
                ((TextView) placeholder.getChildAt(0)).getText().toString());
    }
}
