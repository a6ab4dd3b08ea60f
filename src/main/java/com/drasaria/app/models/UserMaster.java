/*
 * Holds one business account: identity, invoice and reminder message texts, up to three
 * payment-detail texts, an error-log flag, integer status and screen flags, an ISO-2 country code
 * and licensing fields. The three-argument constructor chains to the no-argument one, so both
 * start from the same defaults. The errorLog and countryCode setters replace null with "Y" and
 * "PK", keeping those defaults in force. The helper methods read the flags as booleans.
 */
package com.drasaria.app.models;

/**
 * UserMaster — one row per business account.
 */
public class UserMaster {

    // ── Identity ─────────────────────────────────────────────────────────────
    private String whatsappNo;
    private String businessName;
    private String ownerName;

    // ── Messages / payment details ───────────────────────────────────────────
    private String receivePaymentDetails;
    private String invoiceMessage;
    private String reminderMessage;
    private String receivePaymentDetails2;
    private String receivePaymentDetails3;
    /**
     * Only "N", in either case, turns logging off in isErrorLogEnabled.
     */
    private String errorLog;            // 'Y' | 'N'

    // ── Status flags ─────────────────────────────────────────────────────────
    private int    activeStatus;
    private int    screenSettings;
    private int    screenSubscription;
    private int    screenDbTester;

    // ── Country / regional ───────────────────────────────────────────────────
    private String countryCode;         // ISO-2, e.g. "PK", "AU", "US"

    // ── Licensing ────────────────────────────────────────────────────────────
    private String  reasonActiveStatus;
    private String  activeUntilDate;
    private int     validationStatus;   // 1=validated
    private String  otpCode;

    // ── Constructors ────────────────────────────────────────────────────────

    public UserMaster() {
        // The defaults are error logging on, account active, all screen flags 0, country "PK" and
        // not validated. Names, messages, payment details and licensing dates stay null.
        this.errorLog          = "Y";
        this.activeStatus      = 1;
        this.screenSettings    = 0;
        this.screenSubscription = 0;
        this.screenDbTester    = 0;
        this.countryCode       = "PK";
        this.validationStatus  = 0;
    }

    public UserMaster(String whatsappNo, String businessName, String ownerName) {
        // The defaults are applied first, before the identity fields are set.
        this();
        this.whatsappNo   = whatsappNo;
        this.businessName = businessName;
        this.ownerName    = ownerName;
    }

    // ── Getters ──────────────────────────────────────────────────────────────
    public String getWhatsappNo()             { return whatsappNo; }
    public String getBusinessName()           { return businessName; }
    public String getOwnerName()              { return ownerName; }
    public String getReceivePaymentDetails()  { return receivePaymentDetails; }
    public String getInvoiceMessage()         { return invoiceMessage; }
    public String getReminderMessage()        { return reminderMessage; }
    public String getReceivePaymentDetails2() { return receivePaymentDetails2; }
    public String getReceivePaymentDetails3() { return receivePaymentDetails3; }
    public String getErrorLog()               { return errorLog; }
    public int    getActiveStatus()           { return activeStatus; }
    public int    getScreenSettings()         { return screenSettings; }
    public int    getScreenSubscription()     { return screenSubscription; }
    public int    getScreenDbTester()         { return screenDbTester; }
    public String getCountryCode()            { return countryCode; }
    public String getReasonActiveStatus()     { return reasonActiveStatus; }
    public String getActiveUntilDate()        { return activeUntilDate; }
    public int    getValidationStatus()       { return validationStatus; }
    public String getOtpCode()               { return otpCode; }

    // ── Setters ──────────────────────────────────────────────────────────────
    public void setWhatsappNo(String v)             { this.whatsappNo = v; }
    public void setBusinessName(String v)           { this.businessName = v; }
    public void setOwnerName(String v)              { this.ownerName = v; }
    public void setReceivePaymentDetails(String v)  { this.receivePaymentDetails = v; }
    public void setInvoiceMessage(String v)         { this.invoiceMessage = v; }
    public void setReminderMessage(String v)        { this.reminderMessage = v; }
    public void setReceivePaymentDetails2(String v) { this.receivePaymentDetails2 = v; }
    public void setReceivePaymentDetails3(String v) { this.receivePaymentDetails3 = v; }
    /**
     * A null argument restores "Y" instead of storing null, so logging stays enabled.
     */
    public void setErrorLog(String v)               { this.errorLog = v != null ? v : "Y"; }
    public void setActiveStatus(int v)              { this.activeStatus = v; }
    public void setScreenSettings(int v)            { this.screenSettings = v; }
    public void setScreenSubscription(int v)        { this.screenSubscription = v; }
    public void setScreenDbTester(int v)            { this.screenDbTester = v; }
    /**
     * Null falls back to the constructor's "PK" default, so getCountryCode never returns null.
     */
    public void setCountryCode(String v)            { this.countryCode = v != null ? v : "PK"; }
    public void setReasonActiveStatus(String v)     { this.reasonActiveStatus = v; }
    public void setActiveUntilDate(String v)        { this.activeUntilDate = v; }
    public void setValidationStatus(int v)          { this.validationStatus = v; }
    public void setOtpCode(String v)                { this.otpCode = v; }

    // ── Helpers ──────────────────────────────────────────────────────────────
    public boolean isErrorLogEnabled() { return !"N".equalsIgnoreCase(errorLog); }
    /**
     * Any activeStatus other than 1, including 0 or a negative number, reads as inactive.
     */
    public boolean isActive()          { return activeStatus == 1; }
    /**
     * Validation starts at 0, so a new account reads as not validated until its status is set to
     * 1.
     */
    public boolean isValidated()       { return validationStatus == 1; }
}
