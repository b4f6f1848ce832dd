/*
 * Represents one queued BLE operation for a device: its type, the Runnable that does the work, a
 * timeout, and retry state. Calling setStarted arms the timeout deadline. Calling retry clears the
 * started flag and sets a hold-off time before the next attempt.
 */
package com.evbezo.trek.ble;

public class OtaRequest {

    /**
     * The value is in milliseconds, because setStarted adds it to System.currentTimeMillis().
     */
    static final long DEFAULT_REQUEST_TIMEOUT_DELAY = 10000; // 10 seconds

    enum RequestType {
        Connect,
        Disconnect,
        ServiceDiscovery,
        SetNotification,
        Read,
        Write,
    }

    private final OtaTrekDevice device;
    private final RequestType requestType;
    private final long timeoutDelay;

    // runtime values
    private int retryCount;
    private boolean isStarted;
    private long holdOff = 0;
    private long timeoutTime = 0;

    private final Runnable runnable;

    OtaRequest(OtaTrekDevice device, RequestType requestType, long timeoutDelay, Runnable runnable) {
        this.device = device;
        this.requestType = requestType;
        this.runnable = runnable;
        this.timeoutDelay = timeoutDelay;
        this.retryCount = 0;
    }

    void retry() {
        // reset to auto queue it.
        this.isStarted = false;
        this.retryCount++;

        // The back-off grows linearly with each retry: the first waits now+100 ms and the third
        // waits now+300 ms. The timeout is not reset here.
        this.holdOff = System.currentTimeMillis() + (retryCount * 100);
    }

    int getRetryCount() {
        return retryCount;
    }

    Runnable getRunnable() {
        return runnable;
    }

    String getDeviceId() {
        return device.getDeviceId();
    }

    OtaTrekDevice getDevice() {
        return device;
    }

    boolean isStarted() {
        return isStarted;
    }

    void setStarted(boolean started) {
        isStarted = started;
        // The deadline is set again on every call, including setStarted(false).
        this.timeoutTime = System.currentTimeMillis() + timeoutDelay;
    }

    long getHoldOff() {
        return holdOff;
    }

    RequestType getRequestType() {
        return requestType;
    }

    boolean isTimedOut() {
        // Until setStarted runs, timeoutTime is 0, so this returns true.
        return System.currentTimeMillis() > timeoutTime;
    }
}
