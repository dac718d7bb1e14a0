/*
 * Carries no fields, so only its type can convey anything to a receiver.
 */
package com.ixsaza.shike.event;

public class UpdateMeEvent {

    /**
     * 刷新用户信息事件
     */
    public UpdateMeEvent( ) {
    }
}
