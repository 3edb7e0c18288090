/*
 * Holds a received payload as an immutable pair of an int type and its text.
 */
package com.nortetra.toneit.model;

public class PayloadItem {
    private final int type;
    private final String text;

    public PayloadItem(int type, String text) {
        this.type = type;
        this.text = text;
    }

    public int getType() {
        return type;
    }

    public String getText() {
        return text;
    }
}
