package com.drasaria.app.models;

/**
 * LedgerEntry — one row of a customer's ledger timeline: a bill (purchase) or a payment,
 * with the running balance after it.
 */
public class LedgerEntry {

    public enum Type { PURCHASE, PAYMENT }

    private Type   type;
    private String date;          // yyyy-MM-dd
    private double amount;
    private int    referenceId;   // bill_no or bill_collection id
    private String label;         // e.g. "Bill #12" or "Receipt #3"
    private String description;
    private double balance;

    // ── Getters ──────────────────────────────────────────────────────────────
    public Type   getType()        { return type; }
    public String getDate()        { return date; }
    public double getAmount()      { return amount; }
    public int    getReferenceId() { return referenceId; }
    public String getLabel()       { return label; }
    public String getDescription() { return description; }
    public double getBalance()     { return balance; }

    // ── Setters ──────────────────────────────────────────────────────────────
    public void setType(Type v)          { this.type = v; }
    public void setDate(String v)        { this.date = v; }
    public void setAmount(double v)      { this.amount = v; }
    public void setReferenceId(int v)    { this.referenceId = v; }
    public void setLabel(String v)       { this.label = v; }
    public void setDescription(String v) { this.description = v; }
    public void setBalance(double v)     { this.balance = v; }

    // ── Helpers ──────────────────────────────────────────────────────────────
    public boolean isPurchase() { return type == Type.PURCHASE; }
}
