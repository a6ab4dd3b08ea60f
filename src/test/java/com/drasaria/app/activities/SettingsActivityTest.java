/*
 * Checks that the settings screen opens the Support and Backup screens, and that each entry gates
 * itself on its own screen_ column in the user row. setUp seeds the user and enables the settings
 * screen itself; each test sets the two entry flags before building the activity, taps an entry,
 * and reads the started intent or the latest dialog.
 */
package com.drasaria.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.TextView;

import com.drasaria.app.R;
import com.drasaria.app.TestData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Before
    public void setUp() {
        TestData.user("923001234567", "Shop");
        // Enables the settings screen itself before any test builds it.
        TestData.userColumn("screen_settings", 1);
    }

    @Test
    public void supportAndBackupEntriesOpenTheirScreens() {
        TestData.userColumn("screen_support", 1);
        TestData.userColumn("screen_backup", 1);
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        a.findViewById(R.id.tabSupport).performClick();
        assertEquals(SupportActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.tabBackup).performClick();
        assertEquals(BackupActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void supportFlagZeroShowsUpgradeDialogInsteadOfTheScreen() {
        TestData.userColumn("screen_support", 0);
        TestData.userColumn("screen_backup", 1);
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        a.findViewById(R.id.tabSupport).performClick();
        // With the flag at 0 no activity is started; a dialog appears instead.
        assertNull(shadowOf(a).getNextStartedActivity());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog text is the upgrade message formatted with the Support entry's own label.
        assertEquals(a.getString(R.string.upgrade_message, a.getString(R.string.drawer_support)),
                ((TextView) d.findViewById(android.R.id.message)).getText().toString());

        // Each entry reads its own column: Backup (1) still opens.
        a.findViewById(R.id.tabBackup).performClick();
        assertEquals(BackupActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
