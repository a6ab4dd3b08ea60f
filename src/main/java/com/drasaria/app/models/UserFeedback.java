package com.drasaria.app.models;

/**
 * UserFeedback — a support question and, once given, its answer.
 */
public class UserFeedback {

    public static final String STATUS_OPEN     = "Open";
    public static final String STATUS_ANSWERED = "Answered";

    private int    id;
    private String fWhatsappNo;
    private String date;
    private String question;
    private String answer;
    private String status;       // "Open" or "Answered"

    // ── Getters ──────────────────────────────────────────────────────────────
    public int    getId()          { return id; }
    public String getFWhatsappNo() { return fWhatsappNo; }
    public String getDate()        { return date; }
    public String getQuestion()    { return question; }
    public String getAnswer()      { return answer; }
    public String getStatus()      { return status; }

    // ── Setters ──────────────────────────────────────────────────────────────
    public void setId(int v)             { this.id = v; }
    public void setFWhatsappNo(String v) { this.fWhatsappNo = v; }
    public void setDate(String v)        { this.date = v; }
    public void setQuestion(String v)    { this.question = v; }
    public void setAnswer(String v)      { this.answer = v; }
    public void setStatus(String v)      { this.status = v; }

    // ── Helpers ──────────────────────────────────────────────────────────────
    public boolean isOpen()     { return STATUS_OPEN.equals(status); }
    public boolean isAnswered() { return STATUS_ANSWERED.equals(status); }
}
