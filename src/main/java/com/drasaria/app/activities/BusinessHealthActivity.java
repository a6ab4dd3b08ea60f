package com.drasaria.app.activities;

import com.drasaria.app.R;
import com.drasaria.app.base.BaseActivity;

// Screen        : BUSINESS HEALTH
public class BusinessHealthActivity extends BaseActivity {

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
    }
}
