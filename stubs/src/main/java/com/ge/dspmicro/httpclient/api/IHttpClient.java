/*
 * Stand-in: the device platform's HTTP client service API, which no registry serves. Only the
 * members the tunnel client calls.
 */
package com.ge.dspmicro.httpclient.api;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * An HTTP client handed out by a client factory.
 */
public interface IHttpClient
{
    /**
     * Sends the request and reads the whole answer.
     *
     * @param request the request; it may be sent again afterwards.
     * @return the answer, or {@code null} when the server could not be reached.
     * @throws InterruptedException when the calling thread was interrupted.
     */
    HttpResponseWrapper sendRequest(HttpRequestBase request) throws InterruptedException;

    /**
     * @return the request configuration this client uses by default.
     */
    RequestConfig getDefaultRequestConfig();
}
