/*
 * Holds a customer's unpaid position: the outstanding amount, invoice count, and dates of the last
 * reminder, last payment and oldest bill. Two helpers derive display values: getInitials builds up
 * to two uppercase letters from the name, and getOverdueDays counts whole days since the oldest
 * bill date.
 */
package com.drasaria.app.models;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PendingCustomer {

    private String customerName;
    private String whatsappNo;
    private double outstanding;
    private int    invoiceCount;
    private String lastReminderDate;
    private String lastPaymentDate;
    private String oldestBillDate;

    // Getters
    public String getCustomerName()     { return customerName; }
    public String getWhatsappNo()       { return whatsappNo; }
    public double getOutstanding()      { return outstanding; }
    public int    getInvoiceCount()     { return invoiceCount; }
    public String getLastReminderDate() { return lastReminderDate; }
    public String getLastPaymentDate()  { return lastPaymentDate; }
    public String getOldestBillDate()   { return oldestBillDate; }

    // Setters
    public void setCustomerName(String v)     { customerName = v; }
    public void setWhatsappNo(String v)       { whatsappNo = v; }
    public void setOutstanding(double v)      { outstanding = v; }
    public void setInvoiceCount(int v)        { invoiceCount = v; }
    public void setLastReminderDate(String v) { lastReminderDate = v; }
    public void setLastPaymentDate(String v)  { lastPaymentDate = v; }
    public void setOldestBillDate(String v)   { oldestBillDate = v; }

    // Helper: initials for avatar
    public String getInitials() {
        // Null or blank names give "?".
        if (customerName == null || customerName.trim().isEmpty()) return "?";
        String[] parts = customerName.trim().split("\\s+");
        // A single word gives its first two letters, so "ali" becomes "AL", and a one-letter name
        // gives that letter alone.
        if (parts.length == 1) return parts[0].substring(0, Math.min(2, parts[0].length())).toUpperCase();
        // With several words, only the first two are used, so "Sara Ahmed Khan" gives "SA".
        return (String.valueOf(parts[0].charAt(0)) + parts[1].charAt(0)).toUpperCase();
    }

    // Helper: how many days overdue
    public int getOverdueDays() {
        if (oldestBillDate == null || oldestBillDate.isEmpty()) return 0;
        try {
            // The date must be in yyyy-MM-dd form, and a parse failure is caught below and returns
            // 0.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Date billDate = sdf.parse(oldestBillDate);
            Date today = new Date();
            if (billDate == null) return 0;
            long diff = today.getTime() - billDate.getTime();
            // Dividing by 86,400,000 ms drops partial days, so 36 hours gives 1, and a future bill
            // date gives a negative value that is clamped to 0.
            return (int) Math.max(0, diff / (24 * 60 * 60 * 1000));
        } catch (Exception e) { return 0; }
    }
}
