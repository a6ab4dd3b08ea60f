/*
 * Builds and saves a sales bill on one screen, then either sends it as a WhatsApp invoice or
 * returns to the dashboard. The user picks a customer from a live search or from an add-customer
 * dialog, which a contact picker can fill in. Items are chosen or created through a second live
 * search and are given a quantity and price. Each item goes into an in-memory list that is redrawn
 * as a summary. Saving checks the customer, the items and the payment choice, then passes them to
 * the DAO. The selected customer, the current item name, the item list and the open dialog's
 * fields are shared between these steps.
 */
package com.drasaria.app.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.drasaria.app.R;
import com.drasaria.app.base.BaseActivity;
import com.drasaria.app.dao.HeatMapDAO;
import com.drasaria.app.dao.MakeBillDAO;
import com.drasaria.app.dao.UserMasterDAO;
import com.drasaria.app.database.DatabaseHelper;
import com.drasaria.app.models.BillItem;
import com.drasaria.app.models.Country;
import com.drasaria.app.models.CustomerMaster;
import com.drasaria.app.models.UserMaster;
import com.drasaria.app.utils.AppErrorHandler;
import com.drasaria.app.utils.CountryRegistry;
import com.drasaria.app.utils.WhatsAppTemplateEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * All bill state stays in this activity's fields until saveBill writes it, so it survives only as
 * long as the screen; a swipe-to-refresh is the one path that clears it without saving.
 */
public class MakeBillActivity extends BaseActivity {

    // ─── DAO ──────────────────────────────────────────────────────────────────
    private MakeBillDAO dao;

    // ─── Views — Customer Search ───────────────────────────────────────────────
    private EditText    etSearchCustomer;
    /**
     * Shown only while the customer search text is non-blank and has at least one match; hidden
     * again once a customer is chosen.
     */
    private ListView    lvCustomerResults;
    private LinearLayout layoutSelectedCustomer;
    private TextView    tvSelectedCustomerName;
    private TextView    tvSelectedCustomerPhone;

    // ─── Views — Item Search ──────────────────────────────────────────────────
    private EditText    etSearchItem;
    /**
     * Its visibility also decides what the Enter key does in the item field: visible means pick
     * the top row, hidden means add the typed text as a new item.
     */
    private ListView    lvItemResults;
    /**
     * Quantity and price sub-form, shown once an item name is chosen and hidden again after the
     * item is added to the bill.
     */
    private LinearLayout layoutItemEntry;
    private TextView    tvItemEntryName;
    private TextView    btnQtyMinus;
    /**
     * Parsed by getCurrentQty, which falls back to 1 when the text is not a whole number.
     */
    private EditText    etQty;
    private TextView    btnQtyPlus;
    /**
     * Free-text price, parsed as a double only when the item is added.
     */
    private EditText    etPrice;
    private Button      btnAddMoreItems;

    // ─── Views — Bill Summary ─────────────────────────────────────────────────
    private TextView    tvBillSummaryHeader;
    /**
     * Rows and dividers here are always rebuilt from billItems by refreshBillSummary and never
     * edited in place.
     */
    private LinearLayout layoutBillItems;
    private TextView    tvTotalAmount;

    // ─── Views — Payment ──────────────────────────────────────────────────────
    private RadioGroup  rgPaymentType;
    /**
     * Both save buttons call saveBill, which runs the same checks; only what happens after a
     * successful save differs.
     */
    private Button      btnSaveSendWhatsapp;
    private Button      btnSaveOnly;

    // ─── Views — SwipeRefresh ─────────────────────────────────────────────────
    private SwipeRefreshLayout swipeRefresh;

    // ─── State ────────────────────────────────────────────────────────────────
    private CustomerMaster selectedCustomer   = null;
    /**
     * Name of the item being entered; addCurrentItem refuses while it is null, and sets it back to
     * null after each add.
     */
    private String         currentItemName    = null;
    /**
     * Row order here matches the summary rows, and each delete button removes by its row's index.
     */
    private final List<BillItem> billItems    = new ArrayList<>();  // temp list before save
    /**
     * Must be registered before launchContactPicker can launch it.
     */
    private ActivityResultLauncher<Intent> contactPickerLauncher;
    // Tracks dialog fields so the contact picker result can fill them in
    private EditText currentDialogNameField;
    /**
     * Fields of the most recently shown add-customer dialog, written by handlePickedContact when
     * the picker returns.
     */
    private EditText currentDialogWhatsappField;
    private TextView currentDialogWhatsappError;

    // Prevents item-search TextWatcher from firing during programmatic setText("")
    private boolean suppressItemWatcher = false;

    // ─── BaseActivity Hooks ───────────────────────────────────────────────────

    @Override
    protected int getScreenTitle() {
        // Title resource passed back to BaseActivity.
        return R.string.screen_title_make_bill;
    }

    @Override
    protected int getContentLayoutId() {
        // Layout that bindViews reads all of its view ids from.
        return R.layout.activity_make_bill;
    }

