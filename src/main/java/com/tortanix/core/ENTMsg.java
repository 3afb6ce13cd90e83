/*
 * Pairs each message kind with a fixed int, so it can travel as a Message's what and be turned
 * back into the enum with Cast.
 */
package com.tortanix.core;

/**
 * Messages sent to NotificationToppingService; the value is the Message's what.
 */
public enum ENTMsg
{
    NOTIFICATION(1),
    APPLICATION_WAKEUP(2);

    private final int value;

    ENTMsg(int value)
    {
        this.value = value;
    }

    public int GetValue()
    {
        return value;
    }

    /**
     * Searches values() in order; an int with no match, such as 0 or 3, throws rather than
     * returning null.
     */
    public static ENTMsg Cast(int value)
    {
        for (ENTMsg msg : values())
        {
            if (msg.value == value)
                return msg;
        }
        throw new IllegalArgumentException("unknown ENTMsg value: " + value);
    }
}
