package com.drasaria.app.activities;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drasaria.app.R;
import com.drasaria.app.base.BaseActivity;
import com.drasaria.app.dao.CustomerLedgerDAO;
import com.drasaria.app.database.DatabaseHelper;
import com.drasaria.app.models.CustomerMaster;
import com.drasaria.app.models.LedgerEntry;
import com.drasaria.app.utils.AppErrorHandler;
import com.drasaria.app.utils.CustomerPicker;
import com.drasaria.app.utils.ReportPeriod;
import com.drasaria.app.utils.ReportRows;
import com.drasaria.app.utils.WhatsAppTemplateEngine;

import java.util.List;

// Screen        : CUSTOMER LEDGER
// Purpose       : one customer's bills and payments over a period, with opening and closing
//                 balance; the ledger goes to the customer on WhatsApp
public class CustomerLedgerActivity extends BaseActivity {

    private CustomerLedgerDAO dao;
    private ReportPeriod period;
    private CustomerPicker customers;

    // ── Views ─────────────────────────────────────────────────────
    private TextView tvSummaryCustomer;
    private View layoutSummary;
    private TextView tvOpeningBalance, tvTotalPurchases, tvTotalPaid, tvBalanceDue, tvNoData;
    private LinearLayout layoutTimeline;

    // ── State — the last load, which the share sends ──────────────
    private double[] summary;
    private List<LedgerEntry> entries;

    @Override
    protected int getScreenTitle() {
        return R.string.screen_title_customer_ledger;
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_customer_ledger;
    }

    @Override
    protected void onScreenReady() {
        dao = new CustomerLedgerDAO(DatabaseHelper.getInstance(this));
        bindViews();

        // No chips layout: one customer at a time.
        customers = new CustomerPicker(this, findViewById(R.id.etSearchCustomer),
                findViewById(R.id.lvSearchResults), null, dao::searchCustomers, this::loadLedger);
        findViewById(R.id.btnShareLedger).setOnClickListener(v -> shareLedger());

        period = new ReportPeriod(this, new int[]{R.id.tabDay, R.id.tabWeek, R.id.tabMonth,
                R.id.tabYear, R.id.tabCustom},
                R.drawable.bg_ledger_tab_selected, R.drawable.bg_ledger_tab_normal,
                this::loadLedger);
        period.select(ReportPeriod.MONTH);
    }

    // ─────────────────────────────────────────────────────────────
    // BIND VIEWS
    // ─────────────────────────────────────────────────────────────
    private void bindViews() {
        tvSummaryCustomer = findViewById(R.id.tvSummaryCustomer);
        layoutSummary     = findViewById(R.id.layoutSummary);
        tvOpeningBalance  = findViewById(R.id.tvOpeningBalance);
        tvTotalPurchases  = findViewById(R.id.tvTotalPurchases);
        tvTotalPaid       = findViewById(R.id.tvTotalPaid);
        tvBalanceDue      = findViewById(R.id.tvBalanceDue);
        tvNoData          = findViewById(R.id.tvNoData);
        layoutTimeline    = findViewById(R.id.layoutTimeline);
    }

