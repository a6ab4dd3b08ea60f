/*
 * Exercises the header and navigation drawer on DashboardActivity and MakeBillActivity, with
 * user_master rows from TestData deciding which drawer items show and which are gated. next()
 * reads and consumes the start that Robolectric recorded, so each check sees only the start caused
 * by the click just before it. settle() advances the main looper and the drawer's scroll, so open
 * and closed states are final before they are checked. signIn() writes tokens straight into the
 * auth preferences so the screens count as signed in.
 */
package com.drasaria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.drasaria.app.activities.AccountBlockedActivity;
import com.drasaria.app.activities.AddExpenseActivity;
import com.drasaria.app.activities.BusinessHealthActivity;
import com.drasaria.app.activities.BusinessSalesActivity;
import com.drasaria.app.activities.ContactActivity;
import com.drasaria.app.activities.CustomerLedgerActivity;
import com.drasaria.app.activities.DashboardActivity;
import com.drasaria.app.activities.DataSyncActivity;
import com.drasaria.app.activities.DbTesterActivity;
import com.drasaria.app.activities.MakeBillActivity;
import com.drasaria.app.activities.ModifyCustomerItemActivity;
import com.drasaria.app.activities.OtpValidationActivity;
import com.drasaria.app.activities.ProfileActivity;
import com.drasaria.app.activities.ReceivePaymentActivity;
import com.drasaria.app.activities.RemindersActivity;
import com.drasaria.app.activities.SettingsActivity;
import com.drasaria.app.activities.SubscriptionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** The header and drawer every BaseActivity screen carries. */
@RunWith(RobolectricTestRunner.class)
public class DrawerNavigationTest {

    /**
     * The owner number used for the seeded user_master row.
     */
    private static final String OWNER = "923001112223";

    /**
     * setup() runs the activity through onCreate to onResume before any check. The blocked-account
     * test calls create() alone instead.
     */
    private static Activity start(Class<? extends Activity> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }

    /** Runs the drawer's slide to its end: Robolectric draws no frames, which would step it. */
    private static void settle(DrawerLayout drawer) {
        // Forty steps of 20 ms cover 800 ms of animation. Each computeScroll moves the drawer to
        // where its slide should be at the advanced clock.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
    }

