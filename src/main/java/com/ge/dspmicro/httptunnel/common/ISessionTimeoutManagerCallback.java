package com.ge.dspmicro.httptunnel.common;

import java.util.Date;

/**
 * What the session timeout manager asks of the one who owns the sessions.
 */
public interface ISessionTimeoutManagerCallback
{
    /**
     * The session {@code id} was not connected for longer than the timeout.
     *
     * @param id the session id.
     */
    public void sessionTimeout(String id);

    /**
     * @param id the session id.
     *
     * @return when the session {@code id} was last connected, or {@code null} if it never was.
     */
    public Date getSessionLastConnectionTime(String id);
}
