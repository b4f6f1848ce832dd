package com.evbezo.trek.ble;

public class BleRequest {
    enum RequestType {
        Connect,
        Disconnect,
        ServiceDiscovery,
        SetNotification,
        Read,
        Write
    }

    static final long DEFAULT_REQUEST_TIMEOUT_DELAY = 5000;

    private final BleTrekDevice device;                     // Device for this request
    private final RequestType requestType;                // OS Request to be run
    private final Runnable runnable;                        // what to run when this request starts.
    private long holdOff = 0;                               // Should we hold off trying to start this request.
    private boolean isStarted;                              // Has this request started
    private long timeoutTime = 0;                           // When should we call it a timeout
    private final long timeoutDelay;                            // How long before we call it a timeout?
    private int retryCount;                                 // How many times have we retried request.

    BleRequest(BleTrekDevice device, RequestType requestType, long timeoutDelay, Runnable runnable) {
        this.device = device;
        this.requestType = requestType;
        this.runnable = runnable;
        this.timeoutDelay = timeoutDelay;
        this.retryCount = 0;
    }

    void retry() {
        isStarted = false;
        retryCount += 1;
        holdOff = (System.currentTimeMillis()) + (retryCount * 100);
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

    BleTrekDevice getDevice() {
        return device;
    }

    boolean isStarted() {
        return isStarted;
    }

    void setStarted(boolean started) {
        isStarted = started;
        timeoutTime = System.currentTimeMillis() + timeoutDelay;
    }

    long getHoldOff() {
        return holdOff;
    }

    RequestType getRequestType() {
        return requestType;
    }

    boolean isTimedOut() {
        return System.currentTimeMillis() > timeoutTime;
    }
}
