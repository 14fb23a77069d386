/*
 * Keeps a millisecond timer that either counts up from zero or counts down from the preset
 * SetValue. While the watch is idle at that preset, add and subtract change the preset itself.
 * start launches a thread that applies the elapsed wall-clock time on each pass, sharing
 * currentValueMS with callers under lock. The thread stops when stop clears timerRunning or when a
 * countdown reaches zero. reset calls stop and waits for the thread to end before it restores or
 * clears the preset.
 */
package com.tellelio.appliedballistics.models;

import android.content.Context;

public class Stopwatch {
    private long lastMS = 0;
    private boolean countUp = true;
    /**
     * Written by both the caller and the timer thread. stopped turns true only after the thread's
     * loop has exited.
     */
    private volatile boolean timerRunning = false, stopped = true;
    /**
     * Set by add and subtract; this class never clears it.
     */
    public boolean isChangePending = false;
    /**
     * Countdown preset in milliseconds, and the value that reset returns the display to.
     */
    public long SetValue = 0;

    private final Object lock = new Object();
    private volatile long currentValueMS = 0;
    private Context context;

    public Stopwatch(Context context) {
        this.context = context;
    }

    public boolean isRunning() {
        return timerRunning;
    }

    public long getDisplayValue() {
        synchronized (lock) {
            return currentValueMS;
        }
    }

    public int getMinutes() {
        return getMinutes(getDisplayValue());
    }

    /**
     * Example: 125678 ms is 125 whole seconds, which gives 2 minutes.
     */
    public int getMinutes(double ms) {
        // Whole seconds are truncated so minutes and seconds always agree
        return (int) Math.floor(Math.floor((float) ms / 1000.0) / 60);
    }

    public int getSeconds() {
        return getSeconds(getDisplayValue());
    }

    public int getSeconds(double ms) {
        // Whole seconds minus those in full minutes: 125678 ms gives 125 - 120 = 5.
        return (int) Math.round(Math.floor((float) ms / 1000.0)  - (getMinutes(ms)*60));
    }

    public int getMS() {
        return getMS(getDisplayValue());
    }

    public int getMS(double ms) {
        // Remainder below one second: 125678 ms gives 678.
        return (int) (ms % 1000);
    }

    public void add(int seconds) {
        synchronized (lock) {
            // While idle and showing the preset, the change goes to the preset itself and switches
            // to counting down. For example, from 0, add(30) sets both values to 30000 ms.
            // Otherwise only the shown value moves.
            if (!timerRunning && currentValueMS == SetValue) {
                SetValue += seconds * 1000;
                countUp = false;
                currentValueMS = SetValue;
            }
            else {
                currentValueMS += (seconds * 1000);
            }
        }
        isChangePending = true;
    }

    public void setElapsedMS(long ms) {
        currentValueMS = ms;
    }

    public long getElapsedMS() {
        return currentValueMS;
    }

    public void setValueMS(long ms) {
        SetValue = ms;
    }

    public long getValueMS() {
       return SetValue;
    }

    public void setCountUp(boolean value) {
        countUp = value;
    }

    public boolean getCountUp() {
        return countUp;
    }

    public void subtract(int seconds) {
        synchronized (lock) {
            if (!timerRunning && currentValueMS == SetValue) {
                SetValue -= seconds * 1000;

                // A preset reduced to zero or below is clamped, and the watch goes back to
                // counting up.
                if (SetValue <= 0) {
                    SetValue = 0;
                    countUp = true;
                }

                currentValueMS = SetValue;
            }
            else {
                currentValueMS -= (seconds * 1000);

                // The shown value never drops below zero.
                if (currentValueMS <= 0) {
                    currentValueMS = 0;
                }
            }
        }
        isChangePending = true;
    }

    public void start() {
        if (timerRunning) return;

        // A finished countdown resting at zero reloads the preset before running again.
        if (!countUp && currentValueMS <= 0) currentValueMS = SetValue;

        timerRunning = true;
        stopped = false;

        new Thread(() -> {
            // The first pass only records the clock. Later passes apply the time since the
            // previous pass.
            lastMS = -1;

            while (timerRunning) {
                try {
                    long newTime = System.currentTimeMillis();

                    if (lastMS != -1) {
                        synchronized (lock) {
                            if (countUp) currentValueMS += (newTime - lastMS);
                            else {
                                currentValueMS -= (newTime - lastMS);
                                // Reaching zero ends the loop from inside, so a countdown stops by
                                // itself.
                                if (currentValueMS <= 0) {
                                    timerRunning = false;
                                    currentValueMS = 0;
                                }
                            }
                        }
                    }

                    lastMS = newTime;
                }
                catch(Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Lets stop see that the loop has exited.
            stopped = true;

        }).start();
    }

    public void stop() {
        int seconds = 0;
        timerRunning = false;

        // Polls every 20 ms for at most 100 polls, which is about two seconds, waiting for the
        // thread to exit.
        while (!stopped && seconds < 100) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            ++seconds;
        }
    }

    public void reset() {
        stop();

        synchronized (lock) {
            // If the watch is already stopped at the preset, a second reset clears the preset and
            // switches back to counting up. Otherwise the shown value returns to the preset.
            if (currentValueMS == SetValue && !timerRunning) {
                SetValue = 0;
                countUp = true;
            }

            currentValueMS = SetValue;
        }
    }
}
