/*
 * Runs Bluetooth LE operations one at a time per device, in the order they were queued. Callers
 * queue requests that carry a runnable. A single executor thread picks the first request that can
 * run, marks it started and runs it outside the lock. Device callbacks then call completeRequest
 * to drop the request or retryRequest to reschedule it. While idle, the thread checks started
 * requests for timeouts and disconnects any device whose request never finished. All queue state
 * is guarded by mutex.
 */
package com.evbezo.trek.ble;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class BleRequestManager {
    final static private String TAG = "BleRequestManager";
    private void LogDebugMessage(String msg) {
        Log.d(TAG,"=>" + msg);
    }
    private void LogErrMessage(String msg) {
        Log.e(TAG,"=>" + msg);
    }

    private static BleRequestManager instance = null;

    /**
     * Kept in insertion order; getNextAvailableRequest scans from the front, so each device's
     * requests start first-in first-out.
     */
    private List<BleRequest> bleRequestQueue = new ArrayList<>();       // Data structure for the requests
    /**
     * Scratch list that only checkForFailedRequests uses, and only under mutex; it is cleared on
     * each pass.
     */
    private List<BleTrekDevice> deadList = new ArrayList<>();                    // Devices that have timed out in their requests;
    private final Object mutex = new Object();                              // Lock for multithreaded code

    private static final int MAX_RETRIES = 3;
    private static final long SHUTDOWN_DELAY_TIME = 2000;                  // How long to wait for queued requests to shutdown manager

    /**
     * Volatile so the executor loop sees the flag that shutdown() sets from another thread.
     */
    private volatile boolean shutdown = false;

    // Runnable executes requests and manages the timeout
    private Runnable execRunner = new Runnable() {
        @Override
        public void run() {
            while (!shutdown) {
                BleRequest req = null;

                synchronized (mutex) {
                    while (!shutdown) {
                        req = getNextAvailableRequest();
                        if (req != null) break;

                        try {
                            // wait releases mutex and returns on a notifyAll from queueing,
                            // completion or retry, or after one second, so timeouts are still
                            // checked with no other activity.
                            mutex.wait(1000);
                            checkForFailedRequests();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // Marked started before the lock is released, so the next scan skips this
                    // device. This also starts the request's timeout deadline from now.
                    if (req != null) {
                        // Set started so no one else grabs it.
                        req.setStarted(true);
                    }
                }

                if (req != null) {
                    // Run outside the lock so callback threads can complete, retry or queue
                    // requests while the operation is in progress.
                    req.getRunnable().run();
                }
            }
        }
    };

    private Thread executor = new Thread(execRunner);

    /**
     * Locks the class, the same lock shutdown() uses to clear instance, so a call after shutdown
     * builds a new manager with a new executor thread.
     */
    public synchronized static BleRequestManager getInstance() {
        if (instance == null) {
            instance = new BleRequestManager();
        }
        return instance;
    }

    private BleRequestManager() {
        // Start the execution queue
        executor.start();
    }

    /**
     * The caller holds mutex. The hold-off grows by 100 ms per attempt: 100, 200, then 300 ms. The
     * fourth call makes the count 4, which is above MAX_RETRIES, so the request is dropped.
     */
    private boolean retryRequest(BleRequest ble) {
        ble.retry();
        if (ble.getRetryCount() > MAX_RETRIES) {
            LogErrMessage(String.format(Locale.US,"%s: %s Request exceeded max retries", ble.getDeviceId(), ble.getRequestType()));
            bleRequestQueue.remove(ble);
            return false;
        }
        return true;
    }

    /**
     * Only the first started request for the device is looked at, since at most one per device is
     * started at a time. On a type mismatch the request stays in the queue until it times out.
     */
    void completeRequest(BleTrekDevice device, BleRequest.RequestType requestType) {
        BleRequest startedRequest = null;
        synchronized (mutex) {
            for (BleRequest ble : bleRequestQueue) {
                if (ble.isStarted() && ble.getDeviceId().equals(device.getDeviceId())) {
                    if (ble.getRequestType() == requestType) {
                        LogDebugMessage("Found started request: " + ble.getRequestType());
                        startedRequest = ble;
                    } else {
                        LogErrMessage(String.format(Locale.US,"Found started request; but wrong requestType. actual %s vs. expected %s", ble.getRequestType(), requestType));
                    }
                    break;
                }
            }

            if (startedRequest != null) {
                bleRequestQueue.remove(startedRequest);
            }

            mutex.notifyAll();          // Trigger next request with completed request
        }
    }

    /**
     * A retried request keeps its queue position, unstarted, and can run again once its hold-off
     * passes.
     */
    void retryRequest(BleTrekDevice device, BleRequest.RequestType requestType) {
        BleRequest startedRequest = null;
        synchronized (mutex) {
            for (BleRequest ble : bleRequestQueue) {
                if (ble.isStarted() && ble.getDeviceId().equals(device.getDeviceId())) {
                    if (ble.getRequestType() == requestType) {
                        startedRequest = ble;
                    } else {
                        LogErrMessage(String.format(Locale.US,"Found started request; but wrong requestType. actual %s vs. expected %s", ble.getRequestType(), requestType));
                    }
                    break;
                }
            }

            if (startedRequest != null) {
                if (!retryRequest(startedRequest)) {
                    // Retries ran out, so the device's other pending requests are purged before it
                    // is disconnected.
                    removeDeviceFromQueue(startedRequest.getDevice());
                    startedRequest.getDevice().disconnect();
                }
            }

            mutex.notifyAll();          // Trigger next request with completed request
        }
    }
    void shutdown() {
        synchronized (BleRequestManager.class) {
            instance = null;
        }

        // Shutdown the singleton so we don't queue any more requests.  Wait for current requests to finish
        long endTime = System.currentTimeMillis() + SHUTDOWN_DELAY_TIME;
        // Polls every 250 ms for up to two seconds, giving in-flight requests a chance to finish
        // before the executor stops.
        while (System.currentTimeMillis() < endTime && !bleRequestQueue.isEmpty()) {
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        shutdown = true;

        // Wake up our executor thread and let it shutdown
        synchronized (mutex) {
            mutex.notifyAll();
        }

        try {
            executor.join(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }
    void queueRequest(BleTrekDevice device, BleRequest.RequestType config, Runnable r) {
        queueRequest(device, config, BleRequest.DEFAULT_REQUEST_TIMEOUT_DELAY, r);
    }

    /**
     * The timeout is counted from when the request starts, not from when it is queued.
     */
    void queueRequest(BleTrekDevice device, BleRequest.RequestType requestConfig, long timeoutDelay, Runnable r) {
        synchronized (mutex) {
            bleRequestQueue.add(new BleRequest(device, requestConfig, timeoutDelay, r));
            // Wake up our executor thread and let it work.
            mutex.notifyAll();
        }
    }

    void removeDeviceFromQueue(BleTrekDevice device) {
        synchronized (mutex) {
            for (Iterator<BleRequest> iterator = bleRequestQueue.iterator(); iterator.hasNext();) {
                BleRequest ble = iterator.next();
                if (ble.getDeviceId().equals(device.getDeviceId())) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * A device is skipped if it has a started request or if its earliest unstarted request is
     * still in hold-off, so later requests can't jump ahead. With the queue [A write started, A
     * read, B read], A is skipped and B read is returned.
     */
    private BleRequest getNextAvailableRequest() {
        Set<String> skipIds = new HashSet<>();
        synchronized (mutex) {
            for (BleRequest ble : bleRequestQueue) {
                if (!ble.isStarted() && !skipIds.contains(ble.getDeviceId())) {
                    if (System.currentTimeMillis() > ble.getHoldOff()) {
                        return ble;
                    }
                    skipIds.add(ble.getDeviceId());
                } else if (ble.isStarted()) {
                    skipIds.add(ble.getDeviceId());
                }
            }
        }

        return null;
    }

    /**
     * Each timed-out request is removed and its device is recorded once. Then every remaining
     * request for that device is purged and the device is disconnected.
     */
    private void checkForFailedRequests() {
        synchronized (mutex) {
            deadList.clear();
            for (Iterator<BleRequest> iterator = bleRequestQueue.iterator(); iterator.hasNext();) {
                BleRequest ble = iterator.next();
                if (ble.isStarted() && ble.isTimedOut()) {
                    LogErrMessage(String.format(Locale.US,"%s: %s Request never completed", ble.getDeviceId(), ble.getRequestType()));
                    iterator.remove();
                    if (!deadList.contains(ble.getDevice())) {
                        deadList.add(ble.getDevice());
                    }
                }
            }

            for (BleTrekDevice d : deadList) {
                removeDeviceFromQueue(d);
                d.disconnect();
            }

        }
    }
}
