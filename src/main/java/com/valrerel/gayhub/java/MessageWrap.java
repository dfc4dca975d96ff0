package com.valrerel.gayhub.java;

/**
 * An EventBus message carrying one string (the member dialog's tapped card position).
 */
public class MessageWrap {

    public final String message;

    public static MessageWrap getInstance(String message) {
        return new MessageWrap(message);
    }

    private MessageWrap(String message) {
        this.message = message;
    }
}
