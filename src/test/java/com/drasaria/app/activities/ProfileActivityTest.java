/*
 * Checks the profile screen under Robolectric: that it shows the stored business profile, that
 * Save Changes writes edits and marks the user row for sync, and that empty names or a missing
 * profile save nothing. Each test seeds the user row through TestData before start() builds the
 * activity, then works the screen's fields with type() and reads them with text().
 */
package com.drasaria.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.drasaria.app.R;
import com.drasaria.app.TestData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    private static final String OWNER = "923001234567";
    private ProfileActivity a;

    @Test
    public void showsTheBusinessProfile() {
        TestData.user(OWNER, "Ali Traders");
        TestData.userColumn("receive_payment_details_2", "JazzCash 03001234567");
        start();
        assertEquals("Ali Traders", text(R.id.etBusinessName));
        // The owner name shown is whatever TestData.user stored.
        assertEquals("Owner", text(R.id.etOwnerName));
        // The WhatsApp number is displayed in a TextView rather than an editable field.
        assertEquals(OWNER, text(R.id.tvWhatsappNo));
        assertEquals("JazzCash 03001234567", text(R.id.etPaymentAccountDetails));
    }

    @Test
    public void saveChangesUpdatesTheRowAndMarksItForSync() {
        TestData.user(OWNER, "Ali Traders");
        start();
        // The spaces must be trimmed before saving, as the count below looks for 'Ali Store'.
        type(R.id.etBusinessName, " Ali Store ");
        type(R.id.etOwnerName, "Ahmed");
        type(R.id.etPaymentAccountDetails, "Bank 123");
        a.findViewById(R.id.btnSaveChanges).performClick();
        assertEquals(1, TestData.count("user_master", "whatsapp_no = ? AND business_name = 'Ali Store'"
                + " AND owner_name = 'Ahmed' AND receive_payment_details_2 = 'Bank 123'", OWNER));
        assertTrue(TestData.pendingSync("user_master", OWNER));
        assertEquals(a.getString(R.string.success_profile_updated), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyNamesShowTheirInlineErrorsAndSaveNothing() {
        TestData.user(OWNER, "Ali Traders");
        start();
        // A name of spaces alone counts as empty, like the truly empty owner name.
        type(R.id.etBusinessName, "  ");
        type(R.id.etOwnerName, "");
        a.findViewById(R.id.btnSaveChanges).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.tvErrorBusinessName).getVisibility());
        assertEquals(a.getString(R.string.error_business_name_empty), text(R.id.tvErrorBusinessName));
        assertEquals(a.getString(R.string.error_owner_name_empty), text(R.id.tvErrorOwnerName));
        assertEquals(1, TestData.count("user_master", "business_name = 'Ali Traders'"));
        assertEquals(0, TestData.count("sync_control", null));
        // A refused save shows only the inline errors and no toast.
        assertNull(ShadowToast.getTextOfLatestToast());

        // On the next save each error is checked again: the fixed business name loses its error
        // while the still-empty owner name keeps it.
        type(R.id.etBusinessName, "Ali Store");
        a.findViewById(R.id.btnSaveChanges).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.tvErrorBusinessName).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.tvErrorOwnerName).getVisibility());
    }

    @Test
    public void aSaveThatMatchesNoProfileShowsTheFailure() {
        // No user row is seeded, so the save updates nothing and must report failure without
        // writing a sync row.
        start();
        type(R.id.etBusinessName, "Ali Store");
        type(R.id.etOwnerName, "Ahmed");
        a.findViewById(R.id.btnSaveChanges).performClick();
        assertEquals(a.getString(R.string.error_profile_update_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(0, TestData.count("sync_control", null));
    }

    private void start() {
        a = Robolectric.buildActivity(ProfileActivity.class).setup().get();
    }

    private void type(int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
