package com.ge.dspmicro.httptunnel.common;

import java.util.Date;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Watches the last connection time of sessions and reports each session that was not connected
 * for longer than the timeout, once.
 */
public class SessionTimeoutManager implements Runnable
{
    // How often the sessions are checked, in milliseconds.
    private static final long CHECK_INTERVAL_MILLIS = 1000;

    private ISessionTimeoutManagerCallback callback;
    private long timeoutMillis;
    private Set<String> sessionIds = ConcurrentHashMap.newKeySet();
    private boolean active = true;

    /**
     * @param callback tells the last connection times and hears of the timeouts.
     * @param timeout the timeout in seconds; 0 means never.
     */
    public SessionTimeoutManager(ISessionTimeoutManagerCallback callback, long timeout)
    {
        this.callback = callback;
        this.timeoutMillis = timeout * 1000;
    }

    /**
     * Starts watching the session {@code id}.
     *
     * @param id the session id.
     */
    public void addSession(String id)
    {
        this.sessionIds.add(id);
    }

    /**
     * Stops watching; no timeout is reported after this returns, but for one already under way.
     */
    public synchronized void stopSessionTimeoutManager()
    {
        this.active = false;
        notifyAll();
    }

    @Override
    public void run()
    {
        while (this.timeoutMillis > 0 && waitForNextCheck())
        {
            for (String id : this.sessionIds)
            {
                Date lastConnectionTime = this.callback.getSessionLastConnectionTime(id);
                // remove() makes the report happen once.
                if (lastConnectionTime != null
                        && System.currentTimeMillis() - lastConnectionTime.getTime() > this.timeoutMillis
                        && this.sessionIds.remove(id))
                {
                    this.callback.sessionTimeout(id);
                }
            }
        }
    }

    // Returns false once the manager was stopped.
    private synchronized boolean waitForNextCheck()
    {
        try
        {
            if (this.active)
            {
                wait(CHECK_INTERVAL_MILLIS);
            }
        }
        catch (InterruptedException e)
        {
            this.active = false;
        }
        return this.active;
    }
}
