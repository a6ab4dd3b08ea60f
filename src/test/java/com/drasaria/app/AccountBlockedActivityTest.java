/*
 * Drives AccountBlockedActivity under Robolectric against the backend served by SupabaseStubRule,
 * with one local user_master row seeded for NUMBER before each test and then altered column by
 * column through TestData. The tests cover three kinds of block. An expired trial can be cleared
 * with the OTP code, which opens the dashboard and queues the row for upload. An active_status
 * block stays in place when the backend refuses status reads. The contact button opens a WhatsApp
 * chat with support. Every column change must come before open(), because the activity reads the
 * account state when it is created.
 */
package com.drasaria.app;

import static com.drasaria.app.SupabaseStubRule.NUMBER;
import static com.drasaria.app.SupabaseStubRule.OTP;
import static com.drasaria.app.SupabaseStubRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.drasaria.app.activities.AccountBlockedActivity;
import com.drasaria.app.activities.DashboardActivity;
import com.drasaria.app.activities.DataSyncActivity;
import com.drasaria.app.dao.UserMasterDAO;
import com.drasaria.app.database.DatabaseHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountBlockedActivityTest {

    @Rule public SupabaseStubRule stub = new SupabaseStubRule();

    private final Application app = RuntimeEnvironment.getApplication();
    private AccountBlockedActivity activity;

    @Before
    public void setUp() {
        // Seeds the account row that the local status check reads; without it there is no account
        // to block.
        TestData.user(NUMBER, "Shop");
    }

    private void open() {
        // setup() takes the activity through create, start and resume, so its views exist and
        // onCreate has already read the seeded columns.
        activity = Robolectric.buildActivity(AccountBlockedActivity.class).setup().get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void submit(String code) {
        ((EditText) activity.findViewById(R.id.etOtpCode)).setText(code);
        activity.findViewById(R.id.btnSubmitOtp).performClick();
    }

    @Test
    public void trialEndedAccountIsValidatedByTheRightCodeAndOpensDashboard() throws Exception {
        // validation_status 0 together with an active_until_date in the past is the combination
        // that the reason label below reports as needing validation.
        TestData.userColumn("validation_status", 0);
        TestData.userColumn("active_until_date", "2020-01-01");
        stub.start();
        // Any screen sends a blocked account here (and finishes in onCreate).
        DataSyncActivity other = Robolectric.buildActivity(DataSyncActivity.class).create().get();
        assertEquals(AccountBlockedActivity.class.getName(),
                shadowOf(other).getNextStartedActivity().getComponent().getClassName());
        open();
        // A block that validation can clear shows the OTP entry and hides the status check button.
        assertEquals(app.getString(R.string.label_blocked_needs_validation), text(R.id.tvBlockedReason));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutOtpSection).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btnVerifyStatus).getVisibility());

        // Checks run in this order: an empty code, then a code of the wrong length (5 digits),
        // then a well-formed but wrong code, which goes to the backend.
        submit("");
        assertEquals(app.getString(R.string.error_otp_empty), text(R.id.tvOtpError));
        submit("12345");
        assertEquals(app.getString(R.string.error_otp_invalid_length), text(R.id.tvOtpError));
        submit("000000");
        String failed = app.getString(R.string.error_otp_validation_failed);
        // The backend answer comes back asynchronously, so the test polls until the error text
        // appears.
        waitUntil(() -> failed.equals(text(R.id.tvOtpError)));
        // A refused code leaves the local account blocked.
        assertTrue(new UserMasterDAO(DatabaseHelper.getInstance(app)).checkLocalAccountStatus().isBlocked);

        submit(OTP);
        // The accepted code finishes the activity asynchronously, so the test waits for
        // isFinishing before reading the next started intent.
        waitUntil(activity::isFinishing);
        assertEquals(DashboardActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Exactly one row is now validated, and it has a pending sync_control entry so the change
        // goes up on the next sync.
        assertEquals(1, TestData.count("user_master", "validation_status = 1"));
        assertTrue(TestData.pendingSync("user_master", NUMBER));
    }

    @Test
    public void blockedAccountStaysBlockedBecauseStatusReadsAreRefused() throws Exception {
        TestData.userColumn("active_status", 0);
        TestData.userColumn("reason_active_status", "Payment overdue");
        // The backend's copy of the row says active; the stand-in never serves it.
        stub.start("{\"user_master\":{\"" + NUMBER + "|" + NUMBER + "\":{\"whatsapp_no\":\"" + NUMBER
                + "\",\"active_status\":1,\"validation_status\":1}}}").signIn();
        open();
        // For an active_status block the screen shows the stored reason_active_status text as it
        // is.
        assertEquals("Payment overdue", text(R.id.tvBlockedReason));
        // This kind of block cannot be cleared by a code, so the OTP section is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.layoutOtpSection).getVisibility());

        activity.findViewById(R.id.btnVerifyStatus).performClick();
        String stillBlocked = app.getString(R.string.label_still_blocked);
        waitUntil(() -> stillBlocked.equals(ShadowToast.getTextOfLatestToast()));

        // No screen is started and the local row is still inactive, so a refused status read never
        // unblocks the account.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(1, TestData.count("user_master", "active_status = 0"));
    }

    @Test
    public void contactUsOpensWhatsAppChatWithSupport() {
        // No backend is started: the contact button needs only the local number.
        TestData.userColumn("active_status", 0);
        open();

        activity.findViewById(R.id.btnContactUs).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        // The activity may wrap the chat intent in a chooser, so the inner intent is unwrapped
        // before its link is checked.
        Intent chat = Intent.ACTION_CHOOSER.equals(started.getAction())
                ? started.getParcelableExtra(Intent.EXTRA_INTENT) : started;
        assertTrue(chat.getDataString().startsWith("https://wa.me/920000000000?text="));
        // The prefilled message ends with the user's own number, so support can tell who is
        // writing.
        assertTrue(chat.getData().getQueryParameter("text").endsWith("Mera number: " + NUMBER));
    }
}
