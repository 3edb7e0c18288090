package com.nortetra.toneit.model;

public class Item {
    private final int code;
    private final String name;

    public Item(int code, String name) {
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
