/*
 * Checks the session lock that client threads wait on between polls: a notify ends a wait early,
 * and a notify sent before any wait is kept for the next wait only.
 */
package com.ge.dspmicro.httptunnel.client.impl;

import static org.junit.Assert.assertTrue;

import com.ge.dspmicro.httpclient.api.HttpResponseWrapper;

import org.junit.Test;

public class SessionLockTest
{
    /**
     * The hooks are empty, so only the inherited lock is exercised.
     */
    private final AbstractClientThread thread = new AbstractClientThread()
    {
        @Override
        public void logInterruptException(String msg)
        {
        }

        @Override
        public void logResponseCloseException()
        {
        }

        @Override
        public void logWaitError()
        {
        }

        @Override
        protected void nullResponse(HttpResponseWrapper response)
        {
        }

        @Override
        protected void httpOkResponse(HttpResponseWrapper response)
        {
        }

        @Override
        protected void httpOtherResponse(HttpResponseWrapper response)
        {
        }
    };

    @Test
    public void notifyBeforeWaitIsNotLostAndTheLockRearms()
    {
        thread.lock.sessionNotify();
        long start = System.currentTimeMillis();
        // The earlier notify is still pending, so this 5000 ms wait returns at once.
        thread.lock.sessionWait(5000);
        assertTrue(System.currentTimeMillis() - start < 1000);

        start = System.currentTimeMillis();
        // That notify was used up, so this 300 ms wait runs its full length; 290 allows for timer
        // coarseness.
        thread.lock.sessionWait(300);
        assertTrue(System.currentTimeMillis() - start >= 290);
    }

    @Test
    public void notifyEndsAWaitEarly() throws InterruptedException
    {
        new Thread(() -> {
            try
            {
                Thread.sleep(200);
            }
            catch (InterruptedException e)
            {
                return;
            }
            thread.lock.sessionNotify();
        }).start();
        long start = System.currentTimeMillis();
        // The other thread notifies after about 200 ms, so a wait that ran its full 10000 ms would
        // fail the bound.
        thread.lock.sessionWait(10000);
        assertTrue(System.currentTimeMillis() - start < 5000);
    }
}
