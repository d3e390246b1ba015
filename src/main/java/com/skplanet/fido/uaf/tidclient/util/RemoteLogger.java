/*
 * Reports are kept in one static queue shared by every thread. send and flush each lock that list,
 * so a report is either queued before a flush starts or waits until the flush is done.
 */
package com.skplanet.fido.uaf.tidclient.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the FIDO client's error reports: each is built through getInstance()'s setters and
 * queued by send() (the latest 100 are kept); flush() hands the queued reports on to the debug log
 * and empties the queue.
 */
public class RemoteLogger {
    /**
     * Serves both as the queue and as the lock; reports stay in the order they were sent.
     */
    private static final List<RemoteLogger> pending = new ArrayList<>();

    private String errorCode;
    private String description;
    private String tag;

    /** A new, empty report. */
    public static RemoteLogger getInstance() {
        return new RemoteLogger();
    }

    public RemoteLogger setErrorCode(String errorCode) {
        this.errorCode = errorCode;
        return this;
    }

    public RemoteLogger setDescription(String description) {
        this.description = description;
        return this;
    }

    public RemoteLogger setTag(String tag) {
        this.tag = tag;
        return this;
    }

    public void send() {
        synchronized (pending) {
            // Evicts the oldest report before adding, so the 101st send drops the first one
            // queued.
            if (pending.size() >= 100) pending.remove(0);
            pending.add(this);
        }
    }

    public static void flush() {
        synchronized (pending) {
            for (RemoteLogger report : pending) {
                // A field that was never set prints as null; for example, a report with only the
                // code "E1" logs "E1 / null".
                DebugLog.logError(report.tag, report.errorCode + " / " + report.description);
            }
            // Cleared while the same lock is held, so a report sent during the loop waits and is
            // logged by the next flush instead of being lost.
            pending.clear();
        }
    }
}
