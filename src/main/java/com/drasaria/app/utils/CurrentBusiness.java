package com.drasaria.app.utils;

import android.content.Context;

import com.drasaria.app.dao.UserMasterDAO;
import com.drasaria.app.database.DatabaseHelper;
import com.drasaria.app.models.UserMaster;

/** CurrentBusiness — the business this install belongs to (the user_master row). */
public final class CurrentBusiness {

    private CurrentBusiness() {}

    /** The business's WhatsApp number, or null when no user_master row exists yet. */
    public static String getWhatsappNo(Context context) {
        UserMaster user = new UserMasterDAO(DatabaseHelper.getInstance(context)).getFirst();
        return user != null ? user.getWhatsappNo() : null;
    }
}
