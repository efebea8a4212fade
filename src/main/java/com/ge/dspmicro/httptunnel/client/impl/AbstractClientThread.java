package com.ge.dspmicro.httptunnel.client.impl;

import com.ge.dspmicro.httpclient.api.HttpResponseWrapper;
import com.ge.dspmicro.httpclient.api.IHttpClient;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * This class implements common functions in between push and pull client classes.
 */

public abstract class AbstractClientThread extends Thread
{
    /**
     * One lock per thread object; a sessionWait on it is ended by a sessionNotify on the same
     * object or by the timeout.
     */
    protected SessionLock lock = new SessionLock();
    /**
     * Protected, so subclasses can change the 5000 ms default pause.
     */
    protected int sessionWaitMillis = 5000;  // in milliseconds

    /**
     * Executes the specified {@code request}
     *
     * @param httpClient The IHttpClient used to send the request.
     * @param request The HttpRequestBase to be executed. May not be {@code null}.
     *
     * @return A HttpResponseWrapper object that contains the IHttpResponse
     *         from the server, and null if sending the request was interrupted
     *
     * @see com.ge.dspmicro.httpclient.api.IHttpClient#sendRequest(HttpRequestBase)
     * @see com.ge.dspmicro.httpclient.api.HttpResponseWrapper
     */
    protected HttpResponseWrapper executeRequest(IHttpClient httpClient, HttpRequestBase request)
    {
        // Stays null if sendRequest is interrupted, so callers must handle a null result.
        HttpResponseWrapper response = null;
        try
        {
            response = httpClient.sendRequest(request);
        }
        catch (InterruptedException e)
        {
            logInterruptException(e.getMessage());
        }
        return response;
    }

    /**
     * Logs an interrupted exception message.
     *
     * @param msg message of interrupted exception
     */
    public abstract void logInterruptException(String msg);

    /**
     * Logs an error if there is a problem closing response
     */
    public abstract void logResponseCloseException();

    /**
     * Logs a wait error
     */
    public abstract void logWaitError();

    /**
     * Handles null response
     *
     * @param response
     *            The HttpResponseWrapper object that contains the IHttpResponse.
     */
    protected abstract void nullResponse(HttpResponseWrapper response);

    /**
     * Handles response if httpStatus is HttpStatus.SC_OK.
     *
     * @param response
     *            The HttpResponseWrapper object that contains the IHttpResponse.
     */
    protected abstract void httpOkResponse(HttpResponseWrapper response);

    /**
     * Handles response if httpStatus is not HttpStatus.SC_OK.
     *
     * @param response
     *            The HttpResponseWrapper object that contains the IHttpResponse.
     */
    protected abstract void httpOtherResponse(HttpResponseWrapper response);

    /**
     * This class implements a session lock.
     */
    public class SessionLock
    {
        /** Thread waiting on lock */
        private boolean isWaiting = true;

        /**
         * Waits for {@code waitTimeMillis} milliseconds for lock.
         *
         * @param waitTimeMillis wait time in milliseconds.
         */
        public synchronized void sessionWait(long waitTimeMillis)
        {
            // The flag is cleared before waiting, so the loop runs at most once: it ends after one
            // timed wait, a notify, a spurious wakeup or an interrupt. If sessionNotify ran first,
            // the flag is already false and the method returns at once, so an earlier notify is
            // not lost.
            while (isWaiting)
            {
                try
                {
                    isWaiting = false;
                    // A wait time of 0 waits until notified, with no timeout.
                    wait(waitTimeMillis);
                }
                catch (InterruptedException e)
                {
                    logWaitError();
                }
            }
            // Rearms the lock so the next call waits again.
            isWaiting = true;
        }

        /**
         * Notifies threads waiting on the lock.
         */
        public synchronized void sessionNotify()
        {
            // Setting the flag before notify lets a later sessionWait return immediately when no
            // thread is waiting yet. notify wakes at most one waiter.
            isWaiting = false;
            notify();
        }
    }
}
