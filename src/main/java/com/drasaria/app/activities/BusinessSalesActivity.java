package com.drasaria.app.activities;

import com.drasaria.app.R;
import com.drasaria.app.base.BaseActivity;

// Screen        : BUSINESS SALES
public class BusinessSalesActivity extends BaseActivity {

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
    }
}
