package com.ixsaza.shike.models;

/**
 * One withdrawal record as shown (type, money and status already made readable); passed to
 * CashDetailActivity as Gson JSON.
 */
public class CashRecordBean {
    private int id;
    private String time;
    private String type;
    private String m;
    private String sta;
    private String ai;

    public CashRecordBean(int id, String time, String type, String money, String status, String account) {
        this.id = id;
        this.time = time;
        this.type = type;
        this.m = money;
        this.sta = status;
        this.ai = account;
    }

    public String getTime() {
        return time;
    }

    public String getType() {
        return type;
    }

    public String getMoney() {
        return m;
    }

    public String getStatus() {
        return sta;
    }

    public String getAccount() {
        return ai;
    }
}
