package com.drasaria.app.activities;

import com.drasaria.app.R;
import com.drasaria.app.base.BaseActivity;

// Screen        : CUSTOMER LEDGER
public class CustomerLedgerActivity extends BaseActivity {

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
    }
}
