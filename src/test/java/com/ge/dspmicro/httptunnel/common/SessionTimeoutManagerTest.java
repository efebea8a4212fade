/*
 * Checks SessionTimeoutManager with one session, "device", whose last connection time the tests
 * set directly through the callback, while timeouts counts the sessionTimeout calls. The manager
 * runs on its own thread and the tests wait by sleeping.
 */
package com.ge.dspmicro.httptunnel.common;

import static org.junit.Assert.assertEquals;

import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class SessionTimeoutManagerTest
{
    private final AtomicInteger timeouts = new AtomicInteger();
    private volatile Date lastConnectionTime = new Date();

    private final ISessionTimeoutManagerCallback callback = new ISessionTimeoutManagerCallback()
    {
        @Override
        public void sessionTimeout(String id)
        {
            timeouts.incrementAndGet();
        }

        @Override
        public Date getSessionLastConnectionTime(String id)
        {
            return lastConnectionTime;
        }
    };

    private SessionTimeoutManager start(long timeout)
    {
        SessionTimeoutManager manager = new SessionTimeoutManager(callback, timeout);
        manager.addSession("device");
        new Thread(manager).start();
        return manager;
    }

    @Test
    public void reportsAStaleSessionOnceAndNotAFreshOne() throws InterruptedException
    {
        SessionTimeoutManager manager = start(1);
        // Refreshed every 500 ms, the session is never older than the 1 timeout; left alone for
        // 3.5 s afterwards, it must be reported exactly once, not at every check.
        for (int i = 0; i < 5; i++)
        {
            Thread.sleep(500);
            lastConnectionTime = new Date();
        }
        assertEquals(0, timeouts.get());

        Thread.sleep(3500);
        assertEquals(1, timeouts.get());
        manager.stopSessionTimeoutManager();
    }

    @Test
    public void zeroNeverTimesOutAndStoppingEndsWatching() throws InterruptedException
    {
        // Epoch 0 is stale for any timeout, yet timeout 0 must never report, and a manager stopped
        // at once must report nothing within 2.5 s.
        lastConnectionTime = new Date(0);
        start(0);
        SessionTimeoutManager stopped = start(1);
        stopped.stopSessionTimeoutManager();
        Thread.sleep(2500);
        assertEquals(0, timeouts.get());
    }
}
