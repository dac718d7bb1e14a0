package com.ixsaza.shike.models;

/**
 * One message row for MsgAdapter: title, time text, background colour and its jump type (0: none).
 */
public class MsgBean {
    private String t;
    private String time;
    private int color;
    private int j;

    public String getTitle() {
        return t;
    }

    public String getTime() {
        return time;
    }

    public int getColor() {
        return color;
    }

    public int getJ() {
        return j;
    }
}
