package com.drasaria.app.activities;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drasaria.app.R;
import com.drasaria.app.base.BaseActivity;
import com.drasaria.app.dao.BusinessHealthDAO;
import com.drasaria.app.database.DatabaseHelper;
import com.drasaria.app.models.CustomerMaster;
import com.drasaria.app.utils.AppErrorHandler;
import com.drasaria.app.utils.CustomerPicker;
import com.drasaria.app.utils.ReportPeriod;
import com.drasaria.app.utils.ReportRows;
import com.drasaria.app.utils.WhatsAppTemplateEngine;

import java.util.ArrayList;
import java.util.List;

// Screen        : BUSINESS HEALTH
// Purpose       : period totals (net sales, invoices, received, expenses, pending), optionally for
//                 picked customers only; a tapped total lists its rows; the report goes to WhatsApp
public class BusinessHealthActivity extends BaseActivity {

    // ── Detail lists a tile opens ─────────────────────────────────
    private static final int DETAIL_NONE = 0, DETAIL_BILLS = 1, DETAIL_RECEIVED = 2,
            DETAIL_EXPENSES = 3, DETAIL_PENDING = 4;

    private BusinessHealthDAO dao;
    private ReportPeriod period;
    private CustomerPicker customers;

    // ── Views ─────────────────────────────────────────────────────
    private TextView tvNetSalesAmount, tvTotalInvoices, tvTotalReceived, tvExpenses, tvPending;
    private View tileInvoices, tileReceived, tileExpenses, tilePending;
    private TextView tvDetailHeader, tvNoData;
    private LinearLayout layoutDetailList;

    // ── State ─────────────────────────────────────────────────────
    private int openDetail = DETAIL_NONE;

    @Override
    protected int getScreenTitle() {
        return R.string.screen_title_business_health;
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_business_health;
    }

    @Override
    protected void onScreenReady() {
        dao = new BusinessHealthDAO(DatabaseHelper.getInstance(this));
        bindViews();

        customers = new CustomerPicker(this, findViewById(R.id.etSearchCustomer),
                findViewById(R.id.lvSearchResults), findViewById(R.id.layoutSelectedCustomers),
                dao::searchCustomers, this::loadReport);

        tileInvoices.setOnClickListener(v -> showDetail(DETAIL_BILLS));
        tileReceived.setOnClickListener(v -> showDetail(DETAIL_RECEIVED));
        tileExpenses.setOnClickListener(v -> showDetail(DETAIL_EXPENSES));
        tilePending.setOnClickListener(v -> showDetail(DETAIL_PENDING));
        findViewById(R.id.btnShareReport).setOnClickListener(v -> shareReport());

        // Selecting the first period runs the first load.
        period = new ReportPeriod(this, new int[]{R.id.tabToday, R.id.tabThisWeek,
                R.id.tabThisMonth, R.id.tabThisYear, R.id.tabCustom},
                R.drawable.bg_tab_selected, R.drawable.bg_tab_normal, this::loadReport);
        period.select(ReportPeriod.TODAY);
    }

    // ─────────────────────────────────────────────────────────────
    // BIND VIEWS
    // ─────────────────────────────────────────────────────────────
    private void bindViews() {
        tvNetSalesAmount = findViewById(R.id.tvNetSalesAmount);
        tvTotalInvoices  = findViewById(R.id.tvTotalInvoices);
        tvTotalReceived  = findViewById(R.id.tvTotalReceived);
        tvExpenses       = findViewById(R.id.tvExpenses);
        tvPending        = findViewById(R.id.tvPending);

        tileInvoices = findViewById(R.id.tileInvoices);
        tileReceived = findViewById(R.id.tileReceived);
        tileExpenses = findViewById(R.id.tileExpenses);
        tilePending  = findViewById(R.id.tilePending);

        tvDetailHeader   = findViewById(R.id.tvDetailHeader);
        tvNoData         = findViewById(R.id.tvNoData);
        layoutDetailList = findViewById(R.id.layoutDetailList);
    }

    // ─────────────────────────────────────────────────────────────
    // TOTALS — for the period and the picked customers
    // ─────────────────────────────────────────────────────────────
    private void loadReport() {
        try {
            String from = period.getFrom(), to = period.getTo();
            List<String> wa = customers.getWhatsappNos();
            tvNetSalesAmount.setText(ReportRows.amount(this, dao.getNetSales(from, to, wa)));
            tvTotalInvoices.setText(String.valueOf(dao.getTotalInvoices(from, to, wa)));
            tvTotalReceived.setText(ReportRows.amount(this, dao.getTotalReceived(from, to, wa)));
            // Expenses belong to the business, not to a customer, so they are never filtered.
            tvExpenses.setText(ReportRows.amount(this, dao.getExpenses(from, to)));
            tvPending.setText(ReportRows.amount(this, dao.getPending(from, to, wa)));
            // The open list follows the new period and customers.
            showDetail(openDetail);
        } catch (Exception e) {
            AppErrorHandler.handle(this, e, "BusinessHealthActivity.loadReport",
                    AppErrorHandler.ErrorType.DATABASE);
        }
    }

