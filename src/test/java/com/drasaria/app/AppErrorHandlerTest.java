/*
 * Checks that AppErrorHandler.handle both shows a dialog and writes an app_log row. The dialog
 * message is built from a per-type message string plus, where the type has one, a steps string.
 */
package com.drasaria.app;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.widget.TextView;

import com.drasaria.app.activities.DashboardActivity;
import com.drasaria.app.utils.AppErrorHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppErrorHandlerTest {

    /**
     * Calls handle with a fixed location, then reads the message view of the latest AlertDialog.
     */
    private static String shown(DashboardActivity a, Exception e, AppErrorHandler.ErrorType type) {
        AppErrorHandler.handle(a, e, "Test.where", type);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void handleLogsTheErrorAndShowsTheTextsOfItsType() {
        DashboardActivity a = Robolectric.buildActivity(DashboardActivity.class).setup().get();

        // For NETWORK the message and the steps are joined by a blank line.
        assertEquals(a.getString(R.string.error_msg_network) + "\n\n" + a.getString(R.string.error_steps_network),
                shown(a, new java.io.IOException("down"), AppErrorHandler.ErrorType.NETWORK));
        // VALIDATION has no steps string: only its message shows.
        assertEquals(a.getString(R.string.error_msg_validation),
                shown(a, new IllegalArgumentException("bad"), AppErrorHandler.ErrorType.VALIDATION));
        // Both calls log. The pattern matches only the network entry, whose error text begins with
        // the location, a colon and the exception's toString.
        assertEquals(1, TestData.count("app_log", "error LIKE ?", "Test.where: java.io.IOException: down%"));
    }
}
