/*
 * Immutable carrier of a single message string, set once at construction.
 */
package com.ixsaza.shike.event;

public class AddAlipayEvent {
    public final String message;

    public AddAlipayEvent(String message) {
        this.message = message;
    }

}
