package com.drasaria.app.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.drasaria.app.database.DatabaseHelper;
import com.drasaria.app.models.UserFeedback;

import java.util.ArrayList;
import java.util.List;

/**
 * Data Access Object for the Help & Support screen.
 */
public class SupportDAO {

    private final DatabaseHelper dbHelper;

    public SupportDAO(DatabaseHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /** Get the current user's WhatsApp number from user_master. */
    public String getCurrentUserWhatsapp() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.query("user_master", new String[]{"whatsapp_no"},
                null, null, null, null, null, "1");
        // Returns null when user_master has no row.
        String wa = null;
        if (c != null && c.moveToFirst()) {
            wa = c.getString(0);
        }
        if (c != null) c.close();
        return wa;
    }

    /** Check if an 'Open' question already exists for this user. */
    public boolean hasOpenQuestion(String whatsappNo) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        boolean found = false;
        Cursor c = db.query("user_feedback", new String[]{"id"},
                "f_whatsapp_no = ? AND status = 'Open'",
                new String[]{whatsappNo}, null, null, null);
        // Any number of open rows counts as found.
        if (c != null) { found = c.getCount() > 0; c.close(); }
        return found;
    }

    /**
     * Insert a new question into user_feedback and mark sync_control pending.
     *
     * @param whatsappNo  current user's WhatsApp number (f_whatsapp_no)
     * @param date        current date/time string
     * @param question    question text (max 1100 chars)
     * @return new row id, or -1 on error
     */
    public long submitQuestion(String whatsappNo, String date, String question) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The question is cut to 1100 characters before insert. A null question is passed through
        // unchanged.
        if (question != null && question.length() > 1100)
            question = question.substring(0, 1100);

        // The feedback row and its sync row commit together. An exception rolls back both and
        // propagates to the caller.
        db.beginTransaction();
        long id = -1;
        try {
            ContentValues cv = new ContentValues();
            cv.put("f_whatsapp_no", whatsappNo);
            cv.put("date",          date);
            cv.put("question",      question);
            cv.put("status",        UserFeedback.STATUS_OPEN);
            id = db.insert("user_feedback", null, cv);

            if (id != -1) {
                SyncControlDAO.markPending(db, "user_feedback", String.valueOf(id));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return id;
    }

    /** Returns all feedback/support rows for the current user, newest first. */
    public List<UserFeedback> getAllFeedback(String whatsappNo) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<UserFeedback> list = new ArrayList<>();
        Cursor c = db.query("user_feedback", null,
                "f_whatsapp_no = ?",
                new String[]{whatsappNo},
                null, null, "date DESC");
        if (c != null) {
            while (c.moveToNext()) {
                UserFeedback fb = new UserFeedback();
                fb.setId(c.getInt(c.getColumnIndexOrThrow("id")));
                fb.setFWhatsappNo(c.getString(c.getColumnIndexOrThrow("f_whatsapp_no")));
                fb.setDate(c.getString(c.getColumnIndexOrThrow("date")));
                fb.setQuestion(c.getString(c.getColumnIndexOrThrow("question")));
                fb.setAnswer(c.getString(c.getColumnIndexOrThrow("answer")));
                fb.setStatus(c.getString(c.getColumnIndexOrThrow("status")));
                list.add(fb);
            }
            c.close();
        }
        return list;
    }
}
