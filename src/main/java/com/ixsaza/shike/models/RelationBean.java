/*
 * Holds one relation row. Only follow changes after construction, so a list row can flip its
 * follow state in place without building a new bean.
 */
package com.ixsaza.shike.models;

/**
 * A fan (type 1) or a followed user, with whether this user follows them.
 */
public class RelationBean {
    private int mid;
    private int type;
    private String nick;
    private String uimg;
    private boolean follow;

    public RelationBean(int mid, int type, String name, String imgUrl, boolean follow) {
        this.mid = mid;
        this.type = type;
        this.nick = name;
        this.uimg = imgUrl;
        this.follow = follow;
    }

    public int getMid() {
        return mid;
    }

    public String getName() {
        return nick;
    }

    public String getImgUrl() {
        return uimg;
    }

    public boolean isFollow() {
        return follow;
    }

    public void setFollow(boolean follow) {
        this.follow = follow;
    }
}
