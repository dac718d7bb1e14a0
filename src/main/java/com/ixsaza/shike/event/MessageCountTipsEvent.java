/*
 * Carries a mutable count; the zero initializer is always overwritten by the constructor argument.
 */
package com.ixsaza.shike.event;

public class MessageCountTipsEvent {
    public int count = 0;

    public MessageCountTipsEvent(int count) {
        this.count = count;

    }
}
