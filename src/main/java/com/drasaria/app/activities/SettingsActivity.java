package com.drasaria.app.activities;

import com.drasaria.app.R;
import com.drasaria.app.base.BaseActivity;

// Screen        : SETTINGS
// Purpose       : entry point to Support and Backup
// Each entry goes through navigateWithPermission, so a 0 in its user_master column shows
// the upgrade dialog instead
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
        findViewById(R.id.tabSupport).setOnClickListener(v ->
                navigateWithPermission(SupportActivity.class, "screen_support",
                        getString(R.string.drawer_support)));
        findViewById(R.id.tabBackup).setOnClickListener(v ->
                navigateWithPermission(BackupActivity.class, "screen_backup",
                        getString(R.string.drawer_backup)));
    }
}
