/*
 * Holds one customer's WhatsApp number, name, address and an integer status, where only status 1
 * counts as active. Both constructors start the status at 1, so a new record reads as active.
 */
package com.drasaria.app.models;

/**
 * CustomerMaster — customer master data.
 */
public class CustomerMaster {

    private String whatsappNo;
    private String customerName;
    private int    status;       // 1=Active
    private String address;

    /**
     * Name, number and address remain null, and only the status default is applied.
     */
    public CustomerMaster() { this.status = 1; }

    public CustomerMaster(String whatsappNo, String customerName) {
        this.whatsappNo   = whatsappNo;
        this.customerName = customerName;
        this.status       = 1;
    }

    // ── Getters ──────────────────────────────────────────────────────────────
    public String getWhatsappNo()  { return whatsappNo; }
    public String getCustomerName(){ return customerName; }
    public int    getStatus()      { return status; }
    public String getAddress()     { return address; }

    // ── Setters ──────────────────────────────────────────────────────────────
    public void setWhatsappNo(String v)  { this.whatsappNo = v; }
    public void setCustomerName(String v){ this.customerName = v; }
    /**
     * Any int is stored without a range check.
     */
    public void setStatus(int v)         { this.status = v; }
    public void setAddress(String v)     { this.address = v; }

    // ── Helpers ──────────────────────────────────────────────────────────────
    public boolean isActive()      { return status == 1; }
    /**
     * Every status other than 1, such as 0 or 2, is labelled "Inactive".
     */
    public String  getStatusLabel(){ return isActive() ? "Active" : "Inactive"; }
}
