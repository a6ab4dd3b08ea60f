/*
 * Records one business expense dated today in the local database. As BaseActivity overrides,
 * getScreenTitle and getContentLayoutId supply the title and layout, and onScreenReady builds the
 * DAO, binds the views and wires the date header, payment toggle, save button and pull-to-refresh.
 * The only shared state is selectedPayment: the Cash and Digital taps set it, and saveExpense
 * passes it to AddExpenseDAO.saveExpense with today's date, the trimmed description and the parsed
 * amount. After a successful save, or a refresh, resetScreen clears the form and goes back to
 * Cash.
 */
package com.drasaria.app.activities;

import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.drasaria.app.R;
import com.drasaria.app.base.BaseActivity;
import com.drasaria.app.dao.AddExpenseDAO;
import com.drasaria.app.dao.HeatMapDAO;
import com.drasaria.app.database.DatabaseHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

// BUSINESS EXPENSE - ADD
// Screen: AddExpense
// Purpose: daily business expense record karo
public class AddExpenseActivity extends BaseActivity {

    // ═══════════════════════════════════════════════════════
    // VIEWS
    // ═══════════════════════════════════════════════════════
    private TextView     tvCurrentDate;
    /**
     * Holds raw text that is parsed with Double.parseDouble only when saving, so nothing is
     * checked while typing.
     */
    private EditText     etAmount;

    private EditText     etDescription;

    /**
     * The two layouts work as a two-way toggle, and the four labels below are recoloured so the
     * chosen method shows white text.
     */
    private LinearLayout layoutCash;
    private LinearLayout layoutDigital;
    private TextView     tvCashLabel;
    private TextView     tvCashSubtitle;
    private TextView     tvDigitalLabel;
    private TextView     tvDigitalSubtitle;

    private Button btnSaveExpense;

    private SwipeRefreshLayout swipeRefresh;
    /**
     * Created in onScreenReady, so it is null until then.
     */
    private AddExpenseDAO dao;

    // ═══════════════════════════════════════════════════════
    // STATE
    // ═══════════════════════════════════════════════════════

    // byDefault Cash select
    private String selectedPayment = "Cash";

    @Override
    protected int getScreenTitle() {
        return R.string.screen_title_add_expense;
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_add_expense;
    }

    @Override
    protected void onScreenReady() {
        // The DAO and bindViews must come first, because every later setup step reads the view
        // fields or the DAO.
        dao = new AddExpenseDAO(DatabaseHelper.getInstance(this));
        bindViews();
        setCurrentDate();
        setupPaymentMethod();
        setupSaveButton();
        setupSwipeRefresh();
        // Logs code 300 through HeatMapDAO each time the screen is set up, while a successful save
        // logs 310.
        new HeatMapDAO(DatabaseHelper.getInstance(this)).log(this, 300);
    }

    // ═══════════════════════════════════════════════════════
    // BIND VIEWS
    // ═══════════════════════════════════════════════════════
    private void bindViews() {
        tvCurrentDate     = findViewById(R.id.tvCurrentDate);
        etAmount          = findViewById(R.id.etAmount);

        etDescription     = findViewById(R.id.etDescription);

        layoutCash        = findViewById(R.id.layoutCash);
        layoutDigital     = findViewById(R.id.layoutDigital);
        tvCashLabel       = findViewById(R.id.tvCashLabel);
        tvCashSubtitle    = findViewById(R.id.tvCashSubtitle);
        tvDigitalLabel    = findViewById(R.id.tvDigitalLabel);
        tvDigitalSubtitle = findViewById(R.id.tvDigitalSubtitle);

        btnSaveExpense = findViewById(R.id.btnSaveExpense);

        swipeRefresh = findViewById(R.id.swipeRefresh);
    }

