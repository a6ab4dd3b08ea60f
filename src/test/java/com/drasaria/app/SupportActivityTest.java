/*
 * Drives the support screen through Robolectric against the app's real database, with one owner
 * seeded in setUp. The first test follows a question from an empty chat, through a rejected blank
 * entry, to a saved Open row that carries a pending sync mark. It then checks that the open
 * question disables the input and blocks a second question. The second test seeds an answered row
 * before the screen opens and checks that the question and answer both show and that the input
 * stays usable. chatTexts walks the chat layout to read what the bubbles display.
 */
package com.drasaria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.drasaria.app.activities.SupportActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SupportActivityTest {

    private static final String OWNER = "03110000000";

    @Before
    public void setUp() {
        // The saved question must carry this number in f_whatsapp_no, so the screen takes its
        // owner from this user_master row.
        TestData.user(OWNER, "Ali Traders");
    }

    @Test
    public void questionIsSavedOpenAndLocksTheInput() {
        SupportActivity a = Robolectric.buildActivity(SupportActivity.class).setup().get();
        assertTrue(chatTexts(a).contains(a.getString(R.string.label_no_questions)));
        EditText input = a.findViewById(R.id.etQuestion);

        // Three spaces must count as empty, and the check that refuses them must run before
        // anything is written.
        input.setText("   ");
        a.findViewById(R.id.btnSend).performClick();
        assertEquals(a.getString(R.string.error_question_empty), ShadowToast.getTextOfLatestToast());

        input.setText("How do I print a bill?");
        a.findViewById(R.id.btnSend).performClick();
        assertEquals(a.getString(R.string.success_question_submitted), ShadowToast.getTextOfLatestToast());
        // Exactly one row proves the blank attempt wrote nothing. Column 0 is the id that the sync
        // lookup uses.
        try (Cursor c = TestData.db().rawQuery(
                "SELECT id, f_whatsapp_no, question, status FROM user_feedback", null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(OWNER, c.getString(1));
            assertEquals("How do I print a bill?", c.getString(2));
            assertEquals("Open", c.getString(3));
            assertTrue(TestData.pendingSync("user_feedback", c.getLong(0)));
        }
        assertTrue(chatTexts(a).contains("How do I print a bill?"));
        // While a question is Open, the input is disabled and the warning layout is shown. The
        // second click below still reaches the handler, which must refuse it with its own toast
        // and leave the row count at 1.
        assertFalse(input.isEnabled());
        assertEquals(View.VISIBLE, a.findViewById(R.id.layoutOpenWarning).getVisibility());

        // The lock holds on a second submit.
        input.setText("And another one?");
        a.findViewById(R.id.btnSend).performClick();
        assertEquals(a.getString(R.string.error_open_question_exists), ShadowToast.getTextOfLatestToast());
        assertEquals(1, TestData.count("user_feedback", null));
    }

    @Test
    public void answeredQuestionShowsItsAnswerAndUnlocksTheInput() {
        // The sync's pull writes answers into user_feedback like this.
        ContentValues v = new ContentValues();
        v.put("f_whatsapp_no", OWNER);
        v.put("date", "2024-05-01 10:00:00");
        v.put("question", "Can I add a second shop?");
        v.put("answer", "Yes, from the Profile screen.");
        v.put("status", "Answered");
        // The row is written straight to the table before the activity is built, so the screen
        // must read it when it is created.
        TestData.db().insertOrThrow("user_feedback", null, v);

        SupportActivity a = Robolectric.buildActivity(SupportActivity.class).setup().get();
        List<String> texts = chatTexts(a);
        assertTrue(texts.contains("Can I add a second shop?"));
        assertTrue(texts.contains("Yes, from the Profile screen."));
        // Once any question exists, the no-questions placeholder is gone.
        assertFalse(texts.contains(a.getString(R.string.label_no_questions)));
        assertTrue(((EditText) a.findViewById(R.id.etQuestion)).isEnabled());
        // An Answered status leaves the input enabled and the warning hidden, unlike an Open one.
        assertEquals(View.GONE, a.findViewById(R.id.layoutOpenWarning).getVisibility());
    }

    /** Every text shown in the chat bubbles. */
    private static List<String> chatTexts(SupportActivity a) {
        List<String> out = new ArrayList<>();
        collect(a.findViewById(R.id.layoutChat), out);
        return out;
    }

    /**
     * Walks depth-first. It adds the text of each TextView and visits the children of each
     * ViewGroup in order, so bubbles nested inside inner layouts are still found.
     */
    private static void collect(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
