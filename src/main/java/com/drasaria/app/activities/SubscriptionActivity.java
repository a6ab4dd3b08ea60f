package com.drasaria.app.activities;

import android.widget.TextView;

import com.drasaria.app.R;
import com.drasaria.app.base.BaseActivity;
import com.drasaria.app.dao.AppSettingDAO;
import com.drasaria.app.database.DatabaseHelper;
import com.drasaria.app.models.AppSetting;
import com.drasaria.app.utils.AppErrorHandler;

// Screen        : SUBSCRIPTION
// Purpose       : current plan + expiry from app_setting, the plans and their features (static in
//                 activity_subscription.xml), and "Contact to upgrade" on WhatsApp
// Read-only: no purchase here and the stored plan is never changed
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
        showCurrentPlan();
        findViewById(R.id.btnContactUpgrade).setOnClickListener(v ->
                ContactActivity.openWhatsApp(this));
    }

    // No app_setting row, or a row without a plan, reads as the free plan. A plan code other
    // than FREE/BASIC/PRO is shown as stored.
    private void showCurrentPlan() {
        TextView tvCurrentPlanName = findViewById(R.id.tvCurrentPlanName);
        TextView tvCurrentPlanBadge = findViewById(R.id.tvCurrentPlanBadge);
        String plan = null;
        String expiry = null;
        try {
            AppSetting setting = new AppSettingDAO(DatabaseHelper.getInstance(this)).get();
            if (setting != null) {
                plan = setting.getCurrentPlan();
                expiry = setting.getExpiryDate();
            }
        } catch (Exception e) {
            AppErrorHandler.handle(this, e, "SubscriptionActivity.showCurrentPlan",
                    AppErrorHandler.ErrorType.DATABASE);
        }
        if (plan == null || plan.isEmpty() || plan.equalsIgnoreCase("FREE")) {
            tvCurrentPlanName.setText(R.string.label_plan_free_name);
        } else if (plan.equalsIgnoreCase("BASIC")) {
            tvCurrentPlanName.setText(R.string.label_plan_basic_name);
        } else if (plan.equalsIgnoreCase("PRO")) {
            tvCurrentPlanName.setText(R.string.label_plan_pro_name);
        } else {
            tvCurrentPlanName.setText(plan);
        }
        // A plan without an expiry date (the free plan) reads "Never".
        tvCurrentPlanBadge.setText(getString(R.string.label_plan_expires,
                expiry != null && !expiry.isEmpty() ? expiry : getString(R.string.label_never)));
    }
}
