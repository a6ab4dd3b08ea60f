package com.drasaria.app;

import android.app.Application;

import com.drasaria.app.utils.AppErrorHandler;
import com.drasaria.app.utils.SyncScheduler;

// Application class for Drasaria app
public class DrasariaApplication extends Application {

    /**
     * Order matters here: the crash handler is installed first, and the old nightly sync is
     * cancelled before the periodic sync is scheduled.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Global handler for unhandled crashes.
        AppErrorHandler.installGlobalHandler(this);

        // Clean up the old nightly repeating sync
        SyncScheduler.cancelLegacyNightlySync(this);

        // Schedule the automatic periodic sync
        SyncScheduler.schedulePeriodicSync(this);
    }
}
