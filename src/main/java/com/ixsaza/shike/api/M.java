/*
 * Lists action names, each paired with the control group string given to its constructor ("Mb",
 * "Pt", "Msg", "Fd", "Task" or "Com") and returned by getControl. JS passes constants such as
 * M.htInvite and M.appReport to Oola calls.
 */
package com.ixsaza.shike.api;

/**
 * 功能增加或修改，就在下面加.    Ac control的映射
 */
public enum M {

    devLogin("Mb"),
    wxBind("Mb"),
    wxBinfo("Mb"),
    pLogin("Mb"),
    pBind("Mb"),
    me("Mb"),

    meUpBinfo("Mb"),
    meUpImg("Mb"),
    wdLog("Mb"),
    wdLogDt("Mb"),
    wdShow("Mb"),
    wdSubmit("Mb"),
    wdInfo("Mb"),
    wdZfb("Mb"),
    wdPwdDel("Mb"),
    wdPwdUp("Mb"),
    wdPwdAdd("Mb"),
    wdPwdPcode("Mb"),

    mAll("Pt"),
    mLot("Pt"),
    mOther("Pt"),
    mOtherDt("Pt"),
    mInvite("Pt"),
    htMTask("Pt"),
    mInviteDt("Pt"),
    lot("Pt"),
    score("Pt"),
    lotOk("Pt"),

    pVoice("Msg"),
    mes("Msg"),

    glist("Fd"),
    flist("Fd"),
    follow("Fd"),
    htDiscover("Fd"),
    appTake("Task"),
    appReport("Task"),
    meFreePub("Task"),
    htPubFree("Task"),
    htMyTask("Task"),
    htFreeList("Task"),

    /**
     * 各功能链接
     */

    //点赞
    htLike("Com"),
    //帮助界面
    htHelp("Com"),

    htDoLot("Pt"), //做任务抽奖
    htAbout("Com"),//关于我们
    htBi("Com"),    //金币说明
    htInvite("Fd")
    ;

    M(String control) {
        this.control = control;
    }

    /**
     * Set only in the constructor and without a setter, so each constant's group is fixed.
     */
    private String control;

    public String getControl() {
        return control;
    }
}
