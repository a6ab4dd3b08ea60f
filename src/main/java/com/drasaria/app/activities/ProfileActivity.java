package com.drasaria.app.activities;

import com.drasaria.app.R;
import com.drasaria.app.base.BaseActivity;

// Screen        : PROFILE
public class ProfileActivity extends BaseActivity {

    @Override
    protected int getScreenTitle() {
        return R.string.screen_title_profile;
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_profile;
    }

    @Override
    protected void onScreenReady() {
    }
}
