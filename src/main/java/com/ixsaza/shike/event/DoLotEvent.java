/*
 * Carries no fields, so only its type can convey anything to a receiver.
 */
package com.ixsaza.shike.event;

public class DoLotEvent {

    /**
     * 进行抽奖
     */

    public DoLotEvent() {
    }
}
