package com.tellelio.appliedballistics.rxhandlers;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * First-in first-out queue that the receive thread fills and a timer thread drains.
 */
public class ConcurrentQueue<T> {

    private final ConcurrentLinkedQueue<T> queue = new ConcurrentLinkedQueue<>();

    public void enqueue(T item) {
        queue.add(item);
    }

    /**
     * @return the oldest item, or null when the queue is empty
     */
    public T dequeue() {
        return queue.poll();
    }
}
