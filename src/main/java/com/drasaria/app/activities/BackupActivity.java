package com.drasaria.app.activities;

import com.drasaria.app.R;
import com.drasaria.app.base.BaseActivity;

// Screen        : BACKUP
// Purpose       : Currently placeholder screen
public class BackupActivity extends BaseActivity {

    @Override
    protected int getScreenTitle() {
        return R.string.screen_title_backup;
    }

    @Override
    protected int getContentLayoutId() {
        // Uses the shared placeholder layout, so onScreenReady has no views to bind.
        return R.layout.activity_placeholder;
    }

    @Override
    protected void onScreenReady() {
        // Placeholder screen: nothing to set up
    }
}