    /** The class of the next screen the activity started, or null when it started none. */
    private static String next(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    private static void signIn() {
        // commit() writes synchronously, so a screen built right after sees the tokens.
        RuntimeEnvironment.getApplication().getSharedPreferences("supabase_auth", Context.MODE_PRIVATE)
                .edit().putString("access_token", "a").putString("refresh_token", "r").commit();
    }

    @Test
    public void hamburgerOpensTheDrawerAndEachItemClosesItAndOpensItsScreen() {
        TestData.user(OWNER, "Shop");
        // Setting the three admin columns to 1 shows Settings, Subscription and DB tester, so
        // every entry in the table below can be clicked.
        for (String col : new String[]{"screen_settings", "screen_subscription", "screen_db_tester"})
            TestData.userColumn(col, 1);
        Activity a = start(DashboardActivity.class);
        DrawerLayout drawer = a.findViewById(R.id.drawerLayout);
        Object[][] items = {
                {R.id.drawerMakeBill, MakeBillActivity.class},
                {R.id.drawerReceivePayment, ReceivePaymentActivity.class},
                {R.id.drawerAddExpense, AddExpenseActivity.class},
                {R.id.drawerReminders, RemindersActivity.class},
                {R.id.drawerModifyCustomerItem, ModifyCustomerItemActivity.class},
                {R.id.drawerBusinessHealth, BusinessHealthActivity.class},
                {R.id.drawerBusinessSales, BusinessSalesActivity.class},
                {R.id.drawerCustomerLedger, CustomerLedgerActivity.class},
                {R.id.drawerProfile, ProfileActivity.class},
                {R.id.drawerContactUs, ContactActivity.class},
                {R.id.drawerDataSync, DataSyncActivity.class},
                {R.id.drawerValidationPending, OtpValidationActivity.class},
                {R.id.drawerSettings, SettingsActivity.class},
                {R.id.drawerSubscription, SubscriptionActivity.class},
                {R.id.drawerDbTester, DbTesterActivity.class},
        };
        // Each round opens the drawer with the hamburger, clicks one entry, and expects the drawer
        // closed and that entry's screen started. The activity stays on the dashboard, so one
        // instance serves all fifteen rounds. Validation pending is visible because no session is
        // stored.
        for (Object[] item : items) {
            a.findViewById(R.id.tvHamburger).performClick();
            settle(drawer);
            assertTrue(drawer.isDrawerOpen(GravityCompat.START));
            View entry = a.findViewById((Integer) item[0]);
            assertEquals(View.VISIBLE, entry.getVisibility());
            entry.performClick();
            settle(drawer);
            assertFalse(drawer.isDrawerOpen(GravityCompat.START));
            assertEquals(((Class<?>) item[1]).getName(), next(a));
        }
    }

    @Test
    public void permissionGateShowsTheUpgradeDialogOnlyForAColumnOfZero() {
        // No user_master row: no restriction.
        Activity a = start(DashboardActivity.class);
        // performClick calls the item's listener directly, so the drawer need not be open.
        a.findViewById(R.id.drawerReceivePayment).performClick();
        assertEquals(ReceivePaymentActivity.class.getName(), next(a));

        TestData.user(OWNER, "Shop");
        // A column of 0 blocks the screen: nothing starts, and an upgrade dialog names the screen
        // by its drawer label. Its positive button dismisses the dialog and opens the subscription
        // screen.
        TestData.userColumn("screen_receive_payment", 0);
        a.findViewById(R.id.drawerReceivePayment).performClick();
        assertNull(next(a));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ShadowAlertDialog shadow = shadowOf(dialog);
        assertEquals(a.getString(R.string.upgrade_title), shadow.getTitle().toString());
        assertEquals(a.getString(R.string.upgrade_message, a.getString(R.string.drawer_receive_payment)),
                shadow.getMessage().toString());
        assertEquals(a.getString(R.string.upgrade_btn_later),
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets work posted from the button click run before isShowing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(SubscriptionActivity.class.getName(), next(a));

        // The activity was built while the column was 0, yet the same click now gets through, so
        // the column is read at click time, not at creation.
        TestData.userColumn("screen_receive_payment", 1);
        a.findViewById(R.id.drawerReceivePayment).performClick();
        assertEquals(ReceivePaymentActivity.class.getName(), next(a));
    }

    @Test
    public void adminItemsAreHiddenAndInertUnlessTheirColumnIsOne() {
        TestData.user(OWNER, "Shop");
        // Only screen_subscription is set, so the Settings and DB tester items stay GONE, and
        // clicking them directly still starts nothing.
        TestData.userColumn("screen_subscription", 1);
        Activity a = start(DashboardActivity.class);
        assertEquals(View.VISIBLE, a.findViewById(R.id.drawerSubscription).getVisibility());
        for (int id : new int[]{R.id.drawerSettings, R.id.drawerDbTester}) {
            View item = a.findViewById(id);
            assertEquals(View.GONE, item.getVisibility());
            item.performClick();
            assertNull(next(a));
        }
    }

    @Test
    public void validationPendingShowsWhenUnvalidatedOrSignedOut() {
        TestData.user(OWNER, "Shop");
        // A new dashboard is built for each check because visibility is decided when the screen is
        // built. The item shows with no session, hides after signIn(), and shows again for
        // validation_status 0 even when signed in.
        assertEquals(View.VISIBLE, start(DashboardActivity.class)
                .findViewById(R.id.drawerValidationPending).getVisibility());
        signIn();
        assertEquals(View.GONE, start(DashboardActivity.class)
                .findViewById(R.id.drawerValidationPending).getVisibility());
        TestData.userColumn("validation_status", 0);
        assertEquals(View.VISIBLE, start(DashboardActivity.class)
                .findViewById(R.id.drawerValidationPending).getVisibility());
    }

    @Test
    public void homeIconIsHiddenOnTheDashboardAndOpensItElsewhere() {
        // The dashboard hides its own home icon. Other screens show it and return with CLEAR_TOP
        // and SINGLE_TOP, so an existing dashboard is reused rather than stacked.
        assertEquals(View.GONE, start(DashboardActivity.class).findViewById(R.id.tvHomeIcon).getVisibility());
        Activity a = start(MakeBillActivity.class);
        View home = a.findViewById(R.id.tvHomeIcon);
        assertEquals(View.VISIBLE, home.getVisibility());
        home.performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, i.getFlags());
    }

    @Test
    public void headerContactUsOpensWhatsAppAndTheFooterShowsTheVersion() {
        Activity a = start(DashboardActivity.class);
        // The header's contact link opens a wa.me link as a plain VIEW intent, with no chooser,
        // and the footer shows the version name.
        a.findViewById(R.id.tvContactUs).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://wa.me/15555550100", i.getDataString());
        assertEquals("v1.0", ((TextView) a.findViewById(R.id.tvAppVersion)).getText().toString());
    }

    @Test
    public void aBlockedAccountSendsEveryScreenToTheBlockedScreen() {
        TestData.user(OWNER, "Shop");
        TestData.userColumn("active_status", 0);
        for (Class<? extends Activity> screen : new Class[]{DashboardActivity.class, MakeBillActivity.class}) {
            // Only create() runs, because the block check happens in onCreate. It starts the
            // blocked screen with NEW_TASK and CLEAR_TASK, finishes the activity, and never
            // inflates the drawer layout.
            Activity a = Robolectric.buildActivity(screen).create().get();
            Intent i = shadowOf(a).getNextStartedActivity();
            assertEquals(AccountBlockedActivity.class.getName(), i.getComponent().getClassName());
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, i.getFlags());
            assertTrue(a.isFinishing());
            assertNull(a.findViewById(R.id.drawerLayout));
        }
    }
}
