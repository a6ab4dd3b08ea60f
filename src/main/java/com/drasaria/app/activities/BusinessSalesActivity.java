package com.drasaria.app.activities;

import android.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.drasaria.app.R;
import com.drasaria.app.base.BaseActivity;
import com.drasaria.app.dao.BusinessSalesDAO;
import com.drasaria.app.database.DatabaseHelper;
import com.drasaria.app.utils.AppErrorHandler;
import com.drasaria.app.utils.CustomerPicker;
import com.drasaria.app.utils.ReportPeriod;
import com.drasaria.app.utils.ReportRows;

import java.util.List;

// Screen        : BUSINESS SALES
// Purpose       : bills of a period, narrowed by customers, bill number and status; a tapped bill
//                 shows its items, and an Open bill can be cancelled from there
public class BusinessSalesActivity extends BaseActivity {

    private BusinessSalesDAO dao;
    private ReportPeriod period;
    private CustomerPicker customers;

    // ── Views ─────────────────────────────────────────────────────
    private EditText etBillNo;
    private RadioButton radioAll, radioOpen, radioCancel;
    private LinearLayout layoutBillsList;
    private TextView tvBillCount, tvOpenCount, tvCancelCount, tvNoBills;

    // ── State ─────────────────────────────────────────────────────
    // The BillFilter status value: "All", "Open" or "Cancel".
    private String statusFilter = "All";

    @Override
    protected int getScreenTitle() {
        return R.string.screen_title_business_sales;
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_business_sales;
    }

