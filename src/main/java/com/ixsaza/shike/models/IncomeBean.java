package com.ixsaza.shike.models;

/**
 * One income row: formatted time, what it was for, the amount with its unit, and the id of its
 * detail (null when it has none).
 */
public class IncomeBean {
    private String t;
    private String txt;
    private String m;
    private String id;

    public IncomeBean(String time, String name, String money) {
        this(time, name, money, null);
    }

    public IncomeBean(String time, String name, String money, String id) {
        this.t = time;
        this.txt = name;
        this.m = money;
        this.id = id;
    }

    public String getTime() {
        return t;
    }

    public String getName() {
        return txt;
    }

    public String getMoney() {
        return m;
    }

    public String getId() {
        return id;
    }
}