    // ─────────────────────────────────────────────────────────────
    // LOAD — summary and timeline of the picked customer
    // ─────────────────────────────────────────────────────────────
    private void loadLedger() {
        // Until a customer is picked only the prompt shows.
        if (customers.getSelected().isEmpty()) return;
        CustomerMaster customer = customers.getSelected().get(0);
        try {
            tvSummaryCustomer.setText(customer.getCustomerName() + "  —  "
                    + customer.getWhatsappNo());
            layoutSummary.setVisibility(View.VISIBLE);

            // {opening, purchases, payments, closing}
            summary = dao.getLedgerSummary(customer.getWhatsappNo(),
                    period.getFrom(), period.getTo());
            tvOpeningBalance.setText(ReportRows.amount(this, summary[0]));
            tvTotalPurchases.setText(ReportRows.amount(this, summary[1]));
            tvTotalPaid.setText(ReportRows.amount(this, summary[2]));
            tvBalanceDue.setText(ReportRows.amount(this, summary[3]));

            entries = dao.getLedgerTimeline(customer.getWhatsappNo(),
                    period.getFrom(), period.getTo());
            layoutTimeline.removeAllViews();
            for (LedgerEntry e : entries) {
                // Purchases add to the balance (+), payments take from it (−); it carries on from the
                // opening balance.
                LinearLayout row = ReportRows.add(layoutTimeline, e.getLabel(),
                        (e.isPurchase() ? "+ " : "− ") + ReportRows.amount(this, e.getAmount()),
                        e.getDate() + "  ·  " + e.getDescription() + "  ·  "
                                + getString(R.string.label_balance,
                                ReportRows.amount(this, summary[0] + e.getBalance())));
                if (e.isPurchase()) {
                    row.setBackgroundResource(R.drawable.bg_ledger_purchase_row);
                    ReportRows.mark(row, getString(R.string.label_purchase_entry),
                            R.drawable.bg_purchase_icon, R.color.colorLedgerPurchaseIcon);
                } else {
                    row.setBackgroundResource(R.drawable.bg_ledger_payment_row);
                    ReportRows.mark(row, getString(R.string.label_payment_entry),
                            R.drawable.bg_payment_icon, R.color.colorLedgerPaymentIcon);
                }
            }
            tvNoData.setVisibility(entries.isEmpty() ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            AppErrorHandler.handle(this, e, "CustomerLedgerActivity.loadLedger",
                    AppErrorHandler.ErrorType.DATABASE);
        }
    }

    // ─────────────────────────────────────────────────────────────
    // SHARE — plain-text ledger to the customer's WhatsApp
    // ─────────────────────────────────────────────────────────────
    private void shareLedger() {
        try {
            CustomerMaster customer = customers.getSelected().get(0);
            StringBuilder msg = new StringBuilder()
                    .append("🏢 *").append(dao.getBusinessName()).append("*\n")
                    .append("📒 *").append(getString(R.string.screen_title_customer_ledger))
                    .append("*\n")
                    .append("👤 ").append(customer.getCustomerName()).append("\n")
                    .append("📅 ").append(period.getLabel()).append("\n")
                    .append("━━━━━━━━━━━━━━━━━━━━\n")
                    .append(getString(R.string.label_opening_balance)).append(": ")
                    .append(ReportRows.amount(this, summary[0])).append("\n")
                    .append(getString(R.string.label_total_purchases)).append(": ")
                    .append(ReportRows.amount(this, summary[1])).append("\n")
                    .append(getString(R.string.label_total_paid)).append(": ")
                    .append(ReportRows.amount(this, summary[2])).append("\n")
                    .append("*").append(getString(R.string.label_balance_due)).append(": ")
                    .append(ReportRows.amount(this, summary[3])).append("*\n")
                    .append("━━━━━━━━━━━━━━━━━━━━");
            for (LedgerEntry e : entries) {
                msg.append("\n").append(e.getDate()).append("  ").append(e.getLabel())
                        .append("  ").append(e.isPurchase() ? "+ " : "− ")
                        .append(ReportRows.amount(this, e.getAmount()))
                        .append("\n    ").append(e.getDescription()).append("  ·  ")
                        .append(getString(R.string.label_balance,
                                ReportRows.amount(this, summary[0] + e.getBalance())));
            }
            String message = msg + WhatsAppTemplateEngine.buildDrasariaFooter(this);

            // Digits only; a local 11-digit number with a leading 0 gets 92 in place of the 0,
            // as for the bill and the payment receipt.
            String phone = customer.getWhatsappNo().replaceAll("[^0-9]", "");
            if (phone.startsWith("0") && phone.length() == 11) {
                phone = "92" + phone.substring(1);
            }
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://wa.me/" + phone + "?text=" + Uri.encode(message)));
            // WhatsApp itself is tried first; without it any app that opens wa.me links.
            intent.setPackage("com.whatsapp");
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            } else {
                intent.setPackage(null);
                startActivity(Intent.createChooser(intent, "Open with"));
            }
        } catch (Exception e) {
            AppErrorHandler.handle(this, e, "CustomerLedgerActivity.shareLedger",
                    AppErrorHandler.ErrorType.WHATSAPP);
        }
    }
}
