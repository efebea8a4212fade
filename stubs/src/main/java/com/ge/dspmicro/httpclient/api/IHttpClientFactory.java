/*
 * Stand-in: the device platform's HTTP client factory API, which no registry serves. Only the
 * members the tunnel client calls.
 */
package com.ge.dspmicro.httpclient.api;

/**
 * Creates and deletes plain HTTP clients.
 */
public interface IHttpClientFactory
{
    IHttpClient createHttpClient();

    void deleteHttpClient(IHttpClient httpClient);
}