    // ═══════════════════════════════════════════════════════
    // DATE
    // Format: <label_today>, MMM dd, yyyy (upper case)
    // ═══════════════════════════════════════════════════════
    private void setCurrentDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
        // Uses the default locale, so the month abbreviation follows the device language before it
        // is upper-cased.
        String date = sdf.format(new Date()).toUpperCase(Locale.getDefault());
        String label = getString(R.string.label_today) + ", " + date;
        tvCurrentDate.setText(label);
    }

    // ═══════════════════════════════════════════════════════
    // TODAY'S DATE FOR DB (yyyy-MM-dd)
    // ═══════════════════════════════════════════════════════
    private String getTodayForDB() {
        // Built fresh on each call, so a save uses the date at the moment of saving; if the screen
        // stays open past midnight, the header keeps the old day until resetScreen calls
        // setCurrentDate again.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return sdf.format(new Date());
    }



    // ═══════════════════════════════════════════════════════
    // PAYMENT METHOD - Cash / Digital toggle
    // ═══════════════════════════════════════════════════════
    // Cash aur Digital me se ek select karo
    // Selected: selected background + white text
    // Unselected: background normal + dark text
    // byDefault Cash
    private void setupPaymentMethod() {
        // Called first so the visuals match the initial "Cash" value of selectedPayment.
        selectCash();

        layoutCash.setOnClickListener(v -> selectCash());

        layoutDigital.setOnClickListener(v -> {
            // Mirrors selectCash with the roles swapped: Digital gets the selected background and
            // white text, and Cash goes back to normal colours.
            selectedPayment = "Digital";
            layoutCash.setBackgroundResource(R.drawable.bg_expense_method_normal);
            tvCashLabel.setTextColor(getResources().getColor(R.color.colorTextPrimary));
            tvCashSubtitle.setTextColor(getResources().getColor(R.color.colorTextSecondary));
            layoutDigital.setBackgroundResource(R.drawable.bg_expense_method_selected);
            tvDigitalLabel.setTextColor(getResources().getColor(R.color.colorTextWhite));
            tvDigitalSubtitle.setTextColor(getResources().getColor(R.color.colorTextWhite));
        });
    }

    /**
     * Shared by the Cash tap listener, the initial setup and resetScreen, so all three leave the
     * same state.
     */
    private void selectCash() {
        selectedPayment = "Cash";
        layoutCash.setBackgroundResource(R.drawable.bg_expense_method_selected);
        tvCashLabel.setTextColor(getResources().getColor(R.color.colorTextWhite));
        tvCashSubtitle.setTextColor(getResources().getColor(R.color.colorTextWhite));
        layoutDigital.setBackgroundResource(R.drawable.bg_expense_method_normal);
        tvDigitalLabel.setTextColor(getResources().getColor(R.color.colorTextPrimary));
        tvDigitalSubtitle.setTextColor(getResources().getColor(R.color.colorTextSecondary));
    }

    // ═══════════════════════════════════════════════════════
    // SAVE BUTTON
    // ═══════════════════════════════════════════════════════
    private void setupSaveButton() {
        btnSaveExpense.setOnClickListener(v -> saveExpense());
    }

    // ═══════════════════════════════════════════════════════
    // SAVE EXPENSE (today's date)
    //
    // VALIDATION:
    //   - Amount empty → error
    //   - Amount <= 0  → error
    //   - Amount not a number → error
    // ═══════════════════════════════════════════════════════
    private void saveExpense() {

        // ── Amount validation ──────────────────────────────
        String amountStr = etAmount.getText().toString().trim();
        // Empty input shows the same zero-amount message as a value of zero or below.
        if (amountStr.isEmpty()) {
            Toast.makeText(this, getString(R.string.error_amount_zero), Toast.LENGTH_SHORT).show();
            etAmount.requestFocus();
            return;
        }

        double amount;
        try {
            // Accepts decimal and exponent forms, so "12.50" gives 12.5 and "1e3" gives 1000,
            // while "12,50" throws and shows the invalid-amount message.
            amount = Double.parseDouble(amountStr);
        } catch (NumberFormatException e) {
            Toast.makeText(this, getString(R.string.error_amount_invalid_expense), Toast.LENGTH_SHORT).show();
            etAmount.requestFocus();
            return;
        }

        // Rejects zero and negative values, such as "0.0" or "-5", after a successful parse.
        if (amount <= 0.0) {
            Toast.makeText(this, getString(R.string.error_amount_zero), Toast.LENGTH_SHORT).show();
            etAmount.requestFocus();
            return;
        }

        // ── Save to DB ─────────────────────────────────────
        String desc = etDescription.getText().toString().trim();

        // The description may be empty, and the payment is the literal string "Cash" or "Digital".
        long result = dao.saveExpense(getTodayForDB(), desc, amount, selectedPayment);




        // On -1 the inputs are kept as they are, so the user can retry without typing again.
        if (result == -1L) {
            Toast.makeText(this, getString(R.string.error_expense_save_failed), Toast.LENGTH_LONG).show();
            return;
        }

        // Logged only after the insert succeeds.
        new HeatMapDAO(DatabaseHelper.getInstance(this)).log(this, 310);
        Toast.makeText(this, getString(R.string.success_expense_saved), Toast.LENGTH_SHORT).show();
        resetScreen();
    }

    // ═══════════════════════════════════════════════════════
    // RESET SCREEN - save ke baad
    // ═══════════════════════════════════════════════════════
    private void resetScreen() {
        // Clears both inputs, redraws the date header, switches back to Cash and puts focus on the
        // amount field, ready for the next entry.
        etAmount.setText("");

        etDescription.setText("");
        setCurrentDate();
        selectCash();
        etAmount.requestFocus();
    }

    // ═══════════════════════════════════════════════════════
    // SWIPE REFRESH
    // ═══════════════════════════════════════════════════════
    private void setupSwipeRefresh() {
        swipeRefresh.setColorSchemeColors(
                getResources().getColor(R.color.colorSwipeRefresh));
        // Refreshing only resets the form and loads nothing, so the spinner is stopped at once
        // because the work is synchronous.
        swipeRefresh.setOnRefreshListener(() -> {
            resetScreen();
            swipeRefresh.setRefreshing(false);
        });
    }
}
