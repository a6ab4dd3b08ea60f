package com.drasaria.app.base;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.drasaria.app.R;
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
import com.drasaria.app.dao.UserMasterDAO;
import com.drasaria.app.database.DatabaseHelper;
import com.drasaria.app.utils.AppErrorHandler;
import com.drasaria.app.utils.SupabaseAuthManager;

/**
 * BaseActivity — extended by all app screens.
 * Provides the top header bar and slide-out navigation drawer.
 * Subclasses only need to implement:
 *   - getContentLayoutId() → their screen's XML layout
 *   - getScreenTitle()     → header text (R.string.xxx)
 *   - onScreenReady()      → called after header and drawer are set up; init views here
 */
public abstract class BaseActivity extends AppCompatActivity {

    // Drawer layout and header views
    private DrawerLayout drawerLayout;
    private TextView tvHamburger;
    private TextView tvToolbarTitle;
    private TextView tvHomeIcon;
    private TextView tvContactUs;

    // Navigation drawer items
    private View drawerHome, drawerMakeBill, drawerReceivePayment, drawerAddExpense, drawerReminders;
    private View drawerModifyCustomerItem, drawerBusinessHealth, drawerBusinessSales, drawerProfile, drawerSettings;
    private View drawerContactUs, drawerDataSync, drawerValidationPending, drawerSubscription;
    private View drawerCustomerLedger, drawerDbTester;

    // ── Lifecycle ────────────────────────────────────────────────

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ── Check if account is blocked — show blocked screen instead ──
        UserMasterDAO userDAO = new UserMasterDAO(DatabaseHelper.getInstance(this));
        // The blocked check runs before setContentView and returns early, so on this path no
        // header, drawer or content is built and onScreenReady is never called.
        if (userDAO.checkLocalAccountStatus().isBlocked) {
            Intent blocked = new Intent(this, AccountBlockedActivity.class);
            // NEW_TASK with CLEAR_TASK empties the task, so Back from the blocked screen cannot
            // return to any earlier screen.
            blocked.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(blocked);
            // Finishing here keeps this half-initialised activity from staying in the back stack.
            finish();
            return;
        }

        setContentView(R.layout.activity_base);

