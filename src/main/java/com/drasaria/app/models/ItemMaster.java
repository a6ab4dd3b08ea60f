package com.drasaria.app.models;

/**
 * ItemMaster — catalogue item.
 */
public class ItemMaster {

    private int    itemId;
    private String itemName;
    private int    status;       // 1=Active

    public ItemMaster() { this.status = 1; }

    // ── Getters ──────────────────────────────────────────────────────────────
    public int    getItemId()   { return itemId; }
    public String getItemName() { return itemName; }
    public int    getStatus()   { return status; }

    // ── Setters ──────────────────────────────────────────────────────────────
    public void setItemId(int v)      { this.itemId = v; }
    public void setItemName(String v) { this.itemName = v; }
    public void setStatus(int v)      { this.status = v; }

    // ── Helpers ──────────────────────────────────────────────────────────────
    public boolean isActive()       { return status == 1; }
    public String  getStatusLabel() { return isActive() ? "Active" : "Inactive"; }
}