    /**
     * Setup order matters: bindViews fills the view fields that every setup method dereferences,
     * and the DAO must exist before any listener fires.
     */
    @Override
    protected void onScreenReady() {
        dao = new MakeBillDAO(DatabaseHelper.getInstance(this));
        bindViews();
        setupCustomerSearch();
        setupItemSearch();
        setupQtyButtons();
        setupAddMoreItems();
        setupSaveButtons();
        setupSwipeRefresh();
        // Register contact picker result handler
        contactPickerLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // A cancelled pick returns a result other than RESULT_OK or no data, and is
                    // ignored.
                    if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                        handlePickedContact(result.getData().getData());
                    }
                });
        // Usage analytics: screen opened
        new HeatMapDAO(DatabaseHelper.getInstance(this)).log(this, 100);
    }

    // ─── View Binding ─────────────────────────────────────────────────────────

    private void bindViews() {
        // Every id looked up here must exist in activity_make_bill; a missing one leaves a null
        // field that the setup methods would then dereference.
        etSearchCustomer      = findViewById(R.id.etSearchCustomer);
        lvCustomerResults     = findViewById(R.id.lvCustomerResults);
        layoutSelectedCustomer = findViewById(R.id.layoutSelectedCustomer);
        tvSelectedCustomerName  = findViewById(R.id.tvSelectedCustomerName);
        tvSelectedCustomerPhone = findViewById(R.id.tvSelectedCustomerPhone);

        etSearchItem          = findViewById(R.id.etSearchItem);
        lvItemResults         = findViewById(R.id.lvItemResults);
        layoutItemEntry       = findViewById(R.id.layoutItemEntry);
        tvItemEntryName       = findViewById(R.id.tvItemEntryName);
        btnQtyMinus           = findViewById(R.id.btnQtyMinus);
        etQty                 = findViewById(R.id.etQty);
        btnQtyPlus            = findViewById(R.id.btnQtyPlus);
        etPrice               = findViewById(R.id.etPrice);
        btnAddMoreItems       = findViewById(R.id.btnAddMoreItems);

        tvBillSummaryHeader   = findViewById(R.id.tvBillSummaryHeader);
        layoutBillItems       = findViewById(R.id.layoutBillItems);
        tvTotalAmount         = findViewById(R.id.tvTotalAmount);

        rgPaymentType         = findViewById(R.id.rgPaymentType);
        btnSaveSendWhatsapp   = findViewById(R.id.btnSaveSendWhatsapp);
        btnSaveOnly           = findViewById(R.id.btnSaveOnly);
        swipeRefresh          = findViewById(R.id.swipeRefresh);

        // "+ New" button opens Add Customer popup
        View btnAddCustomer = findViewById(R.id.btnAddCustomer);
        // The add-customer dialog can be opened at any time, even while a customer is already
        // selected.
        btnAddCustomer.setOnClickListener(v -> showAddCustomerDialog());
    }

    // ─── Customer Search ──────────────────────────────────────────────────────

    private void setupCustomerSearch() {
        // Runs a database search on every keystroke.
        etSearchCustomer.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Whitespace-only input counts as empty. selectCustomer's setText("") also lands
                // here and hides the list.
                String query = s.toString().trim();
                if (query.length() >= 1) searchCustomers(query);
                else lvCustomerResults.setVisibility(View.GONE);
            }
            @Override public void afterTextChanged(Editable s) {}
        });
    }

    private void searchCustomers(String query) {
        // Results are capped at 20 rows.
        List<CustomerMaster> results = dao.searchCustomers(query, 20);
        if (results.isEmpty()) {
            lvCustomerResults.setVisibility(View.GONE);
            return;
        }
        // Build display list
        List<String> display = new ArrayList<>();
        // One display row per result, so a list position maps straight back to the same index in
        // results.
        for (CustomerMaster c : results)
            display.add(c.getCustomerName() + "  —  " + c.getWhatsappNo());

        lvCustomerResults.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1, display));
        lvCustomerResults.setVisibility(View.VISIBLE);

        // The listener captures this call's results list, so each new search replaces it with one
        // tied to the list being shown.
        lvCustomerResults.setOnItemClickListener((parent, view, position, id) ->
                selectCustomer(results.get(position)));
    }

    /**
     * Used both for search taps and for a customer just created in the dialog; it replaces any
     * earlier selection.
     */
    private void selectCustomer(CustomerMaster customer) {
        this.selectedCustomer = customer;
        tvSelectedCustomerName.setText(customer.getCustomerName());
        tvSelectedCustomerPhone.setText(customer.getWhatsappNo());
        layoutSelectedCustomer.setVisibility(View.VISIBLE);
        lvCustomerResults.setVisibility(View.GONE);
        // Clearing the text fires the customer watcher with an empty query, which keeps the result
        // list hidden.
        etSearchCustomer.setText("");
        etSearchCustomer.clearFocus();
    }

    // ─── Item Search + Auto-Save ──────────────────────────────────────────────

    private void setupItemSearch() {
        etSearchItem.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The flag is true only while the field is being cleared after a pick, so that one
                // change skips the search.
                if (suppressItemWatcher) return; // guard against programmatic setText("")
                String query = s.toString().trim();
                if (query.length() >= 1) searchItems(query);
                else lvItemResults.setVisibility(View.GONE);
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        // Enter: if the result list is showing, select its first entry;
        // otherwise add the typed text directly as a new item (DB write)
        etSearchItem.setOnEditorActionListener((v, actionId, event) -> {
            // Reads the raw field text, not the list, so it still sees what the user typed.
            String typedText = etSearchItem.getText().toString().trim();
            // Returning false on empty input leaves the key event to the default editor handling.
            if (typedText.isEmpty()) return false;

            // If ListView is showing results — select the top visible item
            if (lvItemResults.getVisibility() == View.VISIBLE) {
                // performItemClick at position 0 runs the same listener as a tap. That listener
                // uses only the position, so the passed child view is not needed. With no matches,
                // row 0 is the "+ Add new" row, so Enter creates the item.
                if (lvItemResults.getAdapter() != null
                        && lvItemResults.getAdapter().getCount() > 0) {
                    // Simulate tapping the first item in the list
                    lvItemResults.performItemClick(
                            lvItemResults.getChildAt(0),
                            0,
                            lvItemResults.getAdapter().getItemId(0));
                }
                // The event is consumed even when the list has no rows.
                return true;
            }

            // No dropdown visible — add the typed text directly as item name
            if (!typedText.isEmpty()) {
                // Reached only when the list is hidden, for example right after an earlier pick
                // cleared it.
                currentItemName = typedText;
                // The item is stored in the database at once, even if the bill is never saved.
                dao.saveItemIfNew(currentItemName);
                tvItemEntryName.setText(currentItemName);
                layoutItemEntry.setVisibility(View.VISIBLE);
                lvItemResults.setVisibility(View.GONE);
                // Set just around setText so the watcher skips this single programmatic change.
                suppressItemWatcher = true;
                etSearchItem.setText("");
                suppressItemWatcher = false;
                etSearchItem.clearFocus();
                // Focus jumps to price because quantity already holds a default.
                etPrice.requestFocus();
                return true;
            }

            return false;
        });
    }

    /**
     * Re-run on each keystroke; each run replaces the adapter and the click listener.
     */
    private void searchItems(String query) {
        List<String> results = dao.searchItems(query, 20);

        // Show matches, or a single "+ Add new" option when nothing matches
        List<String> display = new ArrayList<>();
        // For example, a query "sug" with no matches shows the single row "+ Add new: sug".
        if (results.isEmpty()) {
            // No matches — show only add-new option
            display.add("+ Add new: " + query);
        } else {
            display.addAll(results);
        }

        lvItemResults.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1, display));
        lvItemResults.setVisibility(View.VISIBLE);

        // Captures this search's query and results, so a tap always resolves against the list it
        // was drawn from.
        lvItemResults.setOnItemClickListener((parent, view, position, id) -> {
            // An empty result means the only row is the add-new row, so any tapped position
            // creates the item.
            if (results.isEmpty()) {
                // Tapped "+ Add new" — save query as new item
                currentItemName = query;
                // Saved with the query's trimmed text, the same text shown in the add-new row.
                dao.saveItemIfNew(query);
            } else {
                // Existing names are used as returned by the DAO, so no save is needed here.
                currentItemName = results.get(position);
            }
            // Show item-entry sub-form
            tvItemEntryName.setText(currentItemName);
            layoutItemEntry.setVisibility(View.VISIBLE);
            lvItemResults.setVisibility(View.GONE);
            // Guard against watcher re-triggering searchItems when we clear the field
            suppressItemWatcher = true;
            // Without the suppress flag this clear would re-enter the watcher.
            etSearchItem.setText("");
            suppressItemWatcher = false;
            etSearchItem.clearFocus();
            etPrice.requestFocus();
        });
    }

    // ─── Qty +/- Buttons ──────────────────────────────────────────────────────

    private void setupQtyButtons() {
        // Minus stops at 1 and never writes a lower value.
        btnQtyMinus.setOnClickListener(v -> {
            // Unparseable text counts as 1, so minus then does nothing.
            int qty = getCurrentQty();
            if (qty > 1) etQty.setText(String.valueOf(qty - 1));
        });
        // Plus has no upper bound of its own; it builds on whatever getCurrentQty returns.
        btnQtyPlus.setOnClickListener(v ->
                etQty.setText(String.valueOf(getCurrentQty() + 1)));
    }

    /**
     * Empty, non-numeric or out-of-int-range text gives 1. Typed values of zero or below pass
     * through, for example "0" returns 0, which addCurrentItem rejects.
     */
    private int getCurrentQty() {
        // Catches any exception, not just NumberFormatException.
        try { return Integer.parseInt(etQty.getText().toString().trim()); }
        catch (Exception e) { return 1; }
    }

    // ─── Add More Items ───────────────────────────────────────────────────────

    private void setupAddMoreItems() {
        btnAddMoreItems.setOnClickListener(v -> addCurrentItem());
    }

    /**
     * Checks run in order: name, then price, then quantity. The first failure shows a toast and
     * returns without changing any state.
     */
    private void addCurrentItem() {
        // True until an item is picked from the search or entered with Enter.
        if (currentItemName == null || currentItemName.isEmpty()) {
            Toast.makeText(this, getString(R.string.error_item_name_empty), Toast.LENGTH_SHORT).show();
            return;
        }
        // Trimmed so a price of only spaces counts as empty.
        String priceStr = etPrice.getText().toString().trim();
        if (priceStr.isEmpty()) {
            Toast.makeText(this, getString(R.string.error_price_empty), Toast.LENGTH_SHORT).show();
            return;
        }
        // Accepts decimal text such as "12.5".
        double price;
        try { price = Double.parseDouble(priceStr); }
        catch (Exception e) {
            // Unparseable text reuses the empty-price message.
            Toast.makeText(this, getString(R.string.error_price_empty), Toast.LENGTH_SHORT).show();
            return;
        }
        // Read after the price check, so a bad price is reported before a bad quantity.
        int qty = getCurrentQty();
        // Only a typed value of zero or below reaches this check, since parse failures already
        // became 1.
        if (qty < 1) {
            Toast.makeText(this, getString(R.string.error_qty_invalid), Toast.LENGTH_SHORT).show();
            return;
        }

        // Add to in-memory list
        billItems.add(new BillItem(currentItemName, qty, price));

        // Auto-save item if new
        dao.saveItemIfNew(currentItemName);

        // Reset entry fields for next item
        layoutItemEntry.setVisibility(View.GONE);
        // This clear is not wrapped in the suppress flag, so the watcher runs with an empty query
        // and hides the result list.
        etSearchItem.setText("");
        etPrice.setText("");
        // Quantity returns to its default of 1 for the next item.
        etQty.setText("1");
        // The next add needs a fresh item choice.
        currentItemName = null;

        // Refresh bill summary
        refreshBillSummary();
    }

    // ─── Refresh Bill Summary ─────────────────────────────────────────────────

    private void refreshBillSummary() {
        // Clears and rebuilds all rows each call, and sums the grand total in the same pass.
        layoutBillItems.removeAllViews();
        // The currency symbol comes from string resources and is put before every amount.
        String currency = getString(R.string.currency_symbol);
        // Starts at zero, so an empty bill shows a total of 0.
        double grandTotal = 0;

        // An index loop rather than for-each, because each delete button needs its row's index.
        for (int i = 0; i < billItems.size(); i++) {
            BillItem item = billItems.get(i);
            // Adds the subtotal as BillItem computes it, with no rounding, so the total keeps
            // fractions that formatAmount hides.
            grandTotal += item.getSubTotal();

            // Inflate row layout
            View row = LayoutInflater.from(this)
                    .inflate(R.layout.item_bill_row, layoutBillItems, false);

            // These ids must exist in item_bill_row.
            TextView tvName     = row.findViewById(R.id.tvRowItemName);
            TextView tvPrice    = row.findViewById(R.id.tvRowPriceUnit);
            TextView tvSubTotal = row.findViewById(R.id.tvRowSubTotal);
            TextView btnDelete  = row.findViewById(R.id.btnDeleteRow);

            // Quantity is cast to int for display; for example 3 of "Sugar" shows "3x Sugar".
            tvName.setText((int) item.getQty() + "x " + item.getItemName());
            // formatAmount drops fractions using half-even rounding, so 12.5 shows as "12" and
            // 13.5 as "14".
            tvPrice.setText(currency + " " + formatAmount(item.getPrice()));
            tvSubTotal.setText(currency + " " + formatAmount(item.getSubTotal()));

            // Delete row on tap
            final int index = i;
            // The captured index is safe only because every removal rebuilds all rows with fresh
            // indices.
            btnDelete.setOnClickListener(v -> {
                billItems.remove(index);
                refreshBillSummary();
            });

            // Divider between rows
            if (i > 0) {
                // A divider goes before every row except the first, so n rows get n-1 dividers.
                // Height and margins are raw pixels.
                View divider = new View(this);
                LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 1);
                dividerParams.setMargins(0, 4, 0, 4);
                divider.setLayoutParams(dividerParams);
                divider.setBackgroundColor(getResources().getColor(R.color.colorDivider));
                layoutBillItems.addView(divider);
            }

            // Added after its divider so the divider sits above the row.
            layoutBillItems.addView(row);
        }

        // Update header with item count
        tvBillSummaryHeader.setText(getString(R.string.label_bill_summary)
                + " (" + billItems.size() + " " + getString(R.string.label_items) + ")");

        // Update total
        tvTotalAmount.setText(currency + " " + formatAmount(grandTotal));
    }

    // ─── Save + WhatsApp ──────────────────────────────────────────────────────

    private void setupSaveButtons() {
        // Tapping "Save + Send WhatsApp" triggers save + URL build + open WhatsApp
        btnSaveSendWhatsapp.setOnClickListener(v -> saveBill(true));

        // Tapping "Save Only" saves bill without sending and navigates to Dashboard
        btnSaveOnly.setOnClickListener(v -> saveBill(false));
    }

    /**
     * sendWhatsapp picks what follows a successful save: the WhatsApp invoice or the dashboard.
     */
    private void saveBill(boolean sendWhatsapp) {
        // Validate customer selected
        if (selectedCustomer == null) {
            // The customer comes only from selectCustomer, through a search tap or the add dialog.
            Toast.makeText(this, getString(R.string.error_select_customer), Toast.LENGTH_SHORT).show();
            return;
        }
        // Validate at least 1 item added
        if (billItems.isEmpty()) {
            // An empty item list is rejected before any database work.
            Toast.makeText(this, getString(R.string.error_no_items_added), Toast.LENGTH_SHORT).show();
            return;
        }
        // Validate payment type selected
        if (rgPaymentType.getCheckedRadioButtonId() == -1) {
            // -1 is what RadioGroup returns when no button is checked.
            Toast.makeText(this, getString(R.string.error_select_payment_type), Toast.LENGTH_SHORT).show();
            return;
        }

        // Any checked button other than rbCash counts as credit.
        boolean isCashRec = rgPaymentType.getCheckedRadioButtonId() == R.id.rbCash;
        // The total is summed again from the items rather than read from the summary text.
        double total = 0;
        for (BillItem item : billItems) total += item.getSubTotal();

        // Get today's date as yyyy-MM-dd
        String billDate = new java.text.SimpleDateFormat("yyyy-MM-dd",
                java.util.Locale.getDefault()).format(new java.util.Date());

        // Any exception from saving, from logging or from the follow-up navigation is reported
        // here as a database error.
        try {
            // Save bill together with its items
            long billId = dao.saveBill(
                    selectedCustomer.getWhatsappNo(),
                    billDate,
                    total,
                    isCashRec,
                    billItems
            );

            // -1 is treated as a failed insert. The form is left intact, so the user can try
            // again.
            if (billId == -1) {
                AppErrorHandler.handle(this,
                        new Exception("Bill insert returned -1"),
                        "MakeBillActivity.saveBill",
                        AppErrorHandler.ErrorType.DATABASE);
                return;
            }

            // Shown before the hand-off, so it appears on both save paths.
            Toast.makeText(this,
                    getString(R.string.success_bill_saved), Toast.LENGTH_SHORT).show();
            // Usage analytics: bill saved
            new HeatMapDAO(DatabaseHelper.getInstance(this))
                    .log(this, 110);

            // For WhatsApp, this screen is closed by sendWhatsAppInvoice, not here.
            if (sendWhatsapp) {
                // Usage analytics: bill shared
                new HeatMapDAO(DatabaseHelper.getInstance(this))
                        .log(this, 120);
                // billId is narrowed to int for the bill number in the message.
                sendWhatsAppInvoice((int) billId, billDate, total, isCashRec);
            } else {
                // Save Only — navigate to Dashboard
                goToDashboard();
            }

        } catch (Exception e) {
            AppErrorHandler.handle(this, e,
                    "MakeBillActivity.saveBill",
                    AppErrorHandler.ErrorType.DATABASE);
        }
    }

    // ─── Build WhatsApp Invoice Message + Fire URL ───────────────────────────

    private void sendWhatsAppInvoice(int billId, String billDate,
                                     double total, boolean isCashRec) {
        // Failures in here are caught locally, so saveBill's database-error handler never sees a
        // messaging error.
        try {
            // Fetch business name and invoice template
            String businessName = dao.getBusinessName();
            // The custom template may be empty; getTemplateOrDefault below decides whether to use
            // it.
            String template     = dao.getInvoiceMessage();
            // Same currency symbol as the on-screen summary.
            String currency     = getString(R.string.currency_symbol);

            // Format bill date nicely
            String prettyDate;
            // Reformats the stored yyyy-MM-dd date as dd MMM yyyy, with month names in the default
            // locale.
            try {
                java.text.SimpleDateFormat in = new java.text.SimpleDateFormat(
                        "yyyy-MM-dd", java.util.Locale.getDefault());
                java.text.SimpleDateFormat out = new java.text.SimpleDateFormat(
                        "dd MMM yyyy", java.util.Locale.getDefault());
                // Parse and format share the default locale.
                prettyDate = out.format(in.parse(billDate));
            } catch (Exception e) {
                // On a parse error the stored date is used unchanged.
                prettyDate = billDate; // fallback to raw date
            }

            // Build {items_list} string
            StringBuilder itemsList = new StringBuilder();
            // Asterisks mark bold text in WhatsApp.
            itemsList.append("*Items:*\n");
            // Lists the items still held in memory, which are the same ones just saved.
            for (BillItem item : billItems) {
                // Each line reads "  • name × qty  =  *currency amount*", with the quantity cast
                // to int as on screen.
                itemsList.append("  • ")
                         .append(item.getItemName())
                         .append(" × ")
                         .append((int) item.getQty())
                         .append("  =  *")
                         .append(currency).append(" ")
                         .append(formatAmount(item.getSubTotal()))
                         .append("*\n");
            }

            // Build {payment_status_line}
            String paymentStatusLine = isCashRec
                    ? "✓ Payment: *Cash Received*"
                    : "⏳ Payment: *Credit (Pending)*\nJab waqt mile pay kar dena, thanks! 🙏";

            // Build placeholder values map for WhatsAppTemplateEngine
            Map<String, String> values = WhatsAppTemplateEngine.newValueMap();
            // Keys match the {placeholder} names in the templates. The fallback template uses
            // every key except payment_status, which only a custom template can use.
            values.put("customer_name",        selectedCustomer.getCustomerName());
            values.put("business_name",        businessName);
            values.put("bill_no",              String.valueOf(billId));
            values.put("bill_date",            prettyDate);
            values.put("total_amount",         formatAmount(total));
            values.put("currency",             currency);
            values.put("items_list",           itemsList.toString());
            values.put("payment_status_line",  paymentStatusLine);
            // A plain word, kept apart from the richer payment_status_line.
            values.put("payment_status",       isCashRec ? "Cash" : "Credit");
            // The payment account details come from the DAO, and the template engine turns them
            // into this line.
            values.put("payment_details_line", WhatsAppTemplateEngine
                                                   .buildPaymentDetailsLine(dao.getPaymentAccountDetails()));

            // Use custom template or fallback — then append Drasaria promotion footer
            String baseTemplate = WhatsAppTemplateEngine.getTemplateOrDefault(
                    template,
                    "🏢 *{business_name}*\n"
                    + "━━━━━━━━━━━━━━━━━━━━\n"
                    + "\n"
                    + "Assalam-o-Alaikum {customer_name} bhai! 🌹\n"
                    + "Aap ka order mil gaya, thanks aap ke trust ka! 🙏\n"
                    + "\n"
                    + "━━━━━━━━━━━━━━━━━━━━\n"
                    + "📋 *Bill #{bill_no}*\n"
                    + "📅 {bill_date}\n"
                    + "━━━━━━━━━━━━━━━━━━━━\n"
                    + "\n"
                    + "{items_list}\n"
                    + "━━━━━━━━━━━━━━━━━━━━\n"
                    + "💰 *Total: {currency} {total_amount}*\n"
                    + "{payment_status_line}\n"
                    + "━━━━━━━━━━━━━━━━━━━━\n"
                    + "\n"
                    + "Aap se kaam karke acha lagta hai. Kuch puchna ho to bata dein.\n"
                    + "{payment_details_line}\n"
                    + "Allah aap ko khush rakhe! 🌟");

            // The footer is added after rendering, so placeholders are never replaced inside it.
            String message = WhatsAppTemplateEngine.render(baseTemplate, values)
                           + WhatsAppTemplateEngine.buildDrasariaFooter(this);

            // Build wa.me URL with normalized phone number
            String rawPhone  = selectedCustomer.getWhatsappNo().replaceAll("[^0-9]", "");
            // Ensure 92 prefix for Pakistan numbers
            String waPhone   = rawPhone.startsWith("0") && rawPhone.length() == 11
                    ? "92" + rawPhone.substring(1) : rawPhone;
            // Non-digits were stripped, and an 11-digit number with a leading 0 gets 92 instead.
            // For example "03001234567" becomes "923001234567", while "923001234567" stays as it
            // is. Uri.encode percent-encodes the message, so newlines and emoji survive in the
            // query.
            String waUrl     = "https://wa.me/" + waPhone
                             + "?text=" + Uri.encode(message);

            // Fire intent — target WhatsApp app first, fall back to an app chooser
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(waUrl));
            // Restricting to this package makes resolveActivity report whether the WhatsApp app
            // can handle the link.
            intent.setPackage("com.whatsapp");  // try WhatsApp first
            // null means no matching app is installed.
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            } else {
                // WhatsApp not installed — let the user pick an app
                intent.setPackage(null);
                // Clearing the package lets any app that handles the https link open it, for
                // example a browser.
                startActivity(Intent.createChooser(intent, "Open with"));
            }

            // After WhatsApp handoff — close this screen
            finish();

        } catch (Exception e) {
            // The bill is already stored at this point, so the error path still leaves for the
            // dashboard.
            AppErrorHandler.handle(this, e,
                    "MakeBillActivity.sendWhatsAppInvoice",
                    AppErrorHandler.ErrorType.WHATSAPP);
            // Bill is already saved — still navigate to dashboard
            goToDashboard();
        }
    }

    // ─── Launch Contact Picker ────────────────────────────────────────────────

    private void launchContactPicker() {
        // Picking from the phone-data table returns a phone row URI, so one row carries both the
        // display name and the number.
        Intent pickIntent = new Intent(Intent.ACTION_PICK,
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        // The result arrives in the callback registered in onScreenReady.
        contactPickerLauncher.launch(pickIntent);
    }

    // ─── Handle Picked Contact ────────────────────────────────────────────────

    private void handlePickedContact(Uri contactUri) {
        // Guards against a result that carries an intent but no URI.
        if (contactUri == null) return;

        // Both stay null if the row or its column is missing.
        String contactName = null;
        String rawNumber   = null;

        // A failed query or read stops silently and leaves the dialog fields untouched.
        try {
            android.database.Cursor cursor = getContentResolver().query(
                    contactUri, null, null, null, null);
            // The content resolver may return null instead of throwing.
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        // getColumnIndex returns -1 for a missing column, which the checks below
                        // skip.
                        int nameIdx   = cursor.getColumnIndex(
                                ContactsContract.Contacts.DISPLAY_NAME);
                        int numberIdx = cursor.getColumnIndex(
                                ContactsContract.CommonDataKinds.Phone.NUMBER);
                        if (nameIdx   >= 0) contactName = cursor.getString(nameIdx);
                        if (numberIdx >= 0) rawNumber   = cursor.getString(numberIdx);
                    }
                } finally {
                    // Closed in finally, so the cursor is released even if a read throws.
                    cursor.close();
                }
            }
        } catch (Exception e) {
            // Logged without any user message.
            AppErrorHandler.logSilent(this, e, "MakeBillActivity.handlePickedContact");
            return;
        }

        // A contact without a number only produces a toast; a name alone is not filled in.
        if (rawNumber == null) {
            Toast.makeText(this,
                    getString(R.string.error_contact_no_number), Toast.LENGTH_SHORT).show();
            return;
        }

        // Normalize number using the user's country (loaded from DB)
        String normalised = businessCountry().normalizeContactNumber(rawNumber);

        // Pre-fill the open dialog fields
        if (currentDialogNameField != null && contactName != null)
            currentDialogNameField.setText(contactName);

        // A non-null result means the number matched the country format and fits the dialog's
        // validation.
        if (normalised != null) {
            if (currentDialogWhatsappField != null)
                currentDialogWhatsappField.setText(normalised);
            if (currentDialogWhatsappError != null)
                currentDialogWhatsappError.setVisibility(View.GONE);
        } else {
            // Format mismatch — pre-fill raw digits and warn user
            String digits = rawNumber.replaceAll("[^0-9+]", "");
            // Keeps digits and plus signs, so the user can edit the number before saving.
            if (currentDialogWhatsappField != null)
                currentDialogWhatsappField.setText(digits);
            // The name, if any, was already filled in above.
            Toast.makeText(this,
                    getString(R.string.error_contact_number_format), Toast.LENGTH_SHORT).show();
        }
    }

    /** The business's country from the first user row; with no row, a null ISO code is passed on. */
    private Country businessCountry() {
        // Reads the database on each call, so a changed country takes effect on the next
        // validation or pick.
        UserMaster userMaster = new UserMasterDAO(DatabaseHelper.getInstance(this)).getFirst();
        // The ISO code decides which format rules apply.
        return CountryRegistry.findByIsoCode((userMaster != null) ? userMaster.getCountryCode() : null);
    }

    // ─── Add Customer Popup ───────────────────────────────────────────────────

    /**
     * Shows a modal dialog with Customer Name + WhatsApp No fields.
     * Validates inputs, saves new customer to Customer_Master, and
     * auto-selects the new customer so billing can proceed immediately.
     * Popup is modal — user cannot interact with rest of screen until dismissed.
     * Invalid format shows inline error and keeps popup open.
     */
    private void showAddCustomerDialog() {
        // Inflate the popup layout
        View dialogView = LayoutInflater.from(this)
                .inflate(R.layout.dialog_add_customer, null);

        // The views come from the dialog's own inflated layout, so each dialog gets fresh fields.
        EditText etName     = dialogView.findViewById(R.id.etPopupCustomerName);
        EditText etWhatsApp = dialogView.findViewById(R.id.etPopupWhatsapp);
        TextView               tvNameErr   = dialogView.findViewById(R.id.tvPopupErrorName);
        TextView               tvWaErr     = dialogView.findViewById(R.id.tvPopupErrorWhatsapp);
        Button  btnCancel   = dialogView.findViewById(R.id.btnPopupCancel);
        Button  btnSave     = dialogView.findViewById(R.id.btnPopupSave);
        // May be null, since the button is wired only if the layout has it.
        View                   btnPickContact = dialogView.findViewById(R.id.btnPickFromContacts);

        // Store refs so handlePickedContact can pre-fill from the contact picker
        currentDialogNameField     = etName;
        // Overwrites the refs of any earlier dialog, so a picked contact fills only the newest
        // one.
        currentDialogWhatsappField = etWhatsApp;
        currentDialogWhatsappError = tvWaErr;

        // Wire "Pick from Contacts" button if present in the layout
        if (btnPickContact != null)
            btnPickContact.setOnClickListener(v -> launchContactPicker());

        // Build modal dialog — setCancelable(false) means user cannot tap outside to dismiss
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .setCancelable(false)
                .create();

        // Cancel button — closes popup, returns to search screen
        btnCancel.setOnClickListener(v -> dialog.dismiss());

        // Save button — validate and create customer
        btnSave.setOnClickListener(v -> {
            // Clear previous errors
            tvNameErr.setVisibility(View.GONE);
            // Errors are hidden on each attempt and shown again only if they still apply.
            tvWaErr.setVisibility(View.GONE);

            // Trimmed input, so leading or trailing spaces never reach validation or storage.
            String name      = etName.getText().toString().trim();
            String whatsapp  = etWhatsApp.getText().toString().trim();
            boolean hasError = false;

            // Validate customer name
            if (name.isEmpty()) {
                tvNameErr.setText(getString(R.string.error_customer_name_empty));
                tvNameErr.setVisibility(View.VISIBLE);
                hasError = true;
            }

            // Validate WhatsApp format: the local format of the business's country, the one a
            // picked contact is normalised to (03XXXXXXXXX in Pakistan, also with no user row)
            Country country = businessCountry();
            // The name check and the number check both run, so both errors can show at once.
            if (whatsapp.isEmpty() || !country.isValidLocalNumber(whatsapp)) {
                tvWaErr.setText(getString(R.string.error_whatsapp_invalid));
                tvWaErr.setVisibility(View.VISIBLE);
                hasError = true;
            }

            // Returning leaves the dialog open, since it is only dismissed on success or cancel.
            if (hasError) return; // invalid input — keep popup open, show inline error

            // Normalize WhatsApp to the country's dial code (e.g. 03001234567 → 923001234567)
            String normalized = country.toInternationalDigitsOnly(whatsapp);

            // Pre-check whatsapp uniqueness and show field-level error before attempting insert.
            String existingName = dao.getCustomerNameByWhatsapp(normalized);
            // Uniqueness is checked on the normalised form, the same form that addCustomer stores.
            if (existingName != null) {
                tvWaErr.setText(getString(R.string.error_customer_whatsapp_exists, existingName));
                tvWaErr.setVisibility(View.VISIBLE);
                return;
            }

            // Save customer to DB
            String saveError = dao.addCustomer(normalized, name);
            // A null result means success. Any other string is shown as the name already holding
            // that number.
            if (saveError == null) {
                dialog.dismiss();
                // Built locally with only the number and name set, rather than read back from the
                // database.
                CustomerMaster newCustomer = new CustomerMaster();
                newCustomer.setWhatsappNo(normalized);
                newCustomer.setCustomerName(name);
                // Selection happens after dismiss, so the new customer shows on the main form.
                selectCustomer(newCustomer);
                Toast.makeText(this,
                        getString(R.string.success_customer_added), Toast.LENGTH_SHORT).show();
            } else {
                // Insert rejected — show the returned name on the WhatsApp field
                tvWaErr.setText(getString(R.string.error_customer_whatsapp_exists, saveError));
                tvWaErr.setVisibility(View.VISIBLE);
            }
        });

        // show() is called last, after all button listeners are in place.
        dialog.show();
    }

    // ─── SwipeRefresh ─────────────────────────────────────────────────────────

    private void setupSwipeRefresh() {
        // Colour for the refresh spinner.
        swipeRefresh.setColorSchemeColors(
                getResources().getColor(R.color.colorSwipeRefresh));
        // Clears the customer, the item list, the summary and the payment choice without touching
        // the database.
        swipeRefresh.setOnRefreshListener(() -> {
            // Clear all in-progress form state
            selectedCustomer = null;
            billItems.clear();
            layoutSelectedCustomer.setVisibility(View.GONE);
            layoutItemEntry.setVisibility(View.GONE);
            layoutBillItems.removeAllViews();
            etSearchCustomer.setText("");
            etSearchItem.setText("");
            // Set to a bare "0" rather than going through formatAmount.
            tvTotalAmount.setText("0");
            rgPaymentType.clearCheck();
            tvBillSummaryHeader.setText(getString(R.string.label_bill_summary));

            // The reset is synchronous, so the spinner stops at once.
            swipeRefresh.setRefreshing(false);
        });
    }

    // ─── Helpers ─────────────────────────────────────────────────────────────

    /** Format amount as Pakistani number (e.g. 1,800) */
    private String formatAmount(double amount) {
        // A new formatter on each call, with en-PK grouping and no decimals. For example 1800
        // gives "1,800" and 1234.5 gives "1,234".
        java.text.NumberFormat nf = java.text.NumberFormat.getNumberInstance(
                new java.util.Locale("en", "PK"));
        // Max and min are both 0, so whole numbers never show a decimal part.
        nf.setMaximumFractionDigits(0);
        nf.setMinimumFractionDigits(0);
        nf.setGroupingUsed(true); // comma thousands separator
        return nf.format(amount);
    }
}