    @Override
    protected void onScreenReady() {
        dao = new BusinessSalesDAO(DatabaseHelper.getInstance(this));
        bindViews();

        customers = new CustomerPicker(this, findViewById(R.id.etSearchCustomer),
                findViewById(R.id.lvSearchResults), findViewById(R.id.layoutSelectedCustomers),
                dao::searchCustomers, this::loadBills);

        etBillNo.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
            @Override public void onTextChanged(CharSequence s, int st, int b, int c) {
                loadBills();
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        radioAll.setChecked(true);
        radioAll.setOnCheckedChangeListener((b, checked) -> { if (checked) setStatus("All"); });
        radioOpen.setOnCheckedChangeListener((b, checked) -> { if (checked) setStatus("Open"); });
        radioCancel.setOnCheckedChangeListener((b, checked) -> { if (checked) setStatus("Cancel"); });

        // Selecting the first period runs the first load.
        period = new ReportPeriod(this, new int[]{R.id.tabToday, R.id.tabThisWeek,
                R.id.tabThisMonth, R.id.tabThisYear, R.id.tabCustom},
                R.drawable.bg_tab_selected, R.drawable.bg_tab_normal, this::loadBills);
        period.select(ReportPeriod.TODAY);
    }

    // ─────────────────────────────────────────────────────────────
    // BIND VIEWS
    // ─────────────────────────────────────────────────────────────
    private void bindViews() {
        etBillNo        = findViewById(R.id.etBillNo);
        radioAll        = findViewById(R.id.radioAll);
        radioOpen       = findViewById(R.id.radioOpen);
        radioCancel     = findViewById(R.id.radioCancel);
        layoutBillsList = findViewById(R.id.layoutBillsList);
        tvBillCount     = findViewById(R.id.tvBillCount);
        tvOpenCount     = findViewById(R.id.tvOpenCount);
        tvCancelCount   = findViewById(R.id.tvCancelCount);
        tvNoBills       = findViewById(R.id.tvNoBills);
    }

    private void setStatus(String status) {
        statusFilter = status;
        loadBills();
    }

    // ─────────────────────────────────────────────────────────────
    // BILLS LIST
    // ─────────────────────────────────────────────────────────────
    private void loadBills() {
        try {
            // The DAO ORs a bill number onto the period and customers; status applies to all.
            BusinessSalesDAO.BillFilter filter =
                    new BusinessSalesDAO.BillFilter(period.getFrom(), period.getTo());
            filter.billNoSearch = etBillNo.getText().toString();
            filter.whatsappNos = customers.getWhatsappNos();
            filter.statusFilter = statusFilter;
            List<BusinessSalesDAO.BillRow> bills = dao.getBills(filter);

            layoutBillsList.removeAllViews();
            int open = 0, cancelled = 0;
            for (BusinessSalesDAO.BillRow b : bills) {
                LinearLayout row = ReportRows.add(layoutBillsList,
                        "#" + b.billNo + "  " + b.customerName + " (" + b.getLast4() + ")",
                        ReportRows.amount(this, b.netTotal),
                        b.billDate + "  ·  " + getString(R.string.label_received_amount_detail,
                                ReportRows.amount(this, b.netReceivedAmount))
                                + "  ·  " + getString(R.string.label_balance,
                                ReportRows.amount(this, b.balance)));
                if (b.isOpen()) {
                    open++;
                    row.setBackgroundResource(R.drawable.bg_bill_open_row);
                    ReportRows.mark(row, getString(R.string.label_open_bills),
                            R.drawable.bg_badge_paid, R.color.colorBillOpenText);
                } else {
                    if (b.isCancelled()) cancelled++;
                    row.setBackgroundResource(R.drawable.bg_bill_cancelled_row);
                    ReportRows.mark(row, getString(R.string.label_cancelled_bills),
                            R.drawable.bg_badge_unpaid, R.color.colorBillCancelledText);
                }
                row.setOnClickListener(v -> showBillDetail(b));
            }

            tvBillCount.setText(String.valueOf(bills.size()));
            tvOpenCount.setText(String.valueOf(open));
            tvCancelCount.setText(String.valueOf(cancelled));
            tvNoBills.setVisibility(bills.isEmpty() ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            AppErrorHandler.handle(this, e, "BusinessSalesActivity.loadBills",
                    AppErrorHandler.ErrorType.DATABASE);
        }
    }

    // ─────────────────────────────────────────────────────────────
    // BILL DETAIL — items; an Open bill offers Cancel
    // ─────────────────────────────────────────────────────────────
    private void showBillDetail(BusinessSalesDAO.BillRow bill) {
        try {
            StringBuilder items = new StringBuilder();
            for (BusinessSalesDAO.BillDetailItem item : dao.getBillItems(bill.billNo)) {
                items.append(item.itemName).append("\n    ")
                        .append(formatQty(item.qty)).append(" × ")
                        .append(ReportRows.amount(this, item.price)).append(" = ")
                        .append(ReportRows.amount(this, item.subTotal)).append("\n");
            }
            items.append("\n").append(getString(R.string.label_net_total,
                    ReportRows.amount(this, bill.netTotal)));

            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.label_bill_detail_popup, bill.billNo))
                    .setMessage(items.toString())
                    .setPositiveButton(R.string.btn_ok, null);
            if (bill.isOpen()) {
                builder.setNeutralButton(R.string.btn_cancel_bill, (d, w) -> confirmCancel(bill));
            }
            builder.show();
        } catch (Exception e) {
            AppErrorHandler.handle(this, e, "BusinessSalesActivity.showBillDetail",
                    AppErrorHandler.ErrorType.DATABASE);
        }
    }

    /** Whole quantities show without decimals: 2.0 as "2", 2.5 as "2.5". */
    private static String formatQty(double qty) {
        return qty == Math.floor(qty) ? String.valueOf((long) qty) : String.valueOf(qty);
    }

    // ─────────────────────────────────────────────────────────────
    // CANCEL BILL
    // ─────────────────────────────────────────────────────────────
    private void confirmCancel(BusinessSalesDAO.BillRow bill) {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.msg_cancel_bill_confirm, bill.billNo))
                .setPositiveButton(R.string.btn_yes_cancel, (d, w) -> cancelBill(bill.billNo))
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    private void cancelBill(int billNo) {
        try {
            // False means no bill had this number any more.
            if (!dao.cancelBill(billNo)) {
                Toast.makeText(this, getString(R.string.error_cancel_failed),
                        Toast.LENGTH_SHORT).show();
                return;
            }
            Toast.makeText(this, getString(R.string.success_bill_cancelled),
                    Toast.LENGTH_SHORT).show();
            loadBills();
        } catch (Exception e) {
            AppErrorHandler.logSilent(this, e, "BusinessSalesActivity.cancelBill");
            Toast.makeText(this, getString(R.string.error_cancel_failed),
                    Toast.LENGTH_SHORT).show();
        }
    }
}