    // ─────────────────────────────────────────────────────────────
    // DETAIL LIST — the rows behind a tapped total
    // ─────────────────────────────────────────────────────────────
    private void showDetail(int which) {
        openDetail = which;
        tileInvoices.setBackgroundResource(tileBg(DETAIL_BILLS));
        tileReceived.setBackgroundResource(tileBg(DETAIL_RECEIVED));
        tileExpenses.setBackgroundResource(tileBg(DETAIL_EXPENSES));
        tilePending.setBackgroundResource(tileBg(DETAIL_PENDING));
        layoutDetailList.removeAllViews();
        if (which == DETAIL_NONE) {
            tvDetailHeader.setText(R.string.label_tap_tile_to_view);
            tvNoData.setVisibility(View.GONE);
            return;
        }

        try {
            String from = period.getFrom(), to = period.getTo();
            List<String> wa = customers.getWhatsappNos();
            if (which == DETAIL_BILLS) {
                tvDetailHeader.setText(R.string.label_total_invoices);
                for (BusinessHealthDAO.BillDetailRow r : dao.getBillDetailRows(from, to, wa)) {
                    LinearLayout row = ReportRows.add(layoutDetailList,
                            "#" + r.billNo + "  " + r.customerName + " (" + r.getLast4() + ")",
                            ReportRows.amount(this, r.netTotal),
                            r.billDate + "  ·  " + getString(R.string.label_received_amount_detail,
                                    ReportRows.amount(this, r.netReceivedAmount))
                                    + "  ·  " + getString(R.string.label_balance,
                                    ReportRows.amount(this, r.balance)));
                    if (r.isPaid()) {
                        ReportRows.mark(row, getString(R.string.badge_paid),
                                R.drawable.bg_badge_paid, R.color.colorStatusPaid);
                    } else if (r.isPartial()) {
                        ReportRows.mark(row, getString(R.string.status_partial),
                                R.drawable.bg_badge_partial, R.color.colorStatusPartial);
                    } else {
                        ReportRows.mark(row, getString(R.string.badge_unpaid),
                                R.drawable.bg_badge_unpaid, R.color.colorStatusUnpaid);
                    }
                }
            } else if (which == DETAIL_RECEIVED) {
                tvDetailHeader.setText(R.string.label_total_received);
                for (BusinessHealthDAO.ReceivedRow r : dao.getReceivedRows(from, to, wa)) {
                    ReportRows.add(layoutDetailList,
                            r.customerName + " (" + r.getLast4() + ")",
                            ReportRows.amount(this, r.amountReceived),
                            r.receivingDate + "  ·  " + r.paymentMode);
                }
            } else if (which == DETAIL_EXPENSES) {
                tvDetailHeader.setText(R.string.label_expenses);
                for (BusinessHealthDAO.ExpenseDetailRow r : dao.getExpenseDetailRows(from, to)) {
                    ReportRows.add(layoutDetailList, r.expenseDetail,
                            ReportRows.amount(this, r.amount),
                            r.expenseDate + "  ·  " + r.paymentMode);
                }
            } else {
                tvDetailHeader.setText(R.string.label_pending);
                for (BusinessHealthDAO.PendingRow r : dao.getPendingRows(from, to, wa)) {
                    ReportRows.add(layoutDetailList,
                            "#" + r.billNo + "  " + r.customerName + " (" + r.getLast4() + ")",
                            ReportRows.amount(this, r.balance),
                            r.billDate + "  ·  " + getString(R.string.label_net_total,
                                    ReportRows.amount(this, r.billAmount)));
                }
            }
            tvNoData.setVisibility(layoutDetailList.getChildCount() == 0
                    ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            AppErrorHandler.handle(this, e, "BusinessHealthActivity.showDetail",
                    AppErrorHandler.ErrorType.DATABASE);
        }
    }

    private int tileBg(int detail) {
        return openDetail == detail ? R.drawable.bg_stat_tile_active : R.drawable.bg_stat_tile;
    }

    // ─────────────────────────────────────────────────────────────
    // SHARE — plain-text report to WhatsApp
    // ─────────────────────────────────────────────────────────────
    private void shareReport() {
        try {
            // The figures are the ones on screen, so the report matches what the user sees.
            List<String> names = new ArrayList<>();
            for (CustomerMaster c : customers.getSelected()) names.add(c.getCustomerName());
            String message = "🏢 *" + dao.getBusinessName() + "*\n"
                    + "📊 *" + getString(R.string.label_business_health_report) + "*\n"
                    + "📅 " + period.getLabel() + "\n"
                    + "👥 " + (names.isEmpty() ? getString(R.string.label_all_customers)
                            : TextUtils.join(", ", names)) + "\n"
                    + "━━━━━━━━━━━━━━━━━━━━\n"
                    + getString(R.string.label_net_sales) + ": *" + tvNetSalesAmount.getText() + "*\n"
                    + getString(R.string.label_total_invoices) + ": " + tvTotalInvoices.getText() + "\n"
                    + getString(R.string.label_total_received) + ": " + tvTotalReceived.getText() + "\n"
                    + getString(R.string.label_expenses) + ": " + tvExpenses.getText() + "\n"
                    + getString(R.string.label_pending) + ": " + tvPending.getText()
                    + WhatsAppTemplateEngine.buildDrasariaFooter(this);

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);
            // WhatsApp itself is tried first; without it any app that shares text can be picked.
            intent.setPackage("com.whatsapp");
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            } else {
                intent.setPackage(null);
                startActivity(Intent.createChooser(intent, getString(R.string.btn_share_report)));
            }
        } catch (Exception e) {
            AppErrorHandler.handle(this, e, "BusinessHealthActivity.shareReport",
                    AppErrorHandler.ErrorType.WHATSAPP);
        }
    }
}
