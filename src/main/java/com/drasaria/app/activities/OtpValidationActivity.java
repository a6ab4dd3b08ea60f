package com.drasaria.app.activities;

import com.drasaria.app.R;
import com.drasaria.app.base.BaseActivity;

// Screen        : VALIDATION PENDING
public class OtpValidationActivity extends BaseActivity {

    @Override
    protected int getScreenTitle() {
        return R.string.title_validate_account;
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_otp_validation;
    }

    @Override
    protected void onScreenReady() {
    }
}
