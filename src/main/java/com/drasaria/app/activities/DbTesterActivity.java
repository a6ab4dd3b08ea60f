package com.drasaria.app.activities;

import com.drasaria.app.R;
import com.drasaria.app.base.BaseActivity;

// Screen        : DB TESTER
public class DbTesterActivity extends BaseActivity {

    @Override
    protected int getScreenTitle() {
        return R.string.screen_title_db_tester;
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_db_tester;
    }

    @Override
    protected void onScreenReady() {
    }
}
