package com.nortetra.toneit.model;

public class PayloadItem {
    private final int code;
    private final String name;

    public PayloadItem(int code, String name) {
        this.code = code;
        this.name = name;
    }

    public int getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
