/*
 * Carries one set of app configuration values as plain strings: language, country code, current
 * plan, payment option, and dates for the last sync, expiry and last successful backup.
 */
package com.drasaria.app.models;

/**
 * AppSetting — app configuration values.
 */
public class AppSetting {

    /**
     * No constructor assigns the id, so it reads zero until setId is called.
     */
    private int    id;
    private String language;
    private String lastSyncDate;
    private String paymentOption;
    private String currentPlan;
    private String expiryDate;
    private String countryCode;
    private String lastSuccessfullBackupDate;

    /**
     * Every string field stays null here, including currentPlan, unlike the two-argument
     * constructor below.
     */
    public AppSetting() {}

    /**
     * Only language and country code come from the caller, and the plan starts as "FREE". The
     * sync, expiry, backup and payment fields stay null until their setters run.
     */
    public AppSetting(String language, String countryCode) {
        this.language    = language;
        this.countryCode = countryCode;
        this.currentPlan = "FREE";
    }

    public int    getId()                      { return id; }
    public String getLanguage()                { return language; }
    public String getLastSyncDate()            { return lastSyncDate; }
    public String getPaymentOption()           { return paymentOption; }
    public String getCurrentPlan()             { return currentPlan; }
    public String getExpiryDate()              { return expiryDate; }
    public String getCountryCode()             { return countryCode; }
    public String getLastSuccessfullBackupDate() { return lastSuccessfullBackupDate; }

    public void setId(int id)                          { this.id = id; }
    public void setLanguage(String v)                  { this.language = v; }
    public void setLastSyncDate(String v)              { this.lastSyncDate = v; }
    public void setPaymentOption(String v)             { this.paymentOption = v; }
    public void setCurrentPlan(String v)               { this.currentPlan = v; }
    public void setExpiryDate(String v)                { this.expiryDate = v; }
    public void setCountryCode(String v)               { this.countryCode = v; }
    public void setLastSuccessfullBackupDate(String v) { this.lastSuccessfullBackupDate = v; }
}
