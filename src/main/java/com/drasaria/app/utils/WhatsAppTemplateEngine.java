package com.drasaria.app.utils;

import android.content.Context;

import com.drasaria.app.R;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * WhatsAppTemplateEngine — fills the {placeholder} tokens of a WhatsApp message template.
 */
public final class WhatsAppTemplateEngine {

    private WhatsAppTemplateEngine() {}

    /** An empty placeholder map, kept in the order values are put. */
    public static Map<String, String> newValueMap() {
        return new LinkedHashMap<>();
    }

    /** The saved template when it is not blank, otherwise the default. */
    public static String getTemplateOrDefault(String template, String defaultTemplate) {
        return template != null && !template.trim().isEmpty() ? template : defaultTemplate;
    }

    /** Replaces every {key} in the template by its value (a null value by an empty string). */
    public static String render(String template, Map<String, String> values) {
        if (template == null) return "";
        String out = template;
        for (Map.Entry<String, String> e : values.entrySet()) {
            out = out.replace("{" + e.getKey() + "}", e.getValue() != null ? e.getValue() : "");
        }
        return out;
    }

    /** Empty for blank details, otherwise one line carrying them. */
    public static String buildPaymentDetailsLine(String details) {
        if (details == null || details.trim().isEmpty()) return "";
        return "💳 " + details.trim().replaceAll("\\s*\\n\\s*", ", ");
    }

    /** The app's promotion footer appended below every message. */
    public static String buildDrasariaFooter(Context context) {
        return "\n\n" + context.getString(R.string.powered_by)
                + "\n" + context.getString(R.string.drasaria_marketing_line)
                + "\n" + context.getString(R.string.url_drasaria_website_display);
    }
}
