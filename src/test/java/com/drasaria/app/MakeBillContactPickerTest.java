/*
 * Robolectric test of the Add Customer popup on the bill screen, filled from a contact pick, and
 * of the country lookup that shapes the number. PhoneRows is registered under a test authority and
 * answers the result Uri that pick() sends back to the activity. The first test checks three
 * things: the name and a national-format number fill the popup, a row without a number raises a
 * toast, and saving stores the number in international digits. A second test checks that
 * CountryRegistry falls back to PK for a null or unknown code.
 */
package com.drasaria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.EditText;

import com.drasaria.app.activities.MakeBillActivity;
import com.drasaria.app.utils.CountryRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** "Pick from contacts" in the Add Customer popup, and the country rule it normalises by. */
@RunWith(RobolectricTestRunner.class)
public class MakeBillContactPickerTest {

    /**
     * pick() builds its result Uris on this authority, so the activity's query on the picked Uri
     * reaches PhoneRows.
     */
    private static final String AUTHORITY = "com.drasaria.test.contacts";

    /** Phone rows as the picker's Uri gives them: .../1 has a number, .../2 has none. */
    public static class PhoneRows extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Projection, selection and sort are ignored and one row is always returned; only the last
         * path segment matters, so "1" gives a number and any other value gives a null NUMBER.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{
                    ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER});
            c.addRow(new Object[]{"Sara", "1".equals(uri.getLastPathSegment()) ? "+61 412 345 678" : null});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Opens the popup, picks the contact row and returns the popup. */
    private static AlertDialog pick(Activity a, String row) {
        a.findViewById(R.id.btnAddCustomer).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.btnPickFromContacts).performClick();
        // The popup starts the picker through the activity, so the activity's shadow records the
        // intent.
        Intent picker = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, picker.getData());
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://" + AUTHORITY + "/phones/" + row)));
        return dialog;
    }

    @Test
    public void pickedContactFillsThePopupNormalisedByTheBusinessCountry() {
        TestData.user("61400000000", "Sydney Shop");
        // The business row's country_code decides how the picked number is normalised below.
        TestData.userColumn("country_code", "AU");
        Robolectric.setupContentProvider(PhoneRows.class, AUTHORITY);
        Activity a = Robolectric.buildActivity(MakeBillActivity.class).setup().get();

        AlertDialog dialog = pick(a, "1");
        assertEquals("Sara", ((EditText) dialog.findViewById(R.id.etPopupCustomerName)).getText().toString());
        // With AU, "+61 412 345 678" is shown in national form: spaces dropped and 61 replaced by
        // a leading 0.
        assertEquals("0412345678", ((EditText) dialog.findViewById(R.id.etPopupWhatsapp)).getText().toString());

        // Each pick() opens a new popup from btnAddCustomer, so the previous one is closed first.
        dialog.dismiss();
        dialog = pick(a, "2");
        // Row 2 has a null number, so the toast is shown and the WhatsApp field stays empty.
        assertEquals(a.getString(R.string.error_contact_no_number), ShadowToast.getTextOfLatestToast());
        assertEquals("", ((EditText) dialog.findViewById(R.id.etPopupWhatsapp)).getText().toString());

        // The picked number saves under the business's country.
        dialog.dismiss();
        pick(a, "1").findViewById(R.id.btnPopupSave).performClick();
        // The field showed 0412345678, but the saved row holds 61412345678, the AU code followed
        // by the number without its 0.
        assertEquals(1, TestData.count("customer_master", "whatsapp_no = '61412345678' AND customer_name = 'Sara'"));
    }

    @Test
    public void countryLookupFallsBackToPakistan() {
        // The lowercase "au" still matches, so the lookup ignores case.
        assertEquals("AU", CountryRegistry.findByIsoCode("au").isoCode);
        assertEquals("PK", CountryRegistry.findByIsoCode(null).isoCode);
        assertEquals("PK", CountryRegistry.findByIsoCode("XX").isoCode);
        assertEquals("03001234567", CountryRegistry.PAKISTAN.normalizeContactNumber("+92 300 1234567"));
        // Too short to be a Pakistani number, so normalisation gives null instead of a value.
        assertNull(CountryRegistry.PAKISTAN.normalizeContactNumber("12345"));
    }
}
