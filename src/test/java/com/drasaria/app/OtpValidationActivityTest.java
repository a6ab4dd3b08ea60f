/*
 * Drives the OTP validation screen against a local backend process that SupabaseStubRule starts
 * with a known number and code. Empty and short codes are refused on the screen itself. A wrong
 * code is refused by the server and leaves no session. The right code then finishes the screen,
 * opens the dashboard, records the signed-in number, sets validation_status to 1 and queues the
 * user row for sync.
 */
package com.drasaria.app;

import static com.drasaria.app.SupabaseStubRule.NUMBER;
import static com.drasaria.app.SupabaseStubRule.OTP;
import static com.drasaria.app.SupabaseStubRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.EditText;
import android.widget.TextView;

import com.drasaria.app.activities.DashboardActivity;
import com.drasaria.app.activities.OtpValidationActivity;
import com.drasaria.app.utils.SupabaseAuthManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OtpValidationActivityTest {

    /**
     * Before start(), the rule points the app at a free port that nothing listens on.
     */
    @Rule public SupabaseStubRule stub = new SupabaseStubRule();

    @Test
    public void wrongCodeIsRefusedAndRightCodeValidatesAndOpensDashboard() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestData.user(NUMBER, "Shop");
        // An unvalidated user whose deadline date, 2999-12-31, must appear in the screen's
        // subtitle.
        TestData.userColumn("validation_status", 0);
        TestData.userColumn("active_until_date", "2999-12-31");
        // The process is started before the activity is built, so every server call the screen
        // makes can reach it.
        stub.start();
        OtpValidationActivity activity = Robolectric.buildActivity(OtpValidationActivity.class).setup().get();
        TextView error = activity.findViewById(R.id.tvOtpError);
        EditText code = activity.findViewById(R.id.etOtpCode);
        assertEquals(app.getString(R.string.label_validation_subtitle_with_date, "2999-12-31"),
                ((TextView) activity.findViewById(R.id.tvValidationDeadline)).getText().toString());

        // The empty and three-digit checks set the error text straight away, so no waiting is
        // needed here.
        activity.findViewById(R.id.btnSubmitOtp).performClick();
        assertEquals(app.getString(R.string.error_otp_empty), error.getText().toString());
        code.setText("123");
        activity.findViewById(R.id.btnSubmitOtp).performClick();
        assertEquals(app.getString(R.string.error_otp_invalid_length), error.getText().toString());
        code.setText("111111");
        activity.findViewById(R.id.btnSubmitOtp).performClick();
        String failed = app.getString(R.string.error_otp_validation_failed);
        // The server check runs in the background and posts back to the main looper, so waitUntil
        // idles that looper until the failure text appears.
        waitUntil(() -> failed.equals(error.getText().toString()));
        assertFalse(new SupabaseAuthManager(app).hasSession());

        code.setText(OTP);
        activity.findViewById(R.id.btnSubmitOtp).performClick();
        // A successful check finishes the activity, and that is the signal that the dashboard was
        // started.
        waitUntil(activity::isFinishing);

        assertEquals(DashboardActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(NUMBER, new SupabaseAuthManager(app).getSignedInWhatsappNo());
        assertEquals(1, TestData.count("user_master", "validation_status = 1"));
        // The status change on the local user row is marked as pending sync.
        assertTrue(TestData.pendingSync("user_master", NUMBER));
    }
}
