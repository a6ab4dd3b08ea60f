/*
 * Tests the subscription screen's display of the stored plan from app_setting, with Free and Never
 * as the fallbacks, and its Contact button, which opens a wa.me link without touching the stored
 * plan. setUp seeds the user and enables the screen; planRow inserts the app_setting row a test
 * needs before the activity is built.
 */
package com.drasaria.app.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.widget.TextView;

import com.drasaria.app.R;
import com.drasaria.app.TestData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionActivityTest {

    @Before
    public void setUp() {
        TestData.user("923001234567", "Shop");
        TestData.userColumn("screen_subscription", 1);
    }

    @Test
    public void showsStoredPlanAndContactOpensWhatsAppWithoutChangingIt() {
        // Seeded before the activity is built, because the screen reads the plan when it starts.
        planRow("PRO", "2026-12-31");
        SubscriptionActivity a = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
        // The stored code PRO is shown as Pro.
        assertEquals("Pro", text(a, R.id.tvCurrentPlanName));
        assertEquals("Expires: 2026-12-31", text(a, R.id.tvCurrentPlanBadge));

        a.findViewById(R.id.btnContactUpgrade).performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        // WhatsApp is not installed here, so the link goes through the chooser.
        Intent view = started.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The link is checked against this exact URL.
        assertEquals("https://wa.me/920000000000", view.getDataString());
        // Contacting support leaves the stored plan and expiry exactly as seeded.
        assertEquals(1, TestData.count("app_setting",
                "current_plan = 'PRO' AND expiry_date = '2026-12-31'"));
    }

    @Test
    public void noRowOrNoPlanReadsAsFree() {
        SubscriptionActivity a = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
        assertEquals("Free", text(a, R.id.tvCurrentPlanName));
        // With no app_setting row at all, the plan shows as Free and the expiry as Never.
        assertEquals("Expires: Never", text(a, R.id.tvCurrentPlanBadge));

        // A row whose plan is NULL must also read as Free; the activity is rebuilt so it reads the
        // new row.
        planRow(null, null);
        a = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
        assertEquals("Free", text(a, R.id.tvCurrentPlanName));
    }

    private static void planRow(String plan, String expiry) {
        ContentValues v = new ContentValues();
        // Putting null stores SQL NULL in the column.
        v.put("current_plan", plan);
        v.put("expiry_date", expiry);
        TestData.db().insertOrThrow("app_setting", null, v);
    }

    private static String text(SubscriptionActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
