/*
 * Holds one error record tied to a WhatsApp number and a date string. Whether the text arrives
 * through the three-argument constructor or setError, it is cut to its first 1000 characters, so
 * the stored error never grows past that size.
 */
package com.drasaria.app.models;

/**
 * AppLog — a logged error entry for a user; the error text is capped at 1000 characters.
 */
public class AppLog {

    private int    id;
    private String fWhatsappNo;
    private String date;
    private String error;

    public AppLog() {}

    public AppLog(String fWhatsappNo, String date, String error) {
        this.fWhatsappNo = fWhatsappNo;
        this.date        = date;
        // A null error stays null, while a 1500-character message keeps only characters 0 to 999.
        this.error       = error != null && error.length() > 1000
                ? error.substring(0, 1000) : error;
    }

    public int    getId()           { return id; }
    public String getFWhatsappNo()  { return fWhatsappNo; }
    public String getDate()         { return date; }
    public String getError()        { return error; }

    public void setId(int id)                   { this.id = id; }
    public void setFWhatsappNo(String v)        { this.fWhatsappNo = v; }
    public void setDate(String d)               { this.date = d; }
    public void setError(String e)              { this.error = e != null && e.length() > 1000
            ? e.substring(0, 1000) : e; }
}
