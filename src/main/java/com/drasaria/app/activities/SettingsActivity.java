package com.drasaria.app.activities;

import com.drasaria.app.R;
import com.drasaria.app.base.BaseActivity;

// Screen        : SETTINGS
public class SettingsActivity extends BaseActivity {

    @Override
    protected int getScreenTitle() {
        return R.string.screen_title_settings;
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_settings;
    }

    @Override
    protected void onScreenReady() {
    }
}
