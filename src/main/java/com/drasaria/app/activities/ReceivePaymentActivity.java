/*
 * Records a payment from a customer against their outstanding balance, then opens WhatsApp with a
 * receipt message. Each keystroke in the search box queries the DAO and lists matches. Tapping a
 * match selects that customer, loads their total due and fills the status badge and the
 * full-amount option. The amount mode (full or custom) and the payment method (Cash or Digital)
 * live in fields that paired select methods toggle, together with their views. confirmPayment
 * reads those fields, validates them, saves through the DAO, builds the receipt and resets the
 * screen. The receipt must be built before the reset, because resetScreen clears the selected
 * customer and the due amount that the receipt reads.
 */
package com.drasaria.app.activities;

import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.drasaria.app.R;
import com.drasaria.app.base.BaseActivity;
import com.drasaria.app.dao.ReceivePaymentDAO;
import com.drasaria.app.database.DatabaseHelper;
import com.drasaria.app.models.CustomerMaster;
import com.drasaria.app.utils.AppErrorHandler;
import com.drasaria.app.utils.WhatsAppTemplateEngine;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ReceivePaymentActivity extends BaseActivity {

    // ── DAO ───────────────────────────────────────────────────────
    private ReceivePaymentDAO dao;

    // ── Search bar ────────────────────────────────────────────────
    private EditText etSearchCustomer;
    private ListView lvCustomerResults;

    // ── Selected customer ─────────────────────────────────────────
    private LinearLayout layoutSelectedCustomer;
    private TextView tvSelectedCustomerName;
    private TextView tvSelectedCustomerPhone;
    private TextView tvTotalDueAmount;
    private TextView tvDueBadge;

    // ── Amount section ────────────────────────────────────────────
    private TextView tvFullAmountValue;
    private LinearLayout layoutFullAmount;
    private LinearLayout layoutCustomAmount;
    private EditText etCustomAmount;
    private TextView tvFullAmountRadio;
    private TextView tvCustomAmountRadio;

    // ── Payment method ────────────────────────────────────────────
    private LinearLayout layoutCash;
    private LinearLayout layoutDigital;
    private TextView tvCashCheck;
    private TextView tvDigitalCheck;

    // ── Confirm button ────────────────────────────────────────────
    private Button btnConfirmPayment;

    // ── Swipe refresh ─────────────────────────────────────────────
    private SwipeRefreshLayout swipeRefresh;

    // ── State ─────────────────────────────────────────────────────
    private CustomerMaster selectedCustomer = null;
    /**
     * Set by loadTotalDue. It is the amount charged in full mode, the upper limit for a custom
     * amount, and the starting figure for the remaining balance in the receipt.
     */
    private double totalDueAmount = 0.0;
    /**
     * When true, the whole of totalDueAmount is charged and whatever is in etCustomAmount is
     * ignored.
     */
    private boolean isFullAmount = true;
    /**
     * Saved with the payment and shown as the payment mode in the receipt; selectCash and
     * selectDigital only ever set it to "Cash" or "Digital".
     */
    private String selectedPayment = "Cash";
    @Override
    protected int getScreenTitle() {
        return R.string.screen_title_receive_payment;
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_receive_payment;
    }

    @Override
    protected void onScreenReady() {

        // The DAO is created first because every listener wired below reaches it through search,
        // due lookup or save.
        dao = new ReceivePaymentDAO(
                DatabaseHelper.getInstance(this));
        // Views must be bound before the setup calls, since setupAmountOptions and
        // setupPaymentMethod immediately style views through selectFullAmount and selectCash and
        // would hit null fields otherwise.
        bindViews();

        // ── Setup all sections ────────────────────────────────
        setupCustomerSearch();
        setupAmountOptions();
        setupPaymentMethod();
        setupConfirmButton();
        setupSwipeRefresh();
    }

    // ─────────────────────────────────────────────────────────────
    // BIND VIEWS
    // ─────────────────────────────────────────────────────────────
    private void bindViews() {
        etSearchCustomer = findViewById(R.id.etSearchCustomer);
        lvCustomerResults = findViewById(R.id.lvCustomerResults);

        layoutSelectedCustomer = findViewById(R.id.layoutSelectedCustomer);
        tvSelectedCustomerName = findViewById(R.id.tvSelectedCustomerName);
        tvSelectedCustomerPhone = findViewById(R.id.tvSelectedCustomerPhone);
        tvTotalDueAmount = findViewById(R.id.tvTotalDueAmount);
        tvDueBadge = findViewById(R.id.tvDueBadge);

        tvFullAmountValue = findViewById(R.id.tvFullAmountValue);
        layoutFullAmount = findViewById(R.id.layoutFullAmount);
        layoutCustomAmount = findViewById(R.id.layoutCustomAmount);
        etCustomAmount = findViewById(R.id.etCustomAmount);
        tvFullAmountRadio = findViewById(R.id.tvFullAmountRadio);
        tvCustomAmountRadio = findViewById(R.id.tvCustomAmountRadio);

        layoutCash = findViewById(R.id.layoutCash);
        layoutDigital = findViewById(R.id.layoutDigital);
        tvCashCheck = findViewById(R.id.tvCashCheck);
        tvDigitalCheck = findViewById(R.id.tvDigitalCheck);

        btnConfirmPayment = findViewById(R.id.btnConfirmPayment);
        swipeRefresh = findViewById(R.id.swipeRefresh);
    }

    // ─────────────────────────────────────────────────────────────
    // CUSTOMER SEARCH
    // ─────────────────────────────────────────────────────────────
    private void setupCustomerSearch() {

        etSearchCustomer.addTextChangedListener(
                new TextWatcher() {

                    @Override
                    public void beforeTextChanged(
                            CharSequence s, int start,
                            int count, int after) {
                    }

                    @Override
                    public void onTextChanged(
                            CharSequence s, int start,
                            int before, int count) {
                        // The query is trimmed, so input of only spaces hides the list instead of
                        // searching. Clearing the box in selectCustomer or resetScreen also comes
                        // through here with empty text and hides the list.
                        String query = s.toString().trim();
                        if (query.length() >= 1) {
                            searchCustomers(query);
                        } else {
                            lvCustomerResults.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
    }

    /**
     * Runs a fresh DAO query on every call and rebuilds the adapter from scratch, so the list
     * always reflects the latest text.
     */
    private void searchCustomers(String query) {

        List<CustomerMaster> results =
                dao.searchCustomers(query);

        // With no matches the list is hidden; the old adapter stays attached but is not visible.
        if (results.isEmpty()) {
            lvCustomerResults.setVisibility(View.GONE);
            return;
        }

        List<String> labels = new ArrayList<>();
        for (CustomerMaster c : results) {
            labels.add(c.getCustomerName()
                    + "  —  " + c.getWhatsappNo());
        }

        ArrayAdapter<String> adapter =
                new ArrayAdapter<>(this,
                        android.R.layout.simple_list_item_1,
                        labels);
        // The labels and the tap listener below are both built from the same results list, so a
        // tapped position indexes the same customer whose label was shown. Each search replaces
        // the listener, so old result lists are not used after a new search.
        lvCustomerResults.setAdapter(adapter);

        // Dynamic list height
        int rowPx = (int) (48 *
                getResources().getDisplayMetrics().density);
        // The list is 48dp per row, capped at four rows, and longer result sets scroll inside it.
        // For example, at density 2.0 with six matches the height is 96 px × 4 = 384 px; with two
        // matches it is 192 px.
        int rows = Math.min(results.size(), 4);
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        rowPx * rows);
        lvCustomerResults.setLayoutParams(params);
        lvCustomerResults.setVisibility(View.VISIBLE);

        // On tap
        lvCustomerResults.setOnItemClickListener(
                (parent, view, pos, id) ->
                        selectCustomer(results.get(pos)));
    }

    /**
     * Stores the customer, fills the card, hides the search results and then loads the balance.
     * The DAO is keyed by the WhatsApp number here and in every later call.
     */
    private void selectCustomer(CustomerMaster customer) {

        selectedCustomer = customer;
        tvSelectedCustomerName.setText(
                customer.getCustomerName());
        tvSelectedCustomerPhone.setText(
                customer.getWhatsappNo());

        layoutSelectedCustomer.setVisibility(View.VISIBLE);
        lvCustomerResults.setVisibility(View.GONE);
        // Clearing the search text fires the search watcher with empty text, which also hides the
        // list. It runs before loadTotalDue, so the due figures are filled into a settled screen.
        etSearchCustomer.setText("");

        loadTotalDue(customer.getWhatsappNo());
    }

    // ─────────────────────────────────────────────────────────────
    // LOAD TOTAL DUE
    // ─────────────────────────────────────────────────────────────
    private void loadTotalDue(String whatsappNo) {

        try {
            // Failures from the DAO are passed to AppErrorHandler as DATABASE errors. In that case
            // the badge and the amount mode are left untouched.
            totalDueAmount = dao.getTotalDueAmount(whatsappNo);

            // The amount is formatted once and shown both as the total due and as the value of the
            // full-amount option.
            String amountFormatted = formatAmount(totalDueAmount);
            tvTotalDueAmount.setText(amountFormatted);
            tvFullAmountValue.setText(amountFormatted);

            // Status badge
            if (totalDueAmount <= 0) {
                // A due of zero or less, such as -200 on an overpaid account, gets the paid
                // styling; any positive due, such as 1500, gets the unpaid styling.
                tvDueBadge.setText(getString(R.string.badge_paid));
                tvDueBadge.setTextColor(getResources()
                        .getColor(R.color.colorStatusPaid));
                tvDueBadge.setBackgroundResource(
                        R.drawable.bg_badge_paid);
                tvTotalDueAmount.setTextColor(getResources()
                        .getColor(R.color.colorStatusPaid));
            } else {
                tvDueBadge.setText(getString(R.string.badge_unpaid));
                tvDueBadge.setTextColor(getResources()
                        .getColor(R.color.colorStatusDena));
                tvDueBadge.setBackgroundResource(
                        R.drawable.bg_badge_unpaid);
                tvTotalDueAmount.setTextColor(getResources()
                        .getColor(R.color.colorStatusDena));
            }

            // Default select Full Amount
            selectFullAmount();

        } catch (Exception e) {
            AppErrorHandler.handle(
                    this, e,
                    "ReceivePaymentActivity.loadTotalDue",
                    AppErrorHandler.ErrorType.DATABASE);
        }
    }

    // ─────────────────────────────────────────────────────────────
    // AMOUNT OPTIONS
    // ─────────────────────────────────────────────────────────────
    private void setupAmountOptions() {

        // Default = Full Amount selected
        selectFullAmount();

        // Full amount tapped
        layoutFullAmount.setOnClickListener(v -> {
            selectFullAmount();
        });

        // Custom amount tapped
        layoutCustomAmount.setOnClickListener(v -> {
            // Selects custom mode and moves focus into the field. The focus listener then calls
            // selectCustomAmount again, which only repeats the same styling.
            selectCustomAmount();
            etCustomAmount.requestFocus();
        });

        // Custom amount field focused → auto-select custom
        etCustomAmount.setOnFocusChangeListener(
                (v, hasFocus) -> {
                    // Moving into the field by any route, including the keyboard, switches the
                    // mode to custom.
                    if (hasFocus) selectCustomAmount();
                });

        // A tap on a field that already has focus does not fire the focus listener, so this click
        // handler covers that case.
        etCustomAmount.setOnClickListener(v ->
                selectCustomAmount());

        // Auto-select custom when user starts typing
        etCustomAmount.addTextChangedListener(
                new TextWatcher() {

                    @Override
                    public void beforeTextChanged(
                            CharSequence s, int start,
                            int count, int after) {
                    }

                    @Override
                    public void onTextChanged(
                            CharSequence s, int start,
                            int before, int count) {
                        // The isFullAmount check restyles only on the first typed character.
                        // selectFullAmount clears the field with setText(""), which arrives here
                        // with length 0, so switching back to full mode cannot bounce into custom
                        // mode.
                        if (s.length() > 0 && isFullAmount) {
                            selectCustomAmount();
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
    }

    /**
     * Marks full mode and clears the custom field, so a stale custom value is not left behind. The
     * clear fires the custom field's watcher with empty text, which changes nothing.
     */
    private void selectFullAmount() {

        isFullAmount = true;

        // Full amount highlight
        layoutFullAmount.setBackgroundResource(
                R.drawable.bg_amount_option_selected);
        // The filled and hollow circle glyphs act as the radio indicator; the two option methods
        // always set them to opposite states.
        tvFullAmountRadio.setText("◉");
        tvFullAmountRadio.setTextColor(getResources()
                .getColor(R.color.colorPrimary));

        // Custom amount normal
        layoutCustomAmount.setBackgroundResource(
                R.drawable.bg_amount_option_normal);
        tvCustomAmountRadio.setText("○");
        tvCustomAmountRadio.setTextColor(getResources()
                .getColor(R.color.colorInputHint));
        etCustomAmount.setText("");
    }

    /**
     * Unlike selectFullAmount, this keeps the custom text, so typing is not erased when the mode
     * switches.
     */
    private void selectCustomAmount() {

        isFullAmount = false;

        // Custom amount highlight
        layoutCustomAmount.setBackgroundResource(
                R.drawable.bg_amount_option_selected);
        tvCustomAmountRadio.setText("◉");
        tvCustomAmountRadio.setTextColor(getResources()
                .getColor(R.color.colorPrimary));

        // Full amount normal
        layoutFullAmount.setBackgroundResource(
                R.drawable.bg_amount_option_normal);
        tvFullAmountRadio.setText("○");
        tvFullAmountRadio.setTextColor(getResources()
                .getColor(R.color.colorInputHint));
    }

    // ─────────────────────────────────────────────────────────────
    // PAYMENT METHOD
    // ─────────────────────────────────────────────────────────────
    private void setupPaymentMethod() {

        // Default = Cash selected
        selectCash();

        // The two layouts act as a single choice: each select method highlights its own option,
        // shows its check mark, and resets the other.
        layoutCash.setOnClickListener(v ->
                selectCash());

        layoutDigital.setOnClickListener(v ->
                selectDigital());
    }

    private void selectCash() {
        selectedPayment = "Cash";
        layoutCash.setBackgroundResource(
                R.drawable.bg_payment_method_selected);
        tvCashCheck.setVisibility(View.VISIBLE);
        layoutDigital.setBackgroundResource(
                R.drawable.bg_payment_method_normal);
        tvDigitalCheck.setVisibility(View.GONE);
    }

    private void selectDigital() {
        selectedPayment = "Digital";
        layoutDigital.setBackgroundResource(
                R.drawable.bg_payment_method_selected);
        tvDigitalCheck.setVisibility(View.VISIBLE);
        layoutCash.setBackgroundResource(
                R.drawable.bg_payment_method_normal);
        tvCashCheck.setVisibility(View.GONE);
    }

    // ─────────────────────────────────────────────────────────────
    // CONFIRM BUTTON
    // ─────────────────────────────────────────────────────────────
    private void setupConfirmButton() {
        btnConfirmPayment.setOnClickListener(v ->
                confirmPayment());
    }

    /**
     * Checks run in this order: a customer is chosen, the due is positive, and then, in custom
     * mode only, the amount. Any failed check shows a toast and returns before anything is saved.
     */
    private void confirmPayment() {

        // ── Validate customer selected ────────────────────────
        if (selectedCustomer == null) {
            Toast.makeText(this,
                    getString(R.string.error_select_customer_first),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // ── Validate total due exists ─────────────────────────
        if (totalDueAmount <= 0) {
            Toast.makeText(this,
                    getString(R.string.error_no_outstanding),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // Starts at 0 and is overwritten by exactly one branch below; every path that reaches the
        // save sets it to a value above zero.
        double amountToReceive = 0.0;

        // Full mode charges the loaded due unchanged; for a due of 2500, the payment saved is
        // 2500.
        if (isFullAmount) {

            // ── FULL AMOUNT — use total due as-is ────────────
            amountToReceive = totalDueAmount;

        } else {

            // ── CUSTOM AMOUNT — validate ──────────────────────
            String raw = etCustomAmount.getText()
                    .toString().trim();

            // Whitespace-only input is trimmed to empty and rejected here.
            if (raw.isEmpty()) {
                Toast.makeText(this,
                        getString(R.string.error_custom_amount_empty),
                        Toast.LENGTH_SHORT).show();
                return;
            }

            try {
                // Text that parseDouble cannot read, such as "12a", throws and is reported with
                // the same message as an empty field.
                amountToReceive = Double.parseDouble(raw);
            } catch (Exception e) {
                Toast.makeText(this,
                        getString(R.string.error_custom_amount_empty),
                        Toast.LENGTH_SHORT).show();
                return;
            }

            // Zero and negative values such as "0" or "-50" are rejected.
            if (amountToReceive <= 0) {
                Toast.makeText(this,
                        getString(R.string.error_custom_amount_zero),
                        Toast.LENGTH_SHORT).show();
                return;
            }

            // A payment cannot exceed the balance. For example, with 1500 due, entering 2000 is
            // refused, and the message carries the currency symbol followed by "1,500".
            if (amountToReceive > totalDueAmount) {
                Toast.makeText(this,
                        getString(R.string.error_custom_amount_exceeds,
                                getString(R.string.currency_symbol)
                                        + " "
                                        + formatAmount(
                                        totalDueAmount)),
                        Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // ── Today's date as payment date ──────────────────────
        SimpleDateFormat sdf =
                new SimpleDateFormat(
                        "yyyy-MM-dd",
                        Locale.getDefault());
        // The payment date is today's date as a year-month-day string in the device's default
        // locale and time zone; the same string goes to the DAO and into the receipt.
        String paymentDate = sdf.format(new Date());

        // ── Save payment ──────────────────────────────────────
        try {
            // The payment is keyed by the customer's WhatsApp number, with the chosen method
            // string.
            boolean saved = dao.savePayment(
                    selectedCustomer.getWhatsappNo(),
                    paymentDate,
                    amountToReceive,
                    selectedPayment);

            // A false result is turned into a DATABASE error, and no receipt or reset follows. On
            // success the toast, the receipt and the reset run in that order. The receipt must
            // come before resetScreen, which nulls selectedCustomer and zeroes totalDueAmount.
            if (!saved) {
                AppErrorHandler.handle(
                        this,
                        new Exception("Payment save returned false"),
                        "ReceivePaymentActivity.confirmPayment",
                        AppErrorHandler.ErrorType.DATABASE);
                return;
            }

            // ── Payment saved successfully ────────────────────
            Toast.makeText(this,
                    getString(R.string.success_payment_received),
                    Toast.LENGTH_SHORT).show();

            // ── Send WhatsApp Receipt ─────────────────────────
            sendWhatsAppReceipt(amountToReceive, paymentDate);

            // ── Reset screen ──────────────────────────────────
            resetScreen();

        } catch (Exception e) {
            // Exceptions from the save or from resetting end up here. Receipt errors are caught
            // inside sendWhatsAppReceipt under the WHATSAPP type, so they do not stop the reset
            // that follows.
            AppErrorHandler.handle(
                    this, e,
                    "ReceivePaymentActivity.confirmPayment",
                    AppErrorHandler.ErrorType.DATABASE);
        }
    }

    // ─────────────────────────────────────────────────────────────
    // WHATSAPP RECEIPT
    // ─────────────────────────────────────────────────────────────
    private void sendWhatsAppReceipt(
            double amountReceived, String paymentDate) {

        try {
            String currency = getString(
                    R.string.currency_symbol);
            String bizName = dao.getBusinessName();
            String savedTemplate = dao.getReceiptMessage();
            String customerName = selectedCustomer.getCustomerName();
            // The receipt ID is requested only after savePayment has returned true for this phone
            // number.
            String phone = selectedCustomer.getWhatsappNo();

            // ── Remaining balance after this payment ──────────
            double remainingBalance =
                    totalDueAmount - amountReceived;

            // ── Get receipt ID ────────────────────────────────
            int lastReceiptId =
                    dao.getLastReceiptId(phone);

            // ── Build remaining balance line ──────────────────
            String balanceLine;
            // totalDueAmount still holds the balance from before this payment. With 1500 due and
            // 1000 received, 500 remains and the reminder line is used; a full payment leaves 0
            // and gives the cleared line.
            if (remainingBalance > 0) {
                balanceLine =
                        "Remaining Balance: *"
                                + currency
                                + " "
                                + formatAmount(remainingBalance)
                                + "*"
                                + "\nJab waqt mile clear kar dena, thanks! 🙏";
            } else {
                balanceLine =
                        "*Account Fully Cleared ✓*"
                                + "\nThanks bhai! 🌟";
            }

            // ── Message Template ──────────────────────────────
            Map<String, String> values =
                    WhatsAppTemplateEngine.newValueMap();
            // Each key fills the matching {key} placeholder. remaining_balance is filled even
            // though the built-in template only uses remaining_balance_line, so a saved template
            // can use either one.
            values.put("customer_name", customerName);
            values.put("business_name", bizName);
            values.put("receipt_no", String.valueOf(lastReceiptId));
            values.put("amount_received",
                    formatAmount(amountReceived));
            values.put("currency", currency);
            values.put("payment_mode", selectedPayment);
            values.put("payment_date", paymentDate);
            values.put("remaining_balance",
                    formatAmount(remainingBalance));
            values.put("remaining_balance_line", balanceLine);
            values.put("payment_details_line",
                    WhatsAppTemplateEngine.buildPaymentDetailsLine(
                            dao.getPaymentAccountDetails()));

            // Chooses between the template saved by the DAO and the built-in text below, which
            // uses every key in the value map except remaining_balance.
            String rawTemplate = WhatsAppTemplateEngine
                    .getTemplateOrDefault(
                            savedTemplate,
                            "🏢 *{business_name}*\n"
                                    + "━━━━━━━━━━━━━━━━━━━━\n\n"
                                    + "Assalam-o-Alaikum {customer_name} bhai! 🌟\n"
                                    + "Payment mil gayi hai, thanks bhai! Aap time par pay kar dete ho, ye bohat acha lagta hai. 🙏\n\n"
                                    + "━━━━━━━━━━━━━━━━━━━━\n"
                                    + "🧾 *Receipt #{receipt_no}*\n"
                                    + "📅 {payment_date}\n"
                                    + "💰 *Received: {currency} {amount_received}*\n"
                                    + "Mode: {payment_mode}\n"
                                    + "{remaining_balance_line}\n"
                                    + "━━━━━━━━━━━━━━━━━━━━\n\n"
                                    + "Aap jaise customers ki wajah se hi kaam chalta hai. Thanks dobara!\n"
                                    + "{payment_details_line}");
            String message = WhatsAppTemplateEngine
                    .render(rawTemplate, values);
            // The footer is appended after rendering, so it never passes through placeholder
            // replacement.
            message += WhatsAppTemplateEngine
                    .buildDrasariaFooter(this);

            // ── Normalize phone ───────────────────────────────
            String cleanPhone = phone.replaceAll("[^0-9]", "");
            // All non-digits are stripped first. An 11-digit number with a leading 0 then has that
            // 0 replaced by 92; for example "0300-1234567" becomes "03001234567" and then
            // "923001234567". Numbers of any other length are left as bare digits.
            if (cleanPhone.startsWith("0")
                    && cleanPhone.length() == 11) {
                cleanPhone = "92"
                        + cleanPhone.substring(1);
            }

            // Percent-encodes the message, so newlines, emoji, asterisks and ampersands survive as
            // a single text query parameter.
            String encodedMsg = Uri.encode(message);
            String url =
                    "https://wa.me/"
                            + cleanPhone
                            + "?text="
                            + encodedMsg;

            Intent intent = new Intent(
                    Intent.ACTION_VIEW, Uri.parse(url));
            // The intent is aimed at the WhatsApp package first. If no activity resolves, the
            // package is cleared and a chooser lets any app that handles the link open it.
            intent.setPackage("com.whatsapp");

            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            } else {
                intent.setPackage(null);
                startActivity(Intent.createChooser(
                        intent, "Open with"));
            }

        } catch (Exception e) {
            // By this point the payment is already saved, so a failure here only affects the
            // receipt message.
            AppErrorHandler.handle(
                    this, e,
                    "ReceivePaymentActivity.sendWhatsAppReceipt",
                    AppErrorHandler.ErrorType.WHATSAPP);
        }
    }

    // ─────────────────────────────────────────────────────────────
    // RESET SCREEN
    // ─────────────────────────────────────────────────────────────
    private void resetScreen() {

        // Reset selected customer
        selectedCustomer = null;
        // Clears the state that confirmPayment checks, so another confirm is refused until a
        // customer is selected again.
        totalDueAmount = 0.0;

        // Hide customer card
        etSearchCustomer.setText("");
        layoutSelectedCustomer.setVisibility(View.GONE);
        lvCustomerResults.setVisibility(View.GONE);

        // Reset amounts
        tvTotalDueAmount.setText("0");
        tvFullAmountValue.setText("0");
        // The badge gets the unpaid styling whatever the last customer's status was.
        tvDueBadge.setText(getString(R.string.badge_unpaid));
        tvDueBadge.setTextColor(getResources()
                .getColor(R.color.colorStatusDena));
        tvDueBadge.setBackgroundResource(
                R.drawable.bg_badge_unpaid);
        tvTotalDueAmount.setTextColor(getResources()
                .getColor(R.color.colorStatusDena));

        // Reset amount selection
        selectFullAmount();

        // Reset payment method
        selectCash();
    }

    // ─────────────────────────────────────────────────────────────
    // SWIPE REFRESH
    // ─────────────────────────────────────────────────────────────
    private void setupSwipeRefresh() {

        swipeRefresh.setColorSchemeColors(
                getResources()
                        .getColor(R.color.colorSwipeRefresh));

        // A pull to refresh reloads nothing; it only resets the screen. Because resetScreen runs
        // synchronously, the spinner is stopped straight afterwards.
        swipeRefresh.setOnRefreshListener(() -> {
            resetScreen();
            swipeRefresh.setRefreshing(false);
        });
    }

    // ─────────────────────────────────────────────────────────────
    // FORMAT HELPERS
    // ─────────────────────────────────────────────────────────────
    private String formatAmount(double amount) {
        // Formats with the en-PK locale, with grouping and no decimals. NumberFormat rounds
        // half-even by default, so 1500 becomes "1,500", 2.5 becomes "2" and 3.5 becomes "4".
        // Negative values keep their minus sign.
        NumberFormat formatter =
                NumberFormat.getNumberInstance(
                        new Locale("en", "PK"));
        formatter.setMaximumFractionDigits(0);
        formatter.setMinimumFractionDigits(0);
        formatter.setGroupingUsed(true);
        return formatter.format(amount);
    }
}
