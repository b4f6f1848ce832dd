package com.evbezo.trek.ble;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Keeps a queue of OTA requests run one at a time on a single executor thread. Each device has at
 * most one started request, and its requests start in queue order.
 */
public class OtaRequestManager {

    private static final int MAX_RETRIES = 30;
    private static final long SHUTDOWN_DELAY_TIME = 80000;
    private static OtaRequestManager instance;
    private static final String TAG = OtaRequestManager.class.getSimpleName();
    private List<OtaRequest> otaRequestQueue = new ArrayList<>();
    private List<OtaTrekDevice> deadList = new ArrayList<>();
    private final Object mutex = new Object();
    private volatile boolean shutdown = false;

    private void LogDebugMessage(String message) {
        Log.d(TAG, "=>\n" + message);
    }

    private void LogErrMessage(String message) {
        Log.e(TAG, "=>\n" + message);
    }

    /**
     * The first call starts the executor thread. After shutdown() clears instance, the next call
     * builds a new manager with its own thread.
     */
    public static synchronized OtaRequestManager getInstance() {
        if (instance == null) {
            instance = new OtaRequestManager();
        }

        return instance;
    }

    private OtaRequestManager() {
        executor.start();
    }

    /**
     * Callers hold mutex because this may modify the queue. The count is raised before the check,
     * so the request is dropped on the 31st retry.
     */
    private boolean retryRequest(OtaRequest otaRequest) {
        otaRequest.retry();

        if (otaRequest.getRetryCount() > MAX_RETRIES) {
            LogErrMessage(String.format(Locale.US, "%s: %s Request exceeded max retries",
                    otaRequest.getDeviceId(), otaRequest.getRequestType()));
            this.otaRequestQueue.remove(otaRequest);

            return false;
        }

        return true;
    }

    /**
     * Only the first started request of the device is examined. If its type differs nothing is
     * dequeued, but waiters are still notified.
     */
    void completeRequest(OtaTrekDevice otaTrekDevice, OtaRequest.RequestType requestType) {

        // dequeue the current request on this device....
        synchronized (this.mutex) { // lock the queue
            OtaRequest doneRequest = null;
            for (OtaRequest otaRequest : otaRequestQueue) {
                if (otaRequest.isStarted() && otaRequest.getDeviceId().equals(otaTrekDevice.getDeviceId())) {
                    if (otaRequest.getRequestType() == requestType) {
                        doneRequest = otaRequest;
                        LogDebugMessage("Found started request\nRequest type is: " + otaRequest.getRequestType());
                    } else {
                        LogErrMessage(
                                String.format(Locale.US,
                                        "Found started request; but wrong requestType. actual %s vs. expected %s",
                                        otaRequest.getRequestType(), requestType));
                    }
                    break;
                }
            }

            if ( doneRequest != null ) {// Dequeue the completed request
                otaRequestQueue.remove(doneRequest);
            }
            LogDebugMessage("There are " + otaRequestQueue.size() + " more requests to be completed.");
            // notify a new thread that we finished.
            mutex.notifyAll();
        }
    }

    /**
     * On success the request stays queued for another attempt. Once retries are exhausted, every
     * request of the device is dropped and it is disconnected.
     */
    void retryRequest(OtaTrekDevice otaTrekDevice, OtaRequest.RequestType requestType) {

        // dequeue the current request on this device....
        synchronized (this.mutex) { // lock the queue
            OtaRequest doneRequest = null;
            for (OtaRequest otaRequest : otaRequestQueue) {
                if (otaRequest.isStarted() && otaRequest.getDeviceId().equals(otaTrekDevice.getDeviceId())) {
                    if (otaRequest.getRequestType() == requestType) {
                        doneRequest = otaRequest;
                    } else {
                        LogErrMessage(
                                String.format(Locale.US,
                                        "Found started request; but wrong requestType. actual %s vs. expected %s",
                                        otaRequest.getRequestType(), requestType));
                    }
                    break;
                }
            }

            // Dequeue the failed request
            if (doneRequest != null) {
                boolean status = retryRequest(doneRequest);

                if (!status) {
                    removeDeviceFromQueue(doneRequest.getDevice());
                    doneRequest.getDevice().disconnect();
                }
            }

            // notify a new thread that we finished.
            mutex.notifyAll();
        }
    }

