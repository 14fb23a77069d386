package com.telradex.common.model;

/**
 * One queued Bluetooth command. The service's BLE thread polls the queue and calls process(),
 * which runs the command. The key identifies the event in the queue: sendMessage drops an event
 * whose key is already queued. message starts as the key, so an event built from a whole frame
 * can send it from run().
 */
public abstract class BTEvent {
    public String key;
    public String message;

    public BTEvent(String key) {
        this.key = key;
        this.message = key;
    }

    public abstract void run();

    /**
     * Runs the event.
     *
     * @return true when run() was called
     */
    public boolean process() {
        run();
        return true;
    }
}
