package com.drasaria.app.models;

/**
 * BillItem — one line of a bill being made: item, quantity and unit price.
 */
public class BillItem {

    private String itemName;
    private double qty;
    private double price;

    public BillItem(String itemName, double qty, double price) {
        this.itemName = itemName;
        this.qty      = qty;
        this.price    = price;
    }

    // ── Getters ──────────────────────────────────────────────────────────────
    public String getItemName() { return itemName; }
    public double getQty()      { return qty; }
    public double getPrice()    { return price; }

    /** Line total: quantity × unit price. */
    public double getSubTotal() { return qty * price; }
}
