/*
 * Stand-in: the device platform's cloud HTTP client factory API, which no registry serves. Only
 * the members the tunnel client calls.
 */
package com.ge.dspmicro.httpclient.api;

import org.osgi.service.cm.ConfigurationException;

/**
 * Creates and deletes HTTP clients for the cloud.
 */
public interface IPredixCloudHttpClientFactory
{
    IHttpClient createPredixCloudHttpClient() throws ConfigurationException;

    void deleteHttpClient(IHttpClient httpClient);
}