    void shutdown() {
        synchronized (OtaRequestManager.class) {
            instance = null;
        }

        // Polls every 250 ms for up to 80 s (80000 ms) for the queue to drain before stopping the
        // executor.
        long endTime = System.currentTimeMillis() + SHUTDOWN_DELAY_TIME;
        while (System.currentTimeMillis() < endTime && !otaRequestQueue.isEmpty()) {
            try {
                // since we are still in view of the singleton, there might be more tasks enqueued as of this next check
                // but nothing will start until the exec thread is activated
                Thread.sleep(250); // wait for the queue to empty
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // The flag is set before notifying so a waiting executor wakes, sees shutdown and leaves
        // both loops.
        shutdown = true;
        synchronized (mutex) {
            mutex.notifyAll();
        }

        try {
            // The join is bounded to 1 s. A runnable still executing is not interrupted.
            executor.join(1000); // give the queue up to a second to finish up after shutdown
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    void queueRequest(OtaTrekDevice otaTrekDevice, OtaRequest.RequestType requestType, Runnable otaRunnable) {
        LogDebugMessage("Request to queue the write request");
        queueRequest(otaTrekDevice, requestType, OtaRequest.DEFAULT_REQUEST_TIMEOUT_DELAY, otaRunnable);
    }

    /**
     * The notify wakes an executor blocked in mutex.wait so the new request is picked up at once.
     */
    void queueRequest(OtaTrekDevice otaTrekDevice, OtaRequest.RequestType requestType, long timeout, Runnable runnable) {
        synchronized (this.mutex) {
            this.otaRequestQueue.add(new OtaRequest(otaTrekDevice, requestType, timeout, runnable));

            //notify the exec thread so it knows we have something to do
            this.mutex.notifyAll();
        }
    }

    void removeDeviceFromQueue(OtaTrekDevice device) {

        synchronized (this.mutex) {

            // remove all requests from this device
            Iterator<OtaRequest> iterator = otaRequestQueue.iterator();
            while (iterator.hasNext()) {
                OtaRequest otaRequest = iterator.next();
                if (otaRequest.getDeviceId().equals(device.getDeviceId())) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Per device, only the earliest non-started request is eligible. A device with a started or
     * held-off request blocks its later requests, which keeps per-device order. Returns null when
     * nothing is ready.
     */
    private OtaRequest getNextAvailableRequest() {

        // return the first request that isnt in progress.
        Set<String> otaConnectionSet = new HashSet<>();

        synchronized (this.mutex) {
            for (OtaRequest otaRequest : otaRequestQueue) {
                if (otaRequest.isStarted() || otaConnectionSet.contains(otaRequest.getDeviceId())) {
                    if (otaRequest.isStarted()) {
                        otaConnectionSet.add(otaRequest.getDeviceId());
                    }
                } else if (System.currentTimeMillis() > otaRequest.getHoldOff()) {
                    return otaRequest;
                } else {
                    otaConnectionSet.add(otaRequest.getDeviceId());
                }
            }
        }

        return null;
    }

    /**
     * Started requests past their timeout are removed, their devices disconnected and all their
     * other queued requests dropped. disconnect() runs while mutex is held.
     */
    private void checkForFailedRequests() {
        synchronized (this.mutex) {
            deadList.clear();

            // Loop through all running requests. All of them should either be 1) null or 2) have not timed out.
            // anything timed out is considered a "dead" connection
            Iterator<OtaRequest> iterator = otaRequestQueue.iterator();

            while (iterator.hasNext()) {
                OtaRequest otaRequest = iterator.next();
                if (otaRequest.isStarted()) {
                    if (otaRequest.isTimedOut()) {
                        LogErrMessage(String.format(Locale.US, "%s: %s Request never completed",
                                otaRequest.getDeviceId(), otaRequest.getRequestType()));
                        iterator.remove(); // dequeue it
                        if (!deadList.contains(otaRequest.getDevice())) {
                            deadList.add(otaRequest.getDevice());
                        }
                    } else {
                        LogErrMessage(String.format(Locale.US, "%s: %s Request is not timed out",
                                otaRequest.getDeviceId(), otaRequest.getRequestType()));
                    }
                }

            }

            // Now, remove any other requests associated with these connections.
            for (OtaTrekDevice otaTrekDevice : deadList) {

                // remove all requests from this device
                removeDeviceFromQueue(otaTrekDevice);

                // report that we disconnected
                otaTrekDevice.disconnect();
            }

        }
    }

    private Runnable execRunner = new Runnable() {

        @Override
        public void run() {

            while (!shutdown) {
                OtaRequest threadStartedRequest = null;

                synchronized (mutex) {
                    while (!shutdown) {
                        threadStartedRequest = getNextAvailableRequest();
                        if (threadStartedRequest != null) {
                            break;
                        }

                        // wait until there is something to run.
                        try {
                            // The wait is bounded so timed-out requests are still detected when no
                            // notify arrives. The timeout check only runs after a wait, never when
                            // a request is ready immediately.
                            mutex.wait(OtaRequest.DEFAULT_REQUEST_TIMEOUT_DELAY);

                            checkForFailedRequests();

                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // Marking it started under the same lock keeps getNextAvailableRequest from
                    // handing it out twice.
                    if (threadStartedRequest != null) { // will be null during cleanup.
                        // set this to be in progress. completeRequest will dequeue this once it runs.
                        threadStartedRequest.setStarted(true);
                    }
                }

                // Runs outside the lock so the runnable and other threads can call completeRequest
                // or queueRequest without blocking.
                if (threadStartedRequest != null) {
                    threadStartedRequest.getRunnable().run();
                }
            }
        }
    };

    /**
     * Declared after execRunner so both are initialised before the constructor calls start().
     */
    private Thread executor = new Thread(execRunner);
}
