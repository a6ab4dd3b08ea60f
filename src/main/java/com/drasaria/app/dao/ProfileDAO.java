/*
 * Reads and edits the business profile held in user_master. getProfile maps the first row into a
 * UserMaster. updateBusinessDetails changes some profile fields on the row keyed by WhatsApp
 * number and records a sync mark in the same transaction.
 */
package com.drasaria.app.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.drasaria.app.database.DatabaseHelper;
import com.drasaria.app.models.UserMaster;

public class ProfileDAO {

    private final DatabaseHelper dbHelper;

    public ProfileDAO(DatabaseHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    // ==================== GET PROFILE ====================
    public UserMaster getProfile() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        UserMaster user = null;

        // LIMIT 1 with no ordering reads only whichever row comes first. An empty table leaves
        // user null, and null is what the caller receives.
        Cursor cursor = db.query(
                "user_master",
                null, null, null, null, null, null, "1"
        );

        if (cursor != null && cursor.moveToFirst()) {
            user = new UserMaster();
            // getColumnIndexOrThrow throws IllegalArgumentException if a column is absent, so
            // every column read here must exist in user_master.
            user.setWhatsappNo(cursor.getString(cursor.getColumnIndexOrThrow("whatsapp_no")));
            user.setBusinessName(cursor.getString(cursor.getColumnIndexOrThrow("business_name")));
            user.setOwnerName(cursor.getString(cursor.getColumnIndexOrThrow("owner_name")));
            user.setReceivePaymentDetails(cursor.getString(cursor.getColumnIndexOrThrow("receive_payment_details")));
            user.setInvoiceMessage(cursor.getString(cursor.getColumnIndexOrThrow("invoice_message")));
            user.setReminderMessage(cursor.getString(cursor.getColumnIndexOrThrow("reminder_message")));
            user.setReceivePaymentDetails2(cursor.getString(cursor.getColumnIndexOrThrow("receive_payment_details_2")));
            user.setReceivePaymentDetails3(cursor.getString(cursor.getColumnIndexOrThrow("receive_payment_details_3")));
        }
        if (cursor != null) cursor.close();
        return user;
    }

    // ==================== UPDATE PROFILE + SYNC ====================
    public boolean updateBusinessDetails(String whatsappNo, String businessName, String ownerName, String paymentDetails2) {
        // Returns true only when a row with this WhatsApp number exists and was updated.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        int rows = 0;

        try {
            ContentValues values = new ContentValues();
            values.put("business_name", businessName);
            values.put("owner_name", ownerName);
            values.put("receive_payment_details_2", paymentDetails2);

            // Only business name, owner name and the second payment-details field change. No
            // matching row skips the sync mark and returns false.
            rows = db.update("user_master", values, "whatsapp_no = ?", new String[]{whatsappNo});

            // The sync key is the same WhatsApp number that selected the row in the update.
            if (rows > 0) {
                // ✅ Sync Control मध्ये नोंदणी
                SyncControlDAO.markPending(db, "user_master", whatsappNo);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return rows > 0;
    }
}
