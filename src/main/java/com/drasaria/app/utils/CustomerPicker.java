package com.drasaria.app.utils;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.drasaria.app.R;
import com.drasaria.app.models.CustomerMaster;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Customer search and pick shared by the report screens. Typing searches by name or number (the
 * screen's DAO does the search) and a tapped result is picked. With a chips layout any number of
 * customers can be picked, each shown as a chip that a tap removes; without one, a pick replaces
 * the customer picked before.
 */
public class CustomerPicker {

    private final Activity activity;
    private final EditText etSearch;
    private final ListView lvResults;
    private final LinearLayout chips;
    private final Function<String, List<CustomerMaster>> search;
    private final Runnable onChange;
    private final List<CustomerMaster> selected = new ArrayList<>();

    public CustomerPicker(Activity activity, EditText etSearch, ListView lvResults,
                          LinearLayout chips, Function<String, List<CustomerMaster>> search,
                          Runnable onChange) {
        this.activity = activity;
        this.etSearch = etSearch;
        this.lvResults = lvResults;
        this.chips = chips;
        this.search = search;
        this.onChange = onChange;

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
            @Override public void onTextChanged(CharSequence s, int st, int b, int c) {
                String query = s.toString().trim();
                if (query.isEmpty()) {
                    lvResults.setVisibility(View.GONE);
                } else {
                    showResults(query);
                }
            }
            @Override public void afterTextChanged(Editable s) {}
        });
    }

    /** The customers picked, in the order they were picked. */
    public List<CustomerMaster> getSelected() {
        return selected;
    }

    /** The picked customers' WhatsApp numbers; empty when none is picked. */
    public List<String> getWhatsappNos() {
        List<String> nos = new ArrayList<>();
        for (CustomerMaster c : selected) nos.add(c.getWhatsappNo());
        return nos;
    }

    private void showResults(String query) {
        List<CustomerMaster> results;
        try {
            results = search.apply(query);
        } catch (Exception e) {
            AppErrorHandler.handle(activity, e, "CustomerPicker.showResults",
                    AppErrorHandler.ErrorType.DATABASE);
            return;
        }
        if (results.isEmpty()) {
            lvResults.setVisibility(View.GONE);
            return;
        }

        List<String> labels = new ArrayList<>();
        for (CustomerMaster c : results) {
            labels.add(c.getCustomerName() + "  —  " + c.getWhatsappNo());
        }
        lvResults.setAdapter(new ArrayAdapter<>(activity,
                android.R.layout.simple_list_item_1, labels));

        // At most 4 rows of 48dp are shown at once; the rest scroll.
        int rowPx = ReportRows.dp(activity, 48);
        lvResults.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, rowPx * Math.min(results.size(), 4)));
        lvResults.setVisibility(View.VISIBLE);
        lvResults.setOnItemClickListener((parent, view, pos, id) -> pick(results.get(pos)));
    }

    private void pick(CustomerMaster customer) {
        if (chips == null) selected.clear();
        // A customer picked twice is kept once.
        if (!getWhatsappNos().contains(customer.getWhatsappNo())) selected.add(customer);
        lvResults.setVisibility(View.GONE);
        // The empty text takes the watcher's hide branch.
        etSearch.setText("");
        showChips();
        onChange.run();
    }

    private void showChips() {
        if (chips == null) return;
        chips.removeAllViews();
        int pad = ReportRows.dp(activity, 8);
        for (CustomerMaster c : selected) {
            TextView chip = new TextView(activity);
            chip.setText(c.getCustomerName() + "  ✕");
            chip.setBackgroundResource(R.drawable.bg_customer_selected);
            chip.setTextColor(activity.getResources().getColor(R.color.colorTextPrimary));
            chip.setPadding(pad, pad / 2, pad, pad / 2);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMarginEnd(pad);
            chip.setLayoutParams(lp);
            chip.setOnClickListener(v -> {
                selected.remove(c);
                showChips();
                onChange.run();
            });
            chips.addView(chip);
        }
        chips.setVisibility(selected.isEmpty() ? View.GONE : View.VISIBLE);
    }
}
