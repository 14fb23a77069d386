package com.telradex.common.model;

/**
 * Custom handler for one received message type (e.g. ":SL"). DeviceData.parseRxData offers each
 * message to the registered handlers of its type before its own parsing; a handler returning true
 * takes the message over.
 */
public abstract class BTMessageHandler {
    public String type;

    public BTMessageHandler(String type) {
        this.type = type;
    }

    /**
     * @param message the whole message, starting with its type
     * @return true when the message was handled and needs no further parsing
     */
    public abstract boolean run(String message);
}
