/*
 * Immutable carrier of a single message string, set once at construction.
 */
package com.ixsaza.shike.event;

public class AddCashPwdEvent {
    public final String message;

    public AddCashPwdEvent(String message) {
        this.message = message;
    }
}
