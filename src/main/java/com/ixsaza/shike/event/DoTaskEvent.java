/*
 * Carries no fields, so only its type can convey anything to a receiver.
 */
package com.ixsaza.shike.event;

public class DoTaskEvent {

    public DoTaskEvent() {

    }
}
