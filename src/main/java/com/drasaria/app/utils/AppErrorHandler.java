package com.drasaria.app.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;

import com.drasaria.app.R;
import com.drasaria.app.dao.AppLogDAO;
import com.drasaria.app.database.DatabaseHelper;
import com.drasaria.app.models.AppLog;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * AppErrorHandler — one place where errors are written to app_log and, where the user must know,
 * explained in a dialog.
 */
public final class AppErrorHandler {

    private static final String TAG = "AppErrorHandler";

    /** The kind of failure; each has its own title, message and steps strings. */
    public enum ErrorType { DATABASE, NETWORK, WHATSAPP, VALIDATION, GENERAL }

    private AppErrorHandler() {}

    /**
     * Writes every uncaught exception, on any thread, to app_log, then hands it to the handler
     * that was installed before (which ends the process as usual).
     */
    public static void installGlobalHandler(Context context) {
        Context app = context.getApplicationContext();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            logSilent(app, e, "Uncaught on thread " + thread.getName());
            if (previous != null) previous.uncaughtException(thread, e);
        });
    }

    /** Writes the error to app_log (when logging is enabled) without showing anything. */
    public static void logSilent(Context context, Throwable e, String where) {
        Log.e(TAG, where, e);
        try {
            AppLogDAO dao = new AppLogDAO(DatabaseHelper.getInstance(context));
            if (!dao.isLoggingEnabled()) return;
            StringWriter trace = new StringWriter();
            e.printStackTrace(new PrintWriter(trace));
            String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
            dao.insert(new AppLog(dao.getCurrentUserWhatsapp(), date, where + ": " + trace));
        } catch (Exception logFailure) {
            Log.e(TAG, "Could not write app_log", logFailure);
        }
    }

    /** Writes the error to app_log and tells the user what happened and what to do. */
    public static void handle(Context context, Throwable e, String where, ErrorType type) {
        logSilent(context, e, where);
        int title, message, steps;
        switch (type) {
            case DATABASE:
                title = R.string.error_title_database;
                message = R.string.error_msg_database;
                steps = R.string.error_steps_database;
                break;
            case NETWORK:
                title = R.string.error_title_network;
                message = R.string.error_msg_network;
                steps = R.string.error_steps_network;
                break;
            case WHATSAPP:
                title = R.string.error_title_whatsapp;
                message = R.string.error_msg_whatsapp;
                steps = R.string.error_steps_whatsapp;
                break;
            case VALIDATION:
                title = R.string.error_title_validation;
                message = R.string.error_msg_validation;
                steps = 0;
                break;
            default:
                title = R.string.error_title_general;
                message = R.string.error_msg_general;
                steps = 0;
                break;
        }
        String text = context.getString(message);
        if (steps != 0) text += "\n\n" + context.getString(steps);
        try {
            new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(text)
                    .setPositiveButton(android.R.string.ok, (d, w) -> d.dismiss())
                    .show();
        } catch (Exception dialogFailure) {
            // Not an activity context (or it is finishing): the error is already logged.
            Log.e(TAG, "Could not show error dialog", dialogFailure);
        }
    }
}
