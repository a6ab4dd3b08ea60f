package com.drasaria.app.activities;

import com.drasaria.app.R;
import com.drasaria.app.base.BaseActivity;

// Screen        : SUBSCRIPTION
public class SubscriptionActivity extends BaseActivity {

    @Override
    protected int getScreenTitle() {
        return R.string.screen_title_subscription;
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_subscription;
    }

    @Override
    protected void onScreenReady() {
    }
}