        // Draw edge-to-edge so the root column and drawer padding can apply the system bar insets themselves.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        // Contrast enforcement exists only from API 29. Turning it off stops the system drawing a
        // scrim behind the transparent bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            getWindow().setStatusBarContrastEnforced(false);
            getWindow().setNavigationBarContrastEnforced(false);
        }
        WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        // Passing false draws light status and navigation bar icons, which relies on a dark header
        // and bottom background.
        insetsController.setAppearanceLightStatusBars(false);
        insetsController.setAppearanceLightNavigationBars(false);

        // Root column: header + content get top/bottom padding so nothing sits under status bar or gesture nav.
        View rootColumn = findViewById(R.id.rootContentColumn);
        if (rootColumn != null) {
            // Returning the insets unconsumed lets the drawer panel's listener below receive the
            // same values.
            ViewCompat.setOnApplyWindowInsetsListener(rootColumn, (v, insets) -> {
                Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                // Left and right padding are kept, and top and bottom are replaced by the bar
                // sizes. For example, a 24dp status bar and a 48dp gesture bar give 24dp top and
                // 48dp bottom padding.
                v.setPadding(v.getPaddingLeft(), bars.top, v.getPaddingRight(), bars.bottom);
                return insets;
            });
        }
        // Drawer panel: inset its top so menu items aren't under the status bar.
        View navDrawer = findViewById(R.id.navigationDrawer);
        if (navDrawer != null) {
            ViewCompat.setOnApplyWindowInsetsListener(navDrawer, (v, insets) -> {
                Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                // Only the top is inset; the panel keeps its own bottom padding.
                v.setPadding(v.getPaddingLeft(), bars.top, v.getPaddingRight(), v.getPaddingBottom());
                return insets;
            });
        }

        // Set up the header bar
        bindBaseViews();
        // The title is a string resource id, and this needs bindBaseViews to have run after
        // setContentView.
        tvToolbarTitle.setText(getScreenTitle());

        // Hide home icon if we're already on the Dashboard
        boolean isDashboard = this instanceof DashboardActivity;
        // The instanceof check also hides the icon on any subclass of DashboardActivity.
        tvHomeIcon.setVisibility(isDashboard ? View.GONE : View.VISIBLE);

        // Inflate the screen's specific content into the content frame
        getLayoutInflater().inflate(getContentLayoutId(),
                findViewById(R.id.contentFrame), true);

        // Wire up drawer click listeners
        setupClickListeners();

        // Show/hide Validation Pending drawer item based on user validation state.
        updateValidationPendingVisibility();

        // Admin-only: when 1 in DB, screen is shown; when 0, hidden. Same pattern for all admin screens.
        updateAdminScreenVisibility();

        // Notify subclass that the screen is ready to be initialized
        onScreenReady();
    }

    /** Show Validation Pending in drawer if the user still needs validation or has no session. */
    private void updateValidationPendingVisibility() {
        // This is null when the layout has no such item, and then there is nothing to toggle.
        if (drawerValidationPending == null) return;
        try {
            UserMasterDAO userDAO = new UserMasterDAO(DatabaseHelper.getInstance(this));
            boolean needsValidation = userDAO.needsValidation();
            boolean signedIn = new SupabaseAuthManager(this).hasSession();
            // The item shows if either the local row still needs validation or there is no auth
            // session. Any failure hides it.
            boolean shouldShow = needsValidation || !signedIn;
            drawerValidationPending.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            drawerValidationPending.setVisibility(View.GONE);
        }
    }

    // ── Abstract methods for subclasses ──────────────────────────

    /** Return the layout resource ID for this screen's content body. */
    protected abstract int getContentLayoutId();

    /** Return the string resource ID for the header title. */
    protected abstract int getScreenTitle();

    /** Called after header, drawer, and content are all set up. */
    protected abstract void onScreenReady();

    // ── Header & Drawer Setup ────────────────────────────────────

    /** Find all the header and drawer views by their IDs. */
    private void bindBaseViews() {
        // These lookups only work after setContentView(activity_base). Any id missing from that
        // layout stays null, and each use checks for null.
        drawerLayout = findViewById(R.id.drawerLayout);
        tvHamburger = findViewById(R.id.tvHamburger);
        tvToolbarTitle = findViewById(R.id.tvToolbarTitle);
        tvHomeIcon = findViewById(R.id.tvHomeIcon);
        tvContactUs = findViewById(R.id.tvContactUs);

        drawerHome = findViewById(R.id.drawerHome);
        drawerMakeBill        = findViewById(R.id.drawerMakeBill);
        drawerReceivePayment  = findViewById(R.id.drawerReceivePayment);
        drawerAddExpense      = findViewById(R.id.drawerAddExpense);
        drawerReminders       = findViewById(R.id.drawerReminders);
        drawerModifyCustomerItem = findViewById(R.id.drawerModifyCustomerItem);
        drawerBusinessHealth  = findViewById(R.id.drawerBusinessHealth);
        drawerBusinessSales   = findViewById(R.id.drawerBusinessSales);
        drawerProfile         = findViewById(R.id.drawerProfile);
        drawerSettings        = findViewById(R.id.drawerSettings);
        drawerContactUs       = findViewById(R.id.drawerContactUs);
        drawerDataSync         = findViewById(R.id.drawerDataSync);
        drawerValidationPending = findViewById(R.id.drawerValidationPending);
        drawerSubscription     = findViewById(R.id.drawerSubscription);
        drawerCustomerLedger  = findViewById(R.id.drawerCustomerLedger);
        drawerDbTester        = findViewById(R.id.drawerDbTester);

        bindAndDisplayAppVersion();
    }

    /** Read the app's version name from package info and show it in the drawer footer. */
    private void bindAndDisplayAppVersion() {
        TextView tvAppVersion = findViewById(R.id.tvAppVersion);
        if (tvAppVersion == null) return;
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionName = packageInfo.versionName;
            // For example, a versionName of "2.3.1" is shown as "v2.3.1".
            tvAppVersion.setText("v" + versionName);
        } catch (Exception e) {
            // If the package lookup fails, the footer is left blank.
            tvAppVersion.setText("");
        }
    }

    /** Wire up all click listeners for header buttons and drawer items. */
    private void setupClickListeners() {

        // Hamburger — open drawer from left
        if (tvHamburger != null)
            tvHamburger.setOnClickListener(v ->
                    drawerLayout.openDrawer(findViewById(R.id.navigationDrawer)));

        // Home icon — go to Dashboard
        if (tvHomeIcon != null)
            tvHomeIcon.setOnClickListener(v -> goToDashboard());

        // The header Contact Us opens WhatsApp directly, while the drawer Contact Us item opens
        // ContactActivity.
        if (tvContactUs != null)
            tvContactUs.setOnClickListener(v -> openWhatsAppSupport());

        // Drawer: Home
        if (drawerHome != null)
            drawerHome.setOnClickListener(v -> {
                // Each item closes the drawer before navigating, so the drawer is already shut
                // when the user comes back to this screen.
                closeDrawer();
                goToDashboard();
            });

        // Drawer: Make Bill (requires screen_make_bill permission)
        if (drawerMakeBill != null)
            drawerMakeBill.setOnClickListener(v -> {
                closeDrawer();
                navigateWithPermission(MakeBillActivity.class, "screen_make_bill",
                        getString(R.string.drawer_make_bill));
            });

        // Drawer: Receive Payment (requires screen_receive_payment permission)
        if (drawerReceivePayment != null)
            drawerReceivePayment.setOnClickListener(v -> {
                closeDrawer();
                navigateWithPermission(ReceivePaymentActivity.class, "screen_receive_payment",
                        getString(R.string.drawer_receive_payment));
            });

        // Drawer: Add Expense (requires screen_add_expense permission)
        if (drawerAddExpense != null)
            drawerAddExpense.setOnClickListener(v -> {
                closeDrawer();
                navigateWithPermission(AddExpenseActivity.class, "screen_add_expense",
                        getString(R.string.drawer_add_expense));
            });

        // Drawer: Reminders (requires screen_reminders permission)
        if (drawerReminders != null)
            drawerReminders.setOnClickListener(v -> {
                closeDrawer();
                navigateWithPermission(RemindersActivity.class, "screen_reminders",
                        getString(R.string.drawer_reminders));
            });

        // Drawer: Modify Customer Item (no permission gate — always available)
        if (drawerModifyCustomerItem != null)
            drawerModifyCustomerItem.setOnClickListener(v -> {
                closeDrawer();
                navigateTo(ModifyCustomerItemActivity.class);
            });

        // Drawer: Business Health (requires screen_business_health permission)
        if (drawerBusinessHealth != null)
            drawerBusinessHealth.setOnClickListener(v -> {
                closeDrawer();
                navigateWithPermission(BusinessHealthActivity.class, "screen_business_health",
                        getString(R.string.drawer_business_health));
            });

        // Drawer: Business Sales (requires screen_business_sales permission)
        if (drawerBusinessSales != null)
            drawerBusinessSales.setOnClickListener(v -> {
                closeDrawer();
                navigateWithPermission(BusinessSalesActivity.class, "screen_business_sales",
                        getString(R.string.drawer_business_sales));
            });

        // Drawer: Customer Ledger (requires screen_customer_ledger permission)
        if (drawerCustomerLedger != null)
            drawerCustomerLedger.setOnClickListener(v -> {
                closeDrawer();
                navigateWithPermission(CustomerLedgerActivity.class, "screen_customer_ledger",
                        getString(R.string.drawer_customer_ledger));
            });

        // Drawer: Profile (requires screen_profile permission)
        if (drawerProfile != null)
            drawerProfile.setOnClickListener(v -> {
                closeDrawer();
                navigateWithPermission(ProfileActivity.class, "screen_profile",
                        getString(R.string.drawer_profile));
            });

        // Drawer: Settings — admin-only, checked via user_master.screen_settings (1/0)
        if (drawerSettings != null)
            drawerSettings.setOnClickListener(v -> {
                closeDrawer();
                navigateWithAdminScreenCheck(SettingsActivity.class, "screen_settings");
            });

        // Drawer: Contact Us → opens the Contact screen
        if (drawerContactUs != null)
            drawerContactUs.setOnClickListener(v -> {
                closeDrawer();
                navigateTo(ContactActivity.class);
            });

        // Drawer: Data Sync
        if (drawerDataSync != null)
            drawerDataSync.setOnClickListener(v -> {
                closeDrawer();
                navigateTo(DataSyncActivity.class);
            });

        // Drawer: Validation Pending — opens OTP screen to validate account
        if (drawerValidationPending != null)
            drawerValidationPending.setOnClickListener(v -> {
                closeDrawer();
                navigateTo(OtpValidationActivity.class);
            });

        // Drawer: Subscription — only when 1 in DB; when 0 option is removed from drawer
        if (drawerSubscription != null)
            drawerSubscription.setOnClickListener(v -> {
                closeDrawer();
                navigateWithAdminScreenCheck(SubscriptionActivity.class, "screen_subscription");
            });

        // Drawer: DbTester — admin-only, via user_master.screen_db_tester
        if (drawerDbTester != null)
            drawerDbTester.setOnClickListener(v -> {
                closeDrawer();
                navigateWithAdminScreenCheck(DbTesterActivity.class, "screen_db_tester");
            });
    }

    // ── Navigation helpers ───────────────────────────────────────

    /**
     * Check a screen permission from the local user_master DB, then navigate.
     * If the permission is not 1 (denied), show an upgrade dialog instead.
     *
     * @param targetActivity  The class to launch if permission is granted
     * @param permissionCol   DB column name, e.g. "screen_make_bill"
     * @param featureName     Human-readable feature name for the upgrade dialog
     */
    protected void navigateWithPermission(Class<?> targetActivity,
                                           String permissionCol, String featureName) {
        // No user row means no restriction
        boolean allowed = true;
        try {
            SQLiteDatabase db = DatabaseHelper.getInstance(this).getReadableDatabase();
            // permissionCol is used as a column name, so it must be a fixed user_master column and
            // not user input. Only the first row is read, because of the "1" limit.
            Cursor c = db.query("user_master", new String[]{permissionCol},
                    null, null, null, null, null, "1");
            // With no row, allowed stays true, so the feature is open. Only a value of exactly 1
            // grants access when a row exists; any other value denies it.
            if (c != null && c.moveToFirst()) {
                allowed = c.getInt(0) == 1;
            }
            if (c != null) c.close();
        } catch (Exception e) {
            // Query failures are logged and fail open: the user is navigated rather than shown the
            // upgrade dialog.
            AppErrorHandler.logSilent(this, e, "BaseActivity.navigateWithPermission");
            // On error, allow navigation
            allowed = true;
        }

        if (allowed) {
            navigateTo(targetActivity);
        } else {
            showUpgradeDialog(featureName);
        }
    }

    /**
     * Admin-only screens (e.g. Subscription, Settings, DbTester):
     * show and allow navigation only when user_master.{permissionCol} == 1;
     * when 0 (or missing), do not navigate (screen stays hidden).
     */
    protected void navigateWithAdminScreenCheck(Class<?> targetActivity, String screenPermissionCol) {
        try {
            SQLiteDatabase db = DatabaseHelper.getInstance(this).getReadableDatabase();
            Cursor c = db.query("user_master", new String[]{screenPermissionCol},
                    null, null, null, null, null, "1");
            // This starts at 0, so a missing row means no navigation. That is the opposite default
            // to navigateWithPermission.
            int value = 0;
            if (c != null && c.moveToFirst()) {
                value = c.getInt(0);
            }
            if (c != null) c.close();
            // Any value other than 1 does nothing silently: no dialog, and the drawer has already
            // been closed.
            if (value == 1) navigateTo(targetActivity);
            // When 0 or missing: do not navigate (screen is hidden)
        } catch (Exception e) {
            // Errors are only logged; the user stays on the current screen.
            AppErrorHandler.logSilent(this, e, "BaseActivity.navigateWithAdminScreenCheck");
        }
    }

    /**
     * Hide/show admin-only drawer items (Settings, Subscription, DbTester) based on
     * user_master columns (1/0), loaded locally. When 0 at user level, screen stays hidden.
     */
    private void updateAdminScreenVisibility() {
        // All admin items default to hidden, so an empty table or a failed query hides them.
        boolean showSettings = false;
        boolean showSubscription = false;
        boolean showDbTester = false;
        try {
            SQLiteDatabase db = DatabaseHelper.getInstance(this).getReadableDatabase();
            Cursor c = db.query("user_master",
                    new String[]{"screen_settings", "screen_subscription", "screen_db_tester"},
                    null, null, null, null, null, "1");
            if (c != null && c.moveToFirst()) {
                // Column indexes follow the projection order above: 0 is settings, 1 is
                // subscription, 2 is db tester.
                showSettings = c.getInt(0) == 1;
                showSubscription = c.getInt(1) == 1;
                showDbTester = c.getInt(2) == 1;
            }
            if (c != null) c.close();
        } catch (Exception e) {
            // On error all admin items stay hidden
            showSettings = false;
            showSubscription = false;
            showDbTester = false;
        }
        if (drawerSettings != null)
            drawerSettings.setVisibility(showSettings ? View.VISIBLE : View.GONE);
        if (drawerSubscription != null)
            drawerSubscription.setVisibility(showSubscription ? View.VISIBLE : View.GONE);
        if (drawerDbTester != null)
            drawerDbTester.setVisibility(showDbTester ? View.VISIBLE : View.GONE);
    }

    /** Show a dialog telling the user to upgrade their plan. */
    private void showUpgradeDialog(String featureName) {
        // "View plans" opens SubscriptionActivity through navigateTo directly, without the
        // screen_subscription check the drawer item applies.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.upgrade_title))
                .setMessage(getString(R.string.upgrade_message, featureName))
                .setPositiveButton(getString(R.string.upgrade_btn_view_plans), (dialog, which) -> {
                    dialog.dismiss();
                    navigateTo(SubscriptionActivity.class);
                })
                .setNegativeButton(getString(R.string.upgrade_btn_later), (dialog, which) -> dialog.dismiss())
                .setCancelable(true)
                .show();
    }

    /**
     * Navigate to a different screen.
     * If we're already on that screen, just close the drawer.
     */
    protected void navigateTo(Class<?> targetActivity) {
        // This is exact class equality, so a subclass of targetActivity does not count as already
        // being there.
        if (getClass().equals(targetActivity)) {
            closeDrawer();
            return;
        }
        Intent intent = new Intent(this, targetActivity);
        startActivity(intent);
    }

    /** Navigate to Dashboard, clearing the activities above it. */
    protected void goToDashboard() {
        // Already on the Dashboard, or on a subclass of it, so there is nowhere to go.
        if (this instanceof DashboardActivity) return;
        Intent intent = new Intent(this, DashboardActivity.class);
        // CLEAR_TOP finishes every activity above an existing Dashboard in this task. SINGLE_TOP
        // then reuses that instance through onNewIntent instead of recreating it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /** Close the drawer if it's open. */
    protected void closeDrawer() {
        // closeDrawers closes every drawer in the layout and has no effect when none is open.
        if (drawerLayout != null) drawerLayout.closeDrawers();
    }

    // ── WhatsApp Support ─────────────────────────────────────────

    /** Opens WhatsApp chat to the business WhatsApp /contact number. */
    private void openWhatsAppSupport() {
        try {
            String businessWhatsAppContact = "15555550100";
            // wa.me links take digits only, so spaces, '+' and dashes are stripped. For example,
            // "+12 34-56" becomes "123456".
            String cleaned = businessWhatsAppContact.replaceAll("[^0-9]", "");
            String url = "https://wa.me/" + cleaned;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // If nothing can handle the link, the exception is caught below and only logged, and
            // the user sees no message.
            startActivity(intent);
        } catch (Exception e) {
            AppErrorHandler.logSilent(this, e, "BaseActivity.openWhatsAppSupport");
        }
    }
}
