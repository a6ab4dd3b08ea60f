/*
 * Unit checks of WhatsAppTemplateEngine's static helpers, run without an Android runtime: the
 * template fallback, placeholder rendering and the payment-details line.
 */
package com.drasaria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drasaria.app.utils.WhatsAppTemplateEngine;

import org.junit.Test;

import java.util.Map;

/** The template rules behind the Make Bill invoice. */
public class WhatsAppTemplateEngineTest {

    @Test
    public void savedTemplateWinsUnlessBlank() {
        assertEquals("saved", WhatsAppTemplateEngine.getTemplateOrDefault("saved", "default"));
        // Whitespace and newlines alone count as blank, as does null; both fall back to the
        // default.
        assertEquals("default", WhatsAppTemplateEngine.getTemplateOrDefault(" \n ", "default"));
        assertEquals("default", WhatsAppTemplateEngine.getTemplateOrDefault(null, "default"));
    }

    @Test
    public void renderReplacesEveryPlaceholderByItsValue() {
        Map<String, String> values = WhatsAppTemplateEngine.newValueMap();
        values.put("name", "Ahmed");
        values.put("total", "1,500");
        // A null value renders as empty text. A placeholder with no key in the map, like {other},
        // is left as written.
        values.put("line", null);
        assertEquals("Ahmed owes 1,500. Thanks Ahmed!",
                WhatsAppTemplateEngine.render("{name} owes {total}. Thanks {name}!{line}", values));
        assertEquals("Hi {other}", WhatsAppTemplateEngine.render("Hi {other}", values));
    }

    @Test
    public void paymentDetailsLineIsEmptyForBlankDetailsElseOneLine() {
        assertEquals("", WhatsAppTemplateEngine.buildPaymentDetailsLine("  "));
        assertEquals("", WhatsAppTemplateEngine.buildPaymentDetailsLine(null));
        String line = WhatsAppTemplateEngine.buildPaymentDetailsLine("JazzCash 0300\n Bank 123 ");
        assertFalse(line.contains("\n"));
        // Detail lines are trimmed and joined by a comma and space. Only the end is checked, since
        // a prefix may come before them.
        assertTrue(line.endsWith("JazzCash 0300, Bank 123"));
    }
}
