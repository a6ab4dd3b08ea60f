/*
 * Inserts one expense row, stamped with the current business's WhatsApp number, and queues it for
 * sync inside the same transaction, so the row and its pending-sync mark are committed together or
 * rolled back together.
 */
package com.drasaria.app.dao;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.drasaria.app.database.DatabaseHelper;
import com.drasaria.app.utils.CurrentBusiness;

public class AddExpenseDAO {

    private final DatabaseHelper dbHelper;

    public AddExpenseDAO(DatabaseHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    public long saveExpense(String expenseDate, String expenseDetail,
                            double amount, String paymentMode) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        long id = -1;
        try {
            ContentValues values = new ContentValues();
            values.put("expense_date", expenseDate);
            values.put("expense_detail", expenseDetail);
            values.put("amount", amount);
            values.put("payment_mode", paymentMode);
            values.put("owner_whatsapp_no",
                    CurrentBusiness.getWhatsappNo(dbHelper.getContext()));

            // insert returns -1 when the row is rejected; only a real row id is marked pending,
            // and that id (or -1) is what the caller gets back.
            id = db.insert("expense_detail", null, values);
            if (id != -1) {
                SyncControlDAO.markPending(db, "expense_detail", String.valueOf(id));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return id;
    }

}
