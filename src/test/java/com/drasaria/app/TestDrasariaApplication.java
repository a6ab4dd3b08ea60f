package com.drasaria.app;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.drasaria.app.database.DatabaseHelper;

import java.lang.reflect.Field;

/**
 * The Application Robolectric creates in tests (it picks Test + the manifest's class up by itself).
 * It does the phone's part that Robolectric skips: androidx.startup's provider would set up
 * WorkManager before DrasariaApplication.onCreate schedules its work. Statics that outlive a test
 * in the same sandbox (WorkManager's instance, DatabaseHelper's singleton) are reset first.
 */
public class TestDrasariaApplication extends DrasariaApplication {

    @Override
    public void onCreate() {
        try {
            for (String name : new String[]{"sDelegatedInstance", "sDefaultInstance"}) {
                Field f = WorkManagerImpl.class.getDeclaredField(name);
                f.setAccessible(true);
                f.set(null, null);
            }
            Field db = DatabaseHelper.class.getDeclaredField("instance");
            db.setAccessible(true);
            db.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        WorkManager.initialize(this, new Configuration.Builder().build());
        super.onCreate();
    }
}
